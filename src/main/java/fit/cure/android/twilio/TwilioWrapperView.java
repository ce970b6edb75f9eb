/*
 * Gives React Native one view through which the video-call commands are issued. At construction it
 * looks up CustomTwilioVideoView by name, creates it through reflection, and passes itself in as
 * the event emitter. Each command method forwards to that instance only when it exists, so a
 * failed lookup turns every command into a no-op. pushEvent sends events back to JavaScript
 * addressed to this view's id. The nested Events and LogEventConstants annotations act only as
 * holders for string constants.
 */
package fit.cure.android.twilio;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.twilio.video.ScreenCapturer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.InvocationTargetException;

/**
 * The class will expose various functionalities of twilio library
 */
public class TwilioWrapperView extends LinearLayout implements IVideoViewEventEmitter {

    private ITwilioMainView mainView;

    private void configureView(){
        try {
            Log.d("SPLIT BUNDLE", "configureView called");
            // Because the class is resolved from a string at run time, a missing class reaches the
            // ClassNotFoundException handler below instead of failing the build.
            Class<?> cls = Class.forName("fit.cure.android.twilio.CustomTwilioVideoView");
            // getConstructor finds only a public constructor that takes exactly (Context,
            // IVideoViewEventEmitter). If it is absent, NoSuchMethodException is printed and
            // mainView stays null.
            this.mainView = (ITwilioMainView) cls.getConstructor(Context.class, IVideoViewEventEmitter.class).newInstance(getContext(), this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void pushEvent(View view, String name, WritableMap data) {
        // The constructor accepts only a ThemedReactContext, so this cast matches the context
        // passed to super.
        ThemedReactContext reactContext = (ThemedReactContext) getContext();
        // Events always go to this wrapper's id, whatever view is passed in, so JavaScript
        // receives them on this component.
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), name, data);
    }

    public TwilioWrapperView(ThemedReactContext context) {
        super(context);
        // Runs after super(context), so getContext() already returns the React context that the
        // reflective constructor receives.
        configureView();
    }

    public void connectToRoomWrapper(String twilioAccessToken, String roomName) {
        if(this.mainView!=null){
            this.mainView.connectToRoomWrapper(twilioAccessToken, roomName);
        }
    }

    public void disconnect(){
        if(this.mainView!=null){
            this.mainView.disconnect();
        }
    }

    public void switchCamera(){
        if(this.mainView!=null){
            this.mainView.switchCamera();
        }
    }

    public void toggleVideo(boolean enable){
        if(this.mainView!=null){
            this.mainView.toggleVideo(enable);
        }
    }

    public void toggleAudio(boolean enable){
        if(this.mainView!=null){
            this.mainView.toggleAudio(enable);
        }
    }

    public void toggleScreenSharing(boolean enable, ReactContext context, ScreenCapturer screenCapturer){
        if(this.mainView!=null){
            this.mainView.toggleScreenSharing(enable, context, screenCapturer);
        }
    }

    /**
     * With SOURCE retention the annotation is discarded at compile time. Its fields are implicitly
     * public static final constants that can still be used everywhere.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Events {
        String ON_CONNECTED = "onRoomDidConnect";
        String ON_DISCONNECTED = "onRoomDidDisconnect";
        String ON_VIDEO_CHANGED = "onVideoChanged";
        String ON_AUDIO_CHANGED = "onAudioChanged";
        String ON_TRACK_LOG = "onTrackLog";
        String ON_PARTICIPANT_DISABLED_TRACK = "onParticipantDisabledTrack";
        String ON_PARTICIPANT_ENABLED_TRACK = "onParticipantEnabledTrack";
        String ON_PARTICIPANT_CONNECTED = "onRoomParticipantDidConnect";
        String ON_PARTICIPANT_DISCONNECTED = "onRoomParticipantDidDisconnect";
        String ON_CAMERA_SWITCHED = "onCameraSwitched";
        String ON_PARTICIPANT_ADDED_VIDEO_TRACK = "onParticipantAddedVideoTrack";
        String ON_PARTICIPANT_REMOVED_VIDEO_TRACK = "onParticipantRemovedVideoTrack";
        String ON_CONNECT_FAILURE = "onConnectFailure";
        /**
         * RoomStatsListener emits this same value as a string literal, so a change here must also
         * be made there.
         */
        String ON_SEND_ROOM_STATS = "onSendRoomStats";
        String ON_SEND_NETWORK_STATS = "onSendNetworkStats";
        String ON_SEND_TRACK_EVENT = "onSendTrackEvent";
        String ON_SEND_TRACK_SUBSCRIBE_EVENT= "onSendTrackSubscribeEvent";
    }

    public void getRoomStatistics(){
        if(this.mainView!=null){
            this.mainView.getRoomStatistics();
        }
    }

    /**
     * RoomStatsListener uses the keys from ROOM_NAME onward as map keys for the stats it sends to
     * JavaScript, so renaming one changes the field name JavaScript receives.
     */
    public @interface LogEventConstants {
        String PATIENT_CONNECTED_MESSAGE = "Patient connected in app";
        String PATIENT_DISCONNECTED_MESSAGE = "Patient disconnected in app";
        String CONNECTION_INITIATED_WITH_TWILIO = "Patient trying to connect with twilio in app";
        String DOCTOR_CONNECTED_MESSAGE = "Doctor connected in app";
        String DOCTOR_DISCONNECTED_MESSAGE = "Doctor disconnected in app";
        String DEBUG_MESSAGE = "debugMessage";
        String ROOM_NAME = "roomName";
        String PARTICIPANT_IDENTITY = "participantIdentity";
        String LOCAL_AUDIO_PACKETS_SENT = "localAudioPacketSent";
        String LOCAL_AUDIO_PACKETS_LOST = "localAudioPacketLost";
        String LOCAL_VIDEO_PACKETS_SENT = "localVideoPacketSent";
        String LOCAL_VIDEO_PACKETS_LOST = "localVideoPacketLost";
    }
}
