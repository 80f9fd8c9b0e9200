/*
 * Stand-in for a BLE serial module, a device: it plays one module at one address over
 * Robolectric's Bluetooth shadows. It advertises flags, its complete local name and manufacturer
 * data; on a connection it offers its UART service (a private UUID triple of Constants, or a
 * standard service with one notify and one write characteristic), Device Information (0x180A) and
 * Generic Access (0x1800 with 0x2A04), or fails their discovery when told to; it acknowledges
 * writes (or fails them when told to), sends each write back as a notification, and can drop the
 * link. Like a real stack, its answers reach
 * the app through the main looper, never inside the app's own call.
 */
package com.melrelix.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.melrelix.modulekit.constants.Constants;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleModule {

    public static final UUID STANDARD_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID STANDARD_NOTIFY = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID STANDARD_WRITE = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");

    public final String address;
    public final String name;
    public final int rssi;
    /** Service, notify and write UUIDs of the UART service. */
    public final UUID[] uart;
    /** Company id and payload of the manufacturer data. */
    public int companyId = 0x0639;
    public byte[] payload = {0x01, 0x02};
    /** The Device Information strings, by characteristic UUID. */
    public final Map<UUID, String> info = new LinkedHashMap<>();
    /** The value of Generic Access 0x2A04; null gives no answer to its read. */
    public byte[] connectionParameters = {0x10, 0x00, 0x20, 0x00, 0x00, 0x00, (byte) 0x90, 0x01};
    /** While false, a connection attempt is never completed. */
    public boolean answerConnect = true;
    /** The status a connection attempt is answered with; any other than GATT_SUCCESS fails it. */
    public int connectStatus = BluetoothGatt.GATT_SUCCESS;
    /** The status service discovery is answered with; any other than GATT_SUCCESS fails it. */
    public int discoverStatus = BluetoothGatt.GATT_SUCCESS;
    /** While true, every write is answered with a GATT failure. */
    public boolean failWrites;
    /** While true, every read is answered with a GATT failure. */
    public boolean failReads;
    /** Further characteristics of the UART service. */
    public final List<BluetoothGattCharacteristic> extraCharacteristics = new ArrayList<>();

    public final BluetoothDevice device;
    public BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<byte[]> written = new ArrayList<>();
    private boolean advertising;

    /**
     * @param uart one of Constants.PRIVATE_UUIDS, or null for a standard service
     */
    public BleModule(String address, String name, int rssi, UUID[] uart) {
        this.address = address;
        this.name = name;
        this.rssi = rssi;
        this.uart = uart != null ? uart : new UUID[]{STANDARD_SERVICE, STANDARD_NOTIFY, STANDARD_WRITE};
        info.put(Constants.MANUFACTURER_CHARACTER_UUID, Constants.MINEWTECH + " Ltd");
        info.put(Constants.MODLENUMBER_CHARACTER_UUID, "MS-UART");
        info.put(Constants.SERIALNUMBER_CHARACTER_UUID, address + "0");
        info.put(Constants.HARDWARE_CHARACTER_UUID, "HW1.0");
        info.put(Constants.FIRMWARE_CHARACTER_UUID, "fw 2.3.1");
        info.put(Constants.SOFTWARE_CHARACTER_UUID, "SW1.0");
        info.put(Constants.FIRMWARE_SUPPORTDIS_CHARACTER_UUID, "subpackage");
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /**
     * The phone the app runs on: BLE present, Bluetooth on, the given permissions granted.
     */
    public static void host(Application application, String... permissions) {
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(application).grantPermissions(permissions);
    }

    /** The raw advertisement: flags, complete local name, manufacturer data (company id first). */
    public byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        byte[] localName = name.getBytes(StandardCharsets.UTF_8);
        out.write(localName.length + 1);
        out.write(0x09);
        out.write(localName, 0, localName.length);
        out.write(payload.length + 3);
        out.write(0xFF);
        out.write(companyId & 0xFF);
        out.write(companyId >> 8);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    /** Sends one advertisement to every scan the app has running. */
    public void advertiseOnce() {
        byte[] raw = advertisement();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.getBluetoothLeScanner() != null) {
            for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(device, ScanRecord.parseFromBytes(raw), rssi, SystemClock.elapsedRealtimeNanos()));
            }
        }
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, raw);
        }
    }

    /** Advertises every 500 ms of the app's time until stopAdvertising. */
    public void advertise() {
        advertising = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (advertising) {
                    advertiseOnce();
                    main.postDelayed(this, 500);
                }
            }
        });
    }

    public void stopAdvertising() {
        advertising = false;
    }

    /** Drops the link, as a module going out of range does. */
    public void drop() {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.notifyDisconnection(address);
    }

    /** Sends data to the app as a notification on the notify characteristic. */
    public void send(byte[] data) {
        final byte[] copy = data.clone();
        post(new Runnable() {
            @Override
            public void run() {
                notify.setValue(copy);
                app.onCharacteristicChanged(gatt, notify);
            }
        });
    }

    /** Everything the app wrote to the write characteristic, in order. */
    public List<byte[]> written() {
        return written;
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    private void onConnect(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
        BluetoothGattService service = new BluetoothGattService(uart[0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(uart[1], BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(Constants.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(uart[2], BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        for (BluetoothGattCharacteristic extra : extraCharacteristics) {
            service.addCharacteristic(extra);
        }
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattService dis = new BluetoothGattService(Constants.SYSINFO_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (Map.Entry<UUID, String> entry : info.entrySet()) {
            dis.addCharacteristic(readable(entry.getKey(), entry.getValue().getBytes(StandardCharsets.UTF_8)));
        }
        shadow.addDiscoverableService(dis);
        BluetoothGattService gap = new BluetoothGattService(Constants.readConnIntervalService, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gap.addCharacteristic(readable(Constants.readConnIntervalCharact, connectionParameters));
        shadow.addDiscoverableService(gap);
        if (answerConnect) {
            final BluetoothGatt connecting = gatt;
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (connectStatus == BluetoothGatt.GATT_SUCCESS) {
                        shadowOf(connecting).notifyConnection(address);
                    } else {
                        app.onConnectionStateChange(connecting, connectStatus, BluetoothGatt.STATE_DISCONNECTED);
                    }
                }
            });
        }
    }

    private static BluetoothGattCharacteristic readable(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        return characteristic;
    }

    /** Posts an answer to the main looper; a gatt closed by then gets no more answers. */
    private void post(final Runnable answer) {
        final BluetoothGatt target = gatt;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!shadowOf(target).isClosed()) {
                    answer.run();
                }
            }
        });
    }

    /** Stands between the shadow's synchronous answers and the app's callback. */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            // The status the shadow passes in is ignored, and the app is always told
            // discoverStatus instead, so a failed discovery can be staged even though the shadow
            // itself reports success.
            post(() -> app.onServicesDiscovered(g, discoverStatus));
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic ch, final int status) {
            final int answer = failReads ? BluetoothGatt.GATT_READ_NOT_PERMITTED : status;
            post(() -> app.onCharacteristicRead(g, ch, answer));
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic ch, int status) {
            final byte[] data = Arrays.copyOf(ch.getValue(), ch.getValue().length);
            written.add(data);
            final int answer = failWrites ? BluetoothGatt.GATT_FAILURE : status;
            post(() -> app.onCharacteristicWrite(g, ch, answer));
            if (answer == BluetoothGatt.GATT_SUCCESS) {
                send(data);
            }
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            post(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onDescriptorRead(final BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            post(() -> app.onDescriptorRead(g, descriptor, status));
        }
    }
}
