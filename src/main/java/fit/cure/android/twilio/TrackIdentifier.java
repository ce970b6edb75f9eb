/*
 * Pairs a participant identity with a video track id so that a remote preview can name which track
 * it shows. Both fields are public, so they can be changed directly as well as through the
 * setters.
 */
package fit.cure.android.twilio;

public class TrackIdentifier {
    public String participantIdentity;
    public String videoTrackId;

    public TrackIdentifier(String participantIdentity, String videoTrackId) {
        this.participantIdentity = participantIdentity;
        this.videoTrackId = videoTrackId;
    }

    public String getParticipantIdentity() {
        return participantIdentity;
    }

    public void setParticipantIdentity(String participantIdentity) {
        this.participantIdentity = participantIdentity;
    }

    public String getVideoTrackId() {
        return videoTrackId;
    }

    public void setVideoTrackId(String videoTrackId) {
        this.videoTrackId = videoTrackId;
    }
}
