package com.dalrirex;

public final class BuildConfig {
    public BuildConfig() {
    }
}
