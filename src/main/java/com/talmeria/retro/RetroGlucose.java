/*
 * Exposes a native smoothing routine through the BaseSmoothGlucose contract. Each instance is set
 * up by the native constructor and released by the native destructor at finalization. Length and
 * version queries forward to static native functions that all instances share.
 */
package com.talmeria.retro;

public class RetroGlucose extends BaseSmoothGlucose {

    protected long ptr;

    static {
        // Runs once when the class initializes, so the library is loaded before any native method
        // here can be called.
        System.loadLibrary("retro");
    }

    public RetroGlucose(int size) {
        constructor(size);
    }

    @Override
    protected void finalize() throws Throwable {
        destructor();
        super.finalize();
    }

    @Override
    public int getLoadingLength() {
        return loadingLength();
    }

    @Override
    public int getRefreshLength() {
        return refreshLength();
    }

    @Override
    public String getBaseVersion() {
        return getVersion();
    }

    public native void constructor(int size);
    public native void destructor();

    @Override
    public native float[] append(float[] glucoses, float glucose);
    @Override
    public native void clear();
    @Override
    public native int getLength();

    public static native void init(int window, int step);
    public static native void finalized();
    public static native String getVersion();
    public static native int loadingLength();
    public static native int refreshLength();

}
