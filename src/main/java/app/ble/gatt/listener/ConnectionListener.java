package app.ble.gatt.listener;

/**
 * Handed in by the caller; GattConnection reports the link's state through it.
 */
public interface ConnectionListener {

  void onConnected(String address);

  /**
   * requested is true when the caller asked for the drop with disconnect() or close().
   */
  void onDisconnected(String address, boolean requested);

  /**
   * Called once the connect deadline passes; retries do not extend it.
   */
  void onConnectTimeout(String address);
}
