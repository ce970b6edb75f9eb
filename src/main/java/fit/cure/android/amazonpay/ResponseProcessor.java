package fit.cure.android.amazonpay;

import com.amazon.pwain.sdk.PWAINMerchantBackendResponseProcessor;
import com.amazon.pwain.sdk.PWAINProcessPaymentRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the merchant backend's answers: the signed and encrypted order ("payload", "key", "iv")
 * becomes the payment request, and the signature check answers with "verification".
 */
public class ResponseProcessor implements PWAINMerchantBackendResponseProcessor {

    @Override
    public PWAINProcessPaymentRequest processSignAndEncryptResponse(String response) throws JSONException {
        // No answer: the backend's failure has already gone to the callback.
        if (response == null) {
            return null;
        }
        JSONObject signed = new JSONObject(response);
        return new PWAINProcessPaymentRequest(signed.getString("payload"), signed.getString("key"), signed.getString("iv"));
    }

    @Override
    public boolean processVerifySignatureResponse(String response) throws JSONException {
        return new JSONObject(response).getBoolean("verification");
    }
}
