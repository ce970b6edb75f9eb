/*
 * Starts a payment through an intent-based payment SDK and settles a JavaScript promise with the
 * outcome. startPayment builds a transaction request from the passed map, stores the promise in a
 * static field, and launches the SDK's activity for result under request code 777.
 * onActivityResult, registered in the constructor, picks up that result, rejects on cancellation
 * or resolves with the returned status, then clears the stored promise. The static promise is the
 * only state linking the two calls.
 */
package fit.cure.android.phonepe;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.valdano.intent.sdk.api.PhonePe;
import com.valdano.intent.sdk.api.PhonePeInitException;
import com.valdano.intent.sdk.api.TransactionRequest;
import com.valdano.intent.sdk.api.TransactionRequestBuilder;

import java.util.Map;

import fit.cure.android.utils.MapUtil;

public class PhonePeModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    private static final String KEY_TRANSACTION_RESULT = "STATUS";
    /**
     * Request code that lets onActivityResult tell this module's result apart from every other
     * activity result delivered to the listener.
     */
    private static int DEBIT_REQUEST_CODE = 777;
    /**
     * Holds one promise: a second startPayment before a result arrives replaces it, so only the
     * latest caller's promise is settled.
     */
    private static com.facebook.react.bridge.Promise promiseCallback;
    private ReactApplicationContext mReactContext;

    public PhonePeModule(ReactApplicationContext reactContext) {
        super(reactContext);

        mReactContext = reactContext;
        reactContext.addActivityEventListener(this);
    }

    /**
     * Reads the strings "body", "apiEndPoint" and "checksum", plus an optional "headers" map. Any
     * exception while building the request, or no current activity, rejects with code "PhonePeSDK".
     */
    @ReactMethod
    public void startPayment(ReadableMap data, com.facebook.react.bridge.Promise promise) {
        try {
            // Stored first so that every reject path below, including the outer catch, can reach
            // it.
            promiseCallback = promise;
            String requestData = data.getString("body");
            String requestApi = data.getString("apiEndPoint");
            String checkedData = data.getString("checksum");
            Activity activity = getCurrentActivity();
            TransactionRequestBuilder transactionRequestBuilder = new TransactionRequestBuilder()
                    .setData(requestData)
                    .setChecksum(checkedData)
                            .setUrl(requestApi);

            // MapUtil turns the nested headers map into string pairs before they go on the
            // builder.
            if(data.hasKey("headers")) {
                Map<String, String> headers = MapUtil.toStringMap(data.getMap("headers"));
                transactionRequestBuilder.setHeaders(headers);
            }
            TransactionRequest request = transactionRequestBuilder.build();
            if (activity != null) {
                try {
                    Intent intent = PhonePe.getTransactionIntent(request);
                    activity.startActivityForResult(intent, DEBIT_REQUEST_CODE);
                } catch (PhonePeInitException e) {
                    promiseCallback.reject("PhonePeSDK","error in start payment");
                }

            } else {
                promiseCallback.reject("PhonePeSDK", "Activity doesn't exist");
            }
        } catch(Exception e) {
            e.printStackTrace();

            promiseCallback.reject("PhonePeSDK","error in start payment");
        }
    }

    @Override
    public String getName() {
        return "PhonePeCheckout";
    }


    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or arriving when no promise is stored, are ignored.
        if (promiseCallback == null || requestCode != DEBIT_REQUEST_CODE) {
            return;
        } else {
            if (resultCode == Activity.RESULT_CANCELED) {
                // Rejects with the result code as a string, which is "0" for RESULT_CANCELED.
                promiseCallback.reject(String.valueOf(resultCode), "cancelled");
                promiseCallback = null;
            } else {
                // Any other result code resolves with the STATUS extra from the returned intent,
                // as a map with one "status" entry.
                String status = data.getExtras().getString(KEY_TRANSACTION_RESULT);
                WritableMap map = Arguments.createMap();
                map.putString("status", status);
                promiseCallback.resolve(map);
                promiseCallback = null;
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }
}
