/*
 * Runs one Twilio video call for a React view. connectToRoomWrapper creates the microphone and
 * front-camera tracks and connects with them; the room and participant listeners then report each
 * change to JS through the event emitter. Remote video appears once two static maps meet: views
 * registered from outside, and tracks as they are subscribed, both keyed by the same id string.
 * Whichever side arrives second adds the sink. The camera track and thumbnail view are static too,
 * so every instance shares them. disconnect, or a failed connect, releases the local tracks, and
 * onDisconnected clears the subscribed tracks and the room.
 */
package fit.cure.android.twilio;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalParticipant;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.NetworkQualityLevel;
import com.twilio.video.RemoteAudioTrack;
import com.twilio.video.RemoteAudioTrackPublication;
import com.twilio.video.RemoteDataTrack;
import com.twilio.video.RemoteDataTrackPublication;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.RemoteVideoTrack;
import com.twilio.video.RemoteVideoTrackPublication;
import com.twilio.video.Room;
import com.twilio.video.ScreenCapturer;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;
import com.twilio.video.VideoView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import tvi.webrtc.Camera1Enumerator;

/**
 * The video call behind TwilioWrapperView: connects to a Twilio room with the local camera and
 * microphone, renders remote tracks into the views registered for them, and pushes each room and
 * participant change to JS through the wrapper.
 */
public class CustomTwilioVideoView extends FrameLayout implements ITwilioMainView, CameraCapturerCompat.ISendLogHelper {

    /** Remote renderers by video track id: a track is drawn in its view once it is subscribed. */
    private static final Map<String, VideoView> remoteVideoViews = new HashMap<>();
    /**
     * Subscribed remote video tracks by track SID. They are kept so that a view registered after
     * subscription can still get its track. Cleared on disconnect.
     */
    private static final Map<String, RemoteVideoTrack> subscribedVideoTracks = new HashMap<>();
    /**
     * Static like the camera track, so a thumbnail registered either before or after connecting
     * gets the preview.
     */
    private static VideoView thumbnailVideoView;
    /**
     * Static, so it outlives any one instance. While it is non-null, connecting reuses it and
     * creates no new camera capturer.
     */
    private static LocalVideoTrack localVideoTrack;

    /**
     * Carries every event to JS. For statistics it also serves as the source view when it is a
     * View.
     */
    private final IVideoViewEventEmitter eventEmitter;
    /**
     * Null until a connect creates the camera track. switchCamera does nothing while it is null.
     */
    private CameraCapturerCompat cameraCapturer;
    private LocalAudioTrack localAudioTrack;
    /**
     * Non-null only while the screen is being shared.
     */
    private LocalVideoTrack screenVideoTrack;
    /**
     * Set by connect and cleared in onDisconnected.
     */
    private Room room;

    public CustomTwilioVideoView(Context context, IVideoViewEventEmitter eventEmitter) {
        super(context);
        this.eventEmitter = eventEmitter;
    }

    /** Binds a remote participant's video track to the view that shows it. */
    public static void registerPrimaryVideoView(VideoView videoView, TrackIdentifier trackIdentifier) {
        // The view is stored even when no track exists yet. onVideoTrackSubscribed adds the sink
        // once the track arrives.
        remoteVideoViews.put(trackIdentifier.getVideoTrackId(), videoView);
        RemoteVideoTrack track = subscribedVideoTracks.get(trackIdentifier.getVideoTrackId());
        if (track != null) {
            track.addSink(videoView);
        }
    }

    /** The view that previews the local camera. */
    public static void registerThumbnailVideoView(VideoView videoView) {
        thumbnailVideoView = videoView;
        // If the camera track already exists, the preview starts at once. Otherwise
        // connectToRoomWrapper attaches this view when it creates the track.
        if (localVideoTrack != null) {
            localVideoTrack.addSink(videoView);
        }
    }

    /** Connects with the access token to the room, publishing the microphone and front camera. */
    @Override
    public void connectToRoomWrapper(String accessToken, String roomName) {
        Context context = getContext();
        // Tracks are created only when absent, so a second connect reuses the existing ones.
        if (localAudioTrack == null) {
            localAudioTrack = LocalAudioTrack.create(context, true);
        }
        if (localVideoTrack == null) {
            // The capturer opens the first front-facing Camera1 device, or "0" when none is found.
            // It is given this view to send its log messages.
            cameraCapturer = new CameraCapturerCompat(context, frontCamera1Id(), this);
            localVideoTrack = LocalVideoTrack.create(context, true, cameraCapturer.getVideoCapturer());
            // create may return null. A null camera track is neither previewed nor published.
            if (localVideoTrack != null && thumbnailVideoView != null) {
                localVideoTrack.addSink(thumbnailVideoView);
            }
        }
        // Network quality is enabled so that remote levels arrive in onNetworkQualityLevelChanged.
        ConnectOptions.Builder options = new ConnectOptions.Builder(accessToken).roomName(roomName)
                .enableNetworkQuality(true);
        if (localAudioTrack != null) {
            options.audioTracks(Collections.singletonList(localAudioTrack));
        }
        if (localVideoTrack != null) {
            options.videoTracks(Collections.singletonList(localVideoTrack));
        }
        LogEvent log = new LogEvent();
        log.setDebugMessage(TwilioWrapperView.LogEventConstants.CONNECTION_INITIATED_WITH_TWILIO);
        sendLog(log);
        // The Room is returned at once. Success or failure arrives later on roomListener.
        room = Video.connect(context, options.build(), roomListener);
    }

    @Override
    public void disconnect() {
        // The room field stays set until onDisconnected clears it.
        if (room != null) {
            room.disconnect();
        }
        // Local tracks are released right away, without waiting for the disconnect callback.
        releaseLocalTracks();
    }

    @Override
    public void switchCamera() {
        if (cameraCapturer == null) {
            return;
        }
        cameraCapturer.switchCamera();
        WritableMap event = Arguments.createMap();
        // The event reports the negation of isFrontCamera(), read right after the switch.
        event.putBoolean("isBackCamera", !cameraCapturer.isFrontCamera());
        pushEvent(TwilioWrapperView.Events.ON_CAMERA_SWITCHED, event);
    }

    @Override
    public void toggleVideo(boolean value) {
        if (localVideoTrack != null) {
            localVideoTrack.enable(value);
        }
        // The event is pushed even when no track exists, so JS always receives the requested
        // state.
        WritableMap event = Arguments.createMap();
        event.putBoolean("videoEnabled", value);
        pushEvent(TwilioWrapperView.Events.ON_VIDEO_CHANGED, event);
    }

    @Override
    public void toggleAudio(boolean value) {
        if (localAudioTrack != null) {
            localAudioTrack.enable(value);
        }
        // As with video, the event goes out even without an audio track.
        WritableMap event = Arguments.createMap();
        event.putBoolean("audioEnabled", value);
        pushEvent(TwilioWrapperView.Events.ON_AUDIO_CHANGED, event);
    }

    /** Publishes the screen as a second video track, or takes it back. */
    @Override
    public void toggleScreenSharing(boolean enabling, ReactContext context, ScreenCapturer screenCapturer) {
        // Without a room, the screen track is still created or released; it is just not published
        // or unpublished.
        LocalParticipant participant = room == null ? null : room.getLocalParticipant();
        // Enabling twice, or disabling while not sharing, does nothing.
        if (enabling && screenVideoTrack == null) {
            screenVideoTrack = LocalVideoTrack.create(context, true, screenCapturer);
            if (participant != null && screenVideoTrack != null) {
                participant.publishTrack(screenVideoTrack);
            }
        } else if (!enabling && screenVideoTrack != null) {
            if (participant != null) {
                participant.unpublishTrack(screenVideoTrack);
            }
            // Released after unpublishing and then cleared, so the next enable creates a fresh
            // track.
            screenVideoTrack.release();
            screenVideoTrack = null;
        }
    }

    @Override
    public void getRoomStatistics() {
        // No statistics before the connection has a local participant.
        if (room == null || room.getLocalParticipant() == null) {
            return;
        }
        // The view's context must be a ReactContext for this cast.
        RCTEventEmitter emitter = ((ReactContext) getContext()).getJSModule(RCTEventEmitter.class);
        // RoomStatsListener gets the room name, the local identity, the JS emitter and a source
        // view: the event emitter when it is a View, otherwise this view.
        room.getStats(new RoomStatsListener(room.getName(), room.getLocalParticipant().getIdentity(), emitter,
                eventEmitter instanceof View ? (View) eventEmitter : this));
    }

    /** Sends the log's fields to JS as onTrackLog. */
    @Override
    public void sendLog(LogEvent log) {
        WritableMap event = Arguments.createMap();
        // Only LogEvent fields marked @Expose are serialized. Gson skips null fields by default,
        // so unset fields do not reach JS.
        JsonElement json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJsonTree(log);
        for (Map.Entry<String, JsonElement> field : json.getAsJsonObject().entrySet()) {
            // Each serialized field must be a JSON primitive. getAsJsonPrimitive throws on an
            // object or array.
            JsonPrimitive value = field.getValue().getAsJsonPrimitive();
            if (value.isBoolean()) {
                event.putBoolean(field.getKey(), value.getAsBoolean());
            } else if (value.isNumber()) {
                // Every number is sent as a double, whatever its Java type.
                event.putDouble(field.getKey(), value.getAsDouble());
            } else {
                event.putString(field.getKey(), value.getAsString());
            }
        }
        pushEvent(TwilioWrapperView.Events.ON_TRACK_LOG, event);
    }

    /** Sends one of TwilioWrapperView.LogEventConstants' messages with the identities known at that moment. */
    private void sendLog(String message, Room room, RemoteParticipant participant) {
        LogEvent log = new LogEvent();
        log.setDebugMessage(message);
        // The local identity is set only when there is a local participant. A null remote
        // participant leaves the remote identity unset.
        if (room.getLocalParticipant() != null) {
            log.setLocalMemberIdentity(room.getLocalParticipant().getIdentity());
        }
        if (participant != null) {
            log.setRemoteMemberIdentity(participant.getIdentity());
        }
        sendLog(log);
    }

    private void pushEvent(String name, WritableMap data) {
        // Each event names this view as its source.
        eventEmitter.pushEvent(this, name, data);
    }

    /**
     * Each track is released once and its field nulled, so a second call releases nothing more.
     */
    private void releaseLocalTracks() {
        if (localAudioTrack != null) {
            localAudioTrack.release();
            localAudioTrack = null;
        }
        if (localVideoTrack != null) {
            localVideoTrack.release();
            localVideoTrack = null;
        }
        if (screenVideoTrack != null) {
            screenVideoTrack.release();
            screenVideoTrack = null;
        }
    }

    private static String frontCamera1Id() {
        Camera1Enumerator enumerator = new Camera1Enumerator();
        // Returns the first front-facing Camera1 device name, or falls back to "0" when none is
        // front-facing.
        for (String name : enumerator.getDeviceNames()) {
            if (enumerator.isFrontFacing(name)) {
                return name;
            }
        }
        return "0";
    }

    private WritableMap participantEvent(RemoteParticipant participant) {
        WritableMap event = Arguments.createMap();
        event.putString("participantIdentity", participant.getIdentity());
        event.putString("participantSid", participant.getSid());
        return event;
    }

    private WritableMap trackEvent(RemoteParticipant participant, String trackSid, String trackName, boolean enabled) {
        WritableMap event = participantEvent(participant);
        // The track SID goes under the key videoTrackId, audio tracks included.
        event.putString("videoTrackId", trackSid);
        event.putString("trackName", trackName);
        event.putBoolean("enabled", enabled);
        return event;
    }

    /**
     * Room-level callbacks. Reconnection and recording changes are ignored, and the rest go to JS
     * as events.
     */
    private final Room.Listener roomListener = new Room.Listener() {
        @Override
        public void onConnected(@NonNull Room room) {
            WritableMap event = Arguments.createMap();
            event.putString("roomName", room.getName());
            WritableArray participants = Arguments.createArray();
            for (RemoteParticipant participant : room.getRemoteParticipants()) {
                // Participants already present at connect get the track listener here. Those who
                // join later get it in onParticipantConnected.
                participant.setListener(participantListener);
                participants.pushMap(participantEvent(participant));
            }
            event.putArray("participants", participants);
            pushEvent(TwilioWrapperView.Events.ON_CONNECTED, event);
            // null because this log concerns no remote participant.
            sendLog(TwilioWrapperView.LogEventConstants.PATIENT_CONNECTED_MESSAGE, room, null);
        }

        @Override
        public void onConnectFailure(@NonNull Room room, @NonNull TwilioException e) {
            WritableMap event = Arguments.createMap();
            event.putString("roomName", room.getName());
            event.putString("error", e.getMessage());
            pushEvent(TwilioWrapperView.Events.ON_CONNECT_FAILURE, event);
            // A failed connect frees the local tracks, just as disconnect does.
            releaseLocalTracks();
        }

        @Override
        public void onReconnecting(@NonNull Room room, @NonNull TwilioException e) {}

        @Override
        public void onReconnected(@NonNull Room room) {}

        @Override
        public void onDisconnected(@NonNull Room room, TwilioException e) {
            WritableMap event = Arguments.createMap();
            event.putString("roomName", room.getName());
            if (e != null) {
                event.putString("error", e.getMessage());
            }
            // Subscribed tracks are dropped, but registered views remain. A later call whose track
            // ids match finds them again.
            subscribedVideoTracks.clear();
            // Qualified because the callback's room parameter hides the field.
            CustomTwilioVideoView.this.room = null;
            // Local tracks are not released here; disconnect() does that.
            pushEvent(TwilioWrapperView.Events.ON_DISCONNECTED, event);
            sendLog(TwilioWrapperView.LogEventConstants.PATIENT_DISCONNECTED_MESSAGE, room, null);
        }

        @Override
        public void onParticipantConnected(@NonNull Room room, @NonNull RemoteParticipant participant) {
            // Without this listener, the new participant's tracks would never be bound to views or
            // reported.
            participant.setListener(participantListener);
            pushEvent(TwilioWrapperView.Events.ON_PARTICIPANT_CONNECTED, participantEvent(participant));
            sendLog(TwilioWrapperView.LogEventConstants.DOCTOR_CONNECTED_MESSAGE, room, participant);
        }

        @Override
        public void onParticipantDisconnected(@NonNull Room room, @NonNull RemoteParticipant participant) {
            pushEvent(TwilioWrapperView.Events.ON_PARTICIPANT_DISCONNECTED, participantEvent(participant));
            sendLog(TwilioWrapperView.LogEventConstants.DOCTOR_DISCONNECTED_MESSAGE, room, participant);
        }

        @Override
        public void onRecordingStarted(@NonNull Room room) {}

        @Override
        public void onRecordingStopped(@NonNull Room room) {}
    };

    /**
     * Per-participant track callbacks. Each subscription, failure and enable change goes to JS
     * with trackEvent's fields. Publications, audio subscriptions and data tracks are ignored.
     */
    private final RemoteParticipant.Listener participantListener = new RemoteParticipant.Listener() {
        @Override
        public void onVideoTrackSubscribed(@NonNull RemoteParticipant participant, @NonNull RemoteVideoTrackPublication publication, @NonNull RemoteVideoTrack track) {
            // Stored before the sink is added, so a view registered later can still find the
            // track.
            subscribedVideoTracks.put(publication.getTrackSid(), track);
            VideoView view = remoteVideoViews.get(publication.getTrackSid());
            if (view != null) {
                track.addSink(view);
            }
            pushEvent(TwilioWrapperView.Events.ON_PARTICIPANT_ADDED_VIDEO_TRACK,
                    trackEvent(participant, publication.getTrackSid(), publication.getTrackName(), publication.isTrackEnabled()));
        }

        @Override
        public void onVideoTrackUnsubscribed(@NonNull RemoteParticipant participant, @NonNull RemoteVideoTrackPublication publication, @NonNull RemoteVideoTrack track) {
            // Removed from the map first, so a view registered afterwards cannot pick up the ended
            // track.
            subscribedVideoTracks.remove(publication.getTrackSid());
            VideoView view = remoteVideoViews.get(publication.getTrackSid());
            if (view != null) {
                track.removeSink(view);
            }
            pushEvent(TwilioWrapperView.Events.ON_PARTICIPANT_REMOVED_VIDEO_TRACK,
                    trackEvent(participant, publication.getTrackSid(), publication.getTrackName(), publication.isTrackEnabled()));
        }

        @Override
        public void onVideoTrackSubscriptionFailed(@NonNull RemoteParticipant participant, @NonNull RemoteVideoTrackPublication publication, @NonNull TwilioException e) {
            // enabled is always false on a failed subscription. Audio failures use the same event
            // name.
            WritableMap event = trackEvent(participant, publication.getTrackSid(), publication.getTrackName(), false);
            event.putString("error", e.getMessage());
            pushEvent(TwilioWrapperView.Events.ON_SEND_TRACK_SUBSCRIBE_EVENT, event);
        }

        @Override
        public void onAudioTrackSubscriptionFailed(@NonNull RemoteParticipant participant, @NonNull RemoteAudioTrackPublication publication, @NonNull TwilioException e) {
            WritableMap event = trackEvent(participant, publication.getTrackSid(), publication.getTrackName(), false);
            event.putString("error", e.getMessage());
            pushEvent(TwilioWrapperView.Events.ON_SEND_TRACK_SUBSCRIBE_EVENT, event);
        }

        @Override
        public void onVideoTrackEnabled(@NonNull RemoteParticipant participant, @NonNull RemoteVideoTrackPublication publication) {
            // Audio and video enable changes share these two event names, so the name alone does
            // not tell JS which kind changed.
            pushEvent(TwilioWrapperView.Events.ON_PARTICIPANT_ENABLED_TRACK,
                    trackEvent(participant, publication.getTrackSid(), publication.getTrackName(), true));
        }

        @Override
        public void onVideoTrackDisabled(@NonNull RemoteParticipant participant, @NonNull RemoteVideoTrackPublication publication) {
            pushEvent(TwilioWrapperView.Events.ON_PARTICIPANT_DISABLED_TRACK,
                    trackEvent(participant, publication.getTrackSid(), publication.getTrackName(), false));
        }

        @Override
        public void onAudioTrackEnabled(@NonNull RemoteParticipant participant, @NonNull RemoteAudioTrackPublication publication) {
            pushEvent(TwilioWrapperView.Events.ON_PARTICIPANT_ENABLED_TRACK,
                    trackEvent(participant, publication.getTrackSid(), publication.getTrackName(), true));
        }

        @Override
        public void onAudioTrackDisabled(@NonNull RemoteParticipant participant, @NonNull RemoteAudioTrackPublication publication) {
            pushEvent(TwilioWrapperView.Events.ON_PARTICIPANT_DISABLED_TRACK,
                    trackEvent(participant, publication.getTrackSid(), publication.getTrackName(), false));
        }

        @Override
        public void onNetworkQualityLevelChanged(@NonNull RemoteParticipant participant, @NonNull NetworkQualityLevel level) {
            WritableMap event = participantEvent(participant);
            // Only remote levels are reported, since only remote participants get this listener.
            event.putInt("remoteNetworkQualityLevel", LogEvent.getNetworkQualityNumber(level));
            pushEvent(TwilioWrapperView.Events.ON_SEND_NETWORK_STATS, event);
        }

        @Override
        public void onAudioTrackPublished(@NonNull RemoteParticipant participant, @NonNull RemoteAudioTrackPublication publication) {}

        @Override
        public void onAudioTrackUnpublished(@NonNull RemoteParticipant participant, @NonNull RemoteAudioTrackPublication publication) {}

        @Override
        public void onAudioTrackSubscribed(@NonNull RemoteParticipant participant, @NonNull RemoteAudioTrackPublication publication, @NonNull RemoteAudioTrack track) {}

        @Override
        public void onAudioTrackUnsubscribed(@NonNull RemoteParticipant participant, @NonNull RemoteAudioTrackPublication publication, @NonNull RemoteAudioTrack track) {}

        @Override
        public void onVideoTrackPublished(@NonNull RemoteParticipant participant, @NonNull RemoteVideoTrackPublication publication) {}

        @Override
        public void onVideoTrackUnpublished(@NonNull RemoteParticipant participant, @NonNull RemoteVideoTrackPublication publication) {}

        @Override
        public void onDataTrackPublished(@NonNull RemoteParticipant participant, @NonNull RemoteDataTrackPublication publication) {}

        @Override
        public void onDataTrackUnpublished(@NonNull RemoteParticipant participant, @NonNull RemoteDataTrackPublication publication) {}

        @Override
        public void onDataTrackSubscribed(@NonNull RemoteParticipant participant, @NonNull RemoteDataTrackPublication publication, @NonNull RemoteDataTrack track) {}

        @Override
        public void onDataTrackSubscriptionFailed(@NonNull RemoteParticipant participant, @NonNull RemoteDataTrackPublication publication, @NonNull TwilioException e) {}

        @Override
        public void onDataTrackUnsubscribed(@NonNull RemoteParticipant participant, @NonNull RemoteDataTrackPublication publication, @NonNull RemoteDataTrack track) {}
    };
}
