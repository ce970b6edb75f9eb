package com.microtechmd.blecomm.parser;

/** Stand-in (see AidexXParser): one calibration record. */
public class AidexXCalibrationEntity {
    private final int index;
    private final int timeOffset;
    private final int referenceGlucose;
    private final float cf;
    private final float offset;
    public final int isValid;

    public AidexXCalibrationEntity(int index, int timeOffset, int referenceGlucose, float cf, float offset, int isValid) {
        this.index = index;
        this.timeOffset = timeOffset;
        this.referenceGlucose = referenceGlucose;
        this.cf = cf;
        this.offset = offset;
        this.isValid = isValid;
    }

    public int getIndex() { return index; }
    public int getTimeOffset() { return timeOffset; }
    public int getReferenceGlucose() { return referenceGlucose; }
    public float getCf() { return cf; }
    public float getOffset() { return offset; }
}
