package app.ble.gatt.listener;

import java.util.List;
import java.util.Map;

/**
 * Handed in by the caller; called once for each discovered service. Each characteristic is a map
 * of uuid, properties and descriptors, a list of descriptor uuid maps.
 */
public interface ServicesListener {

  /**
   * Descriptor maps hold only a uuid key; properties is the characteristic's bitmask.
   */
  void onServicesDiscovered(String address, String service, List<Map<String, Object>> characteristics);
}
