/*
 * Scans for BLE modules, connects to them and routes their GATT traffic, all through one singleton
 * that wraps BaseBleManager and the platform scanners. Scan results come in through
 * scanResultListener and are merged by address into scannedModules and scannedModuleMap on the
 * handler's thread. reportScanResultsTask hands the list to the ScanMTModuleCallback once per
 * second. connect() registers a module in connectingModuleMap and connectStateMap, asks
 * BaseBleManager to connect, and arms a 15000 ms timeout for that address; bluetoothListener then
 * runs service discovery, picks a service with a notify and a write characteristic, enables
 * notifications, reads system info and reports the connection. Disconnects, failures and timeouts
 * end in clearDeviceState, and serviceType and firmwareVersion are single fields that each
 * connection overwrites.
 */
package com.melrelix.modulekit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.melrelix.modulekit.adutil.AdRecordParser;
import com.melrelix.modulekit.adutil.DebugLog;
import com.melrelix.modulekit.adutil.ManufacturerDataParser;
import com.melrelix.modulekit.adRecord.AdRecord;
import com.melrelix.modulekit.adRecord.AdRecordStore;
import com.melrelix.modulekit.base.BaseBleManager;
import com.melrelix.modulekit.base.BluetoothListener;
import com.melrelix.modulekit.constants.Constants;
import com.melrelix.modulekit.constants.UuidEntity;
import com.melrelix.modulekit.enums.BluetoothState;
import com.melrelix.modulekit.enums.ConnectionState;
import com.melrelix.modulekit.enums.ServiceEnum;
import com.melrelix.modulekit.enums.TRANSMIT;
import com.melrelix.modulekit.enums.Version;
import com.melrelix.modulekit.interfaces.HandshakeCallback;
import com.melrelix.modulekit.interfaces.MTModuleListener;
import com.melrelix.modulekit.interfaces.ModuleChangeConnection;
import com.melrelix.modulekit.interfaces.OnReadConnectIntervalCallback;
import com.melrelix.modulekit.interfaces.ScanMTModuleCallback;
import com.melrelix.modulekit.interfaces.WriteCallback;
import com.melrelix.modulekit.scanner.JellyBeanScanner;
import com.melrelix.modulekit.scanner.LolipopScanner;
import com.melrelix.modulekit.scanner.ScanResultListener;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Built once by getInstance and holds every map and callback; all maps are keyed by MAC address
 * and change both in handler-posted runnables and directly inside onConnectStateChange.
 */
public class MTModuleManager {
    /**
     * Null until the first getInstance call creates it.
     */
    private static MTModuleManager instance;
    /**
     * Set by connect() and again by each timeout wrapper just before it runs connectTimeoutTask,
     * so the shared task always acts on the module its timeout was armed for.
     */
    private MTModule connectingModule;
    /**
     * Gets the raw bytes of a successful connection-interval read, or readFailure when that read
     * fails; may be null, and then both are dropped.
     */
    private OnReadConnectIntervalCallback readIntervalCallback;
    /**
     * Given scannedModules each second by reportScanResultsTask; startScan replaces it.
     */
    private ScanMTModuleCallback scanCallback;
    /**
     * Told of each Connected, Disconnect and ConnectFailed transition; when null those events
     * reach nobody.
     */
    private ModuleChangeConnection connectionListener;
    /**
     * Created on the first connect() call and used only for a timestamp in a log line in
     * setupService.
     */
    private SimpleDateFormat dateFormat;
    /**
     * The application context from the constructor, so the singleton does not hold on to the
     * caller's own context.
     */
    private Context appContext;
    /**
     * new Handler() with no Looper binds to the thread that first called getInstance; every posted
     * runnable here runs on that thread in posting order.
     */
    private Handler handler;
    /**
     * Per address state codes; connect, setup, handleDisconnect and handleConnectFailed write to
     * it, and onConnectStateChange reads stateConnected from it to tell a dropped connection from
     * a failed attempt.
     */
    private HashMap<String, Integer> connectStateMap;
    /**
     * Modules whose service setup succeeded; onConnectStateChange uses membership to ignore a
     * repeated connected event.
     */
    private HashMap<String, MTModule> connectedModuleMap;
    /**
     * Holds a module from connect() until its address is cleared, and also while it is connected,
     * because notifications and write completions find the module through this map.
     */
    private HashMap<String, MTModule> connectingModuleMap;
    /**
     * Index by address into scannedModules, so a repeat advertisement updates the existing object
     * instead of adding a duplicate.
     */
    private HashMap<String, MTModule> scannedModuleMap;
    /**
     * Modules in first-seen order; the same list object, not a copy, is handed to the scan
     * callback each cycle.
     */
    private LinkedList<MTModule> scannedModules;
    /**
     * Reposts itself every 1000 ms; only removeCallbacks in startScan and stopScan ends the cycle.
     */
    private Runnable reportScanResultsTask;
    /**
     * True between startScan and stopScan; reStartScan uses it to choose between clearing results
     * and starting a new scan.
     */
    private boolean scanning;
    /**
     * The state codes are set in the constructor: idle 0, connecting 1, connected 2, disconnecting
     * 3, service discovered 4, ready 5, busy 6, disconnected -1, connect failed -2.
     */
    private int stateBusy;
    private int stateConnectFailed;
    private int stateConnected;
    private int stateConnecting;
    private int stateDisconnected;
    private int stateDisconnecting;
    private int stateIdle;
    private int stateReady;
    private int stateServiceDiscovered;
    /**
     * Set to 15000 in the constructor and used as the delay for each per-address timeout.
     */
    private final int connectTimeoutMillis;
    /**
     * Shared body of every timeout; it reads connectingModule, which the per-address wrapper sets
     * first.
     */
    private Runnable connectTimeoutTask;
    /**
     * Address to the wrapper runnable posted by connect(); removing the entry and passing it to
     * removeCallbacks cancels that device's timeout.
     */
    private HashMap<String, Runnable> connectTimeoutTasks;
    /**
     * Reset to UnSopport when discovery begins, then set to Dis or Once by the setup methods and
     * by system-info reads; handleConnected copies the value current at that moment into the
     * module.
     */
    private ServiceEnum serviceType;
    /**
     * Starts as UNDEFIND and is set only when parseSystemInfo reads the firmware characteristic.
     */
    private Version firmwareVersion;


    /**
     * Writes two uppercase hex digits per byte, high digit first, e.g. {0x0A, 0xFF} gives "0AFF";
     * & 255 stops negative bytes from sign-extending, and an empty array gives "".
     */
    private String bytesToHex(byte[] bytes) {
        StringBuffer stringBuffer = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 255);
            // toHexString drops leading zeros, so 0x0A gives "a"; the appended 0 restores the
            // two-digit width.
            if (hex.length() < 2) {
                stringBuffer.append(0);
            }
            stringBuffer.append(hex.toUpperCase());
        }
        return stringBuffer.toString();
    }

    /**
     * Posts to the handler so the scan list and map are only changed on its thread; a known
     * address keeps its object and gets fresh values, while a new address gets a new module added
     * to both the list and the map.
     */
    private void handleScanResult(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String address = device.getAddress();

                // Updating in place keeps the module already in the list current, so the
                // callback's next report shows the new RSSI and data.
                if (scannedModuleMap.containsKey(address)) {
                    MTModule module = scannedModuleMap.get(address);
                    // This store is only used to find a local name; if the new advertisement has
                    // none, the earlier name stays.
                    AdRecordStore store = new AdRecordStore(AdRecordParser.parse(scanRecord));
                    applyLocalName(module, store);
                    module.setRssi(rssi);
                    module.setLastUpdate(System.currentTimeMillis());
                    module.setScanRecord(scanRecord);
                    // Both setAdvertisingData and setManufacturerData come from this one string
                    // pulled out of the raw record.
                    String manString = ManufacturerDataParser.parse(scanRecord).optString("manufacturerData");// (1)获取tlv类型的数据
                    module.setAdvertisingData(ManufacturerDataParser.parseAdvertisingData(manString));
                    module.setManufacturerData(manString);
                    // The module's own store is updated with the new records, separately from the
                    // temporary store used for the name above.
                    module.getRecordStore().update(AdRecordParser.parse(scanRecord));

                } else {
                    MTModule module = new MTModule();
                    module.setRssi(rssi);
                    module.setMacAddress(address);
                    String name = device.getName();
                    // Starts from the system device name, or "N/A" when that is null or empty;
                    // applyLocalName then replaces it when the advertisement carries a local name.
                    module.setName(TextUtils.isEmpty(name) ? "N/A" : name);
                    module.setLastUpdate(System.currentTimeMillis());
                    module.setScanRecord(scanRecord);
                    String manString = ManufacturerDataParser.parse(scanRecord).optString("manufacturerData");// (1)获取tlv类型的数据
                    module.setAdvertisingData(ManufacturerDataParser.parseAdvertisingData(manString));
                    module.setManufacturerData(manString);
                    AdRecordStore store = new AdRecordStore(AdRecordParser.parse(scanRecord));
                    module.setRecordStore(store);
                    applyLocalName(module,store);
                    // Appended at the end, which keeps the list in first-seen order.
                    scannedModules.add(module);
                    scannedModuleMap.put(address, module);
                }
            }
        });
    }

    /**
     * Both the pre-Lollipop and Lollipop scanners get this listener, so their results take the
     * same path into handleScanResult.
     */
    private ScanResultListener scanResultListener = new ScanResultListener() {
        @Override
        public void onScanResult(BluetoothDevice device, int rssi, byte[] advData) {
            handleScanResult(device, rssi, advData);
        }
    };



    /**
     * Connects BaseBleManager's GATT events to the manager's maps; onConnectStateChange works
     * directly in the callback, while discovery, read, write and notification results are posted
     * to the handler.
     */
    private BluetoothListener bluetoothListener = new BluetoothListener() {
        @Override
        public void onConnectStateChange(BluetoothGatt gatt, int status, int state) {
            // The lookup comes first so that a second connected event for a device already set up
            // leaves its open gatt and state untouched.
            Log.e("conn state", "change:" + status + " " + state);
            MTModule connectedModule = connectedModuleMap.get(gatt.getDevice().getAddress());
            if (connectedModule != null) {
                // already connected: ignore a redundant connected event
                if (status == BluetoothGatt.GATT_SUCCESS && state == BluetoothGatt.STATE_CONNECTED) {
                    return;
                }
            }
            // A non-success status goes to the outer else, which splits the same way as a clean
            // disconnect.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (state == BluetoothGatt.STATE_CONNECTED) {
                    // The link is up, so this device's timeout is cancelled. The early return keeps
                    // the gatt open for service discovery instead of reaching close() below.
                    handler.removeCallbacks(connectTimeoutTasks.remove(gatt.getDevice().getAddress()));
                    DebugLog.debug("STATE_STATE_CONNECTED");
                    gatt.discoverServices();
                    return;
                } else if (state == BluetoothGatt.STATE_DISCONNECTED) {
                    DebugLog.debug("STATE_DISCONNECTED");
                    // The failure is reported as a connect failure unless setup had already marked
                    // the address stateConnected. An address that disconnect() already forgot has
                    // no state and counts as not connected.
                    if (!Integer.valueOf(stateConnected).equals(connectStateMap.get(gatt.getDevice().getAddress()))) {
                        handleConnectFailed(gatt.getDevice().getAddress(), new ModuleException(6201, "connect fail"));
                    } else {
                        handleDisconnect(gatt.getDevice().getAddress(), new ModuleException(6200, "disconnect"));
                    }
                } else {
                    // Other states, such as connecting or disconnecting, change nothing and leave
                    // the gatt open.
                    return;
                }
            } else {
                DebugLog.debug("STATE_CONNECTFAILED");
                Log.e("liu", "STATE_CONNECTFAILED");
                if (!Integer.valueOf(stateConnected).equals(connectStateMap.get(gatt.getDevice().getAddress()))) {
                    handleConnectFailed(gatt.getDevice().getAddress(), new ModuleException(6201, "connect fail"));
                } else {
                    handleDisconnect(gatt.getDevice().getAddress(), new ModuleException(6200, "disconnect"));
                }
            }
            // Only disconnects and failures reach this line, after their handler has already
            // cleared the device's state.
            gatt.close();
        }

        @Override
        public void onServiceDiscover(final BluetoothGatt gatt, final int status) {
            // Private services listed in Constants.PRIVATE_UUIDS are tried first, then any service
            // with a usable notify and write pair; if neither works, the connection is reported as
            // failed.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.v("tag", "ServiceDiscovered status " + status);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        boolean isSetup = false;
                        // Reset before setup so a value left from an earlier connection is not
                        // copied into this module; each successful setup method sets its own
                        // value.
                        serviceType = ServiceEnum.UnSopport;
                        List<BluetoothGattService> services = gatt.getServices();
                        for (BluetoothGattService service : services) {
                            UUID serviceUUID = service.getUuid();
                            //判断是否为私有协议
                            for (int i = 0; i < Constants.PRIVATE_UUIDS.length; i++) {
                                // Each PRIVATE_UUIDS entry is read as a service UUID at index 0
                                // and two characteristic UUIDs at indexes 1 and 2; the break ends
                                // only the search through entries for this service, and later
                                // services are still checked.
                                UUID[] privateServiceUUID = Constants.PRIVATE_UUIDS[i];
                                UUID orinalService = privateServiceUUID[0];
                                if (orinalService.equals(serviceUUID)) {
                                    isSetup = setupPrivateService(gatt, service, privateServiceUUID);
                                    if (isSetup) break;
                                }
                            }
                            // The connection-interval read is queued for any matching service
                            // whether or not it was set up; the answer comes back through
                            // onCharacterRead.
                            if (serviceUUID != null && Constants.readConnIntervalService.equals(serviceUUID)) {
                                requestReadConnInterval(gatt, service);
                            }
                        }


                        if (!isSetup) {
                            //订阅标准uuid
                            for (BluetoothGattService service : services) {
                                isSetup = setupService(gatt, service);
                                if (isSetup) break;
                                if (service.getUuid() != null && Constants.readConnIntervalService.equals(service.getUuid())) {
                                    requestReadConnInterval(gatt, service);
                                }
                            }
                        }
                        // No service gave a pair, so the failure is reported and the link is
                        // dropped and closed here.
                        if (!isSetup) {
                            handleConnectFailed(gatt.getDevice().getAddress(), new ModuleException(6201, "connect fail"));
                            gatt.disconnect();
                            gatt.close();
                        }
                    } else {
                        // A failed discovery is a failed connection; this also closes the gatt.
                        handleConnectFailed(gatt.getDevice().getAddress(), new ModuleException(6201, "connect fail"));
                    }
                }
            });
        }

        // Queues a read of the first characteristic whose UUID is readConnIntervalCharact; a
        // service without one queues nothing.
        private void requestReadConnInterval(BluetoothGatt gatt, BluetoothGattService service) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (characteristic.getUuid().equals(Constants.readConnIntervalCharact)) {
                    BaseBleManager.getInstance().readCharacteristic(gatt.getDevice().getAddress(),
                            service.getUuid(), characteristic.getUuid());
                    break;
                }
            }


        }


        @Override
        public void onCharacterChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is taken now and delivered 20 ms later on the handler, and only to a
            // module still in connectingModuleMap that has a listener set.
            final byte[] data = characteristic.getValue();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MTModule module = connectingModuleMap.get(gatt.getDevice().getAddress());
                    if (module != null) {
                        MTModuleListener moduleListener = module.getMTModuleListener();
                        if (moduleListener != null) {
                            moduleListener.didReceiveData(data);
                        }
                    }
                }
            }, 20);
        }

        @Override
        public void onCharacterRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Reads of readConnIntervalCharact go to readIntervalCallback; every other successful
            // read is treated as system info, and failed reads of other characteristics are
            // dropped.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (characteristic.getUuid().equals(Constants.readConnIntervalCharact)){
                            Log.e("liu", "onCharacterRead: " + Arrays.toString(characteristic.getValue()));
                            if (readIntervalCallback !=null){
                                readIntervalCallback.readSuccess(characteristic.getValue());
                            }

                        }  else {
                            parseSystemInfo(gatt, characteristic);
                            Log.e("liu", "readSysInfo");
                        }
                    } else {
                        if (characteristic.getUuid().equals(Constants.readConnIntervalCharact)) {
                            if (readIntervalCallback!=null){
                                readIntervalCallback.readFailure();
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onCharacterWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A handshake callback from pollHandshakeCallback takes priority; only when it returns
            // null is pollWriteCallback used, so one completion reaches at most one callback, and
            // a completion with neither callback is dropped.
            Log.e("char_tag", "CharacteristicWrite " + status);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MTModule module = connectingModuleMap.get(gatt.getDevice().getAddress());
                    if (module != null) {
                        HandshakeCallback handshakeCallback = module.pollHandshakeCallback();
                        if (handshakeCallback != null) {
                            handshakeCallback.handshake(status == BluetoothGatt.GATT_SUCCESS);
                        } else {
                            WriteCallback writeCallback = module.pollWriteCallback();
                            if (writeCallback != null) {
                                writeCallback.write(status == BluetoothGatt.GATT_SUCCESS, null);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onDescripterWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        }

        @Override
        public void onDescripterRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // MTU changes are only logged; nothing in the manager depends on them.
            DebugLog.debug("onMtuChanged " + mtu + " " + status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

        }
    };

    /**
     * Stores each decoded string under its Constants key in the module's system info; the firmware
     * and transport characteristics also set serviceType and firmwareVersion. When the module has
     * been cleared meanwhile the storing is skipped, but those shared fields still change.
     */
    private void parseSystemInfo(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        MTModule module = connectingModuleMap.get(gatt.getDevice().getAddress());


        if (characteristic.getUuid().equals(Constants.MANUFACTURER_CHARACTER_UUID)) {
            String manufacturer = characteristic.getStringValue(0);
            if (module != null) {
                module.getSystemInfos().put(Constants.MANUFACTURER, manufacturer);
            }
            // A manufacturer string without the Constants.MINEWTECH text ends the link: the state
            // is cleared and reported as a disconnect, then the gatt is closed.
            if (!manufacturer.contains(Constants.MINEWTECH)) {
                handleDisconnect(gatt.getDevice().getAddress(),
                        new ModuleException(6201, "connect fail"));
                gatt.disconnect();
                gatt.close();
            }
        } else if (characteristic.getUuid().equals(Constants.MODLENUMBER_CHARACTER_UUID)) {
            if (module == null) {
                return;
            }
            HashMap<String, String> systemMap = module.getSystemInfos();
            systemMap.put(Constants.MODLENUMBER, characteristic.getStringValue(0));
        } else if (characteristic.getUuid().equals(Constants.SERIALNUMBER_CHARACTER_UUID)) {
            String macAddress = characteristic.getStringValue(0);
            if (module != null) {
                //USE THE SERIALNUMBER AS A REPLACEMENT OF MACADDRESS
                String newMacAddress= macAddress.substring(0,macAddress.length() -1);
                module.getSystemInfos().put(Constants.SERIALNUMBER, newMacAddress);
            }
        } else if (characteristic.getUuid().equals(Constants.HARDWARE_CHARACTER_UUID)) {
            String hardwareName = characteristic.getStringValue(0);
            if (module == null) {
                return;
            }
            HashMap<String, String> systemMap = module.getSystemInfos();
            systemMap.put(Constants.HARDWARE_VERSION, hardwareName);
        } else if (characteristic.getUuid().equals(Constants.FIRMWARE_CHARACTER_UUID)) {
            String firmware = characteristic.getStringValue(0);
            if (module != null) {
                module.getSystemInfos().put(Constants.FIRMWARE_VERSION, firmware);
            }

            DebugLog.debugTagged("MTModuleManager", "readSysInfo firmware = " + firmware);

            // Stays VERSIONBASE when no x.y.z run is found, and serviceType is then left as it
            // was.
            Version versionTemp= Version.VERSIONBASE;

            // The first run of three dot-separated numbers is used, e.g. "V2.4.1" gives 2, 4 and
            // 1.
            String regex = "[0-9]+\\.[0-9]+\\.[0-9]+";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(firmware);
            if (matcher.find()) {
                String data = matcher.group(0);
                DebugLog.debugTagged("data",data);
                String[] versions = data.split("\\.");
                // Traced cases: 0.9.7 and 1.5.0 give base/Once; 1.5.1 and 1.7.0 give
                // VERSION1_6_0/Dis; 2.2.9 base/Once; 2.3.0 VERSION2_3_0/Dis; 3.0.5 base/Once;
                // 3.1.0 VERSION3_1_0/Dis. Major 0 outside the first rule (e.g. 0.9.8), major above
                // 3, or minor above 99 reach the last branch.
                if (Integer.parseInt(versions[0])==0&&Integer.parseInt(versions[1])<=9&&Integer.parseInt(versions[2])<=7||Integer.parseInt(versions[0])==1&&Integer.parseInt(versions[1])<6&&Integer.parseInt(versions[2])==0){
                    versionTemp=Version.VERSIONBASE;
                    serviceType=ServiceEnum.Once;

                }else if (Integer.parseInt(versions[0])==1&&Integer.parseInt(versions[1])<=99){
                    versionTemp=Version.VERSION1_6_0;
                    serviceType=ServiceEnum.Dis;
                }  else if (Integer.parseInt(versions[0])==2&&Integer.parseInt(versions[1])<3){
                    versionTemp=Version.VERSIONBASE;
                    serviceType=ServiceEnum.Once;
                }  else if (Integer.parseInt(versions[0])==2&&Integer.parseInt(versions[1])<=99){
                    versionTemp=Version.VERSION2_3_0;
                    serviceType=ServiceEnum.Dis;
                }  else if (Integer.parseInt(versions[0])==3&&Integer.parseInt(versions[1])<1){
                    versionTemp=Version.VERSIONBASE;
                    serviceType=ServiceEnum.Once;
                }else if (Integer.parseInt(versions[0])==3&&Integer.parseInt(versions[1])<=99){
                    versionTemp=Version.VERSION3_1_0;
                    serviceType=ServiceEnum.Dis;
                }else {
                    // This branch sets only the version; serviceType keeps whatever it held
                    // before.
                    versionTemp=Version.VERSION3_1_0;

                }

            }
            // Written whether or not a version matched, so the latest firmware read replaces any
            // earlier value.
            firmwareVersion=versionTemp;

        } else if (characteristic.getUuid().equals(Constants.SOFTWARE_CHARACTER_UUID)) {
            if (module == null) {
                return;
            }
            HashMap<String, String> systemMap = module.getSystemInfos();
            systemMap.put(Constants.SOFTWARE_VERSION, characteristic.getStringValue(0));
        }else if (characteristic.getUuid().equals(Constants.FIRMWARE_SUPPORTDIS_CHARACTER_UUID)){
            // The string is compared with the two TRANSMIT values, and any other string leaves
            // serviceType unchanged; only Dis is pushed into the module, while the raw string is
            // always stored as its transport mode.
            String stringValue = characteristic.getStringValue(0);
            DebugLog.debugTagged("MTModuleManager", "readSysInfo stringValue = " + stringValue);
            if (stringValue.equals(TRANSMIT.TRANSMIT_LEAGCY.getTransmit())){
                serviceType=ServiceEnum.Once;
            }else if (stringValue.equals(TRANSMIT.TRANSMIT_SUBPACKAGE.getTransmit())){
                serviceType=ServiceEnum.Dis;
            }
            if (module !=null){
                if (serviceType==ServiceEnum.Dis){
                    module.setServiceEnum(serviceType);
                }
              module.setTransportMode(stringValue);
            }
        }
    }

    /**
     * While a scan is running, only the results are cleared and the existing callback is kept
     * without the one passed in; otherwise it does a full startScan with this callback.
     */
    public void reStartScan(ScanMTModuleCallback callback){
        if (scanning){
            scannedModules.clear();
            scannedModuleMap.clear();
        }else {
            startScan(callback);
        }

    }

    private void applyLocalName(MTModule module, AdRecordStore recordStore) {
        // record type 9: complete local name
        for (AdRecord adRecord : recordStore.getRecords()) {
            if (adRecord.getType() == 9){
                // Each byte becomes one char through the hex round trip, e.g. bytes 0x4D 0x54 give
                // "4D54" and then "MT"; only the first such record is used.
                String hex = bytesToHex(adRecord.getData());
                String name = convertHexToString(hex);
                module.setName(TextUtils.isEmpty(name) ? "N/A" : name);
                break;
            }
        }
    }

    /**
     * Forgets the address in all three connection maps and asks BaseBleManager to disconnect it;
     * it neither cancels the timeout nor notifies the listener, so callers that need those do
     * them.
     */
    private void clearDeviceState(String macAddress) {
        connectStateMap.remove(macAddress);
        connectingModuleMap.remove(macAddress);
        BaseBleManager.getInstance().disconnectDevice(macAddress);
        connectedModuleMap.remove(macAddress);
    }

    /**
     * The module is fetched before clearDeviceState, because that call removes it from
     * connectingModuleMap. Only this address's timeout is cancelled.
     */
    private void handleDisconnect(String macAddress, ModuleException e) {
        connectStateMap.put(macAddress, stateDisconnected);
        handler.removeCallbacks(connectTimeoutTasks.remove(macAddress));
        MTModule module = connectingModuleMap.get(macAddress);
        clearDeviceState(macAddress);
        if (module != null) {
            // Queued writes are dropped with the link, and the module keeps its object with the
            // new state for the listener.
            module.getWriteQueue().clear();
            module.setConnectionState(ConnectionState.DeviceLinkStatus_Disconnect);

            if (connectionListener != null) {
                connectionListener.onDeviceChangeStatus(module, ConnectionState.DeviceLinkStatus_Disconnect);
            }
        }
    }

    /**
     * Expects the address to be in connectingModuleMap, which connect() ensures; the module stays
     * there, since notifications and write completions look it up in that map.
     */
    private void handleConnected(String macAddress, UuidEntity uuidEntity) {
        MTModule module = connectingModuleMap.get(macAddress);
        module.setConnectionState(ConnectionState.DeviceLinkStatus_Connected);
        module.setServiceEnum(serviceType);
        module.setUuidEntity(uuidEntity);
        connectedModuleMap.put(macAddress, module);


        if (connectionListener != null) {
            connectionListener.onDeviceChangeStatus(module, ConnectionState.DeviceLinkStatus_Connected);
        }
    }

    /**
     * Counts characteristics whose property mask equals one of five exact combinations, so
     * READ|WRITE, for example, does not count; exactly two are needed. A NOTIFY or NOTIFY|READ
     * match becomes the notify UUID and any other match the write UUID, e.g. NOTIFY plus
     * WRITE_NO_RESPONSE gives one of each.
     */
    private boolean setupService(BluetoothGatt gatt, BluetoothGattService service) {
        UuidEntity uuidEntity = new UuidEntity();
        List<BluetoothGattCharacteristic> characterList = service.getCharacteristics();
        boolean isHasService = false;
        int hasFoundCharacter = 0;
        for (BluetoothGattCharacteristic characteristic : characterList) {
            int props = characteristic.getProperties();
            if (props == BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    || props == BluetoothGattCharacteristic.PROPERTY_WRITE
                    || props == BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                    || props == (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
                    || props == (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ)) {
                hasFoundCharacter++;
                uuidEntity.setServiceUUID(service.getUuid());
                if (characteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        || characteristic.getProperties() == (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ)) {
                    uuidEntity.setNotifyUUID(characteristic.getUuid());
                } else {
                    uuidEntity.setWriteUUID(characteristic.getUuid());
                }
            }
        }

        // On success the transport is marked Dis, notifications are enabled through the CCCD,
        // every system-info characteristic is queued for reading, and the module is reported
        // connected; a missing system-info service makes it Once instead.
        if (hasFoundCharacter == 2) {
            serviceType = ServiceEnum.Dis;
            isHasService = true;
            BluetoothGattCharacteristic notifyCharacteristic = service.getCharacteristic(uuidEntity.getNotifyUUID());
            if (notifyCharacteristic != null) {
                gatt.setCharacteristicNotification(notifyCharacteristic, true);
                if (notifyCharacteristic.getDescriptors().get(0) != null) {
                    BaseBleManager.getInstance().writeDescripter(gatt.getDevice().getAddress(),
                            uuidEntity.getServiceUUID(), uuidEntity.getNotifyUUID(),
                            Constants.CCCD, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
            }
            // Blocks the handler thread for 20 ms between the descriptor write request and the
            // system-info reads.
            SystemClock.sleep(20);
            BluetoothGattService systemService = gatt.getService(Constants.SYSINFO_SERVICE_UUID);
            if (systemService != null) {
                for (BluetoothGattCharacteristic gattCharacteristic : systemService.getCharacteristics()) {
                    BaseBleManager.getInstance().readCharacteristic(gatt.getDevice().getAddress(),
                            Constants.SYSINFO_SERVICE_UUID, gattCharacteristic.getUuid());
                }
            } else {
                serviceType = ServiceEnum.Once;
                DebugLog.debugTagged("tag", "sysInfo null");
            }
            // Marking stateConnected makes a later drop in onConnectStateChange count as a
            // disconnect rather than a failed connect.
            connectStateMap.put(gatt.getDevice().getAddress(), stateConnected);
            DebugLog.debug("STATE_CONNECTED");
            handleConnected(gatt.getDevice().getAddress(), uuidEntity);

            Log.e("connect_time", "connected 796 " + dateFormat.format(new Date()));

        }

        return isHasService;
    }

    /**
     * Matches characteristics by UUID against indexes 1 and 2 of the private entry rather than by
     * properties; properties only decide which becomes notify and which write, and two matches
     * make a Once connection.
     */
    private boolean setupPrivateService(BluetoothGatt gatt, BluetoothGattService service, UUID[] privateServiceUUID) {
        boolean isHasService = false;
        UuidEntity uuidEntity = new UuidEntity();
        List<BluetoothGattCharacteristic> characterList = service.getCharacteristics();
        int hasFoundCharacter = 0;
        for (BluetoothGattCharacteristic characteristic : characterList) {
            UUID charaterUUID = characteristic.getUuid();
            if (privateServiceUUID[1].equals(charaterUUID) || privateServiceUUID[2].equals(charaterUUID)) {
                hasFoundCharacter++;
                uuidEntity.setServiceUUID(service.getUuid());
                if (characteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_NOTIFY ||
                        characteristic.getProperties() == (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ)) {
                    uuidEntity.setNotifyUUID(characteristic.getUuid());
                } else {
                    uuidEntity.setWriteUUID(characteristic.getUuid());
                }
            }
        }
        if (hasFoundCharacter == 2) {
            isHasService = true;
            serviceType = ServiceEnum.Once;
            BluetoothGattService privateService = gatt.getService(uuidEntity.getServiceUUID());
            // Notifications are enabled only when the service and a notify UUID both resolve, and
            // the CCCD is looked up by its UUID before writing.
            if (privateService != null && uuidEntity.getNotifyUUID() != null) {
                BluetoothGattCharacteristic notifyCharacteristic = privateService.getCharacteristic(uuidEntity.getNotifyUUID());
                if (notifyCharacteristic != null) {
                    gatt.setCharacteristicNotification(notifyCharacteristic, true);
                    if (notifyCharacteristic.getDescriptor(Constants.CCCD) != null) {
                        BaseBleManager.getInstance().writeDescripter(gatt.getDevice().getAddress(),
                                uuidEntity.getServiceUUID(), uuidEntity.getNotifyUUID(),
                                Constants.CCCD, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    }
                }
            } else {
                Log.e("mtmodule", "isHasService service or notifyUUID is null");
            }
            SystemClock.sleep(20);
            BluetoothGattService systemService = gatt.getService(Constants.SYSINFO_SERVICE_UUID);
            // Unlike setupService, a missing system-info service leaves the transport as Once.
            if (systemService != null) {
                for (BluetoothGattCharacteristic gattCharacteristic : systemService.getCharacteristics()) {
                    BaseBleManager.getInstance().readCharacteristic(gatt.getDevice().getAddress(),
                            Constants.SYSINFO_SERVICE_UUID, gattCharacteristic.getUuid());
                }
            } else {
                DebugLog.debugTagged("tag", "sysInfo null");
            }
            connectStateMap.put(gatt.getDevice().getAddress(), stateConnected);
            DebugLog.debug("STATE_CONNECTED");
            handleConnected(gatt.getDevice().getAddress(), uuidEntity);
        }
        // Without both characteristics nothing is reported here: onServiceDiscover goes on to try
        // standard services and reports the failure if none qualifies.
        return isHasService;
    }

    /**
     * Same cleanup as handleDisconnect but records and reports ConnectFailed; onServiceDiscover
     * and onConnectStateChange both use it.
     */
    private void handleConnectFailed(String macAddress, ModuleException e) {
        connectStateMap.put(macAddress, stateConnectFailed);
        handler.removeCallbacks(connectTimeoutTasks.remove(macAddress));
        MTModule module = connectingModuleMap.get(macAddress);
        clearDeviceState(macAddress);
        if (module != null) {
            module.getWriteQueue().clear();
            module.setConnectionState(ConnectionState.DeviceLinkStatus_ConnectFailed);

            if (connectionListener != null) {
                connectionListener.onDeviceChangeStatus(module, ConnectionState.DeviceLinkStatus_ConnectFailed);
            }
        }
    }

    /**
     * Only getInstance calls this; it creates the handler on the calling thread, empties every
     * map, and fixes the state codes and the 15000 ms timeout.
     */
    private MTModuleManager(Context context) {
        handler = new Handler();
        serviceType = ServiceEnum.UnSopport;
        firmwareVersion = Version.UNDEFIND;
        connectedModuleMap = new HashMap<>();
        scannedModules = new LinkedList<>();
        scannedModuleMap = new HashMap<>();
        connectingModuleMap = new HashMap<>();
        connectStateMap = new HashMap<>();
        connectTimeoutTasks = new HashMap<>();
        reportScanResultsTask = new Runnable() {
            @Override
            public void run() {
                if (scanCallback != null) {
                    scanCallback.onScannedMTModule(scannedModules);
                }
                // Reposts itself even with no callback set, so the cycle runs until startScan or
                // stopScan removes it.
                handler.postDelayed(reportScanResultsTask, 1000);
            }
        };
        scanning = false;
        stateIdle = 0;
        stateConnecting = 1;
        stateConnected = 2;
        stateDisconnecting = 3;
        stateServiceDiscovered = 4;
        stateReady = 5;
        stateBusy = 6;
        stateDisconnected = -1;
        stateConnectFailed = -2;
        connectTimeoutMillis = 15000;
        // Each connect posts its own timeout, keyed by address, that fires 15000 ms later and runs
        // this task with connectingModule set to that connect's module.
        connectTimeoutTask = new Runnable() {
            @Override
            public void run() {
                // disconnect only clears state, so the ConnectFailed report to the listener is
                // made here.
                if (connectingModule != null) {
                    disconnect(connectingModule);
                    if (connectionListener != null) {
                        connectionListener.onDeviceChangeStatus(connectingModule, ConnectionState.DeviceLinkStatus_ConnectFailed);
                    }
                }
            }
        };
        // The scanners and connect() use this application context.
        appContext = context.getApplicationContext();
    }


    /**
     * Only the first call's context and thread are used; the contexts of later calls are ignored.
     */
    public static MTModuleManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MTModuleManager.class) {
                if (instance == null) {
                    instance = new MTModuleManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * check bluetooth state
     */
    public BluetoothState checkBluetoothState() {
        // A device without BLE support is reported before the adapter is looked at.
        if (!appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return BluetoothState.BluetoothStateNotSupported;
        }
        BluetoothManager manager = null;
        if (appContext != null) {
            manager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);

            BluetoothAdapter adapter = manager.getAdapter();
            boolean isEnable = adapter.isEnabled();

            if (isEnable) {
                return BluetoothState.BluetoothStatePowerOn;
            } else {
                return BluetoothState.BluetoothStatePowerOff;
            }
        } else {
            return BluetoothState.BluetoothStatePowerOff;
        }
    }

    /**
     * clear all  discovered  devices
     */
    public void clear() {
        // Only scan results are cleared; connections and the one-second report cycle keep running.
        scannedModules.clear();
        scannedModuleMap.clear();
    }

    public void clearAllOperation() {
        // Delegates to BaseBleManager; the manager's own maps are not touched.
        BaseBleManager.getInstance().clearAllOperation();
    }

    /**
     * connect mtmodule
     *
     * @param module module to connect
     */
    public void connect(final MTModule module) {
        // An address already in connectingModuleMap, whether connecting or connected, is ignored,
        // so a second connect() does nothing until the address is cleared.
        DebugLog.debugTagged("liu_connect", "connect");
        if (dateFormat == null) {
            // The format is created once and reused for later connects.
            dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss:SSS");
        }
        String macAddress = module.getMacAddress();
        if (!connectingModuleMap.containsKey(macAddress)) {
            connectStateMap.put(macAddress, stateConnecting);
            module.setConnectionState(ConnectionState.DeviceLinkStatus_Connecting);
            connectingModuleMap.put(macAddress, module);
            connectingModule = module;
            DebugLog.debugTagged("liu_connect", "macAddress " + macAddress + " !connectionMap.containsKey(macAddress)");
            BaseBleManager.getInstance().connectToDevice(appContext, macAddress, bluetoothListener);
            connectTimeoutTasks.put(macAddress, new Runnable() {
                @Override
                public void run() {
                    connectingModule = module;
                    connectTimeoutTask.run();
                }
            });
            // The runnable posted is the one just stored, so later removeCallbacks calls with the
            // same map entry cancel exactly this timeout.
            handler.postDelayed(connectTimeoutTasks.get(macAddress), connectTimeoutMillis);
        }


    }

    //十六进制转换字符串
    public  String convertHexToString(String hex) {

        StringBuilder sb = new StringBuilder();

        // Turns each hex pair into one char, e.g. "4D54" gives "MT"; a trailing odd digit is
        // skipped because the loop needs i + 1 < length, and a non-hex pair makes parseInt throw
        // NumberFormatException.
        for( int i=0; i<hex.length()-1; i+=2 ){

            //grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            //convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            //convert the decimal to character
            sb.append((char)decimal);
        }

        return sb.toString();
    }

    /**
     * Clears the address and asks for the disconnect without cancelling the timeout or telling the
     * listener; if a disconnect event arrives later it finds no state, takes the connect-fail
     * path, finds no module to report, and cancels the timeout.
     */
    public void disconnect(MTModule module) {
        String macAddress = module.getMacAddress();
        clearDeviceState(macAddress);
    }

    public ModuleChangeConnection getModuleChangeConnection() {
        return connectionListener;
    }

    public void setModuleChangeConnection(ModuleChangeConnection connectionListener) {
        // Replaces any earlier listener; passing null stops connection reports.
        this.connectionListener = connectionListener;
    }

    public void setOnReadConnectIntervalCallback(OnReadConnectIntervalCallback readConnectIntervalCallback){
        // Replaces any earlier callback; passing null drops interval results.
        this.readIntervalCallback =readConnectIntervalCallback;

    }

    /**
     * start scanning with no filter and no scansetting
     *
     * @param callback scan callback
     */
    public void startScan(final ScanMTModuleCallback callback) {
        // With both filters and settings null, setScanConfig is not called, so the Lollipop
        // scanner keeps any configuration set earlier.
        startScan(callback, null, null);
    }

    /**
     * start scanning with optional filters and scan settings
     *
     * @param callback scan callback
     * @param filters  scan filters, may be null
     * @param settings scan settings, may be null
     */
    public void startScan(final ScanMTModuleCallback callback, final List<ScanFilter> filters, final ScanSettings settings) {
        scanning = true;
        // Results are reported on a 1 s cycle, not per advertisement; a scan already running
        // keeps its one cycle.
        handler.removeCallbacks(reportScanResultsTask);
        // The report runs only after this method returns, so even the first report sees the list
        // cleared below.
        handler.post(reportScanResultsTask);
        this.scanCallback = callback;
        // Results are cleared on every start, so modules from an earlier scan are not reported
        // again unless they advertise again.
        scannedModules.clear();
        scannedModuleMap.clear();

        // before Lollipop
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below API 21 the legacy scanner is used, and the filters and settings are not
            // applied.
            JellyBeanScanner jellyBeanScanner = JellyBeanScanner.getInstance(appContext);
            jellyBeanScanner.startScan();
            jellyBeanScanner.setScanResultListener(scanResultListener);
        } else {
            LolipopScanner lolipopScanner = LolipopScanner.getInstance(appContext);
            if (filters != null || settings != null) {
                lolipopScanner.setScanConfig(filters, settings);
            }
            lolipopScanner.startScan();
            lolipopScanner.setScanResultListener(scanResultListener);
        }
    }

    /**
     * stop  scanning
     */
    public void stopScan() {
        // Stops the reports and the platform scan; scannedModules and the callback are kept, so
        // the results remain until clear() or the next startScan.
        scanning = false;
        handler.removeCallbacks(reportScanResultsTask);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            JellyBeanScanner.getInstance(appContext).stopScan();
        } else {
            LolipopScanner.getInstance(appContext).stopScan();
        }
    }
}
