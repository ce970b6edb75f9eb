/*
 * Commands the view manager forwards to the video view: connecting to and leaving a room, camera,
 * video and audio toggles, screen sharing with a supplied capturer, and room statistics.
 */
package fit.cure.android.twilio;

import com.facebook.react.bridge.ReactContext;
import com.twilio.video.ScreenCapturer;

public interface ITwilioMainView {
    void connectToRoomWrapper(String accessToken, String roomName);
    void disconnect();
    void switchCamera();
    void toggleVideo(boolean value);
    void toggleAudio(boolean value);
    void toggleScreenSharing(boolean enabling, ReactContext context, ScreenCapturer screenCapturer);
    void getRoomStatistics();
}
