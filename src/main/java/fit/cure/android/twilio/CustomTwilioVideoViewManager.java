/*
 * Exposes TwilioWrapperView to React Native as RNCustomTwilioVideoView and turns JS commands into
 * calls on that view. Commands arrive by number or by name and are mapped through getCommandsMap.
 * Each command also records its view as the target of a later screen share. Screen sharing needs
 * media projection permission: the first toggle without a capturer opens the system prompt. The
 * result reaches onActivityResult because the constructor registers this manager as an activity
 * listener; it builds the ScreenCapturer and starts sharing on the target view. On android 10 and
 * newer, a ScreenCapturerManager foreground is started and ended around sharing.
 */
package fit.cure.android.twilio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.twilio.video.ScreenCapturer;

import java.util.Map;

public class CustomTwilioVideoViewManager extends SimpleViewManager<TwilioWrapperView> implements ActivityEventListener {

    public static final String REACT_CLASS = "RNCustomTwilioVideoView";
    /**
     * Command ids sent from JS: getCommandsMap maps each command name to one of them, and
     * receiveCommand switches on them.
     */
    private static final int CONNECT_TO_ROOM = 1;
    private static final int DISCONNECT = 2;
    private static final int SWITCH_CAMERA = 3;
    private static final int TOGGLE_VIDEO = 4;
    private static final int TOGGLE_SOUND = 5;
    private static final int GET_ROOM_STATS = 6;
    private static final int TOGGLE_SCREEN_SHARE = 7;
    /**
     * Request code of the projection prompt; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 100;

    /**
     * Holds the last view that received a command. onActivityResult starts sharing on that view.
     */
    private TwilioWrapperView twilioWrapperView;
    /**
     * Set once permission is granted and then reused, so later toggles go straight to the view
     * without another prompt.
     */
    private ScreenCapturer screenCapturer;
    private ReactApplicationContext mReactContext = null;
    /**
     * Only created on android 10 and newer, so every use checks both the version and null.
     */
    private ScreenCapturerManager screenCapturerManager;
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    public CustomTwilioVideoViewManager(ReactApplicationContext context) {
        mReactContext = context;
        // Without this registration onActivityResult would never see the result of the projection
        // prompt.
        context.addActivityEventListener(this);
    }

    @Override
    protected TwilioWrapperView createViewInstance(ThemedReactContext themedReactContext) {
        TwilioWrapperView twilioWrapperView = new TwilioWrapperView(themedReactContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Each new view instance replaces this field, so foreground calls go to the manager of
            // the most recently created view.
            screenCapturerManager = new ScreenCapturerManager(themedReactContext);
        }
        return twilioWrapperView;
    }

    @Override
    public void receiveCommand(@NonNull TwilioWrapperView view, int commandId, ReadableArray args) {

        // The last commanded view is the target, so a view mounted later replaces an unmounted one.
        twilioWrapperView = view;
        // Ids outside these cases are ignored.
        switch (commandId) {
            case CONNECT_TO_ROOM:
                // Expects args[0] as the access token and args[1] as the room name.
                view.connectToRoomWrapper(args.getString(0), args.getString(1));
                break;
            case DISCONNECT:
                view.disconnect();
                break;
            case SWITCH_CAMERA:
                view.switchCamera();
                break;
            case TOGGLE_VIDEO:
                // The first argument is forwarded as the requested state.
                view.toggleVideo(args.getBoolean(0));
                break;
            case TOGGLE_SOUND:
                view.toggleAudio(args.getBoolean(0));
                break;
            case TOGGLE_SCREEN_SHARE:
                // An argument of true asks to start sharing, and false asks to stop.
                boolean screenSharing = args.getBoolean(0);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && screenCapturerManager != null) {
                    if (screenSharing) {
                        // The foreground starts before the capturer or the prompt is reached, and
                        // a denied prompt ends it again in onActivityResult.
                        screenCapturerManager.startForeground();
                    } else {
                        screenCapturerManager.endForeground();
                    }
                }
                // Without a capturer, even a stop request opens the permission prompt.
                if(screenCapturer != null) {
                    view.toggleScreenSharing(screenSharing, mReactContext, screenCapturer);
                } else {
                    requestScreenCapturePermission();
                }
                break;
            case GET_ROOM_STATS:
                view.getRoomStatistics();
                break;
        }
    }

    /** React Native 0.74 sends a command by its name (or its number as text): both reach the same call. */
    @Override
    public void receiveCommand(@NonNull TwilioWrapperView view, String commandId, ReadableArray args) {
        // Example: "toggleVideo" maps to 4, and "4" is not a key, so parseInt also gives 4. Text
        // that is neither a name nor a number throws NumberFormatException.
        Integer id = getCommandsMap().get(commandId);
        receiveCommand(view, id != null ? id : Integer.parseInt(commandId), args);
    }

    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Each key is delivered to the JS prop of the same name. The events are added in batches
        // of at most seven pairs per MapBuilder.of call.
        Map map =  MapBuilder.of(
                "onCameraSwitched", MapBuilder.of("registrationName", "onCameraSwitched"),
                "onVideoChanged", MapBuilder.of("registrationName", "onVideoChanged"),
                "onAudioChanged", MapBuilder.of("registrationName", "onAudioChanged"),
                "onRoomDidConnect", MapBuilder.of("registrationName", "onRoomDidConnect"),
                "onConnectFailure", MapBuilder.of("registrationName", "onConnectFailure"),
                "onRoomDidDisconnect", MapBuilder.of("registrationName", "onRoomDidDisconnect"),
                "onRoomParticipantDidConnect", MapBuilder.of("registrationName", "onRoomParticipantDidConnect")
        );
        map.putAll(MapBuilder.of("onRoomParticipantDidDisconnect",
                MapBuilder.of("registrationName", "onRoomParticipantDidDisconnect"),
                "onParticipantAddedVideoTrack",
                MapBuilder.of("registrationName", "onParticipantAddedVideoTrack"),
                "onParticipantRemovedVideoTrack",
                MapBuilder.of("registrationName", "onParticipantRemovedVideoTrack"),
                "onParticipantEnabledTrack",
                MapBuilder.of("registrationName", "onParticipantEnabledTrack"),
                "onParticipantDisabledTrack",
                MapBuilder.of("registrationName", "onParticipantDisabledTrack"),
                "onSendTrackEvent",
                MapBuilder.of("registrationName", "onSendTrackEvent"),
                "onTrackLog",
                MapBuilder.of("registrationName", "onTrackLog")));
        map.putAll(MapBuilder.of(
                "onSendRoomStats",
                MapBuilder.of("registrationName", "onSendRoomStats"),
                "onSendNetworkStats",
                MapBuilder.of("registrationName", "onSendNetworkStats"),
                "onSendTrackSubscribeEvent",
                MapBuilder.of("registrationName", "onSendTrackSubscribeEvent")));
        return map;
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // Command names used by JS; the string overload of receiveCommand looks them up here.
        return MapBuilder.of("connectToRoom", CONNECT_TO_ROOM,
                "disconnect", DISCONNECT,
                "switchCamera", SWITCH_CAMERA,
                "toggleVideo", TOGGLE_VIDEO,
                "toggleSound", TOGGLE_SOUND,
                "getRoomStats", GET_ROOM_STATS,
                "toggleScreenSharing", TOGGLE_SCREEN_SHARE
                );
    }

    /**
     * Required by ActivityEventListener; new intents need no handling here.
     */
    @Override
    public void onNewIntent(Intent intent) {
    }

    private void requestScreenCapturePermission() {
        Log.d(REACT_CLASS, "Requesting permission to capture screen");
        // This initiates a prompt dialog for the user to confirm screen projection.
        if (mReactContext != null && mReactContext.getCurrentActivity() != null) {
            MediaProjectionManager mediaProjectionManager =
                    (MediaProjectionManager) mReactContext.getSystemService(
                            Context.MEDIA_PROJECTION_SERVICE);

            // The result comes back to onActivityResult under REQUEST_MEDIA_PROJECTION.
            mReactContext.getCurrentActivity().startActivityForResult(
                    mediaProjectionManager.createScreenCaptureIntent(),
                    REQUEST_MEDIA_PROJECTION);
        }
    }

    /**
     * Capture errors are logged and shown to the user as a toast, while the first frame is only
     * logged.
     */
    private final ScreenCapturer.Listener screenCapturerListener = new ScreenCapturer.Listener() {
        @Override
        public void onScreenCaptureError(String error) {
            Log.e(REACT_CLASS, "Screen capturer error: " + error);
            Toast.makeText(mReactContext,
                    "Screen capture error",
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onFirstFrameAvailable() {
            Log.d(REACT_CLASS, "First frame from screen capturer available");
        }
    };

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results for other request codes are not meant for this manager.
        if (requestCode != REQUEST_MEDIA_PROJECTION) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            Toast.makeText(mReactContext,
                    "Screen Capture permission was not given",
                    Toast.LENGTH_LONG)
                    .show();
            // The foreground service started for this prompt is not needed without a capture.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && screenCapturerManager != null) {
                screenCapturerManager.endForeground();
            }
            return;
        }

        // ScreenCapturer needs the resultCode and data from the granted prompt. Sharing then
        // starts on the last view that received a command, which is normally the one whose toggle
        // opened the prompt.
        screenCapturer = new ScreenCapturer(mReactContext, resultCode, data, screenCapturerListener);
        // If TwilioWrapperView already existing, toggle screenSharing after resultCode and data.
        if(twilioWrapperView != null)
            twilioWrapperView.toggleScreenSharing(true, mReactContext, screenCapturer);
    }
}
