package app.ble.gatt.listener;

/**
 * Handed in by the caller; reports the result of requestMtu.
 */
public interface MtuListener {

  /**
   * mtu is the value the link reports, e.g. 185 after requestMtu(185).
   */
  void onMtuChanged(String address, boolean success, int mtu);
}
