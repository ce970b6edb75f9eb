/* Stand-in for the AILink SDK's formatting helpers. */
package com.normevik.bluetoothlib.utils;

public final class BleDensityUtil {
    private static final BleDensityUtil INSTANCE = new BleDensityUtil();

    private BleDensityUtil() {}

    public static BleDensityUtil getInstance() {
        return INSTANCE;
    }

    /** The bytes as ASCII characters, stopping at the first zero byte. */
    public String getAsciiString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (b == 0) {
                break;
            }
            sb.append((char) (b & 0x7f));
        }
        return sb.toString();
    }

    /** Each byte as two upper-case hex digits, with no separator. */
    public String byte2HexStr(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /** The number padded with leading zeros to the given count of digits. */
    public String holdNumber(int value, int digits) {
        return String.format("%0" + digits + "d", value);
    }
}
