package fit.cure.android.sleepAPI;

/**
 * One detected sleep segment: its start and end, in milliseconds since the epoch.
 */
public class Sleep {
    private final long startTimeStamp;
    private final long endTimeStamp;

    public Sleep(long startTimeStamp, long endTimeStamp) {
        this.startTimeStamp = startTimeStamp;
        this.endTimeStamp = endTimeStamp;
    }

    public long getStartTimeStamp() {
        return startTimeStamp;
    }

    public long getEndTimeStamp() {
        return endTimeStamp;
    }
}
