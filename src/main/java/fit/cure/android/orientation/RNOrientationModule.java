/*
 * Tracks device rotation from the orientation sensor and exposes it to JavaScript as a label. An
 * anonymous OrientationEventListener maps each angle onto one of five labels, stores it in
 * lastDeviceOrientationValue, and emits deviceOrientationDidChange only when the label changes.
 * getDeviceOrientation returns the stored label through a callback. Host lifecycle callbacks
 * switch the listener on at resume and off at pause and destroy.
 */
package fit.cure.android.orientation;

import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import com.facebook.common.logging.FLog;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.ReactConstants;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class RNOrientationModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    final ReactApplicationContext ctx;
    final OrientationEventListener mOrientationListener;
    private String lastDeviceOrientationValue = "";

    public RNOrientationModule(ReactApplicationContext reactContext) {
        super(reactContext);
        ctx = reactContext;

        mOrientationListener = new OrientationEventListener(reactContext, SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int degrees) {
                FLog.d(ReactConstants.TAG, "DeviceOrientation changed to " + degrees);
                // Starting from the stored label means an angle that falls in no band below leaves
                // both the label and the event stream unchanged.
                String newValue = lastDeviceOrientationValue;

                if (degrees == ORIENTATION_UNKNOWN) {
                    newValue = "UNKNOWN";
                } else {
                    // Angles near 0/360 are portrait; angles outside the narrow bands keep the previous value.
                    if (degrees <= 355 && degrees >= 5) {

                        // Bands have open ends: 90 gives LANDSCAPE-RIGHT, 180 PORTRAIT-UPSIDEDOWN
                        // and 270 LANDSCAPE-LEFT, while 85 or 120 match nothing and keep the
                        // previous label.
                        if (degrees > 85 && degrees < 95) {
                            newValue = "LANDSCAPE-RIGHT";
                        } else if (degrees > 175 && degrees < 185) {
                            newValue = "PORTRAIT-UPSIDEDOWN";
                        } else if (degrees > 265 && degrees < 275) {
                            newValue = "LANDSCAPE-LEFT";
                        }

                    } else {
                        // Reached for 0 to 4 and 356 to 359, so both 3 and 357 give PORTRAIT.
                        newValue = "PORTRAIT";
                    }
                }

                // For example, readings of 90 and then 92 both map to LANDSCAPE-RIGHT and produce
                // one event.
                if(!lastDeviceOrientationValue.equals(newValue)) {
                    lastDeviceOrientationValue = newValue;
                    
                    WritableMap orientationEvent = Arguments.createMap();
                    orientationEvent.putString("deviceOrientation", newValue);

                    // Without an active JavaScript instance the event is dropped, but the new
                    // label is still kept for getDeviceOrientation.
                    if (ctx.hasActiveCatalystInstance()) {
                        ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                           .emit("deviceOrientationDidChange", orientationEvent);
                    }

                }
            }
        };

        // Enabled here only when a sensor can report orientation; otherwise it stays off until
        // onHostResume.
        if (mOrientationListener.canDetectOrientation()) {
            FLog.d(ReactConstants.TAG,  "orientation detect enabled.");
            mOrientationListener.enable();
        } else {
            FLog.d(ReactConstants.TAG, "orientation detect disabled.");
            mOrientationListener.disable();
        }

        reactContext.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return "RNOrientation";
    }

    @ReactMethod
    public void getDeviceOrientation(Callback callback) {
      // Returns the cached label without reading the sensor.
      callback.invoke(lastDeviceOrientationValue);
    }
    
    @Override
    public void onHostResume() {
        FLog.i(ReactConstants.TAG, "orientation detect enabled.");
        // Enables on every resume, without repeating the constructor's canDetectOrientation check.
        mOrientationListener.enable();
    }

    @Override
    public void onHostPause() {
        FLog.d(ReactConstants.TAG, "orientation detect disabled.");
        mOrientationListener.disable();
    }

    @Override
    public void onHostDestroy() {
        FLog.d(ReactConstants.TAG, "orientation detect disabled.");
        mOrientationListener.disable();
    }
}
