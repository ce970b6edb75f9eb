/*
 * Hosts a card payment form that turns card details into a token. It is launched by
 * CheckoutFramesModule with a "dev" extra choosing the sandbox or live environment and key. While
 * a submission is in flight the window ignores touches and a spinner shows, and each form callback
 * restores touch. A generated token or a back press sets a result, invokes the static
 * CheckoutFramesModule.reactCallback once, clears it and finishes. Errors only show a dialog and
 * keep the form open.
 */
package fit.cure.android.checkoutFrame;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.android.volley.VolleyError;
import com.checkout.android_sdk.PaymentForm;
import com.checkout.android_sdk.Response.CardTokenisationFail;
import com.checkout.android_sdk.Response.CardTokenisationResponse;
import com.checkout.android_sdk.Utils.Environment;
import com.facebook.react.ReactActivity;

import fit.cure.android.R;

public class CheckoutFrameActivity extends ReactActivity{

    private ProgressDialog mProgressDialog;
    private PaymentForm mPaymentForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkout_frame);

        Intent intent = getIntent();
        // Precondition: the extra must be present, since equalsIgnoreCase is called on it below.
        String dev = intent.getStringExtra("dev");

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Loading...");

        // get the form ready
        mPaymentForm = findViewById(R.id.checkout_card_form);
        // Only "true" in any letter case selects the sandbox environment and test key; any other
        // string, such as "false" or "1", selects live.
        mPaymentForm.setFormListener(mFormListener)
            .setEnvironment((dev.equalsIgnoreCase("true") ? Environment.SANDBOX : Environment.LIVE))
            .setKey((dev.equalsIgnoreCase("true") ? "pk_test_PLACEHOLDER" : "pk_PLACEHOLDER"));
    }

    /**
     * Field initialisers run before onCreate, so this listener already exists when setFormListener
     * receives it.
     */
    private final PaymentForm.PaymentFormCallback mFormListener = new PaymentForm.PaymentFormCallback() {

        @Override
        public void onFormSubmit() {
            // Blocks all touch input until one of the callbacks below clears the flag.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            mProgressDialog.show();
        }

        @Override
        public void onTokenGenerated(CardTokenisationResponse response) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            mProgressDialog.dismiss();
            mPaymentForm.clearForm();

            Intent intent = new Intent();
            intent.putExtra("token", response.getId());
            // The result code equals the request code 32, but the module's onActivityResult is
            // empty, so JavaScript receives the token only through reactCallback.
            setResult(CheckoutFramesModule.CHECKOUT_MODULE_RESPONSE_CODE, intent);

            // Nulled after use because a React Native Callback may be invoked only once; a later
            // back press then skips the call.
            if (CheckoutFramesModule.reactCallback != null) {
               CheckoutFramesModule.reactCallback.invoke(response.getId());
               CheckoutFramesModule.reactCallback = null;
            }
            finish();
        }

        @Override
        public void onError(CardTokenisationFail error) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            mProgressDialog.dismiss();
            // The activity stays open with the form intact, so the user can retry.
            displayMessage("Token Error", error.getMessage());
        }

        @Override
        public void onNetworkError(VolleyError error) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            mProgressDialog.dismiss();
            displayMessage("Network Error", String.valueOf(error));
        }

        @Override
        public void onBackPressed() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            Intent intent = new Intent();
            intent.putExtra("close", true);
            setResult(CheckoutFramesModule.CHECKOUT_MODULE_RESPONSE_CODE, intent);
  
            if (CheckoutFramesModule.reactCallback != null) {
               // An empty string tells JavaScript that the form was closed without a token.
               CheckoutFramesModule.reactCallback.invoke("");
               CheckoutFramesModule.reactCallback = null;
            }
        
            finish();
        }

    };

    /**
     * The dialog cannot be dismissed by back or outside taps; the OK listener is empty because a
     * button click already dismisses the dialog.
     */
    private void displayMessage(String title, String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }
}
