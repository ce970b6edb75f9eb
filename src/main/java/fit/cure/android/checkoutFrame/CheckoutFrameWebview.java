/*
 * Loads a payment URL in a WebView and inspects the query string of every finished page. A status
 * equal to the successUrl extra sends the cko-session-id value to
 * CheckoutFrameModuleWebview.reactCallback, and one equal to failUrl sends an empty string; both
 * then finish the activity. Back asks for confirmation, and OK sends the empty string and
 * finishes. The callback is nulled after its single use, so whichever path fires first is the only
 * one JavaScript sees.
 */
package fit.cure.android.checkoutFrame;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.ReactActivity;

public class CheckoutFrameWebview extends ReactActivity {
    @Override
    public void onBackPressed() {
    // Back never finishes directly; only the dialog's OK button does.
    closeConfirmation("Cancelling Transaction", "Do you really want to cancel the transaction?");
    }

    private void closeConfirmation(String title, String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (CheckoutFrameModuleWebview.reactCallback != null) {
                        CheckoutFrameModuleWebview.reactCallback.invoke("");
                        CheckoutFrameModuleWebview.reactCallback = null;
                        }
                        CheckoutFrameWebview.this.finish();
                    }
                });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // CheckoutFrameModuleWebview passes "success" and "failed" here.
        final String successStatus = intent.getStringExtra("successUrl");
        final String failStatus = intent.getStringExtra("failUrl");
        String mainUrl = intent.getStringExtra("url");

        WebView webView = new WebView(getApplicationContext());
        webView.loadUrl(mainUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
           @Override
           public void onPageFinished(WebView view, String url) {
             // Example: a finished page "...?cko-session-id=abc&status=Success" matches "success"
             // and invokes the callback with "abc". A page with no status, or any other value,
             // keeps waiting. sessionId is null when the parameter is absent.
             Uri uri = Uri.parse(url);
             String sessionId = uri.getQueryParameter("cko-session-id");
             String status = uri.getQueryParameter("status");  
             if (status != null && status.equalsIgnoreCase(successStatus)) {
                 if (CheckoutFrameModuleWebview.reactCallback != null) {
                 CheckoutFrameModuleWebview.reactCallback.invoke(sessionId);
                 CheckoutFrameModuleWebview.reactCallback = null;
                 } 
                 CheckoutFrameWebview.this.finish();
              } else if (status != null && status.equalsIgnoreCase(failStatus)) {
                 if (CheckoutFrameModuleWebview.reactCallback != null) {
                 CheckoutFrameModuleWebview.reactCallback.invoke("");
                 CheckoutFrameModuleWebview.reactCallback = null;
                 } 
                 CheckoutFrameWebview.this.finish();
              }
            }
        });
        // The WebView itself is the whole content view; no layout file is used.
        setContentView(webView);
    }
}
