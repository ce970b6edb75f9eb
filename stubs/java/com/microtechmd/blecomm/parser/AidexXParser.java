package com.microtechmd.blecomm.parser;

import com.microtechmd.blecomm.controller.BleControllerInfo;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the transmitter library's parser (see com.microtechmd.blecomm.BleAdapter). It reads
 * this byte layout, all numbers little-endian:
 * <pre>
 * advertisement  type u8 | flags u8 | sn 10 ASCII | broadcast
 * broadcast      abstract | count u8 | count x history, newest first
 * abstract       timeOffset u16 | status u8 | calTemp u8 | trend s8 | calIndex u16     (7 bytes)
 * history        timeOffset u16 | glucose s16 (mg/dL) | status u8 | isValid u8      (6 bytes)
 * histories      n x history
 * raw history    timeOffset u16 | i1 s16 | i2 s16 | vc s16 (hundredths) | isValid u8 (9 bytes)
 * instant        abstract | history
 * calibration    index u16 | timeOffset u16 | referenceGlucose u16 | cf s16 | offset s16
 *                (hundredths) | isValid u8                                            (11 bytes)
 * </pre>
 */
public final class AidexXParser {
    private static final byte[] KEY = "blecomm-aes-key!".getBytes(StandardCharsets.US_ASCII);

    private AidexXParser() {
    }

    static int u16(byte[] b, int i) {
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8;
    }

    static int s16(byte[] b, int i) {
        return (short) u16(b, i);
    }

    public static BleControllerInfo getControllerInfo(String address, int rssi, byte[] data) {
        if (data == null || data.length < 12) return null;
        String sn = new String(data, 2, 10, StandardCharsets.US_ASCII);
        byte[] params = new byte[data.length - 12];
        System.arraycopy(data, 12, params, 0, params.length);
        return new BleControllerInfo(address, "AiDEX X-" + sn, sn, rssi, data[0] & 0xff, data[1] & 0xff, params);
    }

    private static AidexXAbstractEntity abstractAt(byte[] b, int i) {
        return new AidexXAbstractEntity(u16(b, i), b[i + 2] & 0xff, b[i + 3] & 0xff, b[i + 4], u16(b, i + 5));
    }

    private static AidexXHistoryEntity historyAt(byte[] b, int i) {
        return new AidexXHistoryEntity(u16(b, i), s16(b, i + 2), b[i + 4] & 0xff, b[i + 5] & 0xff);
    }

    public static AidexXBroadcastEntity getBroadcast(byte[] data) {
        if (data == null || data.length < 8) return null;
        int count = data[7] & 0xff;
        if (data.length < 8 + 6 * count) return null;
        List<AidexXHistoryEntity> list = new ArrayList<>();
        for (int k = 0; k < count; k++) list.add(historyAt(data, 8 + 6 * k));
        return new AidexXBroadcastEntity(abstractAt(data, 0), list);
    }

    public static List<AidexXHistoryEntity> getHistories(byte[] data) {
        List<AidexXHistoryEntity> list = new ArrayList<>();
        for (int i = 0; data != null && i + 6 <= data.length; i += 6) list.add(historyAt(data, i));
        return list;
    }

    public static List<AidexXRawHistoryEntity> getRawHistory(byte[] data) {
        List<AidexXRawHistoryEntity> list = new ArrayList<>();
        for (int i = 0; data != null && i + 9 <= data.length; i += 9) {
            list.add(new AidexXRawHistoryEntity(u16(data, i), s16(data, i + 2) / 100f, s16(data, i + 4) / 100f,
                    s16(data, i + 6) / 100f, data[i + 8] & 0xff));
        }
        return list;
    }

    public static AidexXInstantHistoryEntity getAidexXInstantHistory(byte[] data) {
        if (data == null || data.length < 13) return null;
        return new AidexXInstantHistoryEntity(abstractAt(data, 0), historyAt(data, 7));
    }

    public static List<AidexXCalibrationEntity> getAidexXCalibration(byte[] data) {
        List<AidexXCalibrationEntity> list = new ArrayList<>();
        for (int i = 0; data != null && i + 11 <= data.length; i += 11) {
            list.add(new AidexXCalibrationEntity(u16(data, i), u16(data, i + 2), u16(data, i + 4),
                    s16(data, i + 6) / 100f, s16(data, i + 8) / 100f, data[i + 10] & 0xff));
        }
        return list;
    }

    /** AES/ECB/PKCS5 with the library's key; null when the bytes do not decrypt. */
    public static byte[] aesDecrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
