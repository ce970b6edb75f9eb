/*
 * Receives the Amazon Pay SDK's payment outcome callbacks and settles the single React Native
 * Promise it was built with. Success and payment failure both resolve the promise with the same
 * JSON string built from the SDK response, so the JavaScript side must read its status field to
 * tell them apart. Validation failure, backend and SDK errors, lost network and cancellation
 * reject the promise with code AmazonpaySdk and a reason string.
 */
package fit.cure.android.amazonpay;

import com.amazon.pwain.sdk.PWAINCallback;
import com.amazon.pwain.sdk.PWAINException;
import com.amazon.pwain.sdk.PWAINProcessPaymentResponse;
import com.facebook.react.bridge.Promise;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AmazonPayCallbackHandler implements PWAINCallback {
    private String orderId;
    private Promise promise;

    public AmazonPayCallbackHandler() {
    }

    public AmazonPayCallbackHandler(String orderId, Promise promise) {
        this.orderId = orderId;
        this.promise = promise;
    }

    /**
     * Builds a flat JSON object whose validitySignature field is itself the serialized JSON of the
     * SDK's fields, including its signature, so that field holds a string rather than a nested
     * object.
     */
    private String createResponse(PWAINProcessPaymentResponse response) {
        Map<String, String> resp = new HashMap<String, String>();
        resp.put("status", response.getStatus());
        resp.put("paymentId", response.getAmazonOrderId());
        resp.put("amount", response.getAmount());
        resp.put("currency", response.getCurrencyCode());
        // The seller order ID is sent under both gatewayOrderId and orderId.
        resp.put("gatewayOrderId", response.getSellerOrderId());
        resp.put("orderId", response.getSellerOrderId());
        Map<String, String> validity = new HashMap<String, String>();
        validity.put("amazonOrderId", response.getAmazonOrderId());
        validity.put("description", response.getDescription());
        validity.put("orderTotalAmount", response.getAmount());
        validity.put("orderTotalCurrencyCode", response.getCurrencyCode());
        validity.put("reasonCode", response.getReasonCode());
        validity.put("sellerOrderId", response.getSellerOrderId());
        validity.put("signature", response.getSignature());
        validity.put("status", response.getStatus());
        validity.put("transactionDate", response.getTransactionDate());
        resp.put("validitySignature", new JSONObject(validity).toString());
        return new JSONObject(resp).toString();
    }

    @Override
    public void onPaymentSuccess(PWAINProcessPaymentResponse response) {
        promise.resolve(createResponse(response));
    }

    @Override
    public void onPaymentFailure(PWAINProcessPaymentResponse response, PWAINException exc) {
        promise.resolve(createResponse(response));
    }

    @Override
    public void onPaymentValidationFailure(PWAINProcessPaymentResponse response) {
        // Only this path uses the whole response's toString as the rejection message.
        promise.reject("AmazonpaySdk", response.toString());
    }

    @Override
    public void onMerchantBackendError(String errorCode) {
        promise.reject("AmazonpaySdk", errorCode);
    }

    @Override
    public void onMobileSDKError(String errorCode) {
        promise.reject("AmazonpaySdk", errorCode);
    }

    @Override
    public void onNetworkUnavailable() {
        promise.reject("AmazonpaySdk", "onNetworkUnavailable");
    }

    @Override
    public void onCancel() {
        promise.reject("AmazonpaySdk", "onCancel");
    }

}
