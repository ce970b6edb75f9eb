/*
 * Holds one call-side log record as a Gson-mapped object whose fields carry the JSON key names
 * given in @SerializedName. The timestamp is filled with the creation time in milliseconds, and
 * every other field starts as null until its setter is called. The static getNetworkQualityNumber
 * turns Twilio's NetworkQualityLevel enum into a plain integer for the network quality fields or
 * for any other caller.
 */
package fit.cure.android.twilio;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.twilio.video.NetworkQualityLevel;

import java.util.Date;

/**
 * Fields use boxed types (Long, Boolean, Integer), so a field that was never set stays null rather
 * than defaulting to false or 0. Gson leaves null fields out of its output unless the Gson
 * instance is built with serializeNulls.
 */
public class LogEvent {
    @SerializedName("timestamp")
    @Expose
    private Long timestamp = new Date().getTime();


    @SerializedName("debugMessage")
    @Expose
    private String debugMessage;

    @SerializedName("switchCamera")
    @Expose
    private String switchCamera;

    @SerializedName("localMemberIdentity")
    @Expose
    private String localMemberIdentity;


    @SerializedName("remoteMemberIdentity")
    @Expose
    private String remoteMemberIdentity;

    @SerializedName("localMemberConnection")
    @Expose
    private String localMemberConnection;

    @SerializedName("remoteMemberConnection")
    @Expose
    private String remoteMemberConnection;

    @SerializedName("bluetooth")
    @Expose
    private Boolean bluetooth;

    @SerializedName("audioDevice")
    @Expose
    private String audioDevice;

    @SerializedName("wiredHeadset")
    @Expose
    private Boolean wiredHeadset;


    @SerializedName("video")
    @Expose
    private Boolean video;

    @SerializedName("audio")
    @Expose
    private Boolean audio;

    /**
     * Like every other field, this stays null when unset, which keeps an unmeasured level apart
     * from a measured level of 0.
     */
    @SerializedName("localNetworkQualityLevel")
    @Expose
    private Integer localNetworkQualityLevel;

    @SerializedName("remoteNetworkQualityLevel")
    @Expose
    private Integer remoteNetworkQualityLevel;

    @SerializedName("packetloss")
    @Expose
    private Boolean packetloss;

    @SerializedName("poorNetwork")
    @Expose
    private Boolean poorNetwork;

    @SerializedName("showNetworkQualityBad")
    @Expose
    private Boolean showNetworkQualityBad;


    @SerializedName("audioFocus")
    @Expose
    private Integer audioFocus;

    @SerializedName("error")
    @Expose
    private String error;

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }


    public String getDebugMessage() {
        return debugMessage;
    }

    public void setDebugMessage(String debugMessage) {
        this.debugMessage = debugMessage;
    }

    public String getLocalMemberIdentity() {
        return localMemberIdentity;
    }

    public void setLocalMemberIdentity(String localMemberIdentity) {
        this.localMemberIdentity = localMemberIdentity;
    }

    public String getRemoteMemberIdentity() {
        return remoteMemberIdentity;
    }

    public void setRemoteMemberIdentity(String remoteMemberIdentity) {
        this.remoteMemberIdentity = remoteMemberIdentity;
    }

    public String getLocalMemberConnection() {
        return localMemberConnection;
    }

    public void setLocalMemberConnection(String localMemberConnection) {
        this.localMemberConnection = localMemberConnection;
    }

    public String getRemoteMemberConnection() {
        return remoteMemberConnection;
    }

    public void setRemoteMemberConnection(String remoteMemberConnection) {
        this.remoteMemberConnection = remoteMemberConnection;
    }

    public Boolean getBluetooth() {
        return bluetooth;
    }

    public void setBluetooth(Boolean bluetooth) {
        this.bluetooth = bluetooth;
    }

    public String getAudioDevice() {
        return audioDevice;
    }

    public void setAudioDevice(String audioDevice) {
        this.audioDevice = audioDevice;
    }

    public Boolean getWiredHeadset() {
        return wiredHeadset;
    }

    public void setWiredHeadset(Boolean wiredHeadset) {
        this.wiredHeadset = wiredHeadset;
    }

    public Boolean getVideo() {
        return video;
    }

    public void setVideo(Boolean video) {
        this.video = video;
    }

    public Boolean getAudio() {
        return audio;
    }

    public void setAudio(Boolean audio) {
        this.audio = audio;
    }

    public Integer getLocalNetworkQualityLevel() {
        return localNetworkQualityLevel;
    }

    public void setLocalNetworkQualityLevel(Integer localNetworkQualityLevel) {
        this.localNetworkQualityLevel = localNetworkQualityLevel;
    }

    public Integer getRemoteNetworkQualityLevel() {
        return remoteNetworkQualityLevel;
    }

    public void setRemoteNetworkQualityLevel(Integer remoteNetworkQualityLevel) {
        this.remoteNetworkQualityLevel = remoteNetworkQualityLevel;
    }

    public Boolean getPacketloss() {
        return packetloss;
    }

    public void setPacketloss(Boolean packetloss) {
        this.packetloss = packetloss;
    }

    public Boolean getPoorNetwork() {
        return poorNetwork;
    }

    public void setPoorNetwork(Boolean poorNetwork) {
        this.poorNetwork = poorNetwork;
    }

    public Boolean getShowNetworkQualityBad() {
        return showNetworkQualityBad;
    }

    public void setShowNetworkQualityBad(Boolean showNetworkQualityBad) {
        this.showNetworkQualityBad = showNetworkQualityBad;
    }

    public Integer getAudioFocus() {
        return audioFocus;
    }

    public void setAudioFocus(Integer audioFocus) {
        this.audioFocus = audioFocus;
    }

    public String getSwitchCamera() {
        return switchCamera;
    }

    public void setSwitchCamera(String switchCamera) {
        this.switchCamera = switchCamera;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * Maps each quality constant to its level digit, so NETWORK_QUALITY_LEVEL_THREE gives 3 and
     * the results range from 0 to 5. Passing null throws NullPointerException, because a Java
     * switch on a null enum reference throws before any case is tested.
     */
    public static int getNetworkQualityNumber(NetworkQualityLevel qualityLevel){
        int number;
        switch (qualityLevel) {
            case NETWORK_QUALITY_LEVEL_ZERO:
                number = 0;
                break;
            case NETWORK_QUALITY_LEVEL_ONE:
                number = 1;
                break;
            case NETWORK_QUALITY_LEVEL_TWO:
                number = 2;
                break;
            case NETWORK_QUALITY_LEVEL_THREE:
                number = 3;
                break;
            case NETWORK_QUALITY_LEVEL_FOUR:
                number = 4;
                break;
            case NETWORK_QUALITY_LEVEL_FIVE:
                number = 5;
                break;
            // UNKNOWN falls through into default, so it and any constant not listed here both give
            // -1, a value outside the 0 to 5 range.
            case NETWORK_QUALITY_LEVEL_UNKNOWN:
            default:
                number = -1;
        }
        return number;
    }
}
