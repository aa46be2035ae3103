package app.ble.gatt.listener;

/**
 * Handed in by the caller; kind is 0 for a read, 1 a write, 2 a notification, 3 a descriptor read
 * and 4 a descriptor write. A failure passes false with null data.
 */
public interface DataListener {

  /**
   * For kinds 3 and 4, uuid names the descriptor, not its characteristic.
   */
  void onData(short kind, String address, String uuid, boolean success, byte[] value);
}
