/*
 * Gives a second native-backed BaseSmoothGlucose. Its constructor and destructor are private, so
 * only this class starts and ends an instance's native side. Loading-length, refresh-length and
 * version answers come from static native calls and do not depend on the instance.
 */
package com.talmeria.retro;

public class SmoothGlucose extends BaseSmoothGlucose {

    protected long ptr;

    static {
        System.loadLibrary("retro");
    }

    public SmoothGlucose(int size) {
        constructor(size);
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs the native destructor first and then the superclass finalizer, only when the
        // garbage collector finalizes this object.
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

    private native void constructor(int size);
    private native void destructor();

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
