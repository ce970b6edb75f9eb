/*
 * Lists the React Native packages that the app registers, which supply each library's native
 * modules and view managers; the host given at construction is kept in a field.
 */
package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;

import cl.json.RNSharePackage;
import com.dalrirex.FastShadowPackage;
import io.branch.rnbranch.RNBranchPackage;
import io.invertase.firebase.app.ReactNativeFirebaseAppPackage;
import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingPackage;

import java.util.ArrayList;
import java.util.Arrays;

/** The packages that React Native's autolinking finds among the app's libraries. */
public class PackageList {
    private final ReactNativeHost reactNativeHost;

    public PackageList(ReactNativeHost reactNativeHost) {
        this.reactNativeHost = reactNativeHost;
    }

    /**
     * Each call builds new package instances in a fresh mutable list, with the core
     * MainReactPackage first.
     */
    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>(Arrays.<ReactPackage>asList(
                new MainReactPackage(),
                new RNSharePackage(),
                new RNBranchPackage(),
                new ReactNativeFirebaseAppPackage(),
                new ReactNativeFirebaseMessagingPackage(),
                new FastShadowPackage()));
    }
}
