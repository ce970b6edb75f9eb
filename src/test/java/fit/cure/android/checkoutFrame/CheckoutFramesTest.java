/*
 * Drives the two checkout bridge modules through a host that registers both packages. Each test
 * calls a module method with the success and fail callbacks and checks the activity it started for
 * result. It then builds that screen from the started intent, acts on its form or web view, and
 * checks what reached the callbacks. Both callbacks write into one shared answers list, so its
 * contents and order show which callback fired, with what value and how often.
 */
package fit.cure.android.checkoutFrame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.checkout.android_sdk.PaymentForm;
import com.checkout.android_sdk.Response.CardTokenisationResponse;
import com.facebook.react.bridge.Callback;

import fit.cure.android.MainActivity;
import fit.cure.android.R;
import fit.cure.android.host.ReactHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CheckoutFramesTest {
    private ReactHost host;
    private Activity activity;
    /**
     * Collects every callback answer in call order. Success adds its first argument and fail adds
     * the word fail, so one list tells the two apart.
     */
    private final List<Object> answers = new ArrayList<>();
    private final Callback success = args -> answers.add(args[0]);
    private final Callback fail = args -> answers.add("fail");

    @Before
    public void setUp() {
        // Both packages are added so that both module names used below resolve.
        host = new ReactHost(RuntimeEnvironment.getApplication())
                .add(new CheckoutFramesPackage()).add(new CheckoutFramesPackageWebview());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Resuming the host with this activity gives the modules a current activity. The open
        // helper then reads the next screen that activity started for result.
        host.context.onHostResume(activity);
    }

    /**
     * Takes the next intent started for result and checks its request code and target class. It
     * then builds that screen from the same intent, so the screen sees whatever extras the module
     * put in it.
     */
    private <T extends Activity> T open(Class<T> type, int requestCode) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    private CheckoutFrameActivity openCardForm() {
        ((CheckoutFramesModule) host.module("ReactBridgeCheckout")).startCheckoutPayment("true", success, fail);
        // Starting a card payment is expected to open the card form with request code 32.
        return open(CheckoutFrameActivity.class, 32);
    }

    @Test
    public void unpaidCardFailsToTokeniseAndBackAnswersEmpty() {
        CheckoutFrameActivity screen = openCardForm();
        ViewGroup form = screen.findViewById(R.id.checkout_card_form);
        // Clicking the form's first child with no card details entered fails tokenising. An alert
        // titled Token Error shows, the progress dialog is hidden, no callback has fired and the
        // screen stays open.
        form.getChildAt(0).performClick();
        // Idling the main looper lets the failed attempt post its alert before the dialog is read.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Token Error", shadowOf(dialog).getTitle().toString());
        assertFalse(((ProgressDialog) ReflectionHelpers.getField(screen, "mProgressDialog")).isShowing());
        assertTrue(answers.isEmpty());
        assertFalse(screen.isFinishing());

        // The second child then closes the screen. Success receives an empty string, and fail is
        // not called, since fail would have added the word fail.
        form.getChildAt(1).performClick();
        assertEquals(List.of(""), answers);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void paidCardAnswersItsTokenOnce() {
        CheckoutFrameActivity screen = openCardForm();
        PaymentForm form = screen.findViewById(R.id.checkout_card_form);
        // The form's private listener is read by reflection so that the test can report a token
        // without entering card details.
        PaymentForm.PaymentFormCallback listener = ReflectionHelpers.getField(form, "mListener");
        listener.onTokenGenerated(new CardTokenisationResponse("tok_sbox_1"));
        // The token goes back in the result intent under the extra token, and the screen finishes.
        assertEquals("tok_sbox_1", shadowOf(screen).getResultIntent().getStringExtra("token"));
        assertTrue(screen.isFinishing());
        // A back press after the token was delivered adds no second answer, so the list holds the
        // token exactly once.
        listener.onBackPressed();
        assertEquals(List.of("tok_sbox_1"), answers);
    }

    @Test
    public void threeDSecurePageAnswersItsSessionIdOrEmpty() {
        String page = "https://3ds.example.invalid/challenge";
        CheckoutFrameModuleWebview module = host.module("ReactBridgeCheckout3d");
        // The 3-D Secure module opens the web view screen with the same request code 32 and loads
        // the page it was given.
        module.start3dCheckoutPayment(page, success, fail);
        CheckoutFrameWebview screen = open(CheckoutFrameWebview.class, 32);
        // The web view is found as the first child of the content view.
        WebView webView = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());

        // A finished page without status and session parameters leaves the screen open and answers
        // nothing.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page + "?step=2");
        assertFalse(screen.isFinishing());
        // A page with status=Success answers its cko-session-id value, sid_42, through success and
        // closes the screen.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://shop.example.invalid/done?status=Success&cko-session-id=sid_42");
        assertEquals(List.of("sid_42"), answers);
        assertTrue(screen.isFinishing());

        // A second run on the same module, ending with a status other than Success, answers an
        // empty string through success, appended after sid_42.
        module.start3dCheckoutPayment(page, success, fail);
        CheckoutFrameWebview failed = open(CheckoutFrameWebview.class, 32);
        WebView failedView = (WebView) ((ViewGroup) failed.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(failedView).getWebViewClient().onPageFinished(failedView, "https://shop.example.invalid/done?status=failed&cko-session-id=sid_43");
        assertEquals(List.of("sid_42", ""), answers);
    }
}
