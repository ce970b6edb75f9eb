package com.gardelor.RCTZeroconf;

public final class BuildConfig {
}
