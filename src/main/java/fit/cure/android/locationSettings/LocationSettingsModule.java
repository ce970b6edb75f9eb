/*
 * Bridges location queries to JavaScript, tracking one pending request in a static promise.
 * getUserLocation stores the promise, rebuilds the tracker's request with the caller's priority
 * and starts the settings check; the tracker's inner listener then looks up the cached fix and
 * resolves with lat and lng, or rejects. Every path that settles the promise also clears it, so a
 * fix arriving with nothing pending becomes a LocationSuccess event, while a failure with nothing
 * pending is dropped. A second call before the first settles overwrites the stored promise,
 * leaving the earlier one unreachable from this code.
 */
package fit.cure.android.locationSettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.location.LocationRequest;

public class LocationSettingsModule extends ReactContextBaseJavaModule implements ActivityEventListener, FusedLocationListener {
  /**
   * Static and shared by every module instance; null means no request is pending.
   */
  private static Promise promiseCallback;

  /**
   * Request code that onActivityResult matches for the settings-change flow.
   */
  private final int LOCATION_SETTING_CHANGE_CODE = 1011;
  private static final int REQUEST_PERMISSION_SETTING = 4;
  /**
   * Replaced each time a module is constructed; the static permission hooks reach it through here.
   */
  private static FusedLocationTracker fusedLocationTracker;

  private ReactApplicationContext mReactContext;

  private String PERMISSION_RATIONAL_TEXT = null;
  private int LOCATION_ACCURACY = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;

  public static final int ENABLE_LOCATION_REQUEST_CODE = 10251;


  LocationSettingsModule(ReactApplicationContext context) {
    super(context); //required by React Native
    mReactContext = context;

    // Registered before the tracker exists, so activity results can arrive while it is still null.
    mReactContext.addActivityEventListener(this);
    // Settings check success triggers onConnect below, which looks up the cached fix and reports
    // back to this same anonymous listener.
    fusedLocationTracker = new FusedLocationTracker(
      context,
      new FusedLocationListener() {
        @Override
        public void onLocationUpdated(Location location) {
          WritableMap map = Arguments.createMap();
          map.putDouble("lat", location.getLatitude());
          map.putDouble("lng", location.getLongitude());
          // With no pending promise the fix is still delivered, as a device event instead.
          if (promiseCallback != null) {
            promiseCallback.resolve(map);
            promiseCallback = null;
          } else {
            sendEvent("LocationSuccess", map);
          }
        }

        @Override
        public void onLocationSettingsFailed(Exception e) {
          // The exception detail is not forwarded; JavaScript only sees a fixed message.
          if (promiseCallback != null) {
            promiseCallback.reject(new Throwable("Unable to access location settings"));
            promiseCallback = null;
          }
        }

        @Override
        public void onConnect() {
          fusedLocationTracker.getLastKnownLocation(this);
        }
      }
    );
  }

  private void sendEvent(String eventName,
                         @Nullable WritableMap params) {
    mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
  }

  /**
   * Checks only the GPS provider, so a device using network location alone resolves false.
   */
  @ReactMethod
  public void isLocationEnabled(Promise promise) {
    try {
      LocationManager locationManager = (LocationManager) this.getReactApplicationContext().getSystemService(Context.LOCATION_SERVICE);
      boolean isEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      promise.resolve(isEnabled);
    } catch (Exception e) {
      promise.reject("LOCATION_STATUS_ERROR", "Failed to get location provider status", e);
    }
  }

  @Override
  public String getName() {
    return "LocationSettingsModule";
  }

  /**
   * accuracyMode is the LocationRequest priority of the fixes asked for. With no current activity
   * the promise is rejected at once. Otherwise the settings check runs.
   */
  @ReactMethod
  public void getUserLocation(String rationale, int accuracyMode, Promise promise) {
    // The promise is stored before any check runs, so every later callback can settle it.
    promiseCallback = promise;
    LOCATION_ACCURACY = accuracyMode;
    // Must precede createLocationRequest, which reads GPS_ACCURACY_MODE when it builds the
    // request.
    fusedLocationTracker.GPS_ACCURACY_MODE = LOCATION_ACCURACY;
    // Only the update request is rebuilt; the tracker's settings request keeps the priority it was
    // created with.
    fusedLocationTracker.locationRequest = fusedLocationTracker.createLocationRequest();
    PERMISSION_RATIONAL_TEXT = rationale;
    // canGetLocation always returns true, so only the else branch is reached.
    if (!fusedLocationTracker.canGetLocation()) {
      fusedLocationTracker.connect();
    } else {
      // Without a foreground activity the request is rejected at once and no check is started.
      if (this.mReactContext.getCurrentActivity() != null) {
        fusedLocationTracker.checkLocationSettings();
      } else {
        if(promiseCallback != null) {
          promiseCallback.reject(new Throwable("User denies the request"));
          promiseCallback = null;
        }
      }
    }
  }

  @Override
  public void onConnect() {
    if (this.mReactContext.getCurrentActivity() != null) {
      fusedLocationTracker.checkLocationSettings();
    } else {
      if(promiseCallback != null) {
        promiseCallback.reject(new Throwable("User denies the request"));
        promiseCallback = null;
      }
    }
  }

  @Override
  public void onLocationUpdated(Location location) {
    // Updates are stopped before reporting, so one fix ends the registration.
    fusedLocationTracker.stopLocationUpdates();
    WritableMap map = Arguments.createMap();
    map.putDouble("lat", location.getLatitude());
    map.putDouble("lng", location.getLongitude());

    if (promiseCallback != null) {
      promiseCallback.resolve(map);
      promiseCallback = null;
    }
  }

  @Override
  public void onLocationSettingsFailed(Exception e) {
    if (promiseCallback != null) {
      promiseCallback.reject(new Throwable("Unable to access location settings"));
      promiseCallback = null;
    }
  }

  /**
   * Reads the current activity without a null check, so it must be called while an activity is in
   * front.
   */
  public void showPermissionAlert(final String rationaleMessage) {
    Activity activity = this.mReactContext.getCurrentActivity();

    AlertDialog.Builder builder = new AlertDialog.Builder(activity,
      android.R.style.Theme_Material_Light_Dialog_Alert);
    builder.setMessage(rationaleMessage)
      .setPositiveButton(android.R.string.yes, new OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {

          // Cleared before the dialog is dismissed so that the dismiss listener does not reject
          // the request when the user chooses to open app settings.
          promiseCallback = null;

          Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
          Uri uri = Uri.fromParts("package", LocationSettingsModule.this.mReactContext.getCurrentActivity().getPackageName(), null);
          intent.setData(uri);
          LocationSettingsModule.this.mReactContext.getCurrentActivity().startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
          Log.d("", "yes");
          dialog.dismiss();
        }
      })
      .setNegativeButton(android.R.string.no, new OnClickListener() {
        // cancel also dismisses the dialog, so choosing No reaches the dismiss listener and
        // rejects with "user denies the request".
        public void onClick(DialogInterface dialog, int which) {
          Log.d("", "no");
          dialog.cancel();
        }
      });

    final AlertDialog dialog = builder.create();
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        // Runs for every way the dialog closes; only a still-pending promise is rejected.
        if (promiseCallback != null) {
          promiseCallback.reject(new Throwable("user denies the request"));
          promiseCallback = null;
          Log.d("", "dismiss");
        }
      }
    });
    dialog.show();
  }

  @ReactMethod
  public void checkGpsEnabled(Promise promise) {
    // Unlike isLocationEnabled, errors here are not caught, so the promise is neither resolved nor
    // rejected if the lookup throws.
    LocationManager locationManager = (LocationManager) getReactApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    WritableMap resultMap = Arguments.createMap();
    resultMap.putBoolean("isGpsEnabled", isGpsEnabled);
    if (promise != null) {
      promise.resolve(resultMap);
    }

  }

  @ReactMethod
  public void openLocationSettings() {
    try {
      Intent dialogIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
      // The React context is not an activity, so starting a screen from it needs a new task.
      dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      mReactContext.startActivity(dialogIntent);
    } catch (Exception e) {
      // Failures are only logged, and this method gives JavaScript no result.
      e.printStackTrace();
    }
  }

  @Override
  public void onActivityResult(Activity activity, final int requestCode, int resultCode, final Intent intent) {
    // Only the settings-change request code is handled; all others are ignored.
    switch (requestCode) {
      case LOCATION_SETTING_CHANGE_CODE:
        switch (resultCode) {
          case Activity.RESULT_OK:
            // On acceptance, updates restart and the fix arrives through the tracker's inner
            // listener, which resolves the pending promise.
            fusedLocationTracker.startLocationUpdates();
            break;
          default:
            if (promiseCallback != null) {
              promiseCallback.reject(new Throwable("user denies the request"));
              promiseCallback = null;
            }
            break;
        }
        break;
    }
  }

  @Override
  public void onNewIntent(Intent intent) {

  }

  /**
   * Static hook for permission results handled elsewhere; rejects any pending request.
   */
  public static void onPermissionNotGranted() {
    if (promiseCallback != null) {
      promiseCallback.reject(new Throwable("user denies the request"));
      promiseCallback = null;
    }
  }

  public static void onPermissionGranted() {
    // Does nothing if no module has been constructed yet.
    if (fusedLocationTracker != null) {
      fusedLocationTracker.checkLocationSettings();
    }
  }

}
