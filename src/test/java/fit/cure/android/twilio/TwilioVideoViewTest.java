/*
 * Exercises the custom Twilio video view through a ReactHost harness with Twilio's statics and
 * constructors mocked. setUp stubs track creation and Video.connect so that connecting yields the
 * mocked room, audio track and camera track, and it builds the wrapper view with id 11. connect()
 * sends the connectToRoom command and captures the Room.Listener, which tests then call as the SDK
 * would. The view's replies are read back from host.jsCalls as receiveEvent calls aimed at view
 * 11. Other tests cover numbered and named commands, room stats, screen sharing with its capture
 * prompt and foreground service, camera switching, and how the preview reshapes for a new frame
 * size.
 */
package fit.cure.android.twilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.twilio.video.Camera2Capturer;
import com.twilio.video.CameraCapturer;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalParticipant;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.RemoteVideoTrack;
import com.twilio.video.RemoteVideoTrackPublication;
import com.twilio.video.Room;
import com.twilio.video.ScreenCapturer;
import com.twilio.video.StatsListener;
import com.twilio.video.StatsReport;
import com.twilio.video.LocalAudioTrackStats;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;
import com.twilio.video.VideoView;

import fit.cure.android.host.ReactHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import tvi.webrtc.Camera1Enumerator;
import tvi.webrtc.RendererCommon;

/** The call against a stood-in Twilio SDK: its statics, room and tracks are Mockito mocks. */
@RunWith(RobolectricTestRunner.class)
public class TwilioVideoViewTest {
    /**
     * Mockito static and construction mocks stay registered on the thread until closed, and
     * registering the same class twice fails, so every one is kept here for tearDown to close;
     * shareScreen adds to this list mid-test.
     */
    private final List<AutoCloseable> sdk = new ArrayList<>();
    private ReactHost host;
    private CustomTwilioVideoViewManager manager;
    private TwilioWrapperView view;
    private MockedStatic<Video> video;
    private MockedStatic<LocalVideoTrack> videoTracks;
    private MockedConstruction<CameraCapturer> camera1;
    private final LocalAudioTrack audioTrack = mock(LocalAudioTrack.class);
    private final LocalVideoTrack cameraTrack = mock(LocalVideoTrack.class);
    private final Room room = mock(Room.class);
    private final LocalParticipant me = mock(LocalParticipant.class);

    @Before
    public void setUp() {
        video = mockStatic(Video.class);
        MockedStatic<LocalAudioTrack> audio = mockStatic(LocalAudioTrack.class);
        videoTracks = mockStatic(LocalVideoTrack.class);
        MockedStatic<Camera2Capturer> camera2 = mockStatic(Camera2Capturer.class);
        // Each CameraCapturer built by the code under test is a mock whose getCameraId returns the
        // constructor's second argument, so the camera id the view asked for can still be read
        // back.
        camera1 = mockConstruction(CameraCapturer.class,
                (capturer, call) -> when(capturer.getCameraId()).thenReturn((String) call.arguments().get(1)));
        sdk.addAll(List.of(video, audio, videoTracks, camera2, camera1));
        // Audio and camera tracks are returned only for create calls that pass true as the enabled
        // flag; other arguments get Mockito's default null.
        audio.when(() -> LocalAudioTrack.create(any(), eq(true))).thenReturn(audioTrack);
        videoTracks.when(() -> LocalVideoTrack.create(any(), eq(true), any(CameraCapturer.class))).thenReturn(cameraTrack);
        // Every Video.connect returns this one room, until
        // screenSharingStartsOnTheViewThatAskedForIt stubs it again.
        video.when(() -> Video.connect(any(), any(), any())).thenReturn(room);
        when(room.getName()).thenReturn("room-1");
        when(room.getLocalParticipant()).thenReturn(me);
        when(me.getIdentity()).thenReturn("patient");

        host = new ReactHost(RuntimeEnvironment.getApplication()).add(new TwilioPackage());
        manager = (CustomTwilioVideoViewManager) host.viewManagers.get("RNCustomTwilioVideoView");
        view = manager.createViewInstance(new ThemedReactContext(host.context, host.context));
        // The id 11 is what events() expects every event to target.
        view.setId(11);
    }

    @After
    public void tearDown() throws Exception {
        // The view is disconnected while the SDK mocks are still live, before they are closed
        // below.
        view.disconnect();
        for (AutoCloseable mock : sdk) {
            mock.close();
        }
    }

    private List<ReadableMap> events(String name) {
        List<ReadableMap> found = new ArrayList<>();
        for (ReactHost.JsCall call : host.jsCalls) {
            // Events leave the view as receiveEvent calls with arguments (view id, event name,
            // payload); the id check fails the test if any matching event targets another view.
            if (call.method.equals("receiveEvent") && name.equals(call.args[1])) {
                assertEquals(11, call.args[0]);
                found.add((ReadableMap) call.args[2]);
            }
        }
        return found;
    }

    private static Object option(ConnectOptions options, String getter) {
        try {
            // The ConnectOptions getters are not public, so they are called by reflection; a
            // missing getter fails the test as an AssertionError instead of a checked exception.
            java.lang.reflect.Method method = ConnectOptions.class.getDeclaredMethod(getter);
            method.setAccessible(true);
            return method.invoke(options);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Room.Listener connect() {
        // The command arguments are the token and then the room name, as the ConnectOptions
        // assertions below confirm.
        manager.receiveCommand(view, "connectToRoom", JavaOnlyArray.of("token-1", "room-1"));
        ArgumentCaptor<ConnectOptions> options = ArgumentCaptor.forClass(ConnectOptions.class);
        ArgumentCaptor<Room.Listener> listener = ArgumentCaptor.forClass(Room.Listener.class);
        video.verify(() -> Video.connect(any(), options.capture(), listener.capture()));
        assertEquals("token-1", option(options.getValue(), "getAccessToken"));
        assertEquals("room-1", option(options.getValue(), "getRoomName"));
        // Only the audio track is checked among the connect options here.
        assertEquals(List.of(audioTrack), option(options.getValue(), "getAudioTracks"));
        return listener.getValue();
    }

    @Test
    public void connectsAndReportsTheRoomItsParticipantsAndTheirVideo() {
        Room.Listener roomListener = connect();
        // The listener is driven by hand in the order of a real call: connected, remote
        // participant joins, video track subscribed, participant leaves, room disconnected.
        roomListener.onConnected(room);
        assertEquals("room-1", events("onRoomDidConnect").get(0).getString("roomName"));

        RemoteParticipant doctor = mock(RemoteParticipant.class);
        when(doctor.getIdentity()).thenReturn("doctor");
        roomListener.onParticipantConnected(room, doctor);
        assertEquals("doctor", events("onRoomParticipantDidConnect").get(0).getString("participantIdentity"));

        ArgumentCaptor<RemoteParticipant.Listener> participantListener = ArgumentCaptor.forClass(RemoteParticipant.Listener.class);
        // Joining must attach a RemoteParticipant.Listener to the participant; capturing it lets
        // the test deliver the video track as the SDK would.
        verify(doctor).setListener(participantListener.capture());
        TwilioRemotePreviewManager remotePreviews = (TwilioRemotePreviewManager) host.viewManagers.get("RNTwilioRemotePreview");
        TwilioRemoteWrapperView remote = remotePreviews.createViewInstance(new ThemedReactContext(host.context, host.context));
        // The remote preview is bound to the doctor's track id MT1 before the track arrives, so
        // onVideoTrackSubscribed must find it and add its renderer as the track's sink.
        remotePreviews.setTrackIdentifier(remote, JavaOnlyMap.of("participantIdentity", "doctor", "videoTrackId", "MT1"));
        RemoteVideoTrackPublication publication = mock(RemoteVideoTrackPublication.class);
        when(publication.getTrackSid()).thenReturn("MT1");
        RemoteVideoTrack track = mock(RemoteVideoTrack.class);
        participantListener.getValue().onVideoTrackSubscribed(doctor, publication, track);
        verify(track).addSink(((TwilioRemotePreview) remote.getChildAt(0)).getSurfaceViewRenderer());
        assertEquals("MT1", events("onParticipantAddedVideoTrack").get(0).getString("videoTrackId"));

        roomListener.onParticipantDisconnected(room, doctor);
        assertEquals("doctor", events("onRoomParticipantDidDisconnect").get(0).getString("participantIdentity"));
        roomListener.onDisconnected(room, null);

        List<String> logs = new ArrayList<>();
        for (ReadableMap log : events("onTrackLog")) {
            logs.add(log.getString("debugMessage"));
        }
        // The five onTrackLog messages must arrive in this order; the third one, at index 2, is
        // the doctor-connected message, and it carries both identities.
        assertEquals(List.of(TwilioWrapperView.LogEventConstants.CONNECTION_INITIATED_WITH_TWILIO,
                TwilioWrapperView.LogEventConstants.PATIENT_CONNECTED_MESSAGE, TwilioWrapperView.LogEventConstants.DOCTOR_CONNECTED_MESSAGE,
                TwilioWrapperView.LogEventConstants.DOCTOR_DISCONNECTED_MESSAGE, TwilioWrapperView.LogEventConstants.PATIENT_DISCONNECTED_MESSAGE), logs);
        assertEquals("patient", events("onTrackLog").get(2).getString("localMemberIdentity"));
        assertEquals("doctor", events("onTrackLog").get(2).getString("remoteMemberIdentity"));
    }

    @Test
    public void commandsByNumberAndByNameReachTheCall() {
        connect();
        // Command 4 is sent by number and toggleSound by name; the verifications show that 4
        // reaches the camera track's enable.
        manager.receiveCommand(view, 4, JavaOnlyArray.of(false));
        manager.receiveCommand(view, "toggleSound", JavaOnlyArray.of(false));
        verify(cameraTrack).enable(false);
        verify(audioTrack).enable(false);
        assertEquals(false, events("onVideoChanged").get(0).getBoolean("videoEnabled"));
        assertEquals(false, events("onAudioChanged").get(0).getBoolean("audioEnabled"));

        // The string "6" is accepted as a command too; it asks the room for stats, and the
        // captured StatsListener is then fed a report with one local audio stats entry.
        manager.receiveCommand(view, "6", JavaOnlyArray.of());
        ArgumentCaptor<StatsListener> stats = ArgumentCaptor.forClass(StatsListener.class);
        verify(room).getStats(stats.capture());
        StatsReport report = mock(StatsReport.class);
        LocalAudioTrackStats audioStats = mock(LocalAudioTrackStats.class);
        // packetsSent and packetsLost are read as fields, not through stubbed methods, so they are
        // written onto the mock by reflection.
        ReflectionHelpers.setField(audioStats, "packetsSent", 120);
        ReflectionHelpers.setField(audioStats, "packetsLost", 3);
        when(report.getLocalAudioTrackStats()).thenReturn(List.of(audioStats));
        when(report.getLocalVideoTrackStats()).thenReturn(List.of());
        stats.getValue().onStats(List.of(report));
        ReadableMap sent = events("onSendRoomStats").get(0);
        assertEquals("room-1", sent.getString("roomName"));
        assertEquals("patient", sent.getString("participantIdentity"));
        // The packet counts come through the bridge as doubles and are compared with zero
        // tolerance.
        assertEquals(120, sent.getDouble("localAudioPacketSent"), 0);
        assertEquals(3, sent.getDouble("localAudioPacketLost"), 0);

        // Disconnecting must end the room and release both local tracks.
        manager.receiveCommand(view, "disconnect", JavaOnlyArray.of());
        verify(room).disconnect();
        verify(cameraTrack).release();
        verify(audioTrack).release();
    }

    @Test
    public void aFailedOrLostConnectionReachesJs() {
        Room.Listener roomListener = connect();
        TwilioException error = mock(TwilioException.class);
        when(error.getMessage()).thenReturn("Signaling connection error");
        // The exception's message reaches JS as the error field, and the audio track created for
        // the failed attempt is released.
        roomListener.onConnectFailure(room, error);
        assertEquals("Signaling connection error", events("onConnectFailure").get(0).getString("error"));
        verify(audioTrack).release();

        // A disconnect after the failure still reports onRoomDidDisconnect with the room name.
        roomListener.onDisconnected(room, null);
        assertEquals("room-1", events("onRoomDidDisconnect").get(0).getString("roomName"));
    }

    private Activity resumedActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // onHostResume makes this the host context's current activity, which the capture prompt is
        // started from.
        host.context.onHostResume(activity);
        return activity;
    }

    /** Turns screen sharing on and approves the capture prompt; the screen's track is returned. */
    private LocalVideoTrack shareScreen(Activity activity) {
        LocalVideoTrack screenTrack = mock(LocalVideoTrack.class);
        // ScreenCapturer construction is mocked only in the tests that share, and it goes into sdk
        // so tearDown closes it.
        sdk.add(mockConstruction(ScreenCapturer.class));
        videoTracks.when(() -> LocalVideoTrack.create(any(), anyBoolean(), any(ScreenCapturer.class))).thenReturn(screenTrack);
        manager.receiveCommand(view, "toggleScreenSharing", JavaOnlyArray.of(true));
        assertNotNull(Shadows.shadowOf(activity).getNextStartedActivityForResult());
        // Request code 100 with RESULT_OK is the accepted capture prompt that the view waits for
        // before it builds the screen track.
        host.context.onActivityResult(activity, 100, Activity.RESULT_OK, new Intent());
        return screenTrack;
    }

    private static void assertScreenService(Intent service) {
        // Only the component's class name is compared, since the recorded intent is all the test
        // can see of the service.
        assertEquals(ScreenCapturerManager.ScreenCapturerService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void screenSharingAsksForCaptureThenPublishesTheScreen() {
        connect();
        LocalVideoTrack screenTrack = shareScreen(resumedActivity());
        // Accepting the prompt starts ScreenCapturerService and publishes the screen track on the
        // local participant; turning sharing off then unpublishes and releases it.
        assertScreenService(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        verify(me).publishTrack(screenTrack);
        manager.receiveCommand(view, "toggleScreenSharing", JavaOnlyArray.of(false));
        verify(me).unpublishTrack(screenTrack);
        verify(screenTrack).release();
    }

    @Test
    public void screenSharingStopsBelowAndroid10() {
        // SDK_INT is changed before a new manager and view are built, so both are created as on
        // API 28.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        manager = (CustomTwilioVideoViewManager) new TwilioPackage().createViewManagers(host.context).get(0);
        view = manager.createViewInstance(new ThemedReactContext(host.context, host.context));
        connect();
        // On this version sharing still publishes and is unpublished when turned off; no service
        // start is asserted here.
        LocalVideoTrack screenTrack = shareScreen(resumedActivity());
        manager.receiveCommand(view, "toggleScreenSharing", JavaOnlyArray.of(false));
        verify(me).unpublishTrack(screenTrack);
    }

    @Test
    public void screenSharingStartsOnTheViewThatAskedForIt() {
        connect();
        Room laterRoom = mock(Room.class);
        LocalParticipant laterMe = mock(LocalParticipant.class);
        when(laterRoom.getLocalParticipant()).thenReturn(laterMe);
        // With Video.connect stubbed again, the second view's connection yields laterRoom, whose
        // local participant must be the one that publishes the screen.
        video.when(() -> Video.connect(any(), any(), any())).thenReturn(laterRoom);
        // The first view is unmounted; a new one joins and asks to share.
        view = manager.createViewInstance(new ThemedReactContext(host.context, host.context));
        manager.receiveCommand(view, "connectToRoom", JavaOnlyArray.of("token-2", "room-1"));
        LocalVideoTrack screenTrack = shareScreen(resumedActivity());
        verify(laterMe).publishTrack(screenTrack);
    }

    @Test
    public void aDeniedCapturePromptEndsTheForegroundService() {
        Activity activity = resumedActivity();
        manager.receiveCommand(view, "toggleScreenSharing", JavaOnlyArray.of(true));
        // The prompt is answered with RESULT_CANCELED and no intent data; ScreenCapturerService
        // must then appear among the stopped services.
        host.context.onActivityResult(activity, 100, Activity.RESULT_CANCELED, null);
        assertScreenService(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }

    @Test
    public void switchingTheCamera1CapturerTurnsToTheBackCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 gets a default CameraInfo, whose facing is CAMERA_FACING_BACK (0), and camera 1
        // faces front, so the first device name from Camera1Enumerator is the back camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        connect();
        manager.receiveCommand(view, "switchCamera", JavaOnlyArray.of());
        // The capturer checked is the first CameraCapturer constructed, the one made during
        // connect.
        verify(camera1.constructed().get(0)).switchCamera(new Camera1Enumerator().getDeviceNames()[0]);
    }

    @Test
    public void aNewFrameSizeReshapesThePreview() {
        RNVideoViewGroup group = new RNVideoViewGroup(host.context);
        // Laid out at 800 × 300, the renderer starts 400 wide, which is 300 × 4/3; a 1280 × 720
        // frame makes it 300 × 16/9 = 533.3, kept as 533.
        group.layout(0, 0, 800, 300);
        VideoView video = group.getSurfaceViewRenderer();
        assertEquals(400, video.getWidth());
        ((RendererCommon.RendererEvents) ReflectionHelpers.getField(video, "listener")).onFrameResolutionChanged(1280, 720, 0);
        // Whatever the listener queued on the main looper runs before the new width is read.
        ShadowLooper.idleMainLooper();
        assertEquals(533, video.getWidth());
    }
}
