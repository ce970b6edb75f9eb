/*
 * What react-native-branch's Gradle build writes into its BuildConfig (no Gradle runs here).
 */
package io.branch.rnbranch;

public final class BuildConfig {
    public static final String RNBRANCH_VERSION = "5.5.0";
}
