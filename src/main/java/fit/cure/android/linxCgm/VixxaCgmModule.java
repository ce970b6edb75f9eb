/*
 * Bridges the CGM SDK, reached through CGMManager.Companion.instance(), to React Native. Promise
 * methods wrap SDK callbacks or return values, and events go out through sendEvent. initializeSDK
 * must succeed first, because its success handler installs the listeners that push
 * onSensorStatusChange and onCgmDataUpdated. startScan fills the discoveredDevices cache keyed by
 * serial, and pairDevice works only for a serial found since the last scan began, because each
 * scan clears the cache. History and trend queries turn SDK entities into maps and arrays, using
 * 0, -1, null or empty arrays where SDK values are missing.
 */
package fit.cure.android.linxCgm;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.talmeria.xlib.CGMManager;
import com.talmeria.xlib.ble.operation.OperationCallback;
import com.talmeria.xlib.entity.CGMDataEntity;
import com.talmeria.xlib.entity.CGMHistoryEntity;
import com.talmeria.xlib.entity.GlucoseTrendEntity;
import com.talmeria.xlib.entity.SensorEntity;
import com.talmeria.xlib.entity.SensorStatusEntity;
import com.microtechmd.blecomm.controller.BleControllerProxy;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * VixxaCgmModule:
 * - Expose device discovery, pairing, sensor
 * - Expose realtime data
 * - Expose analysis
 */
public class VixxaCgmModule extends ReactContextBaseJavaModule {

    /**
     * Serves both as the module name seen from JS and as the log tag.
     */
    private static final String REACT_MODULE = "VixxaCgmModule";
    private final ReactApplicationContext reactContext;
    // Cache lưu trữ các thiết bị tìm được để dùng lại khi pair (Cần cho Pair(serial))
    private final Map<String, Object> discoveredDevices = Collections.synchronizedMap(new HashMap<>());
    /**
     * Holds the status listener last given to the SDK, so that setupListeners can remove it before
     * installing a new one; it is null until the first successful init.
     */
    private Function1<SensorStatusEntity, Unit> statusListener;

    public VixxaCgmModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    @NonNull
    public String getName() {
        return REACT_MODULE;
    }

    // ==========================================
    // SECTION 1: SDK INIT
    // ==========================================

    @ReactMethod
    public void initializeSDK(String appKey, Promise promise) {
        // SDK khởi tạo với Application Context
        CGMManager.Companion.instance().init(reactContext.getApplicationContext(), appKey, new OperationCallback() {
            @Override
            public void onSuccess() {
                // The promise resolves before setupListeners runs. A failed init never reaches
                // this handler, so no listeners are installed and no events flow.
                promise.resolve(true);
                setupListeners(); // Kích hoạt các listener cập nhật dữ liệu
            }
            @Override
            public void onFailure(int code) {
                // The reject code is always INIT_FAILED, and the SDK error code appears only in
                // the message text.
                promise.reject("INIT_FAILED", "GlucoRX SDK init failed with code: " + code);
            }
        });
    }

    // ==========================================
    // SECTION 2: DEVICE SCAN & PAIRING
    // ==========================================

    /**
     * Bắt đầu quét tìm dòng máy Vixxa thông qua SDK
     */
    @ReactMethod
    public void startScan() {
        // startScan has no promise, so when there is no activity JS sees only the absence of
        // onDeviceDiscovered events.
        Activity activity = getCurrentActivity();
        if (activity == null) {
            Log.e(REACT_MODULE, "Cannot start scan: activity is null");
            return;
        }

        // Đăng ký listener và quét trên UI thread
        activity.runOnUiThread(() -> {
            // The cache is cleared before the LifecycleOwner check, so old serials are lost even
            // when the scan is then abandoned.
            discoveredDevices.clear();

            // Phải sử dụng LifecycleOwner
            if (!(activity instanceof LifecycleOwner)) {
                Log.e(REACT_MODULE, "Activity is not a LifecycleOwner, listener may not be removed correctly.");
                // Returning here means no listener is registered and startDeviceScan is never
                // called.
                return;
            }

            LifecycleOwner lifecycleOwner = (LifecycleOwner) activity;

            Log.d(REACT_MODULE, "Registering OnDeviceDiscoverListener");

            // The activity is passed as the lifecycle owner, and stopScan does not remove this
            // listener.
            CGMManager.Companion.instance().setOnDeviceDiscoverListener(lifecycleOwner, device -> {
                Log.d(REACT_MODULE, "onDeviceDiscover callback hit");
                String serial = device.getSn();

                // Cache lại object trả về từ SDK để dùng cho lệnh Pair
                discoveredDevices.put(serial, device);

                // Each discover callback emits one event with the serial, the RSSI and the
                // isNativePaired and isProductionExpire flags.
                WritableMap params = Arguments.createMap();
                params.putString("serial", serial);
                params.putInt("rssi", device.getRssi());
                params.putBoolean("alreadyPaired", device.isNativePaired());
                params.putBoolean("isExpired", device.isProductionExpire());

                sendEvent("onDeviceDiscovered", params);
            });

            // The scan starts in the same UI-thread task, after the listener above is registered.
            CGMManager.Companion.instance().startDeviceScan();
        });
    }

    @ReactMethod
    public void stopScan() {
        // Stops the SDK scan only; the cache is kept, so pairDevice can still use serials that
        // were already found.
        CGMManager.Companion.instance().stopDeviceScan();
    }

    @ReactMethod
    public void pairDevice(String serial, Promise promise) {
        // Lấy object từ cache đã lưu trong onDeviceDiscover
        Object deviceObj = discoveredDevices.get(serial);
        // Fails when the serial was never discovered or was cleared by a newer startScan.
        if (deviceObj == null) {
            promise.reject("PAIR_ERR", "Device not found: " + serial);
            return;
        }

        BleControllerProxy proxy = (BleControllerProxy) deviceObj;

        CGMManager.Companion.instance().pair(proxy, new OperationCallback() {
            @Override
            public void onSuccess() {
                promise.resolve(true);
            }

            @Override
            public void onFailure(int code) {
                // Unlike the other methods, the reject code is the text "Pair Failed" and the
                // message is only the number, e.g. failure code 3 gives the message "3".
                promise.reject("Pair Failed", String.valueOf(code));
            }
        });
    }

    @ReactMethod
    public void unpairDevice(Promise promise) {
        // Chuyển Callback sang lời hứa (Promise) của RN
        CGMManager.Companion.instance().unpair(new OperationCallback() {
            @Override
            public void onSuccess() {
                promise.resolve(true);
            }
            @Override
            public void onFailure(int code) {
                promise.reject("UNPAIR_FAILED", "Unpairing failed with code: " + code);
            }
        });
    }

    /**
     * Lấy toàn bộ dữ liệu pair cơ bản trong 1 lần gọi
     * Trả về: sn, fwVersion, bindTime, sensorStatus (uploadState)
     */
    @ReactMethod
    public void getPairInformation(Promise promise) {
        // A hand-built Kotlin continuation lets this Java code call the SDK's suspend function
        // getPairInformation; resumeWith settles the promise on both paths.
        Continuation<SensorEntity> continuation = new Continuation<SensorEntity>() {
            @NonNull
            @Override
            public CoroutineContext getContext() {
                // No dispatcher is given, so the code inside resumeWith runs on whichever thread
                // resumes it.
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(@NonNull Object result) {
                // A failure passed to resumeWith arrives as a Kotlin Result failure object rather
                // than a SensorEntity, so the cast throws and the catch below rejects with
                // PAIR_INFO_ERROR.
                try {
                    /**
                     * Kiểm tra kiểu dữ liệu (Type Safety)
                     * object trả về từ Coroutine nên cast nó về đúng class chứa thông tin (SensorEntity)
                     */
                    SensorEntity entity = (SensorEntity) result;

                    if (entity == null) {
                        promise.resolve(null);
                        return;
                    }

                    WritableMap map = Arguments.createMap();

                    /**
                     * Truy cập trực tiếp vào Property trong class (SensorEntity)
                     */
                    map.putString("sn", entity.getDeviceSn());
                    map.putString("fwVersion", entity.getVersion());
                    // Bind time is sent as epoch milliseconds in a double, or 0 when the sensor
                    // has no start time.
                    map.putDouble("bindTime", entity.getSensorStartTime() != null ? entity.getSensorStartTime().getTime() : 0);
                    map.putInt("sensorStatus", entity.getUploadState());

                    promise.resolve(map);
                } catch (Throwable t) {
                    promise.reject("PAIR_INFO_ERROR", "Failed to get pair information", t);
                }
            }
        };
        // A call that finishes without suspending returns its value instead of resuming.
        Object result = CGMManager.Companion.instance().getPairInformation(continuation);
        if (result != IntrinsicsKt.getCOROUTINE_SUSPENDED()) continuation.resumeWith(result);
    }

    // ==========================================
    // SECTION 3: SENSOR LIFECYCLE
    // ==========================================

    @ReactMethod
    public void getSensorStatus(Promise promise) {
        // The status is read synchronously, and a null status resolves to null instead of
        // rejecting.
        SensorStatusEntity status = CGMManager.Companion.instance().getSensorStatus();
        if (status == null) {
            promise.resolve(null);
            return;
        }

        WritableMap map = Arguments.createMap();
        map.putString("state", status.getState().name());
        // A null isPaired is reported as false, so JS cannot tell an unknown state from an
        // unpaired one.
        map.putBoolean("isPaired", status.isPaired() != null ? status.isPaired() : false);
        // Optional fields are left out rather than set to null, so JS must test for each key;
        // glucoseTime is in epoch milliseconds.
        if (status.getGlucose() != null) map.putDouble("glucose", status.getGlucose());
        if (status.getGlucoseTime() != null) map.putDouble("glucoseTime", status.getGlucoseTime().getTime());
        if (status.getGlucoseTrend() != null) map.putString("glucoseTrend", status.getGlucoseTrend().toString());
        if (status.getRemainHour() != null) map.putInt("remainHours", status.getRemainHour());
        if (status.getWarmUpRemainTime() != null) map.putInt("warmUpRemainTime", status.getWarmUpRemainTime());

        promise.resolve(map);
    }

    @ReactMethod
    public void activateSensor(Promise promise) {
        // The three lifecycle calls map the SDK callback onto the promise the same way: true on
        // success, or a fixed reject code with the numeric SDK code in the message.
        CGMManager.Companion.instance().newSensor(new OperationCallback() {
            @Override public void onSuccess() { promise.resolve(true); }
            @Override public void onFailure(int code) { promise.reject("ACTIVATE_FAILED", "Sensor activation failed with code: " + code); }
        });
    }

    @ReactMethod
    public void calibrateSensor(double value, Promise promise) {
        // The JS number is truncated toward zero before calibration, e.g. 5.9 is sent as 5.
        CGMManager.Companion.instance().calibrate((int) value, new OperationCallback() {
            @Override public void onSuccess() { promise.resolve(true); }
            @Override public void onFailure(int code) { promise.reject("CALIBRATE_FAILED", "Calibration failed with code: " + code); }
        });
    }

    @ReactMethod
    public void forceDeleteSensor(Promise promise) {
        CGMManager.Companion.instance().delete(new OperationCallback() {
            @Override public void onSuccess() { promise.resolve(true); }
            @Override public void onFailure(int code) { promise.reject("DELETE_FAILED", "Force delete failed with code: " + code); }
        });
    }

    // ==========================================
    // SECTION 4: HISTORICAL DATA & RANGE
    // ==========================================

    @ReactMethod
    public void getHistoryRange(String serialNumber, Promise promise) {
        // A null range resolves to null, and a missing start or end inside the range becomes 0.
        Pair<Date, Date> range = CGMManager.Companion.instance().getHistoryTimeRange(serialNumber);
        if (range == null) {
            promise.resolve(null);
            return;
        }
        WritableMap map = Arguments.createMap();
        Date start = range.getFirst();
        Date end = range.getSecond();
        map.putDouble("start", start != null ? start.getTime() : 0);
        map.putDouble("end", end != null ? end.getTime() : 0);
        promise.resolve(map);
    }

    @ReactMethod
    public void getHistoryData(String serialNumber, double startTimeMs, double endTimeMs, Promise promise) {
        // JS passes epoch milliseconds as doubles, and the casts drop any fraction, e.g. 1000.7
        // becomes 1000. The promise settles only after this call returns.
        CGMDataEntity cgmData = VixxaCgmInterop.getCGMHistoryBlocking(
                serialNumber,
                new Date((long) startTimeMs),
                new Date((long) endTimeMs)
        );

        if (cgmData == null) {
            promise.resolve(null);
            return;
        }

        WritableArray historyArray = Arguments.createArray();
        WritableArray bufferArray = Arguments.createArray();

        // history and buffer are always present in the result, as empty arrays when the SDK list
        // is null.
        if (cgmData.getHistoryList() != null) {
            for (CGMHistoryEntity entity : cgmData.getHistoryList()) {
                historyArray.pushMap(convertHistoryEntity(entity));
            }
        }
        if (cgmData.getBufferList() != null) {
            for (CGMHistoryEntity entity : cgmData.getBufferList()) {
                bufferArray.pushMap(convertHistoryEntity(entity));
            }
        }

        WritableMap result = Arguments.createMap();
        result.putArray("history", historyArray);
        result.putArray("buffer", bufferArray);
        promise.resolve(result);
    }

    /**
     * A missing timestamp becomes 0 and a missing glucose becomes -1, while a missing smooth is
     * sent as an explicit null, so JS must check each field on its own terms.
     */
    private WritableMap convertHistoryEntity(CGMHistoryEntity entity) {
        WritableMap map = Arguments.createMap();
        // Logic kiểm tra giá trị để tránh NullPointerException
        map.putDouble("timestamp", entity.getTimestamp() != null ? entity.getTimestamp() : 0);
        map.putDouble("glucose", entity.getGlucose() != null ? entity.getGlucose() : -1);

        Float smoothVal = entity.getSmooth();
        if (smoothVal != null) {
            map.putDouble("smooth", smoothVal.doubleValue());
        } else {
            map.putNull("smooth");
        }

        // isGlucoseValid is true only when status is 0, and the raw status is sent as well.
        map.putBoolean("isGlucoseValid", entity.getStatus() == 0);
        map.putInt("eventWarning", entity.getEventWarning());
        map.putInt("status", entity.getStatus());
        return map;
    }

    // ==========================================
    // SECTION 5: ANALYTICS (TIR, HbA1c, etc.)
    // ==========================================

    @ReactMethod
    public void getTrendMetrics(double start, double end, double lowThreshold, double highThreshold, Promise promise) {
        // Times are truncated to whole milliseconds and both thresholds are narrowed to float
        // before the call.
        GlucoseTrendEntity metrics = VixxaCgmInterop.getGlucoseTrendsBlocking(
                new Date((long) start),
                new Date((long) end),
                (float) lowThreshold,
                (float) highThreshold
        );
        // A null result resolves to null instead of rejecting.
        if (metrics == null) {
            promise.resolve(null);
            return;
        }

        WritableMap map = Arguments.createMap();
        map.putDouble("estimatedHbA1c", metrics.getHba1c());       // HbA1c (%)
        map.putDouble("meanGlucose", metrics.getMbg());            // MBG (mean blood glucose)
        // Keys that contain a % sign need bracket access in JS, e.g. result["timeInRange%"].
        map.putDouble("timeBelowRange%", metrics.getLpt());
        map.putDouble("timeInRange%", metrics.getMpt());
        map.putDouble("timeAboveRange%", metrics.getHpt());
        map.putDouble("lbgi", metrics.getLbgi());                  // LBGI
        // Each of the five daily percentile series is copied value by value into its own array,
        // which stays empty when the SDK returns null, e.g. a null getDailyPrctile25 gives
        // dailyPercentile25 as [].
        WritableArray p10 = Arguments.createArray();
        if (metrics.getDailyPrctile10() != null) {
            for (double val : metrics.getDailyPrctile10()) {
                p10.pushDouble(val);
            }
        }
        map.putArray("dailyPercentile10", p10);
        WritableArray p25 = Arguments.createArray();
        if (metrics.getDailyPrctile25() != null) {
            for (double val : metrics.getDailyPrctile25()) {
                p25.pushDouble(val);
            }
        }
        map.putArray("dailyPercentile25", p25);

        WritableArray p50 = Arguments.createArray();
        if (metrics.getDailyPrctile50() != null) {
            for (double val : metrics.getDailyPrctile50()) {
                p50.pushDouble(val);
            }
        }
        map.putArray("dailyPercentile50", p50);

        WritableArray p75 = Arguments.createArray();
        if (metrics.getDailyPrctile75() != null) {
            for (double val : metrics.getDailyPrctile75()) {
                p75.pushDouble(val);
            }
        }
        map.putArray("dailyPercentile75", p75);

        WritableArray p90 = Arguments.createArray();
        if (metrics.getDailyPrctile90() != null) {
            for (double val : metrics.getDailyPrctile90()) {
                p90.pushDouble(val);
            }
        }
        map.putArray("dailyPercentile90", p90);

        promise.resolve(map);
    }

    // ==========================================
    // SECTION 6: EVENT LISTENER SETUP
    // ==========================================

    private void setupListeners() {
        // Event keys differ from getSensorStatus: warm-up time is sent as warmUpTime, and
        // glucoseTrend is not included.
        // A repeated init replaces the listener rather than adding a second one.
        if (statusListener != null) CGMManager.Companion.instance().removeSensorStatusChangeListener(statusListener);
        // A null status produces no event, and the lambda returns Unit.INSTANCE to satisfy the
        // Kotlin Function1 type.
        statusListener = status -> {
            if (status != null) {
                WritableMap map = Arguments.createMap();
                map.putString("state", status.getState().name());
                map.putBoolean("isPaired", status.isPaired() != null ? status.isPaired() : false);
                if (status.getGlucose() != null) map.putDouble("glucose", status.getGlucose());
                if (status.getGlucoseTime() != null) map.putDouble("glucoseTime", status.getGlucoseTime().getTime());
                if (status.getRemainHour() != null) map.putInt("remainHours", status.getRemainHour());
                if (status.getWarmUpRemainTime() != null) map.putInt("warmUpTime", status.getWarmUpRemainTime());
                sendEvent("onSensorStatusChange", map);
            }
            return Unit.INSTANCE;
        };
        CGMManager.Companion.instance().setSensorStatusChangeListener(statusListener);

        // onCgmDataUpdated carries no payload, so JS must fetch the new data itself, for example
        // with getHistoryData.
        CGMManager.Companion.instance().setOnDataChangeListener(() -> {
            sendEvent("onCgmDataUpdated", null);
        });
    }

    /**
     * The status listener, the data listener and the scan callback all send their events through
     * this one emitter.
     */
    private void sendEvent(String name, WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(name, params);
    }
}
