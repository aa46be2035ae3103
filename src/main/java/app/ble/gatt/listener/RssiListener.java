package app.ble.gatt.listener;

/**
 * Handed in by the caller; reports each changed value while RSSI polling is on.
 */
public interface RssiListener {

  /**
   * Not called again while the value equals the last one reported.
   */
  void onRssiChanged(String address, int rssi);
}
