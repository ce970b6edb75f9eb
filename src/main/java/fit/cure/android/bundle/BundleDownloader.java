/*
 * Lets JavaScript check for, request and queue installation of dynamic feature modules through a
 * SplitInstallManager, which must be injected with setInstallManager before any React method runs.
 * requestFeature resolves at once when the module is already installed. Otherwise it stores its
 * promise in mPromise and launches SplitInstallActivity, and the activity-result listener settles
 * that stored promise later. Only one pending promise is held, so a second request made before the
 * first result arrives overwrites the first.
 */
package fit.cure.android.bundle;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.play.core.splitinstall.SplitInstallManager;

import fit.cure.android.SplitInstallActivity;

import java.util.Collections;

public class BundleDownloader extends ReactContextBaseJavaModule {

  private SplitInstallManager installManager;
  private static final String MODULE_KEY = "moduleName";
  private static final String MESSAGE_KEY = "message";
  public static final String TWILIO_MODULE_NAME = "twilioVideo";
  public static final String TWILIO_PACKAGE_NAME = "fit.cure.android.twilio";

  public static final String POSE_ESTIMATION_PACKAGE_NAME = "com.pelnorex.library";
  /**
   * Promise of the request waiting on SplitInstallActivity; the listener nulls it once settled, so
   * later results with the same request code are ignored.
   */
  Promise mPromise;

  private final ActivityEventListener activityEventListener = new BaseActivityEventListener() {

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
      if (mPromise != null) {
        // 55 is the request code requestFeature passes to startActivityForResult; results from
        // other activities leave mPromise untouched.
        if (requestCode == 55) {
          // RESULT_CANCELED rejects with code "300" and RESULT_OK resolves "success"; any other
          // result code, such as a custom value set by the install activity, rejects with "203".
          if (resultCode == Activity.RESULT_CANCELED) {
            mPromise.reject("300", "canceled");
          } else if (resultCode == Activity.RESULT_OK) {
            mPromise.resolve("success");
          } else {
            mPromise.reject("203", "Error");
          }
          mPromise = null;
        }
      }
    }
  };

  public void setInstallManager(SplitInstallManager installManager) {
    this.installManager = installManager;
  }

  public BundleDownloader(ReactApplicationContext reactContext) {
    super(reactContext);
    reactContext.addActivityEventListener(activityEventListener);
  }

  @Override
  public String getName() {
    return "BundleDownloader";
  }

  @ReactMethod
  public void requestFeature(ReadableMap data, final Promise promise) {
    String moduleName = data.getString(MODULE_KEY);
    String message = data.getString(MESSAGE_KEY);
    // TextUtils.isEmpty treats null and "" alike, so both reject without touching the install
    // manager.
    if (TextUtils.isEmpty(moduleName)) {
      promise.reject("MODULE_ERROR", "Empty Module Name");
    } else if (installManager.getInstalledModules().contains(moduleName)) {
      promise.resolve(true);
    } else {
      // Stored before launching so the listener can settle it; each branch below either launches
      // the activity or rejects the promise.
      mPromise = promise;
      Activity activity = getCurrentActivity();
      if (activity != null) {
        try {
          Intent intent = new Intent(activity, SplitInstallActivity.class);
          intent.putExtra("key_module", moduleName);
          intent.putExtra("key_message", message);
          activity.startActivityForResult(intent, 55);
        } catch (Exception e) {
          mPromise.reject("START_ACTIVITY_ERROR", "TWILIO requestFeature START_ACTIVITY_ERROR");
          mPromise = null;
        }
      } else {
        mPromise.reject("ACTIVITY_DOES_NOT_EXIST", "Activity doesn't exist");
      }
    }
  }

  @ReactMethod
  public void hasModule(ReadableMap data, final Promise promise) {
    String moduleName = data.getString(MODULE_KEY);
    if (TextUtils.isEmpty(moduleName)) {
      promise.reject("MODULE_ERROR", "Empty Module Name");
    } else if ((moduleName.equals("poseEstimation"))
            || installManager.getInstalledModules().contains(moduleName)) {
      promise.resolve(true);
    } else {
      promise.resolve(false);
    }
  }

  @ReactMethod
  public void deferredInstall(ReadableMap data) {
    String moduleName = data.getString(MODULE_KEY);
    installManager.deferredInstall(Collections.singletonList(moduleName));
  }

}
