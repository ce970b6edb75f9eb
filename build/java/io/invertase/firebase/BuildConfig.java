/*
 * What @react-native-firebase/app's Gradle build writes into its BuildConfig: the app's
 * firebase.json, which this app does not have (no Gradle runs here).
 */
package io.invertase.firebase;

public final class BuildConfig {
    public static final String FIREBASE_JSON_RAW = "{}";
}
