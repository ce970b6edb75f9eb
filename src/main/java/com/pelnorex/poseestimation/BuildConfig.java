package com.pelnorex.poseestimation;

public final class BuildConfig {
    public BuildConfig() {
    }
}
