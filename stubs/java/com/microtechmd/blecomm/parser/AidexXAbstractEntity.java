package com.microtechmd.blecomm.parser;

/** Stand-in (see AidexXParser): the state part of a broadcast or push. */
public class AidexXAbstractEntity {
    private final int timeOffset;
    private final int status;
    private final int calTemp;
    /** Glucose trend in tenths of mg/dL per minute. */
    private final int trend;
    private final int calIndex;

    public AidexXAbstractEntity(int timeOffset, int status, int calTemp, int trend, int calIndex) {
        this.timeOffset = timeOffset;
        this.status = status;
        this.calTemp = calTemp;
        this.trend = trend;
        this.calIndex = calIndex;
    }

    public int getTimeOffset() { return timeOffset; }
    public int getStatus() { return status; }
    public int getCalTemp() { return calTemp; }
    public int getTrend() { return trend; }
    public int getCalIndex() { return calIndex; }
}
