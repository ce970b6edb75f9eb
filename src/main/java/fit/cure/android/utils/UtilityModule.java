/*
 * Bridges device checks and settings screens to JavaScript: installed-app lookup, Bluetooth state
 * and enabling, a hardware string, the screen diagonal and battery-optimization exemption. Most
 * methods settle their promise before returning. getBluetoothPermissions and
 * openBatteryOptimizationSettings may instead park it in the shared promiseCallback field.
 * onActivityResult later settles it, keyed by request code 1224 or
 * REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, and only one promise waits at a time.
 */
package fit.cure.android.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.PermissionAwareActivity;

import java.util.List;

public class UtilityModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    ReactApplicationContext mContext;

    /**
     * Request code for the battery-optimization dialog, matched again in onActivityResult.
     */
    private static final int REQUEST_IGNORE_BATTERY_OPTIMIZATIONS = 1225;

    /**
     * Holds the one promise waiting for a later result, and each new waiting call replaces it. The
     * battery branch of onActivityResult clears it after settling; the Bluetooth branch leaves it
     * set.
     */
    Promise promiseCallback;

    public UtilityModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
        // Without this registration, onActivityResult would never receive the battery dialog's
        // result.
        reactContext.addActivityEventListener(this);
    }

    /**
     * Compares packageName, ignoring case, with every installed application. Resolves true on the
     * first match, otherwise false; a null packageName matches nothing.
     */
    @ReactMethod
    public void isAppInstalled(ReadableMap options, Promise promise) {
        PackageManager pm = this.mContext.getPackageManager();
        String packageName = options.getString("packageName");

        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        boolean status = false;

        for (ApplicationInfo info: packages) {
            if (info.packageName.equalsIgnoreCase(packageName)) {
                status = true;
                break;
            }
        }

        promise.resolve(status);
    }

    /**
     * Resolves false when the device has no Bluetooth adapter. Any exception, such as a null
     * manager, rejects with BLUETOOTH_ERROR.
     */
    @ReactMethod
    public void isBluetoothEnabled(Promise promise) {
        try {
            BluetoothManager manager = (BluetoothManager) this.mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager.getAdapter();

            boolean isEnabled = adapter != null && adapter.isEnabled();

            promise.resolve(isEnabled);
        } catch (Exception e) {
            promise.reject("BLUETOOTH_ERROR", "Failed to check Bluetooth status", e);
        }
    }

    /**
     * Asks the adapter to turn on and returns that call's result. A null adapter, a denied
     * permission or any other exception yields false instead of throwing.
     */
    private boolean enableBluetooth() {
        boolean isEnabled = false;

        try {
            BluetoothManager manager = (BluetoothManager) this.mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager.getAdapter();

            isEnabled = adapter.enable();
        } catch (Exception e) {
            isEnabled = false;
        }

        return isEnabled;
    }

    /**
     * Resolves true at once when enabling succeeds, or when BLUETOOTH and ACCESS_FINE_LOCATION are
     * both already granted. Otherwise it requests both under code 1224 and settles the parked
     * promise from the answer.
     */
    @ReactMethod
    private void getBluetoothPermissions(Promise promiseCallback){
        this.promiseCallback = promiseCallback;

        if(!enableBluetooth()) {
            String[] bluetoothPermissions = new String[] {
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };

            if (ContextCompat.checkSelfPermission(mContext, bluetoothPermissions[0]) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(mContext, bluetoothPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
                // Its result is ignored, so the promise resolves true even if this second attempt
                // fails.
                enableBluetooth();

                promiseCallback.resolve(true);
            } else {
                // The answer comes to the activity's onRequestPermissionsResult, which React
                // Native hands to this listener; it settles the promise as onActivityResult does.
                ((PermissionAwareActivity) mContext.getCurrentActivity()).requestPermissions(bluetoothPermissions, 1224,
                        (requestCode, permissions, grantResults) -> {
                            // The result counts as denied unless there is at least one result and
                            // every one is granted, so an empty array counts as denied. The
                            // verdict reaches onActivityResult as RESULT_OK or RESULT_CANCELED,
                            // and a cancel rejects with code "0".
                            boolean granted = grantResults.length > 0;
                            for (int result : grantResults) {
                                granted &= result == PackageManager.PERMISSION_GRANTED;
                            }
                            onActivityResult(null, requestCode, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                            return true;
                        });
            }
        } else {
            promiseCallback.resolve(true);
        }
    }

    /**
     * Joins bootloader, board, hardware and model with single spaces, in that order.
     */
    @ReactMethod
    private void getDeviceHardwareInfo(Promise promiseCallback) {
        String deviceInfo = Build.BOOTLOADER + " " + Build.BOARD + " " + Build.HARDWARE + " " + Build.MODEL;

        promiseCallback.resolve(deviceInfo);
    }

    /**
     * Resolves the screen diagonal in inches, not the height, or 0 when no activity is attached.
     * For example, 1080 by 2400 pixels at 400 dpi on both axes gives 2.7 and 6.0 inches, and a
     * diagonal of about 6.58.
     */
    @ReactMethod
    private void getScreenHeightInInches(Promise promiseCallback) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promiseCallback.resolve(0);
            return;
        }

        Display display = getCurrentActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        float widthInPixels = outMetrics.widthPixels;
        float heightInPixels = outMetrics.heightPixels;

        // Prefer the real size including system decorations when available
        try {
            Point realSize = new Point();
            // Reflection calls getRealSize; if it throws, the getMetrics size read above is kept.
            Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
            widthInPixels = realSize.x;
            heightInPixels = realSize.y;
        } catch (Exception ignored) {
        }

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // xdpi and ydpi are physical pixels per inch along each axis, so each division yields
        // inches.
        double widthInches = widthInPixels / dm.xdpi;
        double heightInches = heightInPixels / dm.ydpi;

        double result = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));

        promiseCallback.resolve(result);
    }

    @Override
    public void onNewIntent(Intent intent) {}

    /**
     * Does nothing when no promise is pending or for other request codes. For 1224,
     * RESULT_CANCELED rejects with "cancelled" and any other code resolves true. For the battery
     * dialog only RESULT_OK resolves true, every other code rejects with "denied", and the promise
     * is then cleared.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if(promiseCallback != null) {
            if(requestCode == 1224) {
                if(resultCode == Activity.RESULT_CANCELED) {
                    promiseCallback.reject(String.valueOf(resultCode), "cancelled");
                } else {
                    promiseCallback.resolve(true);
                }
            } else if(requestCode == REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) {
                if (promiseCallback != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        promiseCallback.resolve(true);
                    } else {
                        promiseCallback.reject(String.valueOf(resultCode), "denied");
                    }
                    promiseCallback = null;
                }
            }
        }
    }

    @ReactMethod
    public void openBluetoothSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            // Starting an activity from a non-activity context needs a new task. Any failure is
            // printed and nothing reaches JavaScript.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            mContext.startActivity(intent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves whether the system exempts this app's package from battery optimizations; any
     * exception rejects with BATTERY_OPTIMIZATION_ERROR.
     */
    @ReactMethod
    public void isIgnoringBatteryOptimizations(final Promise promiseCallback) {
        try {
            PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

            boolean isIgnoring = powerManager.isIgnoringBatteryOptimizations(mContext.getPackageName());

            promiseCallback.resolve(isIgnoring);
        } catch(Exception e) {
            promiseCallback.reject("BATTERY_OPTIMIZATION_ERROR", e);
        }
    }

    /**
     * Parks the promise, then opens the system dialog that asks to exempt this package, addressed
     * as "package:" plus its name. The answer settles the promise in onActivityResult.
     */
    @ReactMethod
    public void openBatteryOptimizationSettings(final Promise promiseCallback) {
        this.promiseCallback = promiseCallback;

        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + mContext.getPackageName()));

            Activity currentActivity = getCurrentActivity();

            if (currentActivity != null) {
                currentActivity.startActivityForResult(intent, REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            } else {
                // With no activity no result can come back, so the promise is rejected now and the
                // slot cleared.
                this.promiseCallback.reject("NO_ACTIVITY", "Current activity is null");
                this.promiseCallback = null;
            }
        } catch (Exception e) {
            if (this.promiseCallback != null) {
                this.promiseCallback.reject("BATTERY_OPTIMIZATION_ERROR", e);
                this.promiseCallback = null;
            }
        }
    }

    @Override
    @NonNull
    public String getName() {
        return "UtilityModule";
    }
}
