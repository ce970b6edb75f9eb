package com.microtechmd.blecomm.parser;

/** Stand-in (see AidexXParser): one raw sensor record. */
public class AidexXRawHistoryEntity {
    private final int timeOffset;
    private final Float i1;
    private final Float i2;
    private final Float vc;
    public final int isValid;

    public AidexXRawHistoryEntity(int timeOffset, Float i1, Float i2, Float vc, int isValid) {
        this.timeOffset = timeOffset;
        this.i1 = i1;
        this.i2 = i2;
        this.vc = vc;
        this.isValid = isValid;
    }

    public int getTimeOffset() { return timeOffset; }
    public Float getI1() { return i1; }
    public Float getI2() { return i2; }
    public Float getVc() { return vc; }
}
