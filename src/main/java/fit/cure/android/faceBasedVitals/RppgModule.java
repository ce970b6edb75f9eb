/*
 * Connects a camera frame pipeline to JavaScript. initCamera, initCore and initSocket each build a
 * manager in a UI-thread task, and startRecording and stopRecording drive those managers. Frames
 * from the camera manager pass through handleCameraManagerData, which tracks them with the core
 * manager and forwards results to the socket manager, or emits a face-lost event. Socket outcomes
 * and FPS updates reach JavaScript as device events named SocketCallback and FpsUpdate. The
 * managers are shared fields set by posted tasks, so all three init methods must have completed
 * before recording starts.
 */
package fit.cure.android.faceBasedVitals;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.dorrelix.library.common.RppgCoreManager;
import com.dorrelix.library.common.camera.CameraConfig;
import com.dorrelix.library.common.camera.FaceData;
import com.dorrelix.library.common.camera.RppgCameraManager;
import com.dorrelix.library.common.camera.RppgCameraView;
import com.dorrelix.library.common.camera.overlay.OverlayConfig;
import com.dorrelix.library.common.camera.overlay.OverlayType;
import com.dorrelix.library.common.socket.RppgRawSocketManager;
import com.dorrelix.library.common.socket.SocketCallback;
import com.dorrelix.library.core.RppgCore;

import kotlin.Unit;

class RppgModule extends ReactContextBaseJavaModule {
    /**
     * Shared with RCTRppgCameraPackage's view list. It supplies the view that initCamera
     * configures.
     */
    private RCTRppgManager cameraViewManager;

    /**
     * The frame callback reads this field each time it runs, so initCore may run before or after
     * initCamera as long as it finishes before tracked frames arrive.
     */
    private RppgCoreManager coreManager;
    /**
     * Set by initSocket. Tracked data is forwarded here, so it must exist before frames are
     * tracked.
     */
    private RppgRawSocketManager socketManager;
    private RppgCameraManager cameraManager;
    private RppgCore core;

    /**
     * Kept so startRecording can pass it to startSocket. Empty until initSocket runs.
     */
    private String url = "";

    RppgModule(ReactApplicationContext reactContext, RCTRppgManager cameraViewManager) {
        super(reactContext);
        this.cameraViewManager = cameraViewManager;
    }

    @Override
    @NonNull
    public String getName() {
        return "RppgModule";
    }

    @ReactMethod
    public void initCamera(String overlayType, String dotsColor, String lineColor, boolean frontCamera) {
        // The RCTRppgCamera view must already be created, because the overlay and FPS callback
        // below are set on it directly.
        RppgCameraView cameraView = cameraViewManager.getCameraView();

        // The camera manager is built in a UI-thread task. The overlay and FPS setup below do not
        // wait for that task.
        getCurrentActivity().runOnUiThread(()-> {
            // Create CameraManager
            cameraManager = new RppgCameraManager.Builder((AppCompatActivity)getReactApplicationContext().getCurrentActivity(),
                    cameraView,
                    new CameraConfig(30, false, frontCamera))
                    .buildCallback(faceData -> handleCameraManagerData(faceData, coreManager));

        });

        // Setup overlay
        OverlayType type = OverlayType.NONE;

        // Matching ignores case, for example "Dots" gives DOTS. Any other string keeps NONE.
        // toLowerCase uses the default locale.
        switch (overlayType.toLowerCase()) {
            case "delaunay":
                type = OverlayType.DELAUNEY;
                break;
            case "dots":
                type = OverlayType.DOTS;
                break;
        }

        // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on
        // unparseable strings. The line colour is passed before the dots colour, the reverse of
        // the parameter order.
        OverlayConfig config = new OverlayConfig(true, type, Color.parseColor(lineColor), Color.parseColor(dotsColor));

        cameraView.setOverlayConfig(config);

        // Each FPS value is converted with String.valueOf and sent under the key "event".
        cameraView.addFpsCallback(fps -> {
            WritableMap event = Arguments.createMap();
            event.putString("event", String.valueOf(fps));

            sendEvent(getReactApplicationContext(), "FpsUpdate", event);
        });
    }

    /**
     * Returns Unit as null to satisfy the callback's Kotlin function type. A null result from
     * track counts as no face in the frame: it is reported as a FACE_LOST event on the
     * SocketCallback channel and the socket is not updated.
     */
    private Unit handleCameraManagerData(FaceData data, RppgCoreManager coreManager) {
        double[] calcData = coreManager.track(data.getWidth(), data.getHeight(), data.getByteArray(), data.getTimestamp(), data.getFloatArray());

        if (calcData != null) {
            socketManager.update(calcData, data.getTimestamp());
        } else {
            WritableMap event = Arguments.createMap();
            event.putString("FACE_LOST", "Face Not Detected");

            sendEvent(getReactApplicationContext(), "SocketCallback", event);
        }

        return null;
    }

    @ReactMethod
    public void initCore() {
        getCurrentActivity().runOnUiThread(() -> {
            // Each call replaces any earlier core manager.
            coreManager = new RppgCoreManager();

            coreManager.init(30, RppgCore.CalculationMode.BGR.getMode());
        });
    }

    @ReactMethod
    public void initSocket(String url) {
        // Stored before the posted task, so startRecording sees the URL even if that task has not
        // run yet.
        this.url = url;

        getCurrentActivity().runOnUiThread(() -> {
            socketManager = new RppgRawSocketManager();
            socketManager.init(url, (AppCompatActivity)getReactApplicationContext().getCurrentActivity());
        });
    }

    @ReactMethod
    public void destroy(Callback callback) {
        // Posted to the main looper, so it runs after earlier posted tasks. The callback fires
        // even when no camera manager was built. The socket and core managers are not released
        // here.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cameraManager != null) {
                cameraManager.destroy();
            }

            callback.invoke();
        });
    }

    @ReactMethod
    public void startRecording(String token) {
        Log.i("RppgModule", "startRecording with url: " + this.url);

        // Requires initSocket and initCamera to have been called. Their managers are built by tasks
        // posted to the UI thread, so this runs there too, after them. The socket starts before
        // recording so that tracked frames have somewhere to go.
        new Handler(Looper.getMainLooper()).post(() -> socketManager.startSocket(token, this.url, new SocketCallback() {
            // All three socket outcomes go out on the same SocketCallback channel, told apart by
            // their key: event, error or auth_error.
            @Override
            public void onEvent(@NonNull String event) {
                Log.d("RppgModule", "onEvent " + event);

                WritableMap eventData = Arguments.createMap();
                eventData.putString("event", event);

                sendEvent(getReactApplicationContext(), "SocketCallback", eventData);
            }

            @Override
            public void onError(@NonNull String error) {
                Log.d("RppgModule", "onError " + error);

                WritableMap eventData = Arguments.createMap();
                eventData.putString("error", error);

                sendEvent(getReactApplicationContext(), "SocketCallback", eventData);
            }

            @Override
            public void onAuthError() {
                Log.d("RppgModule", "onAuthError");

                WritableMap eventData = Arguments.createMap();
                eventData.putString("auth_error", "Authorization error: please refresh auth token");

                sendEvent(getReactApplicationContext(), "SocketCallback", eventData);
            }
        }));

        new Handler(Looper.getMainLooper()).post(() -> cameraManager.startRecording());
    }

    @ReactMethod
    public void stopRecording() {
        Log.i("RppgModule", "stopRecording");

        // Camera recording stops before the socket, so no frames are sent to a closed socket. Both
        // run on the UI thread, after the tasks that built them.
        new Handler(Looper.getMainLooper()).post(() -> {
            cameraManager.stopRecording();

            socketManager.stopSocket();
        });
    }

    /**
     * Sent through RCTDeviceEventEmitter, so JavaScript subscribes by event name. params may be
     * null.
     */
    private void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, params);
    }
}
