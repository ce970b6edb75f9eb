package fit.cure.android;

public final class BuildConfig {
}
