package com.microtechmd.blecomm.constant;

/** Stand-in (see com.microtechmd.blecomm.BleAdapter): operation codes of the transmitter's frames. */
public final class AidexXOperation {
    /** Advertisements reach the controller as operation 1. */
    public static final int ADVERTISE = 1;
    public static final int PAIR = 0x0101;
    public static final int UNPAIR = 0x0102;
    public static final int GET_START_TIME = 0x0201;
    public static final int SET_NEW_SENSOR = 0x0202;
    public static final int GET_HISTORY_RANGE = 0x0301;
    public static final int GET_HISTORIES = 0x0302;
    public static final int GET_HISTORIES_RAW = 0x0303;
    public static final int GET_CALIBRATION_RANGE = 0x0304;
    public static final int GET_CALIBRATION = 0x0305;
    public static final int SET_CALIBRATION = 0x0306;
    public static final int GET_BROADCAST_DATA = 0x0307;
    public static final int SET_DYNAMIC_MODE = 0x0401;
    public static final int SET_AUTO_UPDATE = 0x0402;
    public static final int AUTO_UPDATE_FULL_HISTORY = 0x0501;
    public static final int AUTO_UPDATE_CALIBRATION = 0x0502;
    public static final int AUTO_UPDATE_SENSOR_EXPIRED = 0x0503;
    public static final int GET_BOOT_VERSION = 0x0601;

    private AidexXOperation() {
    }
}
