/*
 * Exposes "ReactBridgeCheckout3d", which opens CheckoutFrameWebview on a given payment URL. The
 * success callback is kept in the static reactCallback, which the web view activity invokes with a
 * session id or an empty string and then clears. The activity-result hooks are empty, so results
 * reach JavaScript only through that callback.
 */
package fit.cure.android.checkoutFrame;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class CheckoutFrameModuleWebview extends ReactContextBaseJavaModule implements ActivityEventListener {
    private final ReactApplicationContext reactContext;
    static final int CHECKOUT_MODULE_RESPONSE_CODE = 32;
    /**
     * Shared with CheckoutFrameWebview; each start call overwrites it, so only the latest caller
     * is answered.
     */
    static Callback reactCallback;

    public CheckoutFrameModuleWebview(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        reactContext.addActivityEventListener(this);
    }

    @ReactMethod
    public void start3dCheckoutPayment(String url, final Callback success, Callback fail) {
        // Stored before the activity check, so when no activity exists the success callback stays
        // stored while fail is invoked.
        reactCallback = success;
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            fail.invoke("Activity doesn't exist");
            return;
        }
        Intent intent = new Intent(currentActivity, CheckoutFrameWebview.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // "success" and "failed" are the status query values CheckoutFrameWebview compares
        // case-insensitively to decide the outcome.
        intent.putExtra("successUrl", "success");
        intent.putExtra("failUrl", "failed");
        intent.putExtra("url", url);
        // The result sent back under code 32 is ignored by the empty onActivityResult below.
        currentActivity.startActivityForResult(intent, CHECKOUT_MODULE_RESPONSE_CODE);
    }

    @Override
    public String getName() {
        return "ReactBridgeCheckout3d";
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }
}
