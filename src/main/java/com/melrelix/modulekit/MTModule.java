package com.melrelix.modulekit;

import com.melrelix.modulekit.adRecord.AdRecordStore;
import com.melrelix.modulekit.base.BaseBleManager;
import com.melrelix.modulekit.constants.UuidEntity;
import com.melrelix.modulekit.enums.ConnectionState;
import com.melrelix.modulekit.enums.ServiceEnum;
import com.melrelix.modulekit.interfaces.HandshakeCallback;
import com.melrelix.modulekit.interfaces.MTModuleListener;
import com.melrelix.modulekit.interfaces.WriteCallback;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * One scanned or connected module. Write and handshake callbacks wait in FIFO queues, so each
 * result is paired with the oldest callback still waiting.
 */
public class MTModule {

    /**
     * \~chinese
     * 设备名称
     * <p>
     * \~english
     * < Device name
     */

    private String name;


    /**
     * \~chinese
     * 设备的mac地址
     * <p>
     * \~english
     * < The mac address of the device
     */

    private String macAddress;

    /**
     * \~chinese
     * 设备rssi值
     * <p>
     * \~english
     * < Device rssi value
     */

    private int rssi;

    /**
     * \~chinese
     * 设备连接状态
     * <p>
     * \~english
     * < Device connection status
     */

    private ConnectionState connectionState;

    /**
     * \~chinese
     * 设备广播包byte数据
     * <p>
     * \~english
     * < Device broadcast packet byte data
     */

    @Deprecated
    private byte[] advertisingData;

    /**
     * \~chinese
     * < 设备的广播数据
     * <p>
     * \~english
     * < The broadcast data of the device
     */

    private byte[] scanRecord;

    /**
     * \~chinese
     * < 设备更新该条广播的时间戳
     * <p>
     * \~english
     * < The timestamp of the device update
     */

    private long lastUpdate;

    /**
     * \~chinese
     * < 设备的厂商数据
     * <p>
     * \~english
     * < Manufacturer data of the device
     */

    private String manufacturerData;

    /**
     * \~chinese
     * 设备广播记录
     * <p>
     * \~english
     * < Device broadcast record
     */

    private AdRecordStore recordStore;

    /**
     * \~chinese
     * < 设备监听类
     * <p>
     * \~english
     * < Device listener class
     */

    private MTModuleListener listener;

    /**
     * 设备的各项 uuid
     */

    private UuidEntity uuidEntity;

    /**
     * < 设备连接成功时的服务
     */

    private ServiceEnum serviceEnum = ServiceEnum.Once;

    /**
     * \~chinese
     * < 设备模组传输模式
     * <p>
     * \~english
     * < Device model transfer mode
     */

    private String transportMode;


    /**
     * \~chinese
     * 设备是否为选择状态
     * <p>
     * \~english
     * < Whether the device is selected
     */

    private boolean selected = false;

    /**
     * \~chinese
     * 设备写入消息回调队列
     * <p>
     * \~english
     * < Device writes message callback queue
     */

    private final LinkedList<WriteCallback> writeQueue = new LinkedList<>();

    /**
     * \~chinese
     * 设备握手消息回调队列
     * <p>
     * \~english
     * < Device shake-hand message callback queue
     */

    private final LinkedList<HandshakeCallback> handshakeQueue = new LinkedList<>();

    /**
     * \~chinese
     * 设备系统信息
     * <p>
     * \~english
     * < Device system information
     */

    private final HashMap<String, String> systemInfos = new HashMap<>();


    /**
     * \~chinese
     * 从设备写回调队列移除一个回调
     * <p>
     * \~english
     * < Remove a callback from the device to write the callback queue
     */

    protected WriteCallback pollWriteCallback() {
        // Removes and returns the oldest write callback. Returns null when nothing is waiting.
        return writeQueue.poll();
    }

    protected void setRssi(int rssi) {
        this.rssi = rssi;
    }

    protected void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    protected void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    @Deprecated
    protected void setAdvertisingData(byte[] advertisingData) {
        this.advertisingData = advertisingData;
    }

    /**
     * Removes and returns the oldest handshake callback. Returns null when the queue is empty.
     */
    protected HandshakeCallback pollHandshakeCallback() {
        return handshakeQueue.poll();
    }


    /**
     * @hide
     */

    LinkedList<WriteCallback> getWriteQueue() {
        // Returns the live queue rather than a copy, so changes made by the caller affect this
        // module's pending callbacks.
        return this.writeQueue;
    }

    /**
     * Waiting write callbacks are dropped without being invoked.
     */
    public void clearWriteQueue() {
        writeQueue.clear();
    }

    /**
     * \~chinese
     * 获取设备广播包byte数据
     * <p>
     * \~english
     * < Get the device broadcast package byte data
     */

    @Deprecated
    public byte[] getAdvertisingData() {
        return advertisingData;
    }

    /**
     * \~chinese
     * 获取设备连接状态
     *
     * @return return 返回设备连接状态
     * <p>
     * \~english
     * < Gets the device connection status
     */

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * \~chinese
     * 获取设备上次收到广播的时间戳
     *
     * @return return 时间戳
     * <p>
     * \~english
     * < Gets the timestamp that the device (MTModule object) received the broadcast last time
     */

    public long getLastUpdate() {
        return lastUpdate;
    }

    /**
     * \~chinese
     * 获取设备监听
     *
     * @return return 返回设备监听
     * <p>
     * \~english
     * < Access to device listening
     */

    public MTModuleListener getMTModuleListener() {
        return listener;
    }

    /**
     * \~chinese
     * 获取设备MAC地址
     *
     * @return return 返回设备MAC地址
     * <p>
     * \~english
     * < Gets the device mac address
     */

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * \~chinese
     * 获取设备的厂商数据
     *
     * @return return 返回厂商数据
     * <p>
     * \~english
     * < The manufacturer data for the device
     */

    public String getManufacturerData() {
        return manufacturerData;
    }

    /**
     * \~chinese
     * 获取设备名称
     *
     * @return return 返回设备名称
     * <p>
     * \~english
     * < Gets the device name
     */

    public String getName() {
        return name;
    }

    /**
     * 获取广播包转换后的 AdRecordStore
     *
     * @return AdRecordStore
     */
    public AdRecordStore getRecordStore() {
        return recordStore;
    }

    /**
     * \~chinese
     * 获取 rssi 值
     *
     * @return return 返回 rssi 值
     * <p>
     * \~english
     * Gets the RSSI value
     */

    public int getRssi() {
        return rssi;
    }

    /**
     * \~chinese
     * 获取设备的广播数据
     *
     * @return return 返回设备广播数据
     * <p>
     * \~english
     * < Gets the broadcast data of the device
     */

    public byte[] getScanRecord() {
        // Returns the stored array itself, so changes to its contents are visible through this
        // module.
        return scanRecord;
    }

    /**
     * 获取连接的服务类型
     *
     * @return return 服务类型
     */
    public ServiceEnum getServiceEnum() {
        // Defaults to ServiceEnum.Once until setServiceEnum is called.
        return serviceEnum;
    }

    /**
     * \~chinese
     * 获取设备系统信息
     * <p>
     * \~english
     * < Get the device system information
     */

    public HashMap<String, String> getSystemInfos() {
        // Returns the live map, so entries the caller adds or removes change this module's system
        // info.
        return systemInfos;
    }

    /**
     * \~chinese
     * 获取设备模组传输模式
     * <p>
     * \~english
     * < Get the device model transfer mode
     */

    public String getTransportMode() {
        return transportMode;
    }

    /**
     * 获取 设备 的 uuid 对象
     * @return 设备各项 uuid
     */
    public UuidEntity getUuidEntity() {
        return uuidEntity;
    }

    /**
     * \~chinese
     * 设备是否为选择状态
     * <p>
     * \~english
     * < Whether the device is in the select state
     */

    public boolean isSelect() {
        // Starts as false and changes only through setSelect.
        return selected;
    }

    /**
     * \~chinese
     * 设备监听
     *
     * @param listener 设备监听
     * <p>
     * \~english
     * < Device listening
     */

    public void setMTModuleListener(MTModuleListener listener) {
        this.listener = listener;
    }

    /**
     * \~chinese
     * 设备MAC地址
     *
     * @param macAddress 设备MAC地址
     * <p>
     * \~english
     * < Device mac address
     */

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * \~chinese
     * 设备的厂商数据
     *
     * @param manufacturerData 厂商数据
     * <p>
     * \~english
     * < The manufacturer data
     */

    public void setManufacturerData(String manufacturerData) {
        this.manufacturerData = manufacturerData;
    }

    /**
     * \~chinese
     * 设备名称
     *
     * @param name 设备名称
     * <p>
     * \~english
     * < Device name
     */

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 设置 MTModule 的广播记录对象
     * @param recordStore
     */
    public void setRecordStore(AdRecordStore recordStore) {
        this.recordStore = recordStore;
    }

    /**
     * \~chinese
     * 设置设备的广播数据
     *
     * @param scanRecord 设备的广播数据
     * <p>
     * \~english
     * < The broadcast data of the device
     */

    public void setScanRecord(byte[] scanRecord) {
        this.scanRecord = scanRecord;
    }

    /**
     * 设备是否为选择状态
     * @param selected 是否选中
     */
    public void setSelect(boolean selected) {
        this.selected = selected;
    }

    /**
     * 设置连接后的服务类型
     *
     * @param serviceEnum 服务类型 for the bind service type
     */
    public void setServiceEnum(ServiceEnum serviceEnum) {
        this.serviceEnum = serviceEnum;
    }

    /**
     * \~chinese
     * 设置设备模组传输模式
     *
     * @param transportMode 设备的模式
     * <p>
     * \~english
     * <Sets the device module transfer mode
     */
    public void setTransportMode(String transportMode) {
        this.transportMode = transportMode;
    }

    /**
     * 设置设备的 uuidEntity
     *
     * @param uuidEntity 设备各项 uuid
     */
    public void setUuidEntity(UuidEntity uuidEntity) {
        this.uuidEntity = uuidEntity;
    }

    /**
     * \~chinese
     * 设备写入消息
     *
     * @param data         待写入数据
     * @param writeCallback 写入消息结果回调
     * <p>
     * \~english
     * < Device writes data
     */

    public void writeData(byte[] data, WriteCallback writeCallback) {
        // The write needs both a service UUID and a write UUID. When either is missing, the
        // callback fails at once and is never queued, so no waiting callback is left without a
        // write to answer it.
        if (uuidEntity == null || uuidEntity.getServiceUUID() == null || uuidEntity.getWriteUUID() == null) {
            writeCallback.write(false, new ModuleException(60451, "The device does not have Write UUID"));
            return;
        }
        // The callback is queued before the write is issued, so a result for this write always
        // finds its callback already waiting.
        writeQueue.add(writeCallback);
        // The target device is chosen by macAddress, so the address must be set before writing.
        BaseBleManager.getInstance().writeCharacteristic(macAddress, uuidEntity.getServiceUUID(), uuidEntity.getWriteUUID(), data);
    }

}
