/*
 * Reads a Bluetooth body-fat scale from its BLE advertisement data and reports each reading to
 * JavaScript as events. The constructor initializes the AILink SDK, and the SDK's success callback
 * installs a listener. That listener passes advertisements with protocol id 2 to
 * BroadcastDataParsing, which is built with this module as its callback, and getWeightData handles
 * each decoded reading. startScaleScan stores the user's age, height and gender, checks
 * permissions and starts scanning. The first stable reading adds body-composition figures, stops
 * the scan and blocks further readings until startScaleScan runs again.
 */
package fit.cure.android.weighingScale;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.net.aicare.MoreFatData;
import cn.net.aicare.algorithmutil.BodyFatData;
import cn.net.aicare.modulelibrary.module.utils.AicareBleConfig;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.normevik.bluetoothlib.AILinkBleManager;
import com.normevik.bluetoothlib.AILinkSDK;
import com.normevik.bluetoothlib.bean.BleValueBean;
import com.normevik.bluetoothlib.listener.OnBleBroadcastDataListener;
import com.normevik.bluetoothlib.utils.BleStrUtils;

import java.util.Objects;

public class WeighingScaleManager extends ReactContextBaseJavaModule implements BroadcastDataParsing.OnBroadcastDataParsing, ActivityEventListener {
    private static final String TAG = "WeighingScaleManager";

    /**
     * Requested on Android 12 and later; only BLUETOOTH_SCAN is checked to decide whether to ask.
     */
    private static final String[] BLUETOOTH_PERMISSION = {
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_ADVERTISE,
        Manifest.permission.BLUETOOTH_CONNECT
    };

    /**
     * Protocol id the broadcast listener accepts, read from manufacturer-data bytes 6 and 7.
     */
    public static final int WEIGHT_BODY_FAT_SCALE_BROAD_CAST_LE_ONE=2;

    /**
     * Null until the constructor's last step, hence the check in onBroadCastData.
     */
    private BroadcastDataParsing mBroadcastDataParsing;

    private final ReactApplicationContext reactContext;

    /**
     * Latch set by the first stable reading and cleared by startScaleScan; while it is set,
     * getWeightData drops every reading.
     */
    private boolean stableWeightAvailable = false;

    /**
     * User profile for the body-fat calculation; startScaleScan replaces these defaults.
     */
    private int age = 0;
    private int gender = 1;
    private int height = 0;

    /**
     * Address of the scale whose advertisement was parsed last; every event carries it.
     */
    private String macAddress = "";

    /**
     * Drops advertisements that lack manufacturer data, are shorter than
     * BroadcastDataParsing.MIN_LENGTH or use another protocol. It forwards the rest with the
     * sender's address.
     */
    private final OnBleBroadcastDataListener mOnBleBroadcastDataListener = new OnBleBroadcastDataListener() {
        @Override
        public void onBleBroadcastData(BleValueBean bleValueBean, byte[] data) {
            byte[] manufacturerData = bleValueBean.getManufacturerData();

            if (manufacturerData != null) {
                if (manufacturerData.length >= BroadcastDataParsing.MIN_LENGTH) {
                    // Builds a big-endian 16-bit id. Masking with 0xFF stops sign extension, so
                    // bytes 0x00 and 0x02 give 2, and a byte 0x80 counts as 128, not -128.
                    int protocolId = (manufacturerData[6] & 0xFF) << 8 | manufacturerData[7] & 0xFF;

                    if(protocolId == WEIGHT_BODY_FAT_SCALE_BROAD_CAST_LE_ONE) {
                        String hexString = BleStrUtils.byte2HexStr(manufacturerData);

                        onBroadCastData(bleValueBean.getMac(), hexString, manufacturerData);
                    }
                }
            }
        }
    };

    //Location Permission
    private final String[] LOCATION_PERMISSION = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Registers for activity events and initializes the AILink SDK and its BLE manager, whose
     * success callback installs the broadcast listener. The parser is created last.
     */
    public WeighingScaleManager(ReactApplicationContext reactContext) {
        super(reactContext);

        this.reactContext = reactContext;

        reactContext.addActivityEventListener(this);

        //初始化蓝牙组件
        AILinkSDK.getInstance().init(reactContext);
        //初始化底层ok
        AILinkBleManager.getInstance().init(reactContext, new AILinkBleManager.onInitListener() {
            @Override
            public void onInitSuccess() {
                //注意：只有蓝牙正常才可以做一些其他操作
                initBleOk();
            }

            // Left empty, so on failure no broadcast listener is installed and scans yield no
            // readings.
            @Override
            public void onInitFailure() {
            }
        });

        mBroadcastDataParsing = new BroadcastDataParsing(this);
    }

    /**
     * From here on, advertisements the SDK scan sees reach mOnBleBroadcastDataListener.
     */
    private void initBleOk() {
        AILinkBleManager.getInstance().setOnBleBroadcastDataListener(mOnBleBroadcastDataListener);
    }

    /**
     * Stores the address before parsing, so any event emitted from this parse carries this scale's
     * address.
     */
    public void onBroadCastData(String mac,String broadCastData, byte[] manufactureArray) {
        macAddress = mac;

        if(mBroadcastDataParsing != null) {
            mBroadcastDataParsing.dataParsing(manufactureArray);
        }
    }

    /**
     * Below Android 12 it checks fine location; on 12 and later it checks BLUETOOTH_SCAN. When the
     * permission is missing, it requests the set under code 186 or 187. Without waiting for the
     * answer, it starts scanning 4000 ms later and swallows any failure. With no current activity,
     * requireNonNull throws out of startScaleScan.
     */
    private void initPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(reactContext, LOCATION_PERMISSION[0]) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(Objects.requireNonNull(getCurrentActivity()), LOCATION_PERMISSION, 186);

                try {
                    // A Handler built this way binds to the calling thread's looper. If that
                    // thread has none, the outer catch swallows the error and no scan starts.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        try {
                            onPermissionsOk();
                        } catch (Exception ignore) {}
                    }, 4000);
                } catch (Exception ignore) {}
            } else {
                onPermissionsOk();
            }
        } else {
            if(ContextCompat.checkSelfPermission(reactContext, BLUETOOTH_PERMISSION[0]) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(Objects.requireNonNull(getCurrentActivity()), BLUETOOTH_PERMISSION, 187);

                try {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        try {
                            onPermissionsOk();
                        } catch (Exception ignore) {}
                    }, 4000);
                } catch (Exception ignore) {}
            } else {
                onPermissionsOk();
            }
        }

    }

    /**
     * Stops any running scan before starting a new one, so each startScaleScan restarts scanning.
     */
    private void onPermissionsOk() {
        AILinkBleManager.getInstance().stopScan();

        //Start scanning for devices
        AILinkBleManager.getInstance().startScan(0L, null);
    }

    /**
     * The argument order is age, height, gender. Clearing the latch lets the next stable reading
     * through.
     */
    @ReactMethod
    public void startScaleScan(int age, int height, int gender) {
        this.age = age;
        this.gender = gender;
        this.height = height;
        this.stableWeightAvailable = false;

        initPermissions();
    }

    @ReactMethod
    public void stopScaleScan() {
        //Stop searching
        AILinkBleManager.getInstance().stopScan();
    }

    @ReactMethod
    public void disconnectDevice(String macAddress) {
        //Disconnect
        AILinkBleManager.getInstance().disconnect(macAddress);
    }

    /**
     * Handles one decoded reading: it scales the raw weight by 10 to the power mUnitFormat,
     * converts by unit, normalises impedance and emits ScaleData. For example, raw 705 with format
     * 1 gives 70.5, which stays unchanged for units other than 4 and 6.
     */
    @Override
    public void getWeightData(int measureStatus, int mKgG, int mUnit, int mUnitFormat, int isStable, int resistance50032KhzStatus, int weightData, int impedance, int incrementWeightData) {
        try {
            if(stableWeightAvailable) {
                return;
            }

            double weight = weightData / Math.pow(10, mUnitFormat);

            // Units 4 and 6 convert the scaled value. For example, unit 6 with raw 1500 and
            // format 1 (150.0) gives 68.04.
            switch (mUnit) {
                case 4:
                    // For example, raw 2763 with format 1 (276.3) gives about 70.51.
                    weight = weight / 3.9187;
                    break;
                case 6:
                    weight = weight * 0.45359237;
                    break;
            }

            // Divides by 10 in integer steps until the value is at most 1000, so 52300 becomes
            // 5230 and then 523. Values of 1000 or less pass unchanged.
            while(impedance > 1000) {
                impedance = impedance / 10;
            }

            WritableMap event = Arguments.createMap();
            event.putDouble("weight", weight);
            event.putString("macAddress", macAddress);
            event.putBoolean("isStableWeight", isStable == 1);
            // Carries the decimal count used for scaling; the unit label is "kg" for every unit
            // value.
            event.putDouble("weightDecimal", mUnitFormat);
            event.putString("weightUnit", "kg");

            if(isStable == 1) {
                // Set before the calculation, so even if the calculation throws, the error event
                // goes out, later readings are dropped and the scan keeps running.
                stableWeightAvailable = true;
                BodyFatData mBodyFatData = AicareBleConfig.getBodyFatData(0, gender, age, weight, height, impedance);

                // Built from the BodyFatData's bfr, rom and pp values.
                MoreFatData mMoreFatData = AicareBleConfig.getMoreFatData(gender, height, weight, mBodyFatData.getBfr(), mBodyFatData.getRom(), mBodyFatData.getPp());

                event.putDouble("bmi", mBodyFatData.getBmi());
                event.putDouble("bfr", mBodyFatData.getBfr());
                event.putDouble("boneMass", mBodyFatData.getBm());
                event.putDouble("metabolicAge", mBodyFatData.getBodyAge());
                event.putDouble("bmr", mBodyFatData.getBmr());
                event.putDouble("proteinRate", mBodyFatData.getPp());
                event.putDouble("muscleRate", mBodyFatData.getRom());
                event.putDouble("subcutaneousFat", mBodyFatData.getSfr());
                event.putDouble("bodyWater", mBodyFatData.getVwc());
                event.putDouble("visceralFat", mBodyFatData.getUvi());

                event.putDouble("fatMass", mMoreFatData.getFat());
                event.putDouble("muscleMass", mMoreFatData.getMuscleMass());
                event.putDouble("fatLevel", mMoreFatData.getFatLevel().ordinal());
                event.putDouble("standardWeight", mMoreFatData.getStandardWeight());
                event.putDouble("weightWithoutFat", mMoreFatData.getRemoveFatWeight()); // Fat free weight
                event.putDouble("weightControl", mMoreFatData.getControlWeight());
                event.putDouble("proteinMass", mMoreFatData.getProtein());

                // Ends scanning; the latch drops any readings still in flight.
                stopScaleScan();
            }

            // Every accepted reading goes out, stable or not; only the stable one carries
            // body-composition keys.
            this.sendEvent("ScaleData", event);
        } catch(Exception e) {
            // Any exception becomes a ScaleDataError event carrying its toString text.
            WritableMap event = Arguments.createMap();
            event.putString("error", e.toString());

            this.sendEvent("ScaleDataError", event);
        }
    }

    /**
     * Emits through RCTDeviceEventEmitter, where JavaScript subscribes by event name.
     */
    private void sendEvent(String eventName, @Nullable WritableMap data) {
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, data);
    }

    @Override
    @NonNull
    public String getName() {
        return TAG;
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
