package com.eldanex.ailinkble;

public final class BuildConfig {
    public BuildConfig() {
    }
}
