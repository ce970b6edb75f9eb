/*
 * Receives Twilio stats callbacks and passes a short summary to JavaScript. onStats reads only the
 * first report in the list and turns it into a WritableMap with the room name, the local identity,
 * and packet counts from the first local audio track and the first local video track. It then
 * emits that map as "onSendRoomStats", addressed to the tracking view's id.
 */
package fit.cure.android.twilio;

import android.view.View;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.twilio.video.StatsListener;
import com.twilio.video.StatsReport;

import java.util.List;

public final class RoomStatsListener implements StatsListener {

    private String connectedRoomName;
    private RCTEventEmitter eventEmitter;
    private View viewAttachedToRoomStatsListener;
    private String localParticipantIdentity;

    /**
     * Leaves every field null. A non-empty onStats call then needs eventEmitter and the tracking
     * view, which only the four-argument constructor sets.
     */
    public RoomStatsListener(){
    }

    public RoomStatsListener(String roomName,String localParticipantIdentity, RCTEventEmitter eventEmitter, View trackingView) {
        this.connectedRoomName = roomName;
        this.eventEmitter = eventEmitter;
        this.viewAttachedToRoomStatsListener = trackingView;
        this.localParticipantIdentity = localParticipantIdentity;
    }

    @Override
    public void onStats(List<StatsReport> list) {
        // An empty list emits nothing. When there are several reports, only the first is reported.
        if(!list.isEmpty()) {
            WritableMap data = getWritableMapForRoomStats(list.get(0));
            eventEmitter.receiveEvent(viewAttachedToRoomStatsListener.getId(), "onSendRoomStats", data);
        }
    }

    private WritableMap getWritableMapForRoomStats(StatsReport report) {
        WritableMap map = new WritableNativeMap();
        map.putString(TwilioWrapperView.LogEventConstants.ROOM_NAME, connectedRoomName);
        map.putString(TwilioWrapperView.LogEventConstants.PARTICIPANT_IDENTITY, localParticipantIdentity);
        // audio stats
        if (!report.getLocalAudioTrackStats().isEmpty()) {
            map.putDouble(TwilioWrapperView.LogEventConstants.LOCAL_AUDIO_PACKETS_SENT,report.getLocalAudioTrackStats().get(0).packetsSent);
            map.putDouble(TwilioWrapperView.LogEventConstants.LOCAL_AUDIO_PACKETS_LOST,report.getLocalAudioTrackStats().get(0).packetsLost);
        }
        // video stats
        if (!report.getLocalVideoTrackStats().isEmpty()) {
            map.putDouble(TwilioWrapperView.LogEventConstants.LOCAL_VIDEO_PACKETS_SENT,report.getLocalVideoTrackStats().get(0).packetsSent);
            map.putDouble(TwilioWrapperView.LogEventConstants.LOCAL_VIDEO_PACKETS_LOST,report.getLocalVideoTrackStats().get(0).packetsLost);
        }
        return map;
    }
}
