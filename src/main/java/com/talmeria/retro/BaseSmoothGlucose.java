package com.talmeria.retro;

/**
 * The smoothing filters' common face: RetroGlucose and SmoothGlucose hold their readings in native
 * code and return the smoothed values that an append changes.
 */
public abstract class BaseSmoothGlucose {
    public abstract int getLoadingLength();

    public abstract int getRefreshLength();

    public abstract String getBaseVersion();

    public abstract float[] append(float[] glucoses, float glucose);

    public abstract void clear();

    public abstract int getLength();
}
