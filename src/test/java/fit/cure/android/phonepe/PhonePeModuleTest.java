/*
 * Exercises the payment module's startPayment against a resumed MainActivity: the order map
 * becomes an intent for TransactionActivity started for result, and the activity result that comes
 * back through the React context settles a mocked Promise. Rejections are checked for a cancelled
 * transaction, a missing checksum and a missing activity, and results with another request code
 * are ignored. A last test sets the SDK's stored logging flags and reads what its logger wrote.
 */
package fit.cure.android.phonepe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.valdano.intent.sdk.api.PhonePe;
import com.valdano.intent.sdk.config.SdkSettings;
import com.valdano.intent.sdk.logging.SdkLogger;
import com.valdano.intent.sdk.ui.TransactionActivity;

import fit.cure.android.MainActivity;
import fit.cure.android.host.ReactHost;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PhonePeModuleTest {
    private ReactHost host;
    private Activity activity;
    private PhonePeModule module;
    /**
     * A Mockito mock, so outcomes are checked with verify rather than read from a JsPromise.
     */
    private final Promise promise = mock(Promise.class);

    @Before
    public void setUp() {
        host = new ReactHost(RuntimeEnvironment.getApplication()).add(new PhonePePackage());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.context.onHostResume(activity);
        module = host.module("PhonePeCheckout");
    }

    private IntentForResult start(ReadableMap order) {
        module.startPayment(order, promise);
        // Returns null when startPayment started no activity for result, which the rejection tests
        // rely on.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static JavaOnlyMap order() {
        return JavaOnlyMap.of("body", "eyJhbW91bnQiOjQ5OX0=", "apiEndPoint", "/pg/v1/pay", "checksum", "c0ffee###1",
                "headers", JavaOnlyMap.of("X-CALLBACK-URL", "https://example.invalid/cb"));
    }

    @Test
    public void unpaidTransactionRejectsAsCancelled() {
        IntentForResult started = start(order());
        // Results are matched by request code 777; the apiEndPoint travels as the url extra and
        // the headers map as a serializable extra.
        assertEquals(777, started.requestCode);
        assertEquals("/pg/v1/pay", started.intent.getStringExtra("url"));
        assertEquals("https://example.invalid/cb", ((Map<?, ?>) started.intent.getSerializableExtra("headers")).get("X-CALLBACK-URL"));

        // The transaction screen is only created, never used, and the result code and intent it
        // leaves are passed back unchanged; the module takes that as a cancellation.
        Activity screen = Robolectric.buildActivity(TransactionActivity.class, started.intent).create().get();
        host.context.onActivityResult(activity, started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        verify(promise).reject("0", "cancelled");
    }

    @Test
    public void paidTransactionResolvesWithItsStatusAndOtherResultsAreIgnored() {
        IntentForResult started = start(order());
        // 778 is not the payment's request code, so this result must leave the promise untouched.
        host.context.onActivityResult(activity, 778, Activity.RESULT_OK, new Intent().putExtra("STATUS", "SUCCESS"));
        verifyNoInteractions(promise);

        host.context.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, new Intent().putExtra("STATUS", "SUCCESS"));
        ArgumentCaptor<ReadableMap> answer = ArgumentCaptor.forClass(ReadableMap.class);
        verify(promise).resolve(answer.capture());
        assertEquals("SUCCESS", answer.getValue().getString("status"));
    }

    @Test
    public void missingChecksumRejectsWithoutStartingThePayment() {
        // This order has neither checksum nor headers, and no screen is started before the
        // rejection.
        assertNull(start(JavaOnlyMap.of("body", "eyJhbW91bnQiOjQ5OX0=", "apiEndPoint", "/pg/v1/pay")));
        verify(promise).reject("PhonePeSDK", "error in start payment");
    }

    @Test
    public void startWithoutAnActivityRejects() {
        host.context.onHostDestroy();
        assertNull(start(order()));
        verify(promise).reject("PhonePeSDK", "Activity doesn't exist");
    }

    @Test
    public void sdkLoggerWritesOnlyAtTheStoredLevels() {
        SdkSettings settings = (SdkSettings) PhonePe.getObjectFactory().get(SdkSettings.class);
        // commit finishes the write before returning, so the logger sees local logging on at warn
        // level at its next call.
        settings.preferences.edit().putBoolean(SdkSettings.KEY_LOCAL_LOGGING_ENABLED, true)
                .putInt(SdkSettings.KEY_LOCAL_LOG_LEVEL, SdkSettings.LEVEL_WARN).commit();
        ShadowLog.clear();
        SdkLogger.debug("PhonePeSdk", "hidden");
        SdkLogger.warn("PhonePeSdk", "shown");
        SdkLogger.errorWithLocation("PhonePeSdk", "remote off", 12, "src");
        // Debug falls below warn and is dropped; errorWithLocation writes nothing while remote
        // logging is off, so only the warn line is logged.
        assertEquals(1, ShadowLog.getLogsForTag("PhonePeSdk").size());
        assertEquals("shown", ShadowLog.getLogsForTag("PhonePeSdk").get(0).msg);

        settings.preferences.edit().putBoolean(SdkSettings.KEY_REMOTE_LOGGING_ENABLED, true).commit();
        SdkLogger.errorWithLocation("PhonePeSdk", "remote on", 12, "src");
        // With remote logging on, the same call logs at error level with its message prefixed by
        // Message:.
        assertTrue(ShadowLog.getLogsForTag("PhonePeSdk").get(1).msg.startsWith("Message: remote on"));
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("PhonePeSdk").get(1).type);
    }
}
