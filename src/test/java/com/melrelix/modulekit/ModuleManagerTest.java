package com.melrelix.modulekit;

import static com.melrelix.Harness.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.SparseArray;

import com.melrelix.Harness;
import com.melrelix.device.BleModule;
import com.melrelix.modulekit.adRecord.AdRecord;
import com.melrelix.modulekit.adRecord.AdRecordStore;
import com.melrelix.modulekit.adutil.AdRecordParser;
import com.melrelix.modulekit.adutil.HexConverter;
import com.melrelix.modulekit.adutil.ManufacturerDataParser;
import com.melrelix.modulekit.base.BaseBleManager;
import com.melrelix.modulekit.constants.Constants;
import com.melrelix.modulekit.enums.BluetoothState;
import com.melrelix.modulekit.enums.ConnectionState;
import com.melrelix.modulekit.enums.ServiceEnum;
import com.melrelix.modulekit.interfaces.OnReadConnectIntervalCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/** The library's public calls through MTModuleManager and MTModule, with stand-in modules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ModuleManagerTest {

    /**
     * A process-wide singleton, so the same manager carries over between tests and only setUp's
     * reset and fresh listener separate them.
     */
    private MTModuleManager manager;
    /**
     * Each connection change as "MAC STATE". JUnit makes a new test instance per test, so it
     * always starts empty.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The list the scan callback was last given. Later asserts read it after idle, or straight
     * after clear.
     */
    private LinkedList<MTModule> scanned;

    @Before
    public void setUp() throws Exception {
        Harness.reset(true);
        manager = MTModuleManager.getInstance(RuntimeEnvironment.getApplication());
        // The listener is set again for every test because the manager is shared; otherwise events
        // from this test would go to the list of a previous test instance.
        manager.setModuleChangeConnection((module, state) -> events.add(module.getMacAddress() + " " + state));
    }

    private MTModule connect(BleModule device) {
        MTModule module = new MTModule();
        module.setMacAddress(device.address);
        manager.connect(module);
        idle(1000);
        return module;
    }

    @Test
    public void bluetoothState() {
        // Checks are ordered: a missing BLE feature reports NotSupported even while the adapter is
        // also disabled, as the last assert shows.
        assertEquals(BluetoothState.BluetoothStatePowerOn, manager.checkBluetoothState());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(BluetoothState.BluetoothStatePowerOff, manager.checkBluetoothState());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(BluetoothState.BluetoothStateNotSupported, manager.checkBluetoothState());
    }

    @Test
    public void scanReportsOneModulePerAddressEverySecond() {
        BleModule device = new BleModule("C4:64:E3:00:00:01", "Adv Name", -60, Constants.TI_UUIDS);
        shadowOf(device.device).setName("System Name");
        // Two advertisements from one address before a single second of idle must yield one entry.
        // Modules are merged by address and reported once per interval.
        manager.startScan(modules -> scanned = modules);
        device.advertiseOnce();
        device.advertiseOnce();
        idle(1000);
        assertEquals(1, scanned.size());
        MTModule module = scanned.get(0);
        // The name comes from the advertisement, not from the system name set on the device above.
        assertEquals("Adv Name", module.getName());
        assertEquals(-60, module.getRssi());
        assertTrue(module.getLastUpdate() > 0);
        assertArrayEquals(device.advertisement(), module.getScanRecord());
        assertEquals("39060102", module.getManufacturerData());
        assertEquals(3, module.getRecordStore().getRecords().size());

        // With no advertisement after the restart, the next report is empty, so restarting drops
        // the modules seen before.
        manager.reStartScan(null);
        idle(1000);
        assertTrue(scanned.isEmpty());
        manager.stopScan();
        // After stopScan no scan callback is left registered with the platform scanner.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        List<ScanFilter> filters = Collections.singletonList(new ScanFilter.Builder().setDeviceAddress(device.address).build());
        manager.startScan(modules -> scanned = modules, filters, new ScanSettings.Builder().build());
        device.advertiseOnce();
        idle(1000);
        assertEquals(1, scanned.size());
        // clear is asserted with no idle in between, so the list the callback last received is
        // emptied at once.
        manager.clear();
        assertTrue(scanned.isEmpty());
    }

    @Test
    public void connectsPrivateServiceAndReadsSystemInfo() {
        BleModule device = new BleModule("C4:64:E3:00:00:02", "MS", -50, Constants.NORDIC_UUIDS);
        MTModule module = connect(device);
        // A single Connected event and no intermediate states.
        assertEquals(Collections.singletonList(device.address + " DeviceLinkStatus_Connected"), events);
        assertEquals(ConnectionState.DeviceLinkStatus_Connected, module.getConnectionState());
        assertEquals(Constants.NORDIC_SERVICE, module.getUuidEntity().getServiceUUID());
        assertEquals(Constants.NORDIC_WRITE, module.getUuidEntity().getWriteUUID());
        assertEquals(Constants.NORDIC_NOTIFY, module.getUuidEntity().getNotifyUUID());
        BluetoothGattDescriptor cccd = device.gatt.getService(Constants.NORDIC_SERVICE)
                .getCharacteristic(Constants.NORDIC_NOTIFY).getDescriptor(Constants.CCCD);
        // Connecting writes the enable-notification value to the notify characteristic's CCCD.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.getValue());
        assertEquals(Constants.MINEWTECH + " Ltd", module.getSystemInfos().get(Constants.MANUFACTURER));
        assertEquals("MS-UART", module.getSystemInfos().get(Constants.MODLENUMBER));
        assertEquals(device.address, module.getSystemInfos().get(Constants.SERIALNUMBER));
        assertEquals("fw 2.3.1", module.getSystemInfos().get(Constants.FIRMWARE_VERSION));
        assertEquals(ServiceEnum.Dis, module.getServiceEnum());
        // Firmware "fw 2.3.1" with transport "subpackage" gives Dis. This matches the rule in
        // firmwareVersionAndTransportDecideServiceEnum, where "subpackage" alone is enough.
        assertEquals("subpackage", module.getTransportMode());
    }

    @Test
    public void connectsStandardServiceWithExactlyTwoCharacteristics() {
        BleModule device = new BleModule("C4:64:E3:00:00:03", "Std", -50, null);
        // A null UUID set gives the standard characteristics. An extra characteristic that only
        // notifies or indicates does not stop the connection.
        device.extraCharacteristics.add(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE, 0));
        MTModule module = connect(device);
        assertEquals(ConnectionState.DeviceLinkStatus_Connected, module.getConnectionState());
        assertEquals(BleModule.STANDARD_WRITE, module.getUuidEntity().getWriteUUID());
        assertEquals(BleModule.STANDARD_NOTIFY, module.getUuidEntity().getNotifyUUID());

        BleModule three = new BleModule("C4:64:E3:00:00:04", "Three", -50, null);
        // An extra writable characteristic makes the choice ambiguous, so the connection fails and
        // the GATT is closed.
        three.extraCharacteristics.add(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        connect(three);
        assertEquals(three.address + " DeviceLinkStatus_ConnectFailed", events.get(events.size() - 1));
        assertTrue(shadowOf(three.gatt).isClosed());

        // The standard characteristic UUIDs are also accepted under the TI service UUID.
        BleModule underPrivateUuid = new BleModule("C4:64:E3:00:00:12", "Mixed", -50,
                new UUID[]{Constants.TI_SERVICE_UUID, BleModule.STANDARD_NOTIFY, BleModule.STANDARD_WRITE});
        assertEquals(ConnectionState.DeviceLinkStatus_Connected, connect(underPrivateUuid).getConnectionState());
    }

    @Test
    public void connectFailures() {
        BleModule refused = new BleModule("C4:64:E3:00:00:05", "Other", -50, Constants.TI_UUIDS);
        // A manufacturer other than the expected one is rejected after connecting, and it is
        // reported as Disconnect rather than ConnectFailed.
        refused.info.put(Constants.MANUFACTURER_CHARACTER_UUID, "Other Corp");
        connect(refused);
        assertEquals(refused.address + " DeviceLinkStatus_Disconnect", events.get(events.size() - 1));

        BleModule error = new BleModule("C4:64:E3:00:00:06", "Err", -50, Constants.TI_UUIDS);
        // A non-success status in the connect callback is reported as ConnectFailed.
        error.connectStatus = 133;
        connect(error);
        assertEquals(error.address + " DeviceLinkStatus_ConnectFailed", events.get(events.size() - 1));

        BleModule silent = new BleModule("C4:64:E3:00:00:07", "Silent", -50, Constants.TI_UUIDS);
        silent.answerConnect = false;
        events.clear();
        connect(silent);
        // The helper already idled one second, so there is no event at 14 s after connect and a
        // failure by 15 s. This brackets the connect timeout.
        idle(13000);
        assertTrue(events.isEmpty());
        idle(1000);
        assertEquals(Collections.singletonList(silent.address + " DeviceLinkStatus_ConnectFailed"), events);

        BleModule undiscovered = new BleModule("C4:64:E3:00:00:13", "U", -50, Constants.TI_UUIDS);
        // A failed service discovery is also reported as ConnectFailed, and the GATT is closed.
        undiscovered.discoverStatus = BluetoothGatt.GATT_FAILURE;
        connect(undiscovered);
        assertEquals(undiscovered.address + " DeviceLinkStatus_ConnectFailed", events.get(events.size() - 1));
        assertTrue(shadowOf(undiscovered.gatt).isClosed());

        BleModule late = new BleModule("C4:64:E3:00:00:14", "L", -50, Constants.TI_UUIDS);
        late.answerConnect = false;
        events.clear();
        connect(late);
        idle(5000);
        // This connect starts about 6 s after the late one while that one is still pending. It
        // completes first, so a pending connect does not block another module. The late failure
        // arrives by 16 s in total.
        MTModule prompt = connect(new BleModule("C4:64:E3:00:00:15", "P", -50, Constants.TI_UUIDS));
        idle(9000);
        assertEquals(List.of(prompt.getMacAddress() + " DeviceLinkStatus_Connected", late.address + " DeviceLinkStatus_ConnectFailed"), events);
        assertEquals(ConnectionState.DeviceLinkStatus_Connected, prompt.getConnectionState());
    }

    @Test
    public void firmwareVersionAndTransportDecideServiceEnum() {
        // Each row is firmware, transport and expected enum. Firmware gives Dis from 1.6.0 in the
        // 1.x line, 2.3.0 in 2.x and 3.1.0 in 3.x; a "v" prefix is accepted, and unparsable text
        // gives Once. Transport "subpackage" forces Dis even for 1.5.0, and "legacy" forces Once
        // even for 3.1.0.
        String[][] cases = {{"0.9.7", "x", "Once"}, {"1.5.0", "x", "Once"}, {"v1.6.0", "x", "Dis"},
                {"2.2.9", "x", "Once"}, {"2.3.0", "x", "Dis"}, {"3.0.5", "x", "Once"}, {"3.1.0", "x", "Dis"},
                {"no version", "x", "Once"}, {"1.5.0", "subpackage", "Dis"}, {"3.1.0", "legacy", "Once"}};
        for (int i = 0; i < cases.length; i++) {
            // The "0" + i suffix keeps the MAC valid only while there are at most ten cases.
            BleModule device = new BleModule("C4:64:E3:00:01:0" + i, "V", -50, Constants.TR_UUIDS);
            device.info.put(Constants.FIRMWARE_CHARACTER_UUID, cases[i][0]);
            device.info.put(Constants.FIRMWARE_SUPPORTDIS_CHARACTER_UUID, cases[i][1]);
            MTModule module = connect(device);
            assertEquals(cases[i][0] + "/" + cases[i][1], cases[i][2], module.getServiceEnum().name());
            // Disconnecting after each case keeps the links from piling up across iterations.
            manager.disconnect(module);
        }
    }

    @Test
    public void writesAnswerTheOldestCallback() {
        BleModule device = new BleModule("C4:64:E3:00:00:08", "W", -50, Constants.TI_UUIDS);
        MTModule module = connect(device);
        List<String> results = new ArrayList<>();
        // Two writes queued before any idle are answered in the order they were queued.
        module.writeData(new byte[]{1}, (ok, e) -> results.add("first " + ok));
        module.writeData(new byte[]{2, 3}, (ok, e) -> results.add("second " + ok));
        idle(500);
        assertEquals(List.of("first true", "second true"), results);
        assertArrayEquals(new byte[]{2, 3}, device.written().get(1));

        device.failWrites = true;
        module.writeData(new byte[]{4}, (ok, e) -> results.add("failed " + ok + " " + e));
        idle(500);
        assertEquals("failed false null", results.get(2));

        MTModule unconnected = new MTModule();
        unconnected.writeData(new byte[]{5}, (ok, e) -> results.add(ok + " " + e.getCode()));
        // A module that was never connected answers at once, with no idle, with an error whose
        // code is asserted.
        assertEquals("false 60451", results.get(3));

        device.failWrites = false;
        // When the GATT refuses the write request, the callback gets false and the queue still
        // moves on to the next write.
        shadowOf(device.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        module.writeData(new byte[]{6}, (ok, e) -> results.add("rejected " + ok));
        idle(500);
        shadowOf(device.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        module.writeData(new byte[]{7}, (ok, e) -> results.add("accepted " + ok));
        idle(500);
        assertEquals(List.of("rejected false", "accepted true"), results.subList(4, results.size()));
    }

    @Test
    public void notificationsReachTheListener() {
        BleModule device = new BleModule("C4:64:E3:00:00:09", "R", -50, Constants.TI_UUIDS);
        MTModule module = connect(device);
        List<byte[]> received = new ArrayList<>();
        // A notification from the device reaches the listener as its raw bytes within 100 ms.
        module.setMTModuleListener(received::add);
        device.send(new byte[]{7, 8, 9});
        idle(100);
        assertArrayEquals(new byte[]{7, 8, 9}, received.get(0));
    }

    @Test
    public void readsTheConnectionInterval() {
        List<String> reads = new ArrayList<>();
        // The callback is set on the manager before connecting. Each connect then triggers one
        // connection-interval read, which gives one entry per module in connect order.
        manager.setOnReadConnectIntervalCallback(new OnReadConnectIntervalCallback() {
            @Override
            public void readSuccess(byte[] value) {
                reads.add(value.length + " bytes");
            }

            @Override
            public void readFailure() {
                reads.add("failure");
            }
        });
        connect(new BleModule("C4:64:E3:00:00:0A", "I", -50, Constants.TI_UUIDS));
        BleModule failing = new BleModule("C4:64:E3:00:00:0B", "F", -50, Constants.TI_UUIDS);
        failing.failReads = true;
        connect(failing);
        assertEquals(List.of("8 bytes", "failure"), reads);
    }

    @Test
    public void disconnects() {
        BleModule device = new BleModule("C4:64:E3:00:00:0C", "D", -50, Constants.TI_UUIDS);
        MTModule module = connect(device);
        // A user disconnect closes the GATT without reporting an event, and a late DISCONNECTED
        // callback for that closed GATT is ignored, so events keeps only the first Connected.
        manager.disconnect(module);
        idle(100);
        assertTrue(shadowOf(device.gatt).isClosed());
        assertEquals(1, events.size());
        BaseBleManager.getInstance().mGattCallback.onConnectionStateChange(device.gatt,
                BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle(100);
        assertEquals(1, events.size());

        BleModule dropping = new BleModule("C4:64:E3:00:00:0D", "D2", -50, Constants.TI_UUIDS);
        connect(dropping);
        // A link lost from the device side is reported as Disconnect.
        dropping.drop();
        idle(100);
        assertEquals(dropping.address + " DeviceLinkStatus_Disconnect", events.get(events.size() - 1));
    }

    @Test
    public void queueRunsOneRequestAtATime() {
        BleModule a = new BleModule("C4:64:E3:00:00:0E", "A", -50, Constants.TI_UUIDS);
        BleModule b = new BleModule("C4:64:E3:00:00:0F", "B", -50, Constants.TI_UUIDS);
        MTModule moduleA = connect(a);
        MTModule moduleB = connect(b);
        moduleA.writeData(new byte[]{1}, (ok, e) -> { });
        moduleB.writeData(new byte[]{2}, (ok, e) -> { });
        // Each runOneTask runs one main-looper task. After two tasks A has its write and B has
        // none, because B waits until A's write completes.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(1, a.written().size());
        assertTrue(b.written().isEmpty());
        idle(500);
        assertEquals(1, b.written().size());

        BleModule stuck = new BleModule("C4:64:E3:00:00:10", "S", -50, Constants.TI_UUIDS);
        // With connectionParameters null, a request made at connect is left holding the queue, so
        // write {3} never reaches the device.
        stuck.connectionParameters = null;
        MTModule moduleS = connect(stuck);
        moduleS.writeData(new byte[]{3}, (ok, e) -> { });
        idle(500);
        assertFalse(stuck.written().size() > 0);
        // clearAllOperation empties the held queue, and the next write goes through.
        manager.clearAllOperation();
        moduleS.writeData(new byte[]{4}, (ok, e) -> { });
        idle(500);
        assertArrayEquals(new byte[]{4}, stuck.written().get(0));

        BleModule silent = new BleModule("C4:64:E3:00:00:11", "T", -50, Constants.TI_UUIDS);
        silent.connectionParameters = null;
        // Disconnecting a module whose request holds the queue also frees it for B's next write.
        manager.disconnect(connect(silent));
        moduleB.writeData(new byte[]{5}, (ok, e) -> { });
        idle(500);
        assertArrayEquals(new byte[]{5}, b.written().get(1));

        // A's write is in flight when B drops the link, then when the queue is cleared.
        moduleA.writeData(new byte[]{6}, (ok, e) -> { });
        shadowOf(Looper.getMainLooper()).runOneTask();
        // B's link drop arrives while A's write {6} is in flight.
        BaseBleManager.getInstance().mGattCallback.onConnectionStateChange(b.gatt,
                BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle(500);
        moduleA.writeData(new byte[]{7}, (ok, e) -> { });
        shadowOf(Looper.getMainLooper()).runOneTask();
        manager.clearAllOperation();
        idle(500);
        moduleA.writeData(new byte[]{8}, (ok, e) -> { });
        idle(500);
        // Neither the drop nor clearing with a write in flight leaves the queue stuck: write {8}
        // is A's last write.
        assertArrayEquals(new byte[]{8}, a.written().get(a.written().size() - 1));
    }

    @Test
    public void parsesAdvertisements() {
        // Records are length, type, data. {2,1,6} gives type 1, {3,9,'A','B'} gives type 9,
        // {2,1,5} replaces type 1 with {5}, and {4,0xFF,...} gives type 0xFF. The zero length then
        // ends parsing, so the trailing name is never read and three records remain.
        byte[] raw = {2, 1, 6, 3, 9, 'A', 'B', 2, 1, 5, 4, (byte) 0xFF, 0x39, 0x06, 0x7F, 0, 3, 9, 'Z', 'Z'};
        SparseArray<AdRecord> records = AdRecordParser.parse(raw);
        assertEquals(3, records.size());
        assertArrayEquals(new byte[]{5}, records.get(1).getData());
        assertEquals("AB", AdRecordParser.getRecordText(records.get(9)));
        // The store orders records by type, not by their order in the packet.
        List<AdRecord> ordered = new AdRecordStore(records).getRecords();
        assertEquals("Flags", ordered.get(0).getTitle());
        assertEquals("Complete Local Name", ordered.get(1).getTitle());
        assertEquals("Manufacturer Specific Data", ordered.get(2).getTitle());
        // A type with no known title falls back to its hex value.
        assertEquals("0x2A", new AdRecord(2, 0x2A, new byte[1]).getTitle());
        assertEquals(0, AdRecordParser.parse(new byte[0]).size());
        // The length byte 130 is read unsigned. Type 0xFF takes 129 data bytes at indexes 2 to
        // 130, and the flags record {2,1,6} at index 131 is still parsed after it.
        byte[] extended = new byte[134];
        extended[0] = (byte) 130;
        extended[1] = (byte) 0xFF;
        System.arraycopy(new byte[]{2, 1, 6}, 0, extended, 131, 3);
        SparseArray<AdRecord> extendedRecords = AdRecordParser.parse(extended);
        assertEquals(129, extendedRecords.get(0xFF).getData().length);
        assertArrayEquals(new byte[]{6}, extendedRecords.get(1).getData());

        // manufacturerData is the 0xFF record's data as lowercase hex. Without that record it is
        // an empty string, and parseAdvertisingData turns the hex back into bytes.
        assertEquals("39067f", ManufacturerDataParser.parse(raw).optString("manufacturerData"));
        assertEquals("", ManufacturerDataParser.parse(new byte[]{2, 1, 6}).optString("manufacturerData"));
        assertArrayEquals(new byte[]{0x39, 0x06, 0x7F}, ManufacturerDataParser.parseAdvertisingData("39067f"));
        assertEquals("0aff", HexConverter.bytesToHex(new byte[]{0x0A, (byte) 0xFF}));
        // "41" and "42" give "AB", and the odd trailing nibble "F" is dropped.
        assertEquals("AB", manager.convertHexToString("4142F"));
    }
}
