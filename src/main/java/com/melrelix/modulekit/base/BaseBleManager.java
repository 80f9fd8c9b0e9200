package com.melrelix.modulekit.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.melrelix.modulekit.adutil.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * Serializes GATT reads and writes for all connected devices through one queue. The head is the
 * request in flight, and its completion callback starts the next one. One listener and one
 * callback object serve every device.
 */
public class BaseBleManager {
    private static BaseBleManager instance;
    /**
     * Shared by all devices, so an operation on one device delays requests queued for the others.
     */
    private final Queue<Request> requestQueue = new LinkedList<>();

    /**
     * Bound to the Looper of the thread that constructs the instance, which is the first caller of
     * getInstance. That thread needs a Looper.
     */
    private Handler handler = new Handler();
    // 按设备地址存储已连接设备的 BluetoothGatt，支持同时连接多个设备。
    // Binder callbacks read it while the app's thread connects and disconnects, so it is synchronized.
    public static Map<String, BluetoothGatt> bluetoothGatts = Collections.synchronizedMap(new HashMap<String, BluetoothGatt>());

    public enum RequestType {
        READ_CHARACTERISTIC,
        READ_DESCRIPTOR,

        WRITE_CHARACTERISTIC,
        WRITE_DESCRIPTOR;
    }

    /**
     * One queued GATT operation. The characteristic constructor serves characteristic reads and
     * writes. The descriptor constructor serves descriptor reads and writes; a descriptor write
     * gets its data before it is queued.
     */
    public class Request {
        final RequestType type;
        BluetoothGattCharacteristic characteristic;
        BluetoothGattDescriptor descriptor;
        private String deviceAddress;
        private byte[] data;
        public Request(RequestType type, BluetoothGattCharacteristic characteristic, String deviceAddress,byte[] data) {
            this.type = type;
            this.characteristic = characteristic;

            this.deviceAddress = deviceAddress;
            this.data=data;
        }
        public Request(RequestType type, BluetoothGattDescriptor descriptor,String deviceAddress){
            this.type = type;
            this.descriptor = descriptor;
            this.deviceAddress = deviceAddress;
        }

        /**
         * Runs on the handler's thread, not the caller's. A request that is no longer at the head
         * (passed over or cleared meanwhile) is not started. A request that the stack rejects gets
         * no callback from it, so it is completed here as failed, which advances the queue.
         */
        public void start(final BluetoothGatt gatt) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (requestQueue.peek() != Request.this) {
                        return;
                    }
                    boolean result = true;
                    String errmsg = null;
                    switch (type) {
                        case READ_CHARACTERISTIC:
                            result = gatt.readCharacteristic(characteristic);
                            if(!result){
                                errmsg="Characteristic is not valid: " + characteristic.getUuid().toString();
                                mGattCallback.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
                            }
                            break;
                        case READ_DESCRIPTOR:
                            result = gatt.readDescriptor(descriptor);
                            if(!result){
                                errmsg="Descriptor is not valid";
                                mGattCallback.onDescriptorRead(gatt, descriptor, BluetoothGatt.GATT_FAILURE);
                            }
                            break;

                        case WRITE_CHARACTERISTIC:
                            // The value is set here rather than when queued. Queued writes to the
                            // same characteristic share one object, so setting it at enqueue time
                            // would let a later write replace an earlier one's data.
                            characteristic.setValue(data);
                            result = gatt.writeCharacteristic(characteristic);
                            if(!result){
                                errmsg="Characteristic is not valid"+characteristic.getUuid().toString();
                                mGattCallback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
                            }
                            break;
                        case WRITE_DESCRIPTOR:
                            // Set here for the same reason as a characteristic's value.
                            descriptor.setValue(data);
                            result = gatt.writeDescriptor(descriptor);
                            if(!result){
                                errmsg="Characteristic is not valid";
                                mGattCallback.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_FAILURE);
                            }
                            break;
                    }
                    if (errmsg != null) {
                        DebugLog.debug(errmsg);
                    }
                }
            });
        }
    }

    /**
     * Drops the finished head and starts the next request. A request whose address has no gatt in
     * bluetoothGatts is dropped by recursing, one level per skipped request. Does nothing when the
     * queue is already empty, as when clearAllOperation ran while a request was in flight.
     */
    private synchronized void processNext() {
        if (requestQueue.isEmpty()) {
            return;
        }
        requestQueue.poll();
        if (!requestQueue.isEmpty()) {
            Request request = requestQueue.peek();
            String deviceAddress = request.deviceAddress;
            BluetoothGatt bluetoothGatt = bluetoothGatts.get(deviceAddress);
            if (bluetoothGatt == null) {
                processNext();
                return;
            }
            request.start(bluetoothGatt);
        }

    }

    /**
     * Starts the request at once only when the queue was empty; otherwise it waits for the
     * requests ahead to complete. If its address has no gatt, it is removed right away and the
     * queue is left empty.
     */
    private synchronized void enqueue(Request request) {
        requestQueue.add(request);
        if (requestQueue.size() == 1) {
            String deviceAddress = request.deviceAddress;
            BluetoothGatt bluetoothGatt = bluetoothGatts.get(deviceAddress);
            if (bluetoothGatt == null) {
                processNext();
                return;
            }
            request.start(bluetoothGatt);
        }
    }

    /**
     * Lazily creates the single instance. The first call also decides which Looper the Handler
     * uses.
     */
    public static BaseBleManager getInstance() {
        if (instance == null) {
            instance = new BaseBleManager();
        }
        return instance;
    }

    private BaseBleManager(){

    }


    /**
     * The same callback object is passed to every connectGatt, so each method serves all devices
     * and gatt identifies which one.
     */
    public BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        /**
         * Callback indicating when GATT client has connected/disconnected to/from a remote GATT server.
         * Params:
         *  gatt – GATT client
         *  status – Status of the connect or disconnect operation. GATT_SUCCESS if the operation succeeds.
         *  newState – Returns the new connection state. Can be one of BluetoothProfile.STATE_DISCONNECTED or BluetoothProfile.STATE_CONNECTED
         * */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // dateFormat is set in connectToDevice, which always runs before any callback can
            // arrive.
            Log.e("connect_time", "onConnectionStateChange status:"+status+" newState:"+newState+" "+dateFormat.format(new Date()));
            // The listener sees the state change before the queue is cleared.
            listener.onConnectStateChange(gatt, status, newState);
            // Any failed status or any disconnect drops this device's queued requests. The head
            // stays: it is another device's request in flight, as the listener's disconnect has
            // already passed over this device's.
            if(status!=BluetoothGatt.GATT_SUCCESS||(newState== BluetoothProfile.STATE_DISCONNECTED)){
                final String address = gatt.getDevice().getAddress();
                synchronized (BaseBleManager.this) {
                    final Request head = requestQueue.peek();
                    requestQueue.removeIf(request -> request != head && address.equals(request.deviceAddress));
                }
            }
        }

        /**
         * Callback invoked when the list of remote services, characteristics and descriptors for the remote
         * device have been updated, ie new services have been discovered.
         * Params:
         *  gatt – GATT client invoked discoverServices(
         *  status – GATT_SUCCESS if the remote device has been explored successfully.
         **/
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.e("connect_time", "onServicesDiscovered "+dateFormat.format(new Date()));
            listener.onServiceDiscover(gatt, status);
        }

        /**
         * Callback reporting the result of a characteristic read operation.
         * Params:
         *  gatt – GATT client invoked readCharacteristic(android.bluetooth.BluetoothGattCharacteristic)
         *  characteristic – Characteristic that was read from the associated remote device.
         *  status – GATT_SUCCESS if the read operation was completed successfully.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.e("connect_time", "onCharacteristicRead status "+status+" "+dateFormat.format(new Date()));
           listener.onCharacterRead(gatt, characteristic, status);
            // Blocks the callback thread for 20 ms before the next request is started.
            SystemClock.sleep(20);
            processNext();
        }

        /**
         * Callback indicating the result of a characteristic write operation.
         * If this callback is invoked while a reliable write transaction is in progress, the value of the characteristic represents the value reported by the remote device. An application should compare this value to the desired value to be written. If the values don't match, the application must abort the reliable write transaction.
         * Params:
         *  gatt – GATT client invoked writeCharacteristic(android.bluetooth.BluetoothGattCharacteristic)
         *  characteristic – Characteristic that was written to the associated remote device.
         *  status – The result of the write operation GATT_SUCCESS if the operation succeeds.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.e("connect_time", "onCharacteristicWrite status "+status+dateFormat.format(new Date()));
            listener.onCharacterWrite(gatt, characteristic, status);
            SystemClock.sleep(20);
            processNext();
        }

        /**
         * Callback triggered as a result of a remote characteristic notification.
         * Params:
         * gatt – GATT client the characteristic is associated with
         * characteristic – Characteristic that has been updated as a result of a remote notification event.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications are not queued requests, so the queue is not advanced here.
            Log.e("connect_time", "onCharacteristicChanged "+dateFormat.format(new Date()));
           listener.onCharacterChanged(gatt, characteristic);
        }

        /**
         * Callback reporting the result of a descriptor read operation.
         * Params:
         *  gatt – GATT client invoked readDescriptor(android.bluetooth.BluetoothGattDescriptor)
         *  descriptor – Descriptor that was read from the associated remote device.
         *  status – GATT_SUCCESS if the read operation was completed successfully
         */
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.e("connect_time", "onDescriptorRead "+dateFormat.format(new Date()));
          listener.onDescripterRead(gatt, descriptor, status);
            // Descriptor completions advance the queue without the 20 ms pause used for
            // characteristics.
            processNext();
        }

        /**
         * Callback indicating the result of a descriptor write operation.
         * Params:
         *  gatt – GATT client invoked writeDescriptor(android.bluetooth.BluetoothGattDescriptor)
         *  descriptor – Descriptor that was written to the associated remote device.
         *  status – The result of the write operation GATT_SUCCESS if the operation succeeds.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.e("connect_time", "onDescriptorWrite "+dateFormat.format(new Date()));
           listener.onDescripterWrite(gatt, descriptor, status);
            processNext();
        }

        // RSSI, reliable-write and MTU results are not issued through the queue and do not advance
        // it.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.e("connect_time", "onReadRemoteRssi rssi "+rssi+" "+dateFormat.format(new Date()));
            listener.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            Log.e("connect_time", "onReliableWriteCompleted "+dateFormat.format(new Date()));
            listener.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.e("connect_time", "onMtuChanged "+dateFormat.format(new Date()));
            listener.onMtuChanged(gatt, mtu, status);
        }
    };
    /**
     * Replaced on every connectToDevice, so all devices report to the most recent listener. Null
     * until the first connect.
     */
    private BluetoothListener listener;
    private SimpleDateFormat dateFormat;

    public void add(RequestType type, BluetoothGattCharacteristic characteristic,String deviceAddress, byte[] value){
        Request request=new Request(type,characteristic,deviceAddress,value);
        enqueue(request);
    }

    public void add(RequestType type, BluetoothGattDescriptor descriptor,String deviceAddress){
        Request request=new Request(type,descriptor,deviceAddress);
        enqueue(request);
    }

    /**
     * Clears the requests of every device, including the one at the head.
     */
    public synchronized void clearAllOperation(){
        requestQueue.clear();
    }

    /**
     * autoConnect is false, so this makes a direct connection attempt. getRemoteDevice throws
     * IllegalArgumentException for a malformed address.
     */
    public void connectToDevice(Context context,String deviceAddress,BluetoothListener listener){
        if(dateFormat==null){
            dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss:SSS");
        }
        this.listener=listener;
        BluetoothAdapter bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
        // 将deviceAddress转换成Bluetoothdevice
        BluetoothDevice bluetoothDevice=bluetoothAdapter.getRemoteDevice(deviceAddress);
        //建立连接
        Log.e("connect_time", "connectToDevice "+dateFormat.format(new Date()));
        // An earlier gatt for the same address is disconnected and closed before it is replaced.
        disconnectDevice(deviceAddress);
        BluetoothGatt bluetoothGatt=bluetoothDevice.connectGatt(context, false, mGattCallback);
        // The entry exists from this call on, before the connection has completed.
        bluetoothGatts.put(deviceAddress, bluetoothGatt);
        DebugLog.debug("connect-----" + deviceAddress);
    }

    /**
     * 断开设备
     * @param deviceAddress 设备地址
     */
    public void disconnectDevice(String deviceAddress){
        BluetoothGatt bluetoothGatt=bluetoothGatts.get(deviceAddress);
        if(bluetoothGatt != null){
            // After close this callback gets no more events for the gatt. Removing the entry makes
            // queued requests for this address be skipped when they reach the head.
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatts.remove(deviceAddress);
            // A closed gatt answers nothing, so its request in flight at the head is passed over.
            if (!requestQueue.isEmpty() && deviceAddress.equals(requestQueue.peek().deviceAddress)) {
                processNext();
            }
        }

    }

    /**
     * 读特征
     * @param deviceAddress //设备地址
     * @param bluetoothGattServiceUUID // 特征所在的服务的UUID
     * @param characteristicUUID // 特征的UUID
     */

    public void readCharacteristic(String deviceAddress,UUID bluetoothGattServiceUUID,UUID characteristicUUID){
        // Each read and write helper returns silently when the gatt, service, characteristic or
        // descriptor is missing. Nothing is queued and no listener call follows. getService finds
        // services only after discovery has completed.
        BluetoothGatt bluetoothGatt=bluetoothGatts.get(deviceAddress);
        if(bluetoothGatt==null){
            return;
        }
        BluetoothGattService service=bluetoothGatt.getService(bluetoothGattServiceUUID);
        if(service==null){
            return;
        }
        BluetoothGattCharacteristic characteristic=service.getCharacteristic(characteristicUUID);
        if(characteristic==null){
            return;
        }
        add(RequestType.READ_CHARACTERISTIC,characteristic,deviceAddress,null);
    }

    public void readDescripter(String deviceAddress,UUID bluetoothGattServiceUUID,UUID characteristicUUID,UUID descripterUUID){
        BluetoothGatt bluetoothGatt=bluetoothGatts.get(deviceAddress);
        if(bluetoothGatt==null){
            return ;
        }
        BluetoothGattService bluetoothGattService=bluetoothGatt.getService(bluetoothGattServiceUUID);
        if(bluetoothGattService==null){
            return;
        }
        BluetoothGattCharacteristic bluetoothGattCharacteristic=bluetoothGattService.getCharacteristic(characteristicUUID);
        if(bluetoothGattCharacteristic==null){
            return;
        }
        BluetoothGattDescriptor bluetoothGattDescriptor=bluetoothGattCharacteristic.getDescriptor(descripterUUID);
        if(bluetoothGattDescriptor==null){
            return;
        }
        add(RequestType.READ_DESCRIPTOR,bluetoothGattDescriptor,deviceAddress);
    }


    public void writeCharacteristic(String deviceAddress,UUID bluetoothGattServiceUUID,UUID characteristicUUID,byte[] b){
        BluetoothGatt bluetoothGatt=bluetoothGatts.get(deviceAddress);
        if(bluetoothGatt==null){
            return ;
        }
        BluetoothGattService bluetoothGattService=bluetoothGatt.getService(bluetoothGattServiceUUID);
        if(bluetoothGattService==null){
            return;
        }

        if(characteristicUUID==null){
            return;
        }
        BluetoothGattCharacteristic bluetoothGattCharacteristic=bluetoothGattService.getCharacteristic(characteristicUUID);
        if(bluetoothGattCharacteristic==null){
            return;
        }
        // The default write type is a write with response; its onCharacteristicWrite advances the
        // queue.
        bluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        add(RequestType.WRITE_CHARACTERISTIC,bluetoothGattCharacteristic,deviceAddress,b);
    }

    public void writeDescripter(String deviceAddress,UUID bluetoothGattServiceUUID,UUID characteristicUUID,UUID descripterUUID,byte[] b){
        BluetoothGatt bluetoothGatt=bluetoothGatts.get(deviceAddress);
        if(bluetoothGatt==null){
            return ;
        }
        BluetoothGattService bluetoothGattService=bluetoothGatt.getService(bluetoothGattServiceUUID);
        if(bluetoothGattService==null){
            return;
        }
        BluetoothGattCharacteristic bluetoothGattCharacteristic=bluetoothGattService.getCharacteristic(characteristicUUID);
        if(bluetoothGattCharacteristic==null){
            return;
        }
        BluetoothGattDescriptor bluetoothGattDescriptor=bluetoothGattCharacteristic.getDescriptor(descripterUUID);
        if(bluetoothGattDescriptor==null){
            return;
        }
        // The descriptor value is set when the request starts, as a characteristic's is.
        Request request=new Request(RequestType.WRITE_DESCRIPTOR,bluetoothGattDescriptor,deviceAddress);
        request.data=b;
        enqueue(request);
    }
}
