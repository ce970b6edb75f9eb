/*
 * Bridges the Google Cast framework to React Native JavaScript. JS calls startScan to take the
 * CastContext from the current MainActivity and attach a cast-state listener and a session
 * listener. It then uses castMedia or load to play media on the connected receiver, and the
 * playback methods to control it. Session changes and media status come back to JS as device
 * events whose names getConstants exports. Nearly all work is posted to the UI thread, and
 * mCastContext and mRemoteMediaClient are shared state: mCastContext stays null until startScan
 * succeeds, and mRemoteMediaClient is set only when a load is attempted, so control calls do
 * nothing before that.
 */
package fit.cure.android.googlecast;

import android.app.Activity;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.annotations.VisibleForTesting;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import fit.cure.android.MainActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ChromeCastModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    @VisibleForTesting
    public static final String TAG = "ChromecastModule";
    /**
     * Event names sent through the device event emitter; JS reads the same strings from
     * getConstants rather than repeating them.
     */
    private static final String DEVICE_CONNECTED = "ChromeCast:DeviceConnected";
    private static final String DEVICE_CONNECTION_FAILED = "ChromeCast:DeviceConnectionFailed";
    private static final String DEVICE_DISCONNECTED = "ChromeCast:DeviceDisconnected";
    private static final String MEDIA_LOADED = "ChromeCast:MediaLoaded";
    private static final String MEDIA_LOADING_FAILED = "ChromeCast:MediaLoadingFailed";
    private static final String MEDIA_STATUS_UPDATED = "ChromeCast:MediaStatusUpdated";

    /**
     * Custom message channel whose namespace is used both for outgoing sendMessage calls and for
     * incoming messages registered on each connected session.
     */
    private HelloWorldChannel mHelloWorldChannel = new HelloWorldChannel();
    /**
     * Taken from MainActivity in startScan and null until then; every method that needs it
     * returns, rejects or skips its work while it is null.
     */
    private CastContext mCastContext;
    /**
     * Created once and reused so the very same instance can later be removed in stopScan and
     * onHostPause.
     */
    private CastStateListener mCastStateListener;
    private SessionManagerListener<CastSession> mSessionManagerListener;
    /**
     * Client of the session that was current at the last castMedia or load call; togglePauseCast,
     * seekCast, getStreamPosition and the status listener all act on it.
     */
    private RemoteMediaClient mRemoteMediaClient;
    /**
     * Created lazily by listenToMediaStatus after the first successful load.
     */
    private CastMediaClientListener castMediaClientListener;

    public ChromeCastModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Makes onHostResume and onHostPause run for this module.
        reactContext.addLifecycleEventListener(this);
    }

    @Override
    public Map<String, Object> getConstants() {
        // Exports the event names and the Cast player-state integers; the playerState field of
        // MEDIA_STATUS_UPDATED carries one of these integers, so JS compares against them.
        final Map<String, Object> constants = new HashMap<>();
        constants.put("DEVICE_CONNECTED", DEVICE_CONNECTED);
        constants.put("DEVICE_CONNECTION_FAILED", DEVICE_CONNECTION_FAILED);
        constants.put("DEVICE_DISCONNECTED", DEVICE_DISCONNECTED);

        constants.put("MEDIA_LOADED", MEDIA_LOADED);
        constants.put("MEDIA_LOADING_FAILED", MEDIA_LOADING_FAILED);
        constants.put("MEDIA_STATUS_UPDATED", MEDIA_STATUS_UPDATED);

        constants.put("playerStatusUnknown", MediaStatus.PLAYER_STATE_UNKNOWN);
        constants.put("playerStatusIdle", MediaStatus.PLAYER_STATE_IDLE);
        constants.put("playerStatusPlaying", MediaStatus.PLAYER_STATE_PLAYING);
        constants.put("playerStatusPaused", MediaStatus.PLAYER_STATE_PAUSED);
        constants.put("playerStatusBuffering", MediaStatus.PLAYER_STATE_BUFFERING);
        return constants;
    }

    @Override
    public String getName() {
        // The name under which JavaScript finds this module among native modules.
        return "ChromeCast";
    }

    private void emitMessageToRN(ReactContext context, String eventName, WritableMap map) {
        // Fires a global JS event; the map may be null, as for DEVICE_DISCONNECTED, which carries
        // no payload.
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, map);
    }

    @ReactMethod
    public void stopScan() {
        // Detaches the listeners that startScan and listenToMediaStatus attached, but keeps
        // mCastContext and mRemoteMediaClient, so later cast and control calls still reach the
        // device; a later startScan reattaches.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCastContext != null) {
                    mCastContext.removeCastStateListener(mCastStateListener);
                    mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
                }
                if(mRemoteMediaClient != null) {
                    mRemoteMediaClient.unregisterCallback(castMediaClientListener);
                }
            }
        });
    }

    @ReactMethod
    public void castMedia(final String mediaUrl, final String title, final String imageUrl, final boolean stream, final Integer startTime) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCastContext == null) {
                    return;
                }

                SessionManager sessionManager = mCastContext.getSessionManager();
                CastSession castSession = sessionManager.getCurrentCastSession();

                if (castSession == null) {
                    return;
                }

                // Refreshes the shared client from the current session, so control calls follow
                // the latest session.
                mRemoteMediaClient = castSession.getRemoteMediaClient();
                if (mRemoteMediaClient == null) {
                    return;
                }

                // stream true sends video/mp4, false sends audio/mp3.
                String mimeType = (stream ? "video/mp4" : "audio/mp3");

                MediaInfo mediaInfo = ChromeCastUtil.getMediaInfo(mediaUrl, title, imageUrl, mimeType);
                // startTime is in seconds and the play position in milliseconds, so 90 becomes
                // 90000.
                MediaLoadOptions loadOptions = new MediaLoadOptions.Builder().setAutoplay(true).setPlayPosition(startTime * 1000).build();

                // The raw ResultCallback's onResult receives a generic Result; it casts it to the
                // MediaChannelResult that a load returns and forwards to the typed overload below.
                mRemoteMediaClient.load(mediaInfo, loadOptions).setResultCallback(new ResultCallback() {
                    @Override
                    public void onResult(Result result) {
                        this.onResult((RemoteMediaClient.MediaChannelResult) result);
                    }

                    public void onResult(RemoteMediaClient.MediaChannelResult result) {
                        WritableMap eventArgs = Arguments.createMap();
                        String eventName;
                        Status status = result.getStatus();
                        if (!status.isSuccess()) {
                            eventName = ChromeCastModule.MEDIA_LOADING_FAILED;
                            eventArgs.putString("errorMsg", CastStatusCodes.getStatusCodeString(status.getStatusCode()));
                        } else {
                            eventName = ChromeCastModule.MEDIA_LOADED;
                            // Status events start only after a successful load, because the
                            // listener is registered here.
                            listenToMediaStatus();
                            // Read right after the load succeeds, as reported by the media client
                            // in milliseconds.
                            double duration = mRemoteMediaClient.getStreamDuration();
                            eventArgs.putDouble("duration", duration);
                        }
                        emitMessageToRN(getReactApplicationContext(), eventName, eventArgs);
                    }
                });
            }
        });
    }


    @ReactMethod
    public void load(final ReadableMap mediaInfoMap, final ReadableMap loadOptionsMap, final Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCastContext == null) {
                    promise.reject("CAST_CONTEXT_NULL", "cast context is null");
                    return;
                }
                SessionManager sessionManager = mCastContext.getSessionManager();
                CastSession castSession = sessionManager.getCurrentCastSession();

                if (castSession == null) {
                    promise.reject("CAST_SESSION_NULL", "cast session is null");
                    return;
                }
                mRemoteMediaClient = castSession.getRemoteMediaClient();
                if (mRemoteMediaClient == null) {
                    promise.reject("REMOVE_MEDIA_CLIENT_NULL", "remote media client is null");
                    return;
                }

                MediaInfo mediaInfo = ChromeCastUtil.buildMediaInfo(mediaInfoMap);
                MediaLoadOptions loadOptions = ChromeCastUtil.buildMediaLoadOptions(loadOptionsMap);

                // A null MediaInfo from the builder is rejected before any request is sent.
                if (mediaInfo == null) {
                    promise.reject("MEDIA_INFO_FAIL", "mediaUrl is null");
                    return;
                }

                mRemoteMediaClient.load(mediaInfo, loadOptions).setResultCallback(new ResultCallback() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void onResult(Result result) {
                        this.onResult((RemoteMediaClient.MediaChannelResult) result);
                    }

                    public void onResult(RemoteMediaClient.MediaChannelResult result) {
                        Status status = result.getStatus();
                        if (status.isSuccess()) {
                            // Registers for status updates before resolving, so JS receives
                            // MEDIA_STATUS_UPDATED events for this media from then on.
                            listenToMediaStatus();
                            WritableMap arg = Arguments.createMap();
                            arg.putDouble("duration", mRemoteMediaClient.getStreamDuration());
                            promise.resolve(arg);
                        } else {
                            String msg = CastStatusCodes.getStatusCodeString(status.getStatusCode());
                            promise.reject(MEDIA_LOADING_FAILED, msg);
                        }
                    }
                });
            }
        });
    }

    /** One status listener serves every load, so each status update reaches JS once. */
    private void listenToMediaStatus() {
        if (castMediaClientListener == null) {
            castMediaClientListener = new CastMediaClientListener();
        }
        // Removing first makes the add idempotent; mRemoteMediaClient must already be set here,
        // which holds because the only callers run inside a load result on that client.
        mRemoteMediaClient.unregisterCallback(castMediaClientListener);
        mRemoteMediaClient.registerCallback(castMediaClientListener);
    }

    @ReactMethod
    public void sendMessage(final String message) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mHelloWorldChannel != null && mCastContext != null) {
                    SessionManager sessionManager = mCastContext.getSessionManager();
                    CastSession castSession = sessionManager.getCurrentCastSession();
                    if (castSession == null) {
                        return;
                    }

                    try {
                        castSession.sendMessage(mHelloWorldChannel.getNamespace(), message).setResultCallback(new ResultCallback() {
                            @Override
                            @SuppressWarnings("unchecked")
                            public void onResult(Result result) {
                                this.onResult((Status) result);
                            }

                            public void onResult(Status result) {
                                Log.d(TAG, "Sending message success : " + message);
                                if (!result.isSuccess()) {
                                    Log.e(TAG, "Sending message failed");
                                }
                            }
                        });
                    } catch (Exception e) {
                        Log.e(TAG, "Exception while sending message", e);
                    }
                }
            }
        });
    }

    @ReactMethod
    public void isConnected(final Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCastContext == null) {
                    promise.reject("CAST_CONTEXT_NULL", "cast context is null");
                    return;
                }
                SessionManager sessionManager = mCastContext.getSessionManager();
                CastSession castSession = sessionManager.getCurrentCastSession();
                boolean connected = false;
                if (castSession != null && castSession.isConnected()) {
                    connected = true;
                }
                promise.resolve(connected);
            }
        });
    }

    @ReactMethod
    public void disconnect() {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCastContext == null) {
                    return;
                }
                SessionManager sessionManager = mCastContext.getSessionManager();
                // Passing true also stops casting on the receiver, not only the local session.
                sessionManager.endCurrentSession(true);
            }
        });
    }

    @ReactMethod
    public void togglePauseCast() {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Requires a media session on the client; otherwise the call is dropped without
                // feedback to JS.
                if (mRemoteMediaClient != null && mRemoteMediaClient.hasMediaSession()) {
                    mRemoteMediaClient.togglePlayback();
                }
            }
        });
    }

    @ReactMethod
    public void seekCast(final int seconds) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRemoteMediaClient != null && mRemoteMediaClient.hasMediaSession()) {
                    // Converts seconds to milliseconds: 30 becomes 30000.
                    mRemoteMediaClient.seek(seconds * 1000);
                }
            }
        });
    }

    /**
     * Google Play services must report SUCCESS; any other result code makes startScan do nothing.
     */
    private boolean playServicesAvailable(Activity activity) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        return resultCode == ConnectionResult.SUCCESS;
    }

    @ReactMethod
    public void getStreamPosition(final Callback callback) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRemoteMediaClient != null && mRemoteMediaClient.hasMediaSession()) {
                    // Integer division truncates: an approximate position of 125900 ms gives 125.
                    // With no media session the callback is never invoked.
                    int seconds = (int) (mRemoteMediaClient.getApproximateStreamPosition() / 1000);
                    callback.invoke(seconds);
                }
            }
        });
    }

    @ReactMethod
    public void startScan() {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }

        if (playServicesAvailable(activity)) {
            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Requires the current activity to be a MainActivity exposing its
                        // CastContext; a different or null activity throws, and the exception is
                        // only logged, leaving mCastContext unchanged.
                        mCastContext = ((MainActivity) getCurrentActivity()).mCastContext;
                        if (mCastStateListener == null) {
                            mCastStateListener = new CastStateListenerImpl();
                        }

                        if (mSessionManagerListener == null) {
                            mSessionManagerListener = new CastSessionManagerListener();
                        }

                        // Removing before adding lets startScan be called repeatedly without
                        // registering the same listener twice.
                        mCastContext.removeCastStateListener(mCastStateListener);
                        mCastContext.addCastStateListener(mCastStateListener);
                        mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
                        mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            });
        }
    }

    @Override
    public void onHostResume() {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCastContext != null) {
                    mCastContext.addCastStateListener(mCastStateListener);
                    mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
                }
            }
        });
    }

    @Override
    public void onHostPause() {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCastContext != null) {
                    mCastContext.removeCastStateListener(mCastStateListener);
                    mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
                }
            }
        });
    }

    @Override
    public void onHostDestroy() {
    }

    /**
     * Runs when a session starts or resumes: tells JS the device's friendly name, then registers
     * the custom channel to receive messages on this session.
     */
    private void onApplicationConnected(CastSession castSession) {
        String sessionName = castSession.getCastDevice().getFriendlyName();
        WritableMap arg = Arguments.createMap();
        arg.putString("deviceName", sessionName);
        emitMessageToRN(getReactApplicationContext(), DEVICE_CONNECTED, arg);
        try {
            castSession.setMessageReceivedCallbacks(mHelloWorldChannel.getNamespace(), mHelloWorldChannel);
        } catch (IOException e) {
            Log.e(TAG, "Exception while setting the message channel", e);
        }
    }

    /**
     * The error code is not forwarded; JS only learns that the device disconnected.
     */
    private void onApplicationDisconnected(CastSession castSession, int errorCode) {
        emitMessageToRN(getReactApplicationContext(), DEVICE_DISCONNECTED, null);
    }

    private void onApplicationConnectionFailed(CastSession castSession, int errorCode) {
        // status code 15 is not reported to JS
        if (errorCode == CastStatusCodes.TIMEOUT) {
            return;
        }

        // Any other code is turned into its CastStatusCodes name for JS.
        String errorMsg = CastStatusCodes.getStatusCodeString(errorCode);

        WritableMap rejectArgs = Arguments.createMap();
        rejectArgs.putString("errorMsg", errorMsg);
        emitMessageToRN(getReactApplicationContext(), DEVICE_CONNECTION_FAILED, rejectArgs);
    }

    /**
     * Only logs state changes; it gives startScan a cast-state listener to register and remove.
     */
    private class CastStateListenerImpl implements CastStateListener {
        @Override
        public void onCastStateChanged(int newState) {
            Log.e(TAG, "new state: " + newState);
        }
    }

    /**
     * Registered only for CastSession.class, so each callback casts its Session to CastSession and
     * forwards to a typed overload. Start and resume map to DEVICE_CONNECTED, start failure to
     * DEVICE_CONNECTION_FAILED, and end, resume failure and suspension to DEVICE_DISCONNECTED; the
     * other callbacks only log.
     */
    private class CastSessionManagerListener implements SessionManagerListener {
        @Override
        public void onSessionStarting(Session session) {
            onSessionStarting((CastSession) session);
        }

        @Override
        public void onSessionStarted(Session session, String sessionId) {
            onSessionStarted((CastSession) session, sessionId);
        }

        @Override
        public void onSessionStartFailed(Session session, int errorCode) {
            onSessionStartFailed((CastSession) session, errorCode);
        }

        @Override
        public void onSessionEnding(Session session) {
            onSessionEnding((CastSession) session);
        }

        @Override
        public void onSessionEnded(Session session, int errorCode) {
            onSessionEnded((CastSession) session, errorCode);
        }

        @Override
        public void onSessionResuming(Session session, String sessionId) {
            onSessionResuming((CastSession) session, sessionId);
        }

        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {
            onSessionResumed((CastSession) session, wasSuspended);
        }

        @Override
        public void onSessionResumeFailed(Session session, int errorCode) {
            onSessionResumeFailed((CastSession) session, errorCode);
        }

        @Override
        public void onSessionSuspended(Session session, int reason) {
            onSessionSuspended((CastSession) session, reason);
        }

        public void onSessionStarting(CastSession castSession) {
            Log.d(TAG, "on session starting");
        }

        public void onSessionStarted(CastSession session, String sessionId) {
            Log.d(TAG, "on session started");
            onApplicationConnected(session);
        }

        public void onSessionStartFailed(CastSession castSession, int errorCode) {
            Log.d(TAG, "on session start failed : " + errorCode + castSession.getCastDevice());
            onApplicationConnectionFailed(castSession, errorCode);
        }

        public void onSessionEnding(CastSession castSession) {
            Log.d(TAG, "on session ending");
        }

        public void onSessionEnded(CastSession castSession, int errorCode) {
            Log.e(TAG, "onSessionEnded : ");
            onApplicationDisconnected(castSession, errorCode);
        }

        public void onSessionResuming(CastSession castSession, String sessionId) {
            Log.d(TAG, "on session resuming");
        }

        public void onSessionResumed(CastSession castSession, boolean wasSuspended) {
            Log.d(TAG, "on session resumed");
            onApplicationConnected(castSession);
        }

        public void onSessionResumeFailed(CastSession castSession, int errorCode) {
            Log.d(TAG, "on session resume failed");
            onApplicationDisconnected(castSession, errorCode);
        }

        public void onSessionSuspended(CastSession castSession, int reason) {
            Log.d(TAG, "on session suspended");
            // The suspension reason goes in the error-code slot, which onApplicationDisconnected
            // does not read.
            onApplicationDisconnected(castSession, reason);
        }
    }

    /**
     * Turns each status update into a MEDIA_STATUS_UPDATED event; the other callbacks are left
     * empty.
     */
    private class CastMediaClientListener extends RemoteMediaClient.Callback {

        @Override
        public void onStatusUpdated() {
            // Reads the shared mRemoteMediaClient field, so the state reported is that of the
            // client most recently set by castMedia or load.
            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int status = mRemoteMediaClient.getPlayerState();
                    boolean mediaEnded = false;
                    boolean playerIdleWithError = false;
                    WritableMap arg = Arguments.createMap();

                    // Only an idle player sets a flag: finished or canceled means the media ended,
                    // error or interrupted means failure, and any other idle reason leaves both
                    // false. A playing player gives playerState PLAYING with both flags false.
                    if (status == MediaStatus.PLAYER_STATE_IDLE) {
                        int idleReason = mRemoteMediaClient.getIdleReason();
                        if (idleReason == MediaStatus.IDLE_REASON_FINISHED
                                || idleReason == MediaStatus.IDLE_REASON_CANCELED) {
                            mediaEnded = true;
                        } else if (idleReason == MediaStatus.IDLE_REASON_ERROR
                                || idleReason == MediaStatus.IDLE_REASON_INTERRUPTED) {
                            playerIdleWithError = true;
                        }
                    }

                    arg.putInt("playerState", status);
                    arg.putBoolean("isMediaEnded", mediaEnded);
                    arg.putBoolean("playerIdleWithError", playerIdleWithError);
                    emitMessageToRN(getReactApplicationContext(), MEDIA_STATUS_UPDATED, arg);
                }
            });
        }

        @Override
        public void onMetadataUpdated() {
        }

        @Override
        public void onQueueStatusUpdated() {
        }

        @Override
        public void onPreloadStatusUpdated() {
        }

        @Override
        public void onSendingRemoteMediaRequest() {
        }

        @Override
        public void onAdBreakStatusUpdated() {
        }
    }
}
