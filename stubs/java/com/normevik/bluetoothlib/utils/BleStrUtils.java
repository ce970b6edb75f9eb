/* Stand-in for the AILink SDK's byte and string helpers. */
package com.normevik.bluetoothlib.utils;

import java.nio.charset.StandardCharsets;

public final class BleStrUtils {
    private BleStrUtils() {}

    /** "0A FF 01": each byte as two upper-case hex digits, separated by spaces. */
    public static String byte2HexStr(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /** A MAC address from six bytes sent least significant first. */
    public static String littleBytes2MacStr(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = bytes.length - 1; i >= 0; i--) {
            sb.append(String.format("%02X", bytes[i] & 0xff));
            if (i > 0) {
                sb.append(':');
            }
        }
        return sb.toString();
    }

    public static String convertUTF8ToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8).trim();
    }
}
