/*
 * Tests, under Robolectric, how NoiseCancellationFactoryImpl.jniLoad chooses between
 * NoiseCancellationImpl and NoiseCancellationFake, and how NoiseCancellationStatusChecker combines
 * the model asset with the dashboard feature flag. The asset side comes from a mocked
 * Context/Resources/AssetManager chain, or from the real Robolectric application, which has no
 * model. The flag side comes from a supplier lambda that reads the mutable field flags. A test can
 * therefore change the flag after the checker and the noise cancellation exist, and later queries
 * see the change. Leaving flags null stands for flags that have not yet arrived.
 */
package live.hms.video.factories.noisecancellation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;

import live.hms.video.sdk.featureflags.FeatureFlags;
import live.hms.video.sdk.featureflags.Features;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.KrispAudioProcessingImpl;

@RunWith(RobolectricTestRunner.class)
public class NoiseCancellationTest {
    /**
     * The directory listing is stubbed for "hms/" and returns the bare name, while open is stubbed
     * for the joined path. Lookups made with any other string get Mockito's defaults instead.
     */
    private static final String MODEL = "hms/100ms_noise_cancellation_model";
    /**
     * Null until flag() is called. The second test relies on that to model flags not yet received.
     */
    private FeatureFlags flags;

    /** An app whose assets hold the model, the way the noise-cancellation library ships it. */
    private static Context appWithModel(boolean readable) throws IOException {
        AssetManager assets = mock(AssetManager.class);
        when(assets.list("hms/")).thenReturn(new String[] {"100ms_noise_cancellation_model"});
        if (readable) {
            // Three arbitrary bytes are enough for the first test to reach the Krisp path.
            when(assets.open(MODEL)).thenReturn(new ByteArrayInputStream(new byte[] {1, 2, 3}));
        } else {
            // The listing still names the model, so the library counts as present. Only reading it
            // fails, which is the case the last test checks.
            when(assets.open(MODEL)).thenThrow(new IOException("unreadable"));
        }
        Resources resources = mock(Resources.class);
        when(resources.getAssets()).thenReturn(assets);
        Context context = mock(Context.class);
        when(context.getResources()).thenReturn(resources);
        return context;
    }

    private NoiseCancellationStatusChecker checker(Context context) {
        // The lambda reads the field on every call rather than capturing its value, which is what
        // lets flag() act on a checker that already exists.
        return new NoiseCancellationStatusChecker(context, () -> flags);
    }

    private void flag(boolean on) {
        flags = new FeatureFlags(on ? EnumSet.of(Features.NOISE_CANCELLATION) : (Set<Features>) EnumSet.noneOf(Features.class));
    }

    @Test
    public void withTheModelKrispIsLoadedAndRunsOnlyWhileTheDashboardFlagIsOn() throws IOException {
        Context context = appWithModel(true);
        NoiseCancellationStatusChecker checker = checker(context);
        flag(true);
        NoiseCancellation nc = new NoiseCancellationFactoryImpl(checker).jniLoad(context);
        assertTrue(nc instanceof NoiseCancellationImpl);
        assertTrue(nc.getAudioProcessingFactory(true) instanceof KrispAudioProcessingImpl);
        assertTrue(nc.getNoiseCancellationEnabled());
        assertEquals(AvailabilityStatus.Available.INSTANCE, checker.isNoiseCancellationAvailable());
        // Across these tests, WebRTC's own noise suppression is asked for exactly when
        // isNoiseCancellationAvailable is NotAvailable.
        assertFalse(checker.enableWebrtcNoiseSuppression());
        nc.setNoiseCancellationEnabled(false);
        assertFalse(nc.getNoiseCancellationEnabled());

        // The flag is read again on each switch: once it is off, asking for Krisp leaves it off.
        flag(false);
        // Enabling is refused once the flag has turned off, even though it was on when Krisp was
        // loaded.
        nc.setNoiseCancellationEnabled(true);
        assertFalse(nc.getNoiseCancellationEnabled());
        assertTrue(((AvailabilityStatus.NotAvailable) checker.isNoiseCancellationAvailable()).getReason().contains("dashboard"));
        assertTrue(checker.enableWebrtcNoiseSuppression());
    }

    @Test
    public void beforeTheFlagsArriveNoiseCancellationCountsAsOffAndTooEarly() throws IOException {
        Context context = appWithModel(true);
        NoiseCancellationStatusChecker checker = checker(context);
        NoiseCancellation nc = new NoiseCancellationFactoryImpl(checker).jniLoad(context);
        // The processing factory is requested while flags is still null. Noise cancellation still
        // reads as disabled, and the reason says it is too early.
        nc.getAudioProcessingFactory(true);
        assertFalse(nc.getNoiseCancellationEnabled());
        assertFalse(checker.enabledFromDashboard());
        assertTrue(((AvailabilityStatus.NotAvailable) checker.isNoiseCancellationAvailable()).getReason().contains("too early"));
        assertTrue(checker.enableWebrtcNoiseSuppression());
    }

    @Test
    public void withoutTheModelOrWithAnUnreadableOneTheFakeHandsOutNoFactory() throws IOException {
        flag(true);
        // The real test application has no model asset, so jniLoad returns the fake.
        Context app = RuntimeEnvironment.getApplication();
        NoiseCancellationStatusChecker checker = checker(app);
        NoiseCancellation nc = new NoiseCancellationFactoryImpl(checker).jniLoad(app);
        assertFalse(((NoiseCancellationFake) nc).getLibraryPresent());
        assertNull(nc.getAudioProcessingFactory(true));
        // Switching the fake on is ignored, so the getter stays false.
        nc.setNoiseCancellationEnabled(true);
        assertFalse(nc.getNoiseCancellationEnabled());
        assertTrue(((AvailabilityStatus.NotAvailable) checker.isNoiseCancellationAvailable()).getReason().contains("hms-noise-cancellation-android"));

        Context unreadable = appWithModel(false);
        NoiseCancellationFake fake = (NoiseCancellationFake) new NoiseCancellationFactoryImpl(checker(unreadable)).jniLoad(unreadable);
        // A model that is listed but unreadable still gives the fake, with both the library and
        // the flag reported present, and no factory.
        assertTrue(fake.getLibraryPresent() && fake.getEnabledFromDashboard());
        assertNull(fake.getAudioProcessingFactory(true));
    }
}
