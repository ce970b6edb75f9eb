/*
 * Runs the cast module against mocked Cast objects: the main activity is given the mocked
 * CastContext, and its session manager leads to mocks for the session, its RemoteMediaClient and
 * the device. Each load through the client is recorded as a pending result, so finishLoad can
 * answer the newest one. Callbacks registered on the client are tracked in a list, so a test can
 * fire status updates on exactly the live ones. Module calls post their work, so tests idle the
 * main looper before verifying, and the static Play services mock opened in setUp is closed in
 * tearDown.
 */
package fit.cure.android.googlecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.mediarouter.app.MediaRouteButton;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import fit.cure.android.MainActivity;
import fit.cure.android.host.ReactHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

/**
 * Google Play services and a Cast receiver can't run here: Play services answers available, and
 * the CastContext, its session and RemoteMediaClient are stood in for by mocks.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class ChromeCastModuleTest {
    /**
     * Namespace the module registers its message channel under; the options provider lists it as
     * the only supported namespace.
     */
    private static final String NAMESPACE = "urn:x-cast:fit.cure.app";
    private final CastContext castContext = mock(CastContext.class);
    private final SessionManager sessions = mock(SessionManager.class);
    private final CastSession session = mock(CastSession.class);
    private final RemoteMediaClient client = mock(RemoteMediaClient.class);
    /**
     * Mirrors the client's registrations: register adds and unregister removes, so the list holds
     * only live callbacks.
     */
    private final List<RemoteMediaClient.Callback> clientCallbacks = new ArrayList<>();
    /**
     * One pending result per load call, in call order, so finishLoad can find the last one.
     */
    private final List<PendingResult<RemoteMediaClient.MediaChannelResult>> loads = new ArrayList<>();
    private MockedStatic<GoogleApiAvailability> playServices;
    private ReactHost host;
    private ChromeCastModule module;

    @Before
    public void setUp() {
        GoogleApiAvailability api = mock(GoogleApiAvailability.class);
        when(api.isGooglePlayServicesAvailable(any(Context.class))).thenReturn(ConnectionResult.SUCCESS);
        // The static mock must be closed after each test, since Mockito refuses a second static
        // mock of the same class on one thread.
        playServices = mockStatic(GoogleApiAvailability.class);
        playServices.when(GoogleApiAvailability::getInstance).thenReturn(api);

        when(castContext.getSessionManager()).thenReturn(sessions);
        when(session.getRemoteMediaClient()).thenReturn(client);
        CastDevice device = mock(CastDevice.class);
        when(device.getFriendlyName()).thenReturn("Living Room");
        when(session.getCastDevice()).thenReturn(device);
        when(client.load(any(MediaInfo.class), any(MediaLoadOptions.class))).thenAnswer(call -> {
            loads.add(mock(PendingResult.class));
            return loads.get(loads.size() - 1);
        });
        doAnswer(call -> clientCallbacks.add(call.getArgument(0))).when(client).registerCallback(any());
        doAnswer(call -> clientCallbacks.remove(call.getArgument(0))).when(client).unregisterCallback(any());

        host = new ReactHost(RuntimeEnvironment.getApplication()).add(new ChromeCastPackage());
        module = host.module("ChromeCast");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The mocked cast context is set on the activity before the host resumes with it, so the
        // module can find it through the current activity.
        activity.mCastContext = castContext;
        host.context.onHostResume(activity);
    }

    @After
    public void tearDown() {
        playServices.close();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the session manager listener that startScan registers once the looper runs, so tests
     * can feed it session events.
     */
    private SessionManagerListener<CastSession> startScan() {
        module.startScan();
        idle();
        ArgumentCaptor<SessionManagerListener<CastSession>> listener = ArgumentCaptor.forClass(SessionManagerListener.class);
        verify(sessions).addSessionManagerListener(listener.capture(), eq(CastSession.class));
        return listener.getValue();
    }

    /** Answers the last load the module sent to the receiver. */
    private void finishLoad(int statusCode) {
        // Captures the result callback the module set on the newest pending load and calls it with
        // a status carrying the given code.
        ArgumentCaptor<ResultCallback> callback = ArgumentCaptor.forClass(ResultCallback.class);
        verify(loads.get(loads.size() - 1)).setResultCallback(callback.capture());
        RemoteMediaClient.MediaChannelResult result = mock(RemoteMediaClient.MediaChannelResult.class);
        when(result.getStatus()).thenReturn(new Status(statusCode));
        callback.getValue().onResult(result);
    }

    /**
     * Returns the options of the latest load and stores its media info in info[0], which serves as
     * a second return value.
     */
    private MediaLoadOptions lastLoad(MediaInfo[] info) {
        ArgumentCaptor<MediaInfo> media = ArgumentCaptor.forClass(MediaInfo.class);
        ArgumentCaptor<MediaLoadOptions> options = ArgumentCaptor.forClass(MediaLoadOptions.class);
        verify(client, atLeastOnce()).load(media.capture(), options.capture());
        info[0] = media.getValue();
        return options.getValue();
    }

    /**
     * Latest event of that name; throws an index error if none was sent.
     */
    private ReadableMap lastEvent(String name) {
        List<Object> events = host.events(name);
        return (ReadableMap) events.get(events.size() - 1);
    }

    @Test
    public void scanReportsSessionsAndTalksToTheConnectedReceiver() throws Exception {
        // The constants expose the event names and Cast player state values to JS.
        assertEquals("ChromeCast:DeviceConnected", module.getConstants().get("DEVICE_CONNECTED"));
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, module.getConstants().get("playerStatusPlaying"));
        SessionManagerListener<CastSession> listener = startScan();
        verify(castContext).addCastStateListener(any());

        // A started session emits DeviceConnected with the device's friendly name and registers
        // the message channel on the namespace.
        listener.onSessionStarted(session, "s1");
        assertEquals("Living Room", lastEvent("ChromeCast:DeviceConnected").getString("deviceName"));
        verify(session).setMessageReceivedCallbacks(eq(NAMESPACE), any(HelloWorldChannel.class));
        // From here the session is current and connected, so sendMessage, isConnected and
        // disconnect act on it.
        when(sessions.getCurrentCastSession()).thenReturn(session);
        when(session.isConnected()).thenReturn(true);
        when(session.sendMessage(NAMESPACE, "hello")).thenReturn(mock(PendingResult.class));
        module.sendMessage("hello");
        ReactHost.JsPromise connected = new ReactHost.JsPromise();
        module.isConnected(connected.promise);
        module.disconnect();
        idle();
        verify(session).sendMessage(NAMESPACE, "hello");
        assertEquals(true, connected.value);
        // disconnect ends the current session, passing true so that casting on the receiver stops
        // too.
        verify(sessions).endCurrentSession(true);

        // A TIMEOUT failure emits nothing; a NETWORK_ERROR failure emits DeviceConnectionFailed
        // with that code's string.
        listener.onSessionStartFailed(session, CastStatusCodes.TIMEOUT);
        assertTrue(host.events("ChromeCast:DeviceConnectionFailed").isEmpty());
        listener.onSessionStartFailed(session, CastStatusCodes.NETWORK_ERROR);
        assertEquals(CastStatusCodes.getStatusCodeString(CastStatusCodes.NETWORK_ERROR), lastEvent("ChromeCast:DeviceConnectionFailed").getString("errorMsg"));
        // An ended session emits exactly one DeviceDisconnected event.
        listener.onSessionEnded(session, 0);
        assertEquals(1, host.events("ChromeCast:DeviceDisconnected").size());

        // The host's pause and resume detach and reattach the listeners; stopScan detaches them.
        host.context.onHostPause();
        idle();
        // Mockito counts are totals for the whole test, so each verify raises its expected count.
        // After resume there are two additions, one from startScan and one from resume, and after
        // stopScan there are three removals.
        verify(sessions, times(2)).removeSessionManagerListener(listener, CastSession.class);
        host.context.onHostResume(host.context.getCurrentActivity());
        idle();
        verify(sessions, times(2)).addSessionManagerListener(listener, CastSession.class);
        module.stopScan();
        idle();
        verify(sessions, times(3)).removeSessionManagerListener(listener, CastSession.class);
    }

    @Test
    public void castMediaLoadsOnTheReceiverAndReportsTheOutcome() {
        startScan();
        when(sessions.getCurrentCastSession()).thenReturn(session);
        // The client reports 120000 ms, which the MediaLoaded event passes on as duration.
        when(client.getStreamDuration()).thenReturn(120000L);
        // The last argument is a start position in seconds: 90 becomes a play position of 90000
        // ms.
        module.castMedia("https://cdn.example/v.mp4", "Yoga", "https://cdn.example/v.png", true, 90);
        idle();
        MediaInfo[] info = new MediaInfo[1];
        assertEquals(90000, lastLoad(info).getPlayPosition());
        assertEquals("video/mp4", info[0].getContentType());
        // A SUCCESS result emits MediaLoaded; the FAILED result further down emits
        // MediaLoadingFailed with that code's string.
        finishLoad(CastStatusCodes.SUCCESS);
        assertEquals(120000.0, lastEvent("ChromeCast:MediaLoaded").getDouble("duration"), 0);

        module.castMedia("https://cdn.example/a.mp3", "Breathe", "https://cdn.example/a.png", false, 0);
        idle();
        lastLoad(info);
        assertEquals("audio/mp3", info[0].getContentType());
        finishLoad(CastStatusCodes.FAILED);
        assertEquals(CastStatusCodes.getStatusCodeString(CastStatusCodes.FAILED), lastEvent("ChromeCast:MediaLoadingFailed").getString("errorMsg"));
    }

    @Test
    public void loadResolvesTheDurationAndPlaybackFollowsTheLoadedMedia() {
        startScan();
        when(sessions.getCurrentCastSession()).thenReturn(session);
        when(client.getStreamDuration()).thenReturn(60000L);
        ReactHost.JsPromise loaded = new ReactHost.JsPromise();
        // playPosition is in seconds, so 10 gives 10000 ms, and isLive true selects the live
        // stream type.
        module.load(JavaOnlyMap.of("mediaUrl", "https://cdn.example/v.m3u8", "isLive", true),
                JavaOnlyMap.of("playPosition", 10), loaded.promise);
        idle();
        MediaInfo[] info = new MediaInfo[1];
        assertEquals(10000, lastLoad(info).getPlayPosition());
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, info[0].getStreamType());
        finishLoad(CastStatusCodes.SUCCESS);
        // The promise resolves with a map holding the client's stream duration, 60000.
        assertEquals(60000.0, ((ReadableMap) loaded.value).getDouble("duration"), 0);

        when(client.hasMediaSession()).thenReturn(true);
        // The client reports 125400 ms, which reaches the callback as 125 whole seconds.
        // seekCast(30) seeks to 30000 ms.
        when(client.getApproximateStreamPosition()).thenReturn(125400L);
        List<Object> position = new ArrayList<>();
        module.togglePauseCast();
        module.seekCast(30);
        module.getStreamPosition(args -> position.add(args[0]));
        idle();
        verify(client).togglePlayback();
        verify(client).seek(30000L);
        assertEquals(125, position.get(0));

        // A second load keeps one status listener: each update reaches JS once.
        ReactHost.JsPromise again = new ReactHost.JsPromise();
        module.load(JavaOnlyMap.of("mediaUrl", "https://cdn.example/w.mp4"), new JavaOnlyMap(), again.promise);
        idle();
        finishLoad(CastStatusCodes.SUCCESS);
        when(client.getPlayerState()).thenReturn(MediaStatus.PLAYER_STATE_IDLE);
        when(client.getIdleReason()).thenReturn(MediaStatus.IDLE_REASON_FINISHED);
        // Fires onStatusUpdated on a copy of the live callbacks, so a listener left over from the
        // first load would produce a second event.
        for (RemoteMediaClient.Callback callback : new ArrayList<>(clientCallbacks)) {
            callback.onStatusUpdated();
        }
        idle();
        assertEquals(1, host.events("ChromeCast:MediaStatusUpdated").size());
        ReadableMap status = lastEvent("ChromeCast:MediaStatusUpdated");
        // An IDLE state with IDLE_REASON_FINISHED is reported as ended media without an error.
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, status.getInt("playerState"));
        assertTrue(status.getBoolean("isMediaEnded"));
        assertFalse(status.getBoolean("playerIdleWithError"));
    }

    @Test
    public void callsBeforeASessionAnswerWithoutCasting() {
        ReactHost.JsPromise connected = new ReactHost.JsPromise();
        ReactHost.JsPromise loaded = new ReactHost.JsPromise();
        module.isConnected(connected.promise);
        module.load(JavaOnlyMap.of("mediaUrl", "https://cdn.example/v.mp4"), new JavaOnlyMap(), loaded.promise);
        module.castMedia("https://cdn.example/v.mp4", "Yoga", "https://cdn.example/v.png", true, 0);
        module.disconnect();
        // Nothing was loaded and no scan ran: playback calls and messages do nothing.
        module.togglePauseCast();
        module.seekCast(30);
        // This callback throws if it is called, so getStreamPosition must not answer at all when
        // there is no media.
        module.getStreamPosition(args -> { throw new AssertionError("no media"); });
        module.sendMessage("hello");
        idle();
        // Before startScan, both promises reject with CAST_CONTEXT_NULL even though the activity
        // holds a cast context, and disconnect ends no session.
        assertEquals("CAST_CONTEXT_NULL", connected.errorCode);
        assertEquals("CAST_CONTEXT_NULL", loaded.errorCode);
        verify(sessions, never()).endCurrentSession(true);

        startScan();
        ReactHost.JsPromise noSession = new ReactHost.JsPromise();
        ReactHost.JsPromise notConnected = new ReactHost.JsPromise();
        module.load(JavaOnlyMap.of("mediaUrl", "https://cdn.example/v.mp4"), new JavaOnlyMap(), noSession.promise);
        module.isConnected(notConnected.promise);
        idle();
        // After a scan but with no current session, load rejects with CAST_SESSION_NULL and
        // isConnected resolves false.
        assertEquals("CAST_SESSION_NULL", noSession.errorCode);
        assertEquals(false, notConnected.value);

        when(sessions.getCurrentCastSession()).thenReturn(session);
        ReactHost.JsPromise noUrl = new ReactHost.JsPromise();
        ReactHost.JsPromise failed = new ReactHost.JsPromise();
        // A source without mediaUrl is rejected with MEDIA_INFO_FAIL before any load is sent.
        module.load(JavaOnlyMap.of("title", "Yoga"), new JavaOnlyMap(), noUrl.promise);
        module.load(JavaOnlyMap.of("mediaUrl", "https://cdn.example/v.mp4"), new JavaOnlyMap(), failed.promise);
        idle();
        // The last pending load belongs to the second call, since the first call sent none.
        finishLoad(CastStatusCodes.INVALID_REQUEST);
        assertEquals("MEDIA_INFO_FAIL", noUrl.errorCode);
        // A failed load rejects with the MediaLoadingFailed event name as its code and the status
        // string as its message.
        assertEquals("ChromeCast:MediaLoadingFailed", failed.errorCode);
        assertEquals(CastStatusCodes.getStatusCodeString(CastStatusCodes.INVALID_REQUEST), failed.errorMessage);
        // No load in this test succeeded, and none registered a status callback on the client.
        verify(client, never()).registerCallback(any());
    }

    @Test
    public void theCastFrameworkTakesItsOptionsFromTheProviderTheManifestNames() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Reads the options provider class name from the app's manifest metadata under the key
        // CastContext defines, then instantiates that class.
        String provider = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY);
        CastOptions options = ((OptionsProvider) Class.forName(provider).newInstance()).getCastOptions(app);
        // The receiver id matches the one ChromeCastOptionsProvider reports, and the channel's
        // namespace is the only supported one.
        assertEquals(ChromeCastOptionsProvider.getAppID(), options.getReceiverApplicationId());
        assertEquals(Collections.singletonList(NAMESPACE), options.getSupportedNamespaces());
    }

    @Test
    public void theCastButtonIsAMediaRouteButton() {
        ThemedReactContext context = new ThemedReactContext(host.context, host.context.getCurrentActivity());
        // The package's first view manager is the cast button manager, and the view it creates
        // must be a MediaRouteButton.
        Object button = new ChromeCastPackage().createViewManagers(host.context).get(0);
        assertTrue(((ChromeCastButtonManager) button).createView(1, context, null, null, null) instanceof MediaRouteButton);
    }
}
