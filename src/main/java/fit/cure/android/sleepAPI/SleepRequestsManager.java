package fit.cure.android.sleepAPI;

import android.app.PendingIntent;
import android.os.Build;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.SleepSegmentRequest;

import fit.cure.android.SharedPreferences.SharedPreferenceUtils;

import org.jetbrains.annotations.NotNull;

/**
 * JS module that starts and stops sleep segment updates and keeps the sleep computation switch in
 * shared preferences.
 */
public class SleepRequestsManager extends ReactContextBaseJavaModule {
    ReactApplicationContext mContext = null;
    private final PendingIntent sleepReceiverPendingIntent;


    /**
     * The pending intent is built once and reused, so removal targets the same one that was
     * requested.
     */
    SleepRequestsManager(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
        //receiver is a broadcast receiver that will receive all sleep segment events
        //this pending intent here is responsible to trigger that broadcast receiver
        sleepReceiverPendingIntent = SleepReceiver.createPendingIntent(mContext);
    }

    /**
     * starts receiving sleep callbacks through the sleep receiver
     */
    @ReactMethod
    public void _requestSleepSegmentUpdates() {
        // The returned task is not awaited, so JS gets no result from this call.
        ActivityRecognition.getClient(mContext).requestSleepSegmentUpdates(sleepReceiverPendingIntent, SleepSegmentRequest.getDefaultSleepSegmentRequest());
    }

    /**
     * stops receiving sleep callbacks
     */
    @ReactMethod
    public void _removeSleepSegmentUpdates() {
        ActivityRecognition.getClient(mContext).removeSleepSegmentUpdates(sleepReceiverPendingIntent);
    }

    /**
     * tells the react native app whether to show the sleep setting and whether sleep computation is enabled
     * @param promise promise that is resolved with the result map
     */
    @ReactMethod
    public void sleepComputationSetting(Promise promise) {
        WritableMap map = new WritableNativeMap();
        //the setting is shown on android 10 and newer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // True only on API 29 and newer.
            map.putBoolean("showSetting", true);
        }
        else {
            map.putBoolean("showSetting", false);
        }

        //determine status and return it to react native
        //sleep computation is enabled by default
        map.putBoolean("isSleepComputationEnabled", SharedPreferenceUtils.getInstance(mContext).getBoolean(SharedPreferenceUtils.SLEEP_ACTIVE_KEY, true));
        // Resolves with true when the flag has never been stored.
        promise.resolve(map);
    }

    /**
     * enables receiving sleep data
     */
    @ReactMethod
    public void enableSleepComputation() {
        // Only stores the flag. It does not call _requestSleepSegmentUpdates.
        SharedPreferenceUtils.getInstance(mContext).putBoolean(SharedPreferenceUtils.SLEEP_ACTIVE_KEY, true);
    }

    /**
     * disables receiving sleep data
     */
    @ReactMethod
    public void disableSleepComputation() {
        // Only stores the flag. Updates keep arriving until _removeSleepSegmentUpdates is called.
        SharedPreferenceUtils.getInstance(mContext).putBoolean(SharedPreferenceUtils.SLEEP_ACTIVE_KEY, false);
    }

    @NonNull
    @NotNull
    @Override
    public String getName() {
        // Must match the name JS uses to look up this module in NativeModules.
        return "SleepRequestsManager";
    }
}
