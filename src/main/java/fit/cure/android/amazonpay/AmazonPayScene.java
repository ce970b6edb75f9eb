/*
 * Exposes a startPayment bridge method. It reads the environment, order ID and amount from the
 * JavaScript options and builds sign and verify request URLs on the backend that
 * AmazonPayEnvironment selects. It then hands these URLs and fixed payment parameters to the
 * Amazon Pay SDK. The promise is not settled here on success; an AmazonPayCallbackHandler holds it
 * and resolves or rejects it when the SDK reports the outcome.
 */
package fit.cure.android.amazonpay;

import android.content.Context;
import android.net.Uri;

import com.amazon.pwain.sdk.PWAINMerchantBackend;
import com.amazon.pwain.sdk.PayWithAmazon;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.Map;

public class AmazonPayScene extends ReactContextBaseJavaModule {

    Context mContext;


    public AmazonPayScene(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @Override
    public String getName() {
        return "AmazonPayCheckout";
    }

    @ReactMethod
    public void startPayment(ReadableMap options, final Promise promise) {
        try {
            String environment = options.getString("environment");
            String orderId = options.getString("orderId");
            String amount = options.getString("orderAmount");
            final AmazonPayCallbackHandler pwaCallback = new AmazonPayCallbackHandler(orderId, promise);
            // For example, environment "Sandbox" maps to the stage base URL, and the result is
            // that URL followed by payment/amazonpay/signrequest.
            String amazonSignRequestUrl = AmazonPayEnvironment.getCurefitAPIEndpoint(environment) + "payment/amazonpay/signrequest";
            Map<String, String> params = new HashMap<String, String>();
            params.put("orderTotalAmount", amount);
            // Currency is fixed to INR for every order.
            params.put("orderTotalCurrencyCode", "INR");
            params.put("sellerOrderId", orderId);
            // Any environment but "PRODUCTION", in any case (as AmazonPayEnvironment reads it),
            // sends the sandbox flag.
            if (!environment.equalsIgnoreCase("PRODUCTION")) {
                params.put("isSandbox", "true");
            }
            params.put("transactionTimeout", "10000");
            String amazonVerificationUrl = AmazonPayEnvironment.getCurefitAPIEndpoint(environment) + "payment/amazonpay/verifyrequest";
            PWAINMerchantBackend merchantBackend = new PWAINMerchantBackend(Uri.parse(amazonSignRequestUrl), params, Uri.parse(amazonVerificationUrl), PWAINMerchantBackend.RequestMethod.POST);
            // The current Activity launches the SDK flow, and its Intent is passed along as well.
            PayWithAmazon.processPayment(merchantBackend, getCurrentActivity(), pwaCallback, new ResponseProcessor(), getCurrentActivity().getIntent());
        } catch (Exception ex) {
            ex.printStackTrace();
            promise.reject("AmazonpaySdk", "error in start payment");
        }
    }

}
