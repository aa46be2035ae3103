/*
 * Drives GattConnection from the caller's side under Robolectric and checks its connect, timeout,
 * retry, disconnect, discovery, read, write, notification, MTU and RSSI behaviour by the order of
 * recorded listener calls. The test class is every listener, so each callback appends one line to
 * events and the assertions compare whole lists. A test either lets the shadow answer a request
 * inside the call or fetches the newest handle's callback and fires it by hand to play the remote
 * side. Timers run on the main looper, so ShadowLooper.idleMainLooper advances time for the
 * connect deadline.
 */
package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import app.ble.gatt.listener.ConnectionListener;
import app.ble.gatt.listener.DataListener;
import app.ble.gatt.listener.MtuListener;
import app.ble.gatt.listener.RssiListener;
import app.ble.gatt.listener.ServicesListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

/**
 * The caller's side of GattConnection. Robolectric's shadows of BluetoothDevice and BluetoothGatt
 * stand in for the radio and the remote device; every listener call is recorded in events.
 */
@RunWith(RobolectricTestRunner.class)
public class GattConnectionTest implements ConnectionListener, DataListener, ServicesListener,
    MtuListener, RssiListener {

  private static final String ADDRESS = "00:11:22:33:44:55";
  private static final String SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
  private static final String CHARACTERISTIC = "00002a37-0000-1000-8000-00805f9b34fb";
  private static final String CCC = "00002902-0000-1000-8000-00805f9b34fb";

  /**
   * Each listener call appends one text line here, so comparing whole lists checks both which
   * calls happened and their order.
   */
  private final List<String> events = new ArrayList<>();
  /**
   * Holds the characteristic maps from the latest service report and stays null until discovery
   * runs.
   */
  private List<Map<String, Object>> discovered;
  private BluetoothDevice device;
  private ShadowBluetoothDevice remoteDevice;
  private GattConnection connection;
  /**
   * Set by connectAndDiscover and kept so tests can change its value and hand the same object to
   * callbacks they fire by hand.
   */
  private BluetoothGattCharacteristic characteristic;

  @Before
  public void setUp() {
    // A fresh device per test, so the handle count from getBluetoothGatts starts at zero.
    device = ShadowBluetoothDevice.newInstance(ADDRESS);
    remoteDevice = Shadow.extract(device);
    // The handler runs on the main looper, which lets idleMainLooper fire the connect deadline;
    // this one object serves as all five listeners.
    connection = new GattConnection(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()),
        device, this, this, this, this, this, -50);
  }

  @Override
  public void onConnected(String address) {
    events.add(address + " connected");
  }

  @Override
  public void onDisconnected(String address, boolean requested) {
    events.add(address + " disconnected " + requested);
  }

  @Override
  public void onConnectTimeout(String address) {
    events.add(address + " timeout");
  }

  @Override
  public void onData(short kind, String address, String uuid, boolean success, byte[] value) {
    events.add(address + " data " + kind + " " + uuid + " " + success + " " + Arrays.toString(value));
  }

  @Override
  public void onServicesDiscovered(String address, String service, List<Map<String, Object>> characteristics) {
    events.add(address + " services " + service);
    discovered = characteristics;
  }

  @Override
  public void onMtuChanged(String address, boolean success, int mtu) {
    events.add(address + " mtu " + success + " " + mtu);
  }

  /**
   * The shadow answers readRemoteRssi inside the call, so polling is turned off here to end the
   * chain.
   */
  @Override
  public void onRssiChanged(String address, int rssi) {
    events.add(address + " rssi " + rssi);
    connection.setRssiPolling(false);
  }

  /**
   * Each connect and each retry opens a new handle and the list keeps them in order, so the last
   * one belongs to the current attempt.
   */
  private ShadowBluetoothGatt newestHandle() {
    List<BluetoothGatt> handles = remoteDevice.getBluetoothGatts();
    return Shadow.extract(handles.get(handles.size() - 1));
  }

  /**
   * What the listeners heard after the connection and the discovery.
   */
  private List<String> laterEvents() {
    // Skips the "connected" and "services" events that connectAndDiscover produces; the result is
    // a live view of events, not a copy.
    return events.subList(2, events.size());
  }

  /**
   * Connects without a timeout and discovers one service whose characteristic can be read,
   * written and notified, with a readable CCC descriptor.
   */
  private ShadowBluetoothGatt connectAndDiscover() {
    connection.connect(0);
    remoteDevice.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
    BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE),
        BluetoothGattService.SERVICE_TYPE_PRIMARY);
    characteristic = new BluetoothGattCharacteristic(UUID.fromString(CHARACTERISTIC),
        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    BluetoothGattDescriptor ccc = new BluetoothGattDescriptor(UUID.fromString(CCC),
        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
    characteristic.addDescriptor(ccc);
    service.addCharacteristic(characteristic);
    // The service is added to the current handle before discoverServices so that discovery finds
    // it there.
    ShadowBluetoothGatt remote = newestHandle();
    remote.addDiscoverableService(service);
    connection.discoverServices();
    return remote;
  }

  @Test
  public void connectReportsTheAddressOnceAndKnowsTheDeviceType() {
    // The type counts as known only once the device reports one; setting LE turns the answer from
    // false to true.
    assertFalse(connection.hasKnownDeviceType());
    remoteDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
    assertTrue(connection.hasKnownDeviceType());

    connection.connect(0);
    // The second connect during the pending attempt must open no new handle, so exactly one
    // exists.
    connection.connect(0);
    assertEquals(1, remoteDevice.getBluetoothGatts().size());
    remoteDevice.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
    assertEquals(List.of(ADDRESS + " connected"), events);
  }

  @Test
  public void timeoutBoundsTheAttemptAndItsRetries() {
    connection.connect(1000);
    // With a 1000 ms deadline nothing fires at 999 ms; the next millisecond reaches 1000 and
    // yields one timeout, and that attempt's handle is closed.
    ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
    assertTrue(events.isEmpty());
    ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
    assertEquals(List.of(ADDRESS + " timeout"), events);
    assertTrue(newestHandle().isClosed());

    // Four failures with status 133: three retries, each on a new handle, then the timeout.
    events.clear();
    connection.connect(1000);
    for (int i = 0; i < 4; i++) {
      newestHandle().getGattCallback().onConnectionStateChange(null, 133, BluetoothGatt.STATE_DISCONNECTED);
    }
    // Two handles from the two connect calls plus three retry handles, since the fourth failure
    // starts no retry, give 5.
    assertEquals(2 + 3, remoteDevice.getBluetoothGatts().size());
    ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
    assertTrue(events.isEmpty());
    // A further second passes the attempt's 1000 ms deadline, so the timeout comes once despite
    // the retries.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertEquals(List.of(ADDRESS + " timeout"), events);

    // A new attempt after a failed one keeps its own deadline.
    events.clear();
    connection.connect(1000);
    newestHandle().getGattCallback().onConnectionStateChange(null, 8, BluetoothGatt.STATE_DISCONNECTED);
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    connection.connect(1000);
    // The second connect starts at 500 ms, so by 1499 ms the first attempt's 1000 ms deadline has
    // passed without firing; only the new one at 1500 ms counts.
    ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
    assertTrue(events.isEmpty());
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertEquals(List.of(ADDRESS + " timeout"), events);
  }

  @Test
  public void disconnectAndCloseReleaseTheHandle() {
    connection.connect(0);
    remoteDevice.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
    connection.disconnect();
    // After disconnect(), the drop is reported with requested true and the handle is closed.
    remoteDevice.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
    assertTrue(newestHandle().isClosed());

    // A drop the caller did not ask for.
    connection.connect(0);
    newestHandle().getGattCallback().onConnectionStateChange(null, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
    // A drop with a non-success status after a connection, with no disconnect() call, reports
    // requested false.
    newestHandle().getGattCallback().onConnectionStateChange(null, 8, BluetoothGatt.STATE_DISCONNECTED);
    assertEquals(List.of(ADDRESS + " connected", ADDRESS + " disconnected true",
        ADDRESS + " connected", ADDRESS + " disconnected false"), events);

    events.clear();
    connection.connect(1000);
    // Closing during an attempt with a 1000 ms deadline closes the handle and cancels the
    // deadline, so two idle seconds bring no timeout.
    connection.close();
    assertTrue(newestHandle().isClosed());
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertTrue(events.isEmpty());
  }

  @Test
  public void discoverServicesReportsEachCharacteristicWithItsDescriptors() {
    connectAndDiscover();
    assertEquals(List.of(ADDRESS + " connected", ADDRESS + " services " + SERVICE), events);
    assertEquals(1, discovered.size());
    Map<String, Object> info = discovered.get(0);
    assertEquals(CHARACTERISTIC, info.get("uuid"));
    assertEquals(characteristic.getProperties(), info.get("properties"));
    // Descriptors come as a list of maps holding only their uuid, here the single CCC.
    assertEquals(List.of(Map.of("uuid", CCC)), info.get("descriptors"));
  }

  @Test
  public void readCharacteristicReportsTheValueOrAFailure() {
    ShadowBluetoothGatt remote = connectAndDiscover();
    characteristic.setValue(new byte[] {1, 2});
    connection.readCharacteristic(SERVICE, CHARACTERISTIC);
    // The first event is the shadow's answer to the read call itself, carrying [1, 2]; the
    // hand-fired failure then yields success false and null data.
    remote.getGattCallback().onCharacteristicRead(null, characteristic, BluetoothGatt.GATT_FAILURE);
    assertEquals(List.of(ADDRESS + " data 0 " + CHARACTERISTIC + " true [1, 2]",
        ADDRESS + " data 0 " + CHARACTERISTIC + " false null"), laterEvents());
  }

  @Test
  public void writeCharacteristicSetsTheWriteType() {
    ShadowBluetoothGatt remote = connectAndDiscover();
    connection.writeCharacteristic(SERVICE, CHARACTERISTIC, true, new byte[] {3});
    // A no-response write sets WRITE_TYPE_NO_RESPONSE; a plain write puts back WRITE_TYPE_DEFAULT,
    // and each write reports kind 1 with its bytes.
    assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, characteristic.getWriteType());
    connection.writeCharacteristic(SERVICE, CHARACTERISTIC, false, new byte[] {4});
    assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, characteristic.getWriteType());
    assertArrayEquals(new byte[] {4}, remote.getLatestWrittenBytes());
    assertEquals(List.of(ADDRESS + " data 1 " + CHARACTERISTIC + " true [3]",
        ADDRESS + " data 1 " + CHARACTERISTIC + " true [4]"), laterEvents());
  }

  @Test
  public void setNotificationWritesTheCccAndPassesOnChanges() {
    // Before connecting there is no handle, so the call returns false.
    assertFalse(connection.setNotification(SERVICE, CHARACTERISTIC, true));
    ShadowBluetoothGatt remote = connectAndDiscover();
    // An unknown characteristic uuid in a known service also gives false.
    assertFalse(connection.setNotification(SERVICE, "00002a38-0000-1000-8000-00805f9b34fb", true));
    // The shadow must allow notification for this characteristic before setNotification can
    // succeed.
    remote.allowCharacteristicNotification(characteristic);
    assertTrue(connection.setNotification(SERVICE, CHARACTERISTIC, true));
    // Enabling writes ENABLE_NOTIFICATION_VALUE, [1, 0], to the CCC, reported as kind 4; a later
    // change arrives as kind 2.
    assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, remote.getLatestWrittenBytes());
    characteristic.setValue(new byte[] {5});
    remote.getGattCallback().onCharacteristicChanged(null, characteristic);
    assertEquals(List.of(ADDRESS + " data 4 " + CCC + " true [1, 0]",
        ADDRESS + " data 2 " + CHARACTERISTIC + " true [5]"), laterEvents());
  }

  @Test
  public void readAndWriteDescriptor() {
    connectAndDiscover();
    connection.writeDescriptor(SERVICE, CHARACTERISTIC, CCC, new byte[] {2, 0});
    // The read returns the [2, 0] just written, so the events show kind 4 then kind 3 with the
    // same bytes.
    connection.readDescriptor(SERVICE, CHARACTERISTIC, CCC);
    assertEquals(List.of(ADDRESS + " data 4 " + CCC + " true [2, 0]",
        ADDRESS + " data 3 " + CCC + " true [2, 0]"), laterEvents());
  }

  @Test
  public void requestMtuReportsTheNewMtu() {
    connectAndDiscover();
    assertTrue(connection.requestMtu(185));
    // The shadow grants the requested 185, reported with success true.
    assertEquals(List.of(ADDRESS + " mtu true 185"), laterEvents());
  }

  @Test
  public void rssiPollingReportsEachChangeOnce() {
    // Polling cannot start without a connected handle.
    assertFalse(connection.setRssiPolling(true));
    ShadowBluetoothGatt remote = connectAndDiscover();
    remote.setRssi(-60);
    // The shadow answers the first poll at once with -60, which onRssiChanged records before
    // turning polling off.
    assertTrue(connection.setRssiPolling(true));

    // From here the device answers no poll, and the test hands in each value itself.
    BluetoothGattCallback callback = remote.getGattCallback();
    remote.setGattCallback(null);
    // Polling is switched back on, since onRssiChanged turned it off.
    connection.setRssiPolling(true);
    // The repeated -60 matches the last value and yields no event; -50 differs and yields one, so
    // each value appears once.
    callback.onReadRemoteRssi(null, -60, BluetoothGatt.GATT_SUCCESS);
    callback.onReadRemoteRssi(null, -50, BluetoothGatt.GATT_SUCCESS);
    assertEquals(List.of(ADDRESS + " rssi -60", ADDRESS + " rssi -50"), laterEvents());
  }
}
