package com.microtechmd.blecomm.controller;

import com.microtechmd.blecomm.constant.AidexXOperation;

/**
 * Stand-in (see com.microtechmd.blecomm.BleAdapter): the AiDEX X transmitter's commands. Indexes
 * and values go out as u16 little-endian parameters.
 */
public class AidexXController extends BleControllerProxy {

    public AidexXController(BleControllerInfo info) {
        super(info);
    }

    public static AidexXController getInstance(BleControllerInfo info) {
        AidexXController controller = new AidexXController(info);
        if (info != null) {
            controller.setNativePaired((info.flags & 1) != 0);
            controller.setProductionExpire((info.flags & 2) != 0);
        }
        return controller;
    }

    private static byte[] u16(int... values) {
        byte[] out = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            out[2 * i] = (byte) values[i];
            out[2 * i + 1] = (byte) (values[i] >> 8);
        }
        return out;
    }

    /** The pairing reply's payload after its state byte is the key. */
    @Override
    protected void onReply(int operation, boolean success, byte[] data) {
        if (operation == AidexXOperation.PAIR && success && data != null && data.length > 1) {
            byte[] key = new byte[data.length - 1];
            System.arraycopy(data, 1, key, 0, key.length);
            setKey(key);
        }
    }

    public void pair() { send(AidexXOperation.PAIR, null); }
    public void unpair() { send(AidexXOperation.UNPAIR, null); }
    public void newSensor() { send(AidexXOperation.SET_NEW_SENSOR, null); }
    public int getStartTime() { send(AidexXOperation.GET_START_TIME, null); return AidexXOperation.GET_START_TIME; }
    public int getBroadcastData() { send(AidexXOperation.GET_BROADCAST_DATA, null); return AidexXOperation.GET_BROADCAST_DATA; }
    public void getHistoryRange() { send(AidexXOperation.GET_HISTORY_RANGE, null); }
    public void getHistories(int index) { send(AidexXOperation.GET_HISTORIES, u16(index)); }
    public void getRawHistories(int index) { send(AidexXOperation.GET_HISTORIES_RAW, u16(index)); }
    public void getCalibrationRange() { send(AidexXOperation.GET_CALIBRATION_RANGE, null); }
    public void getCalibration(int index) { send(AidexXOperation.GET_CALIBRATION, u16(index)); }
    public void calibration(int glucose, int timeOffset) { send(AidexXOperation.SET_CALIBRATION, u16(glucose, timeOffset)); }
    public void setDynamicMode(int mode) { send(AidexXOperation.SET_DYNAMIC_MODE, u16(mode)); }
    public void setAutoUpdate() { send(AidexXOperation.SET_AUTO_UPDATE, null); }
    public void getBootVersion() { send(AidexXOperation.GET_BOOT_VERSION, null); }
}
