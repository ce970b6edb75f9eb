/*
 * Exposes "ReactBridgeCheckout", which starts CheckoutFrameActivity with the dev flag. The success
 * callback is kept in the static reactCallback, which the activity invokes with the token or an
 * empty string and then clears. fail is called only when there is no current activity, and
 * activity results are ignored.
 */
package fit.cure.android.checkoutFrame;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class CheckoutFramesModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    private final ReactApplicationContext reactContext;
    static final int CHECKOUT_MODULE_RESPONSE_CODE = 32;
    /**
     * Shared with CheckoutFrameActivity; overwritten by every startCheckoutPayment call.
     */
    static Callback reactCallback;

    public CheckoutFramesModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        reactContext.addActivityEventListener(this);
    }

    @ReactMethod
    public void startCheckoutPayment(String dev, final Callback success, Callback fail) {
        Log.d("starting", "payment");
        // Stored before the activity check, so it remains set even when fail is invoked below.
        reactCallback = success;
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            fail.invoke("Activity doesn't exist");
            return;
        }
        Intent intent = new Intent(currentActivity, CheckoutFrameActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The activity reads this string: "true" in any case means sandbox, and anything else
        // means live.
        intent.putExtra("dev", dev);
        currentActivity.startActivityForResult(intent, CHECKOUT_MODULE_RESPONSE_CODE);
    }

    @Override
    public String getName() {
        return "ReactBridgeCheckout";
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }
}
