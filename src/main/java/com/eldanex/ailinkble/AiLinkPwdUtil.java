/*
 * Exposes byte-array encrypt and decrypt variants, keyed by flags, byte or int keys, cid, vid and
 * pid values or a MAC, plus a CRC32. Each one is a native method implemented in the AILinkBle-lib
 * library.
 */
package com.eldanex.ailinkble;

public class AiLinkPwdUtil {
    public static native byte[] encrypt(byte[] data, boolean flag);

    public static native byte[] decrypt(byte[] data, boolean flag);

    public static native byte[] encryptKey(byte[] data, byte[] key, boolean flag);

    public static native byte[] decryptKey(byte[] data, byte[] key, boolean flag);

    public static native byte[] encryptKeyInt(int[] key, byte[] data, boolean flag);

    public static native byte[] decryptKeyInt(int[] key, byte[] data, boolean flag);

    public static native long getCrc32(byte[] data);

    public static native byte[] encryptOrVid(byte[] data, boolean flag, int cid, int vid, int pid);

    public static native byte[] encryptAicare(byte[] data, boolean flag);

    public static native byte[] encryptAicareOrVid(int vid, int pid, byte[] data);

    public static native byte[] decryptOrVid(byte[] data, boolean flag, int cid, int vid, int pid);

    public static native byte[] mcuMacEncrypt(byte[] mac, byte[] data);

    public static native byte[] mcuMacEncryptKey(int value, byte[] mac, byte[] data);

    public static native byte[] mcuEncrypt(byte[] data, byte[] key, byte[] extra);

    public static native byte[] decryptBroadcast(int cid, int vid, int pid, byte[] data);

    public static native byte[] decryptLingYang(byte[] data);

    static {
        // Runs once at class initialization, before any native method can be called; a missing
        // library throws UnsatisfiedLinkError and the class fails to initialize.
        System.loadLibrary("AILinkBle-lib");
    }
}
