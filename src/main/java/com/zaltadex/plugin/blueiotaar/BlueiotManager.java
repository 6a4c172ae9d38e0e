/*
 * Broadcasts a non-connectable Bluetooth LE advertisement whose manufacturer data carries a tag id
 * followed by a fixed sample block. startBlueIOT calls initBLE to get the adapter and advertiser,
 * to save the adapter name and to replace it. It then starts advertising with the settings from
 * createAdvSettings and the payload from createAdvertiseData. dfPacketAdvRunning guards against a
 * second start. stopBlueIOT stops through the same callback object and restores the saved name.
 * Call GetTagid before startBlueIOT, because the id is read only when the payload is built, and
 * mTagid is static and so shared by every instance.
 */
package com.zaltadex.plugin.blueiotaar;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BlueiotManager {

    private static final String TAG = "BlueIOTManager";

    private byte dataPacketCounter = 0;
    private Handler mHandler;
    private BluetoothManager btManager;
    private BluetoothLeAdvertiser bluetoothLeAdvertiser;
    private String tagId;
    private static final int SAMPLE_DURATION_TIME = 25;
    private final Object dataPacketLock = new Object();
    private boolean dfPacketAdvRunning; //判断是否在广播
    private boolean dataPacketAdvRunning; //判断是否在广播
    private Context mContext;
    private BluetoothManager mBluetoothManager;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    private BluetoothDevice bluetoothDevice;
    private String adapterName; // the device's own Bluetooth name, given back at stop

    /**
     * Only stores the context; no Bluetooth service is touched until startBlueIOT runs initBLE.
     */
    public BlueiotManager(Context context) {
        mContext = context;
        Log.e(TAG,"BlueIOTManager init");
        dfPacketAdvRunning = false;
    }

    /**
     * Fills mBluetoothManager and mBluetoothLeAdvertiser. On an early return
     * mBluetoothLeAdvertiser keeps whatever it held before, which is null on a first call, and
     * startBlueIOT checks exactly that before advertising.
     */
    private void initBLE() {
        Log.e(TAG, "Enter initBLE");
        // 检测设备是否支持BLE
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.e(TAG, "initBLE");
            return;
        }
        mBluetoothManager = (BluetoothManager) mContext.
                getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
        // 判断设备是否支持蓝牙功能
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "蓝牙不支持");
            return;
        }
        // Renames the device's Bluetooth adapter while broadcasting; stopBlueIOT gives the device's
        // own name back.
        if (!dfPacketAdvRunning) {
            adapterName = mBluetoothAdapter.getName();
        }
        mBluetoothAdapter.setName("test");
        Log.e(TAG, "aaddress "+mBluetoothAdapter.getAddress());
        assert mBluetoothAdapter != null;
        mBluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
        if(mBluetoothLeAdvertiser == null) {
            Log.e(TAG, "不支持外设");
            return;
        }
    }
    /**
     * Mode and power come from broadCastMode and powerLevel, which default to low latency and high
     * power; Android treats a timeoutMillis of 0 as no time limit, which is what startBlueIOT
     * passes.
     */
    public AdvertiseSettings createAdvSettings(boolean connectAble, int timeoutMillis) {
        AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();
        builder.setAdvertiseMode(broadCastMode);
        builder.setConnectable(connectAble);
        builder.setTimeout(timeoutMillis);
        builder.setTxPowerLevel(powerLevel);
        AdvertiseSettings mAdvertiseSettings = builder.build();
        if (mAdvertiseSettings == null) {
            Log.e(TAG, "mAdvertiseSettings == null");
        }
        return mAdvertiseSettings;
    }
    /**
     * The id lands in the static mTagid and is read only when createAdvertiseData runs, so a call
     * made after startBlueIOT leaves the running broadcast unchanged.
     */
    public void GetTagid(long tagid){
        Log.e(TAG, "gettagid");
        mTagid = tagid;
        Log.e("GetTagid", String.valueOf(mTagid));
    }
    public void startBlueIOT() {
        Log.e(TAG, "startBlueIOT");
        initBLE();
        // 设备不支持BLE广播时无法开始
        if (mBluetoothLeAdvertiser == null) {
            return;
        }
        //如果数据包开启广播没开启
        if(!dfPacketAdvRunning) {
            Log.e(TAG, "Before startAdvertising");
            //开始广播
            mBluetoothLeAdvertiser.startAdvertising(createAdvSettings(false, 0),
                    createAdvertiseData(), mAdvertiseCallback);
            dfPacketAdvRunning = true;
            Log.e(TAG, "After startAdvertising");
        }
    }
    /**
     * Does nothing unless a start got past the advertiser check, which also means
     * mBluetoothManager and adapterName were set by initBLE.
     */
    public void stopBlueIOT() {
        Log.e(TAG, "stopBlueIOT");
        if(dfPacketAdvRunning) {
            stopAdvertise();
            dfPacketAdvRunning = false;
            mBluetoothManager.getAdapter().setName(adapterName);

        }
    }
    //终止广播
    private void stopAdvertise() {
            // The same mAdvertiseCallback instance that was given to startAdvertising is passed
            // here; Android uses that instance to identify which advertisement to stop.
            if (mBluetoothLeAdvertiser != null) {
                mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
            }
    }
    // aoa 的sample 固定值
    private List<Byte> aoaTone_37 = new ArrayList<>(Arrays.asList(
            (byte) 0x53, (byte) 0x33, (byte) 0xd8,
            (byte) 0xba, (byte) 0x98, (byte) 0x08,
            (byte) 0x24, (byte) 0xcb, (byte) 0x3b,
            (byte) 0xfc, (byte) 0x71, (byte) 0xa3,
            (byte) 0xf4, (byte) 0x55, (byte) 0x68,
            (byte) 0xcf, (byte) 0xa9, (byte) 0x19 ));
    private List<Byte> byteLastData = new ArrayList<>(Arrays.asList(
            (byte) 0x7b, (byte) 0x4e, (byte) 0xcd,
            (byte) 0x60, (byte) 0xeb, (byte) 0x62,
            (byte) 0x22, (byte) 0x90, (byte) 0x2c,
            (byte) 0xef, (byte) 0xf0, (byte) 0xc7,
            (byte) 0x8d, (byte) 0xd2, (byte) 0x57,
            (byte) 0xa1, (byte) 0x3d, (byte) 0xa7));
    //标签的id
    private static long mTagid;
    //广播mode默认
    private final int ADVERTISE_MODE_LOW_LATENCY = AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY;
    //广播的功率
    private final int ADVERTISE_TX_POWER_HIGH = AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;
    //广播mode
    private int broadCastMode = ADVERTISE_MODE_LOW_LATENCY;
    /**
     * Read only by createAdvSettings, so a change takes effect at the next start.
     */
    private int powerLevel = ADVERTISE_TX_POWER_HIGH;
    private boolean pulsing = false;
    //组成广播包内容
    private byte[] getTagData(){
        List<Byte> data = new ArrayList<>();
        data.add((byte)0x05);
        data.add((byte)0x19);
        //tagID
        Log.e("BlueIOTManagertagdata", String.valueOf(mTagid));
        //low 6 bytes of tagid, little endian
        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(mTagid);
        byte[] ids = buffer.array();
        for (int i = 0; i < 6; i++) {
            data.add(ids[i]);
        }
        //add sample count
        data.add((byte)0x03);
        //sample
        data.addAll( aoaTone_37);
        // The boxed list is copied into a primitive array because addManufacturerData takes a
        // byte[].
        byte[] d = new byte[data.size()];
        for(int i=0; i<data.size(); i++){
            d[i] = data.get(i);
        }
        return  d;
    }
    public AdvertiseData createAdvertiseData() {
        AdvertiseData.Builder mDataBuilder = new AdvertiseData.Builder();
        // This field takes 31 bytes of the packet (a length byte, a type byte, the 2-byte id and
        // the 27-byte payload), so any larger payload passes the 31-byte limit that onStartFailure
        // reports.
        mDataBuilder.addManufacturerData(0x975, getTagData());
        AdvertiseData mAdvertiseData = mDataBuilder.build();
        if (mAdvertiseData == null) {
            Log.e(TAG, "mAdvertiseSettings is null");
        }
        Log.e(TAG, "mAdvertiseSettings is ok");
        return mAdvertiseData;
    }
    /**
     * Both results are only logged; no field of the manager changes here.
     */
    private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            if (settingsInEffect != null) {
                Log.d(TAG, "onStartSuccess TxPowerLv=" + settingsInEffect.getTxPowerLevel()
                        + " mode=" + settingsInEffect.getMode()
                        + " timeout=" + settingsInEffect.getTimeout());
            } else{
                Log.e(TAG, "onStartSuccess, settingInEffect is null");
            }
            Log.e(TAG, "onStartSuccess settingsInEffect" + settingsInEffect);
        }
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            Log.e(TAG, "onStartFailure errorCode" + errorCode);

            // Only these five codes get a specific message; any other code gets only the generic
            // line above.
            if(errorCode==AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE){
                Log.e(TAG,"Failed to start advertising as the advertise data to be "
                        + "broadcasted is larger than 31 bytes.");
           } else if(errorCode==AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS){
                Log.e(TAG,"Failed to start advertising because no advertising instance is"
                        + " available.");
           } else if(errorCode==AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED){
                Log.e(TAG,"Failed to start advertising as the advertising is already started");
           } else if(errorCode==AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR){
                Log.e(TAG,"Operation failed due to an internal error");
            } else if(errorCode==AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED){
                Log.e(TAG,"This feature is not supported on this platform");
            }
        }
    };

}
