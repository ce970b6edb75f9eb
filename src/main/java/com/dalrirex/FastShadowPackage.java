/*
 * Registers FastShadowViewManager with React Native's package mechanism. It contributes no native
 * modules and one view manager, built fresh on each createViewManagers call.
 */
package com.dalrirex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FastShadowPackage implements ReactPackage {
    public FastShadowPackage() {
    }

    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.asList(new FastShadowViewManager());
    }
}
