/*
 * Wraps one Android BLE GATT client connection to a single device and reports its events to five
 * listeners. connect() opens the handle and can schedule timeoutTask on the shared Handler.
 * GattCallback then marks the link connected, retries early failures, or closes the handle on
 * disconnect. Reads, writes, notification setup, MTU and RSSI requests go straight to the current
 * BluetoothGatt, and their results come back through the callback as listener calls keyed by the
 * device address. The fields state, gatt, connected, disconnecting and retryCount are shared
 * between the public methods and the callback, so data and discovery calls need a live handle
 * created by connect().
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import app.ble.gatt.listener.ConnectionListener;
import app.ble.gatt.listener.DataListener;
import app.ble.gatt.listener.ServicesListener;
import app.ble.gatt.listener.MtuListener;
import app.ble.gatt.listener.RssiListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GattConnection {

  private Context context;
  private Handler handler;
  private BluetoothDevice device;
  private BluetoothGatt gatt;
  private ConnectionListener connectionListener;
  private ServicesListener servicesListener;
  private DataListener dataListener;
  private MtuListener mtuListener;
  private RssiListener rssiListener;
  
  /**
   * BluetoothGatt.STATE_DISCONNECTED means idle, STATE_CONNECTING means connecting (set by
   * connect), and STATE_CONNECTED means connected. connect() accepts a new call only when idle.
   */
  private short state = BluetoothGatt.STATE_DISCONNECTED;
  /**
   * Last RSSI value reported, seeded from the constructor; onReadRemoteRssi skips any reading
   * equal to it.
   */
  private int rssi = 0;
  private boolean rssiPolling = false;
  /**
   * One callback instance serves the first attempt and every retry, so all attempts report into
   * the same fields.
   */
  private GattCallback gattCallback = new GattCallback();
  /**
   * True once any attempt of the current connect() reaches STATE_CONNECTED. It decides whether a
   * drop is reported through onDisconnected and whether a status 133 failure is retried.
   */
  private boolean connected = false;
  /**
   * Set by disconnect() or close() and passed to onDisconnected, so a listener can tell a
   * requested disconnect (true) from any other (false); connect() clears it.
   */
  private boolean disconnecting = false;
  /**
   * Counts retries of the current connect(); only connect() resets it.
   */
  private short retryCount = 0;

  /**
   * Kept as one instance so removeCallbacks cancels exactly the deadline that postDelayed
   * scheduled.
   */
  private Runnable timeoutTask = () -> onTimeout();

  public GattConnection(Context context, Handler handler, BluetoothDevice device,
                        ConnectionListener connectionListener,
                        DataListener dataListener,
                        ServicesListener servicesListener,
                        MtuListener mtuListener,
                        RssiListener rssiListener,
                        int rssi) {
    this.context = context;
    this.handler = handler;
    this.device = device;
    this.connectionListener = connectionListener;
    this.servicesListener = servicesListener;
    this.dataListener = dataListener;
    this.mtuListener = mtuListener;
    this.rssiListener = rssiListener;
    this.rssi = rssi;
  }

  /**
   * The handle is closed rather than disconnected because no connection was made. Resetting state
   * to STATE_DISCONNECTED lets connect() run again.
   */
  private void onTimeout() {
    if (gatt != null) {
      gatt.close();
      gatt = null;
      state = BluetoothGatt.STATE_DISCONNECTED;
    }
    connectionListener.onConnectTimeout(device.getAddress());
  }

  /**
   * Returns null when the service or characteristic is absent; UUID.fromString throws
   * IllegalArgumentException on a malformed string.
   */
  private BluetoothGattCharacteristic getCharacteristic(String service, String characteristic) {
    BluetoothGattService s = getService(service);
    if (s == null) {
      return null;
    }
    return s.getCharacteristic(UUID.fromString(characteristic));
  }

  private BluetoothGattDescriptor getDescriptor(String service, String characteristic, String descriptor) {
    BluetoothGattCharacteristic c = getCharacteristic(service, characteristic);
    if (c == null) {
      return null;
    }
    return c.getDescriptor(UUID.fromString(descriptor));
  }

  /**
   * Dereferences gatt directly, so this helper and the public methods built on it need a handle,
   * which exists from connect() until the disconnect callback or close() clears it.
   */
  private BluetoothGattService getService(String service) {
    return gatt.getService(UUID.fromString(service));
  }

  /**
   * Only requests the disconnect; the handle is closed and onDisconnected(address, true) is sent
   * once onConnectionStateChange reports STATE_DISCONNECTED. While connecting or idle it does
   * nothing.
   */
  public void disconnect() {
    if (state == BluetoothGatt.STATE_CONNECTED) {
      disconnecting = true;
      gatt.disconnect();
    }
  }

  public boolean hasKnownDeviceType() {
    return device.getType() != BluetoothDevice.DEVICE_TYPE_UNKNOWN;
  }

  /**
   * A missing characteristic returns silently; the value arrives later as onData kind 0 from
   * onCharacteristicRead.
   */
  public void readCharacteristic(String service, String characteristic) {
    BluetoothGattCharacteristic c = getCharacteristic(service, characteristic);
    if (c == null) {
      return;
    }
    gatt.readCharacteristic(c);
  }

  /**
   * The result arrives as onData kind 3 through onDescriptorRead; a missing descriptor produces no
   * call.
   */
  public void readDescriptor(String service, String characteristic, String descriptor) {
    BluetoothGattDescriptor d = getDescriptor(service, characteristic, descriptor);
    if (d == null) {
      return;
    }
    gatt.readDescriptor(d);
  }

  /**
   * The boolean only tells whether the request was queued; the negotiated MTU arrives in
   * onMtuChanged.
   */
  public boolean requestMtu(int mtu) {
    return gatt.requestMtu(mtu);
  }

  /**
   * Both steps are needed: setCharacteristicNotification makes the local stack deliver
   * onCharacteristicChanged, while the descriptor write tells the remote device to send. Returns
   * false if there is no handle, the characteristic or descriptor is missing, or either call is
   * refused; the write's completion arrives as onData kind 4.
   */
  public boolean setNotification(String service, String characteristic, boolean enable) {
    BluetoothGattCharacteristic c = gatt == null ? null : getCharacteristic(service, characteristic);
    if (gatt == null || c == null) {
      return false;
    }
    if (!gatt.setCharacteristicNotification(c, enable)) {
      return false;
    }
    // Client Characteristic Configuration descriptor, used for notifications/indications
    BluetoothGattDescriptor descriptor = c.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
    if (descriptor == null) {
      return false;
    }
    if (enable) {
      descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    } else {
      descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }
    return gatt.writeDescriptor(descriptor);
  }

  /**
   * Replaces the device used by later connect() calls and in every listener address; an already
   * open handle stays bound to the previous device.
   */
  public void setDevice(BluetoothDevice device) {
    this.device = device;
  }

  /**
   * Starts a read loop: one readRemoteRssi here, then onReadRemoteRssi requests the next while
   * polling is on and the link is connected. Disabling only clears the flag, so the loop ends at
   * the next callback. Enabling while not connected stores the flag but returns false and starts
   * nothing.
   */
  public boolean setRssiPolling(boolean enable) {
    rssiPolling = enable;
    if (enable) {
      if (state == BluetoothGatt.STATE_CONNECTED && gatt != null) {
        gatt.readRemoteRssi();
      } else {
        return false;
      }
    }
    return true;
  }

  /**
   * The value and write type are set on the characteristic object before the write is queued; the
   * outcome arrives as onData kind 1.
   */
  public void writeCharacteristic(String service, String characteristic, boolean withoutResponse, byte[] value) {
    BluetoothGattCharacteristic c = getCharacteristic(service, characteristic);
    if (c == null) {
      return;
    }
    c.setValue(value);
    c.setWriteType(withoutResponse ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    gatt.writeCharacteristic(c);
  }

  /**
   * The outcome arrives as onData kind 4 through onDescriptorWrite.
   */
  public void writeDescriptor(String service, String characteristic, String descriptor, byte[] value) {
    BluetoothGattDescriptor d = getDescriptor(service, characteristic, descriptor);
    if (d == null) {
      return;
    }
    d.setValue(value);
    gatt.writeDescriptor(d);
  }

  public void connect(int timeoutInMillis) {
    // Calls made while connecting or connected are ignored. Only the idle state starts a new
    // attempt, resets the retry and disconnect flags and cancels a failed attempt's deadline.
    if (state == BluetoothGatt.STATE_DISCONNECTED) {
      handler.removeCallbacks(timeoutTask);
      retryCount = 0;
      state = BluetoothGatt.STATE_CONNECTING;
      connected = false;
      disconnecting = false;
      // The overload taking a transport exists from API 23 (M); TRANSPORT_LE asks for a Low Energy
      // link on dual-mode devices.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
      } else {
        gatt = device.connectGatt(context, false, gattCallback);
      }
      // A timeout of zero or less schedules no deadline.
      if (timeoutInMillis > 0) {
        handler.postDelayed(timeoutTask, timeoutInMillis);
      }
    }
  }

  /**
   * Always cancels the deadline first. When connected, the handle is only disconnected and closed
   * later by the callback; in any other state with a handle, such as while connecting, it is
   * closed at once and state returns to idle without any listener call.
   */
  public void close() {
    handler.removeCallbacks(timeoutTask);
    if (state == BluetoothGatt.STATE_CONNECTED) {
      disconnecting = true;
      gatt.disconnect();
    } else if (gatt != null) {
      gatt.close();
      gatt = null;
      state = BluetoothGatt.STATE_DISCONNECTED;
    }
  }

  /**
   * Results arrive in onServicesDiscovered as one servicesListener call per service.
   */
  public void discoverServices() {
    gatt.discoverServices();
  }

  /**
   * Turns each GATT result into listener calls carrying device.getAddress(). The first argument of
   * onData marks the source: 0 read, 1 write, 2 notification, 3 descriptor read, 4 descriptor
   * write.
   */
  private class GattCallback extends BluetoothGattCallback implements Serializable {

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      super.onCharacteristicChanged(gatt, characteristic);
      // Notifications carry no status, so they are always reported as successful.
      dataListener.onData((short) 2, device.getAddress(), characteristic.getUuid().toString(), true, characteristic.getValue());
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      super.onCharacteristicRead(gatt, characteristic, status);
      if (status == BluetoothGatt.GATT_SUCCESS) {
        dataListener.onData((short) 0, device.getAddress(), characteristic.getUuid().toString(), true, characteristic.getValue());
      } else {
        // Failures report false with a null value, so listeners should read the value only when
        // the flag is true.
        dataListener.onData((short) 0, device.getAddress(), characteristic.getUuid().toString(), false, null);
      }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      super.onCharacteristicWrite(gatt, characteristic, status);
      if (status == BluetoothGatt.GATT_SUCCESS) {
        dataListener.onData((short) 1, device.getAddress(), characteristic.getUuid().toString(), true, characteristic.getValue());
      } else {
        dataListener.onData((short) 1, device.getAddress(), characteristic.getUuid().toString(), false, null);
      }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      // Cancelling the deadline here means a later timeout can only belong to a new connect().
      if (newState == BluetoothGatt.STATE_CONNECTED) {
        connected = true;
        handler.removeCallbacks(timeoutTask);
        state = BluetoothGatt.STATE_CONNECTED;
        connectionListener.onConnected(device.getAddress());
      } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
        // The handle is closed on every disconnect, including before a retry, so each attempt gets
        // a fresh BluetoothGatt.
        if (GattConnection.this.gatt != null) {
          GattConnection.this.gatt.close();
          GattConnection.this.gatt = null;
        }
        // With retryCount starting at 0, failures one to three see 0, 1 and 2 and retry; the
        // fourth sees 3, leaves retryCount at 4 and falls through to the idle state.
        if (status == 133 && !connected) {
          // Status 133 before the connection was established: retry up to three times
          if (retryCount++ < 3) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
              GattConnection.this.gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
              GattConnection.this.gatt = device.connectGatt(context, false, gattCallback);
            }
            // Returning here keeps state at STATE_CONNECTING and leaves the timeout pending, so the
            // connect timeout still bounds all retries together.
            return;
          }
        }
        state = BluetoothGatt.STATE_DISCONNECTED;
        // onDisconnected fires only if a connection was reached. A failed first attempt reports
        // nothing here and is reported only through the timeout, if one was set: it stays pending
        // until a new connect() replaces it.
        if (connected) {
          connectionListener.onDisconnected(device.getAddress(), disconnecting);
        }
      }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      super.onDescriptorRead(gatt, descriptor, status);
      if (status == BluetoothGatt.GATT_SUCCESS) {
        dataListener.onData((short) 3, device.getAddress(), descriptor.getUuid().toString(), true, descriptor.getValue());
      } else {
        dataListener.onData((short) 3, device.getAddress(), descriptor.getUuid().toString(), false, null);
      }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      super.onDescriptorWrite(gatt, descriptor, status);
      if (status == BluetoothGatt.GATT_SUCCESS) {
        dataListener.onData((short) 4, device.getAddress(), descriptor.getUuid().toString(), true, descriptor.getValue());
      } else {
        dataListener.onData((short) 4, device.getAddress(), descriptor.getUuid().toString(), false, null);
      }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
      super.onMtuChanged(gatt, mtu, status);
      // Success is derived from the status, while mtu is passed on as reported even when the
      // request failed.
      mtuListener.onMtuChanged(device.getAddress(), status == BluetoothGatt.GATT_SUCCESS, mtu);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int newRssi, int status) {
      super.onReadRemoteRssi(gatt, newRssi, status);
      // With polling off the callback neither reports nor requests again, which is what ends the
      // loop.
      if (rssiPolling) {
        // Each reported value is stored, so the next one is compared against it.
        if (status == BluetoothGatt.GATT_SUCCESS && newRssi != rssi) {
          rssi = newRssi;
          rssiListener.onRssiChanged(device.getAddress(), newRssi);
        }
        // Re-arms the next read. After a disconnect the loop stops here, and only a new
        // setRssiPolling(true) restarts it.
        if (state == BluetoothGatt.STATE_CONNECTED && GattConnection.this.gatt != null) {
          GattConnection.this.gatt.readRemoteRssi();
        }
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      super.onServicesDiscovered(gatt, status);
      // Reads from the connection's own handle rather than the callback argument; if that was
      // cleared by a disconnect, or the status is a failure, nothing is reported.
      if (GattConnection.this.gatt != null && status == BluetoothGatt.GATT_SUCCESS) {
        List<BluetoothGattService> gattServices = GattConnection.this.gatt.getServices();
        for (int s = 0; s < gattServices.size(); s++) {
          BluetoothGattService service = gattServices.get(s);
          String serviceUuidString = service.getUuid().toString();
          List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();
          List<Map<String, Object>> characteristics = new ArrayList<>(characteristicList.size());
          for (int c = 0; c < characteristicList.size(); c++) {
            // Each characteristic becomes a map of uuid (String), properties (the Integer bit
            // mask) and descriptors, a list of maps holding only a uuid.
            Map<String, Object> characteristicInfo = new HashMap<>(2);
            BluetoothGattCharacteristic characteristic = characteristicList.get(c);
            characteristicInfo.put("uuid", characteristic.getUuid().toString());
            characteristicInfo.put("properties", characteristic.getProperties());
            characteristics.add(characteristicInfo);

            List<BluetoothGattDescriptor> descriptorList = characteristic.getDescriptors();
            List<Map<String, String>> descriptors = new ArrayList<>(descriptorList.size());
            for (int d = 0; d < descriptorList.size(); d++) {
              Map<String, String> descriptorInfo = new HashMap<>(1);
              BluetoothGattDescriptor descriptor = descriptorList.get(d);
              descriptorInfo.put("uuid", descriptor.getUuid().toString());
              descriptors.add(descriptorInfo);
            }
            characteristicInfo.put("descriptors", descriptors);
          }
          // Called once per service in the order getServices returns them; a device with no
          // services produces no call and so no completion signal.
          servicesListener.onServicesDiscovered(device.getAddress(), serviceUuidString, characteristics);
        }
      }
    }

  }

}
