package com.microtechmd.blecomm.parser;

/** Stand-in (see AidexXParser): one glucose reading, timeOffset in minutes since sensor start. */
public class AidexXHistoryEntity {
    private final int timeOffset;
    private final int glucose;
    private final int status;
    public final int isValid;

    public AidexXHistoryEntity(int timeOffset, int glucose, int status, int isValid) {
        this.timeOffset = timeOffset;
        this.glucose = glucose;
        this.status = status;
        this.isValid = isValid;
    }

    public int getTimeOffset() { return timeOffset; }
    public int getGlucose() { return glucose; }
    public int getStatus() { return status; }

    @Override
    public String toString() {
        return "History(" + timeOffset + ", " + glucose + ", " + status + ", " + isValid + ")";
    }
}
