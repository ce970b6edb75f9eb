/*
 * Tests BundleDownloader with SplitInstallManagerFactory statically mocked to return a Mockito
 * SplitInstallManager whose installed set holds only TWILIO_MODULE_NAME. hasModule and
 * requestFeature report through ReactHost.JsPromise, read as a value or an errorCode. For a
 * missing module, requestThroughActivity follows requestFeature into SplitInstallActivity, clicks
 * its install button, feeds the captured state listener a final session status, and hands the
 * activity's result back to the React context so the pending promise settles.
 */
package fit.cure.android.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;

import fit.cure.android.R;
import fit.cure.android.SplitInstallActivity;
import fit.cure.android.host.ReactHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;

/** The Play Store is not here: a mock SplitInstallManager stands in for it, holding "twilioVideo". */
@RunWith(RobolectricTestRunner.class)
public class BundleDownloaderTest {
    private final SplitInstallManager store = mock(SplitInstallManager.class);
    /**
     * A static mock is bound to the thread that made it and must be closed after each test, or the
     * next mockStatic on the same class fails.
     */
    private MockedStatic<SplitInstallManagerFactory> factory;
    private ReactHost host;
    private BundleDownloader module;
    private Activity activity;

    @Before
    public void setUp() {
        factory = mockStatic(SplitInstallManagerFactory.class);
        // Stubbed before the package is added, so every create call the module makes returns the
        // mock store.
        factory.when(() -> SplitInstallManagerFactory.create(any())).thenReturn(store);
        when(store.getInstalledModules()).thenReturn(Collections.singleton(BundleDownloader.TWILIO_MODULE_NAME));
        host = new ReactHost(RuntimeEnvironment.getApplication());
        host.add(new BundlePackage(RuntimeEnvironment.getApplication()));
        module = host.module("BundleDownloader");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host.context.onHostResume(activity);
    }

    @After
    public void tearDown() {
        factory.close();
    }

    private static JavaOnlyMap feature(String name) {
        return JavaOnlyMap.of("moduleName", name, "message", "Getting video ready");
    }

    private Object hasModule(String name) {
        ReactHost.JsPromise p = new ReactHost.JsPromise();
        module.hasModule(feature(name), p.promise);
        // Returns the error code when the promise rejected and the resolved value otherwise, so
        // one assertion covers both outcomes.
        return p.errorCode != null ? p.errorCode : p.value;
    }

    @Test
    public void hasModuleAnswersFromTheInstalledModules() {
        assertEquals(true, hasModule("twilioVideo"));
        assertEquals(false, hasModule("missingFeature"));
        // poseEstimation is not in the installed set, yet it answers true.
        assertEquals(true, hasModule("poseEstimation"));
        // An empty name rejects with MODULE_ERROR instead of answering false.
        assertEquals("MODULE_ERROR", hasModule(""));
    }

    /** Runs SplitInstallActivity as requestFeature started it and hands its result back. */
    private ReactHost.JsPromise requestThroughActivity(int finalStatus) {
        // 7 is the session id; the state update below reuses 7 as its session id.
        when(store.startInstall(any())).thenReturn(Tasks.forResult(7));
        ReactHost.JsPromise p = new ReactHost.JsPromise();
        module.requestFeature(feature("missingFeature"), p.promise);
        // The promise stays pending until the activity result comes back.
        assertFalse(p.settled);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SplitInstallActivity.class.getName(), started.getComponent().getClassName());

        // setup() runs the activity with the started intent, so the message extra appears in its
        // text view.
        SplitInstallActivity split = Robolectric.buildActivity(SplitInstallActivity.class, started).setup().get();
        TextView text = split.findViewById(R.id.install_text);
        assertEquals("Getting video ready", text.getText().toString());
        split.findViewById(R.id.install_button).performClick();
        // Runs the work the click posted to the main looper before startInstall is verified.
        ShadowLooper.idleMainLooper();
        verify(store).startInstall(argThat(r -> r.getModuleNames().equals(List.of("missingFeature"))));
        ArgumentCaptor<SplitInstallStateUpdatedListener> listener =
                ArgumentCaptor.forClass(SplitInstallStateUpdatedListener.class);
        verify(store).registerListener(listener.capture());
        // Arguments are session id, status, error code 0 and 100 of 100 bytes; only the status
        // differs between the two callers.
        listener.getValue().onStateUpdate(SplitInstallSessionState.create(7, finalStatus, 0, 100, 100,
                Collections.singletonList("missingFeature"), null));
        // A final status makes the activity set its result and finish.
        assertTrue(split.isFinishing());

        // Hands SplitInstallActivity's result back through the React context, as Android does when
        // returning to the activity; 55 is the request code passed along.
        host.context.onActivityResult(activity, 55, shadowOf(split).getResultCode(), shadowOf(split).getResultIntent());
        return p;
    }

    @Test
    public void requestFeatureInstallsAMissingModuleThroughSplitInstallActivity() {
        ReactHost.JsPromise installed = new ReactHost.JsPromise();
        module.requestFeature(feature("twilioVideo"), installed.promise);
        // An installed module resolves true at once and starts no activity.
        assertEquals(true, installed.value);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        assertEquals("success", requestThroughActivity(SplitInstallSessionStatus.INSTALLED).value);
    }

    @Test
    public void requestFeatureRejectsAFailedInstallAnEmptyNameAndNoActivity() {
        // A FAILED session becomes rejection code 300.
        assertEquals("300", requestThroughActivity(SplitInstallSessionStatus.FAILED).errorCode);

        ReactHost.JsPromise empty = new ReactHost.JsPromise();
        // A null moduleName rejects with MODULE_ERROR, as the empty name does for hasModule.
        module.requestFeature(feature(null), empty.promise);
        assertEquals("MODULE_ERROR", empty.errorCode);

        // After onHostDestroy there is no current activity to start SplitInstallActivity from.
        host.context.onHostDestroy();
        ReactHost.JsPromise noActivity = new ReactHost.JsPromise();
        module.requestFeature(feature("missingFeature"), noActivity.promise);
        assertEquals("ACTIVITY_DOES_NOT_EXIST", noActivity.errorCode);
    }

    @Test
    public void deferredInstallQueuesTheModule() {
        module.deferredInstall(feature("missingFeature"));
        // The single name is passed on as a one-element list.
        verify(store).deferredInstall(Collections.singletonList("missingFeature"));
    }
}
