/*
 * Picks a camera capturer for a video call and switches it between the front and back cameras.
 * When Camera2Capturer reports support, the constructor takes the Camera2 path: it picks camera
 * ids with setCameraPairs and logs capturer callbacks through the supplied ISendLogHelper.
 * Otherwise it builds a Camera1 capturer on the given id. Which capturer field is set decides
 * every later call, through usingCamera1. The front and back ids found at construction are the
 * targets of switchCamera, and getVideoCapturer returns whichever capturer was built.
 */
package fit.cure.android.twilio;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;

import androidx.annotation.NonNull;

import com.twilio.video.Camera2Capturer;
import com.twilio.video.CameraCapturer;
import com.twilio.video.VideoCapturer;

import tvi.webrtc.Camera1Enumerator;
import tvi.webrtc.Camera2Enumerator;

public class CameraCapturerCompat {
    private static final String TAG = "CameraCapturerCompat";
    private Camera1Enumerator camera1Enumerator;
    private CameraCapturer camera1Capturer;
    private CameraManager cameraManager;
    private Camera2Enumerator camera2Enumerator;
    private Camera2Capturer camera2Capturer;
    private String frontCameraId;
    private String backCameraId;
    /**
     * On the Camera2 path cameraId is not used: the capturer opens the front camera, or the back
     * one when no supported front camera was found.
     */
    public CameraCapturerCompat(Context context, @NonNull String cameraId, ISendLogHelper sendLogHelper) {
        // isLollipopApiSupported always returns true, so Camera2Capturer.isSupported alone chooses
        // the path.
        if (Camera2Capturer.isSupported(context) && isLollipopApiSupported()) {
            // cameraManager must be set before setCameraPairs runs, because its support check
            // reads camera characteristics through it.
            cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            setCameraPairs(context);
            // The listener only logs: errors go through LogEvent.setError, and the other callbacks
            // through setDebugMessage.
            Camera2Capturer.Listener listener = new Camera2Capturer.Listener() {
                @Override
                public void onFirstFrameAvailable() {
                    LogEvent log = new LogEvent();
                    log.setDebugMessage("onFirstFrameAvailable");
                    sendLogHelper.sendLog(log);
                }

                @Override
                public void onCameraSwitched(@NonNull String newCameraId) {
                    LogEvent log = new LogEvent();
                    log.setDebugMessage("onCameraSwitched: newCameraId = " + newCameraId);
                    sendLogHelper.sendLog(log);
                }

                @Override
                public void onError(@NonNull Camera2Capturer.Exception exception) {
                    LogEvent log = new LogEvent();
                    log.setError("CameraCapturerCompat onError = " + exception.toString());
                    sendLogHelper.sendLog(log);
                }
            };
            camera2Capturer = new Camera2Capturer(context, frontCameraId != null ? frontCameraId : backCameraId, listener);
            camera2Enumerator = new Camera2Enumerator(context);
        } else {
            // setCameraPairs reads Camera2 characteristics, so the camera1 enumerator names the
            // front and back cameras here.
            camera1Enumerator = new Camera1Enumerator();
            // Each facing keeps the last matching name in enumeration order, and no support filter
            // applies on this path.
            for (String name : camera1Enumerator.getDeviceNames()) {
                if (camera1Enumerator.isFrontFacing(name)) {
                    frontCameraId = name;
                }
                if (camera1Enumerator.isBackFacing(name)) {
                    backCameraId = name;
                }
            }
            // Only this path sets camera1Capturer, and that field is what usingCamera1 checks.
            camera1Capturer = new CameraCapturer(context, cameraId, null);
        }

    }

    /**
     * Switches to the opposite facing. The target ids come from setCameraPairs, or on the camera1
     * path from the camera1 enumerator.
     */
    public void switchCamera() {
        // Example: on the camera1 path built with a back camera id, the first call moves to
        // frontCameraId and the next call moves back to backCameraId.
        if (usingCamera1()) {
            if (camera1Enumerator.isFrontFacing(camera1Capturer.getCameraId())) {
                camera1Capturer.switchCamera(backCameraId);
            } else {
                camera1Capturer.switchCamera(frontCameraId);
            }
        } else {
            // The current id is tested with the enumerator built in the constructor, while the
            // target ids come from setCameraPairs.
            if (camera2Enumerator.isFrontFacing(camera2Capturer.getCameraId())) {
                camera2Capturer.switchCamera(backCameraId);
            } else {
                camera2Capturer.switchCamera(frontCameraId);
            }
        }
    }

    /**
     * @return return true if the current camera is in the front and false if it is in the back
     */
    public boolean isFrontCamera() {
        if (usingCamera1()) {
            return camera1Enumerator.isFrontFacing(camera1Capturer.getCameraId());
        } else {
            return camera2Enumerator.isFrontFacing(camera2Capturer.getCameraId());
        }
    }

    public VideoCapturer getVideoCapturer() {
        if (usingCamera1())
            return camera1Capturer;
        else
            return camera2Capturer;
    }

    public interface ISendLogHelper {
        void sendLog(LogEvent log);
    }

    private boolean isLollipopApiSupported() {
        return true;
    }

    //region private

    private boolean usingCamera1() {
        // camera1Capturer is non-null exactly when the constructor took the camera1 path.
        return camera1Capturer != null;
    }

    private void setCameraPairs(Context context) {
        Camera2Enumerator camera2Enumerator = new Camera2Enumerator(context);
        // A later supported camera of the same facing overwrites an earlier one, so the last one
        // in enumeration order wins.
        for (String name : camera2Enumerator.getDeviceNames()) {
            if(isCameraIdSupported(name)) {
                if (camera2Enumerator.isFrontFacing(name)) {
                    frontCameraId = name;
                }
                if (camera2Enumerator.isBackFacing(name)) {
                    backCameraId = name;
                }
            }
        }
    }


    /**
     * A camera is supported if it can output ImageFormat.PRIVATE and, on android 10 and newer,
     * its sensor is neither monochrome nor near infrared.
     */
    private boolean isCameraIdSupported(String cameraId) {
        CameraCharacteristics characteristics;
        try {
            // Any failure while reading characteristics marks the camera unsupported, so
            // setCameraPairs skips it instead of throwing.
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // A camera without a stream configuration map counts as unable to output.
        boolean outputSupportedFor = map != null && map.isOutputSupportedFor(ImageFormat.PRIVATE);

        Integer rawColorFilter = characteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);
        // A missing arrangement becomes -1, which matches neither rejected value, so such a sensor
        // passes this check.
        int sensorRawColorFilterArrangement = rawColorFilter != null ? rawColorFilter : -1;

        boolean isColorFiltersArrangementsOk = true;
        // The monochrome and near infrared values are only checked from android 10, so older
        // devices skip this filter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if(sensorRawColorFilterArrangement == CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_MONO
                    || sensorRawColorFilterArrangement == CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_NIR) {
                isColorFiltersArrangementsOk = false;
            }
        }
        return (outputSupportedFor && isColorFiltersArrangementsOk);
    }

    //endregion


}
