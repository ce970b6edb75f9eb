/*
 * Sets up the Android application process for a React Native app. It builds one React Native host
 * from the autolinked packages plus a hand-added list, and initialises the native loader, payment,
 * Firebase, deep-link, notification and sync SDKs before the framework's own onCreate runs. After
 * that it loads the new-architecture entry point. It installs SplitCompat when the base context is
 * attached so that feature modules downloaded later by SplitInstallActivity can be used. It also
 * changes how broadcast receivers are registered on newer Android versions and supplies the file
 * provider authority that the share library asks for through ShareApplication.
 */
package fit.cure.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.multidex.MultiDexApplication;

import cl.json.ShareApplication;

import com.cfdatalake.DatalakeSyncWorkManager;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.soloader.SoLoader;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.valdano.intent.sdk.api.PhonePe;
import com.pelnorex.poseestimation.RNPoseEstimationPackage;

import fit.cure.android.SharedPreferences.SharedPreferencesPackage;
import fit.cure.android.abottCgm.RNAbottCgmPackage;
import fit.cure.android.amazonpay.AmazonPayPackage;
import fit.cure.android.bundle.BundlePackage;
import fit.cure.android.callkeephelper.CallKeepHelperPackage;
import fit.cure.android.checkoutFrame.CheckoutFramesPackage;
import fit.cure.android.checkoutFrame.CheckoutFramesPackageWebview;
import fit.cure.android.contactswrapper.ContactsWrapperPackage;
import fit.cure.android.faceBasedVitals.RCTRppgCameraPackage;
import fit.cure.android.general.GeneralEventPackage;
import fit.cure.android.googlecast.ChromeCastPackage;
import fit.cure.android.inappreview.InAppReviewPackage;
import fit.cure.android.linxCgm.VixxaCgmPackage;
import fit.cure.android.locationSettings.LocationSettingsPackage;
import fit.cure.android.musiccontrol.MusicControl;
import fit.cure.android.notification.CurefitNotificationManager;
import fit.cure.android.notification.CurefitNotificationPackage;
import fit.cure.android.orientation.RNOrientationPackage;
import fit.cure.android.phonepe.PhonePePackage;
import fit.cure.android.sleepAPI.SleepPackage;
import fit.cure.android.twilio.TwilioPackage;
import fit.cure.android.utils.RNCacheHelperPackage;
import fit.cure.android.utils.UtilityPackage;
import fit.cure.android.weighingScale.WeighingScalePackage;

import io.branch.rnbranch.RNBranchModule;

import java.util.List;

public class MainApplication extends MultiDexApplication implements ReactApplication, ShareApplication {

    /**
     * A single host instance is kept for the life of the application and returned by
     * getReactNativeHost, so every caller gets the same React Native configuration.
     */
    private final ReactNativeHost mReactNativeHost =
            new DefaultReactNativeHost(this) {
                @Override
                public boolean getUseDeveloperSupport() {
                    // Returns false in every build, so developer tooling such as the dev menu and
                    // loading from a dev server is not used.
                    return false;
                }

                @Override
                protected List<ReactPackage> getPackages() {
                    // The autolinked list is used as the starting point, and each manual package
                    // is appended to that same list, which is then returned.
                    @SuppressWarnings("UnnecessaryLocalVariable")
                    List<ReactPackage> packages = new PackageList(this).getPackages();
                    // Packages that cannot be autolinked are added manually here.
                    packages.add(new PhonePePackage());
                    packages.add(new MusicControl());
                    packages.add(new ContactsWrapperPackage());
                    packages.add(new RNOrientationPackage());
                    packages.add(new SharedPreferencesPackage());
                    packages.add(new GeneralEventPackage());
                    packages.add(new LocationSettingsPackage());
                    packages.add(new TwilioPackage());
                    // This is the only package constructed with a context, and it gets the
                    // application context, which already exists when the host builds its packages.
                    packages.add(new BundlePackage(getApplicationContext()));
                    packages.add(new UtilityPackage());
                    packages.add(new ChromeCastPackage());
                    packages.add(new AmazonPayPackage());
                    packages.add(new CurefitNotificationPackage());
                    packages.add(new RNPoseEstimationPackage());
                    packages.add(new CheckoutFramesPackage());
                    packages.add(new CheckoutFramesPackageWebview());
                    packages.add(new RNAbottCgmPackage());
                    packages.add(new SleepPackage());
                    packages.add(new RNCacheHelperPackage());
                    packages.add(new RCTRppgCameraPackage());
                    packages.add(new CallKeepHelperPackage());
                    packages.add(new WeighingScalePackage());
                    packages.add(new InAppReviewPackage());
                    packages.add(new VixxaCgmPackage());
                    return packages;
                }

                @Override
                protected String getJSMainModuleName() {
                    // Name of the JS entry module that the host asks the bundle to run.
                    return "index";
                }

                @Override
                protected Boolean isHermesEnabled() {
                    // Selects Hermes as the JS engine; the value is a boxed Boolean to match the
                    // overridden signature.
                    return true;
                }

                @Override
                protected boolean isNewArchEnabled() {
                    // Turns on the host's new-architecture path; it works together with the entry
                    // point loaded at the end of onCreate.
                    return true;
                }
            };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must come after super.attachBaseContext because SplitCompat needs the base context. It
        // makes the code and resources of feature modules installed at runtime reachable by the
        // app.
        SplitCompat.install(this);
    }

    // Only apply new behavior when app and device target sdk versions are all >= API 34
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Both the device API level and the app's target SDK must be at least 34
        // (UPSIDE_DOWN_CAKE). Only then is the three-argument overload called with
        // RECEIVER_EXPORTED; otherwise the plain two-argument overload is used. Only the
        // two-argument registerReceiver signature is overridden here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && this.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return super.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            return super.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onCreate() {
        // The theme is set first so that anything created during the initialisation below picks up
        // the app theme.
        setTheme(R.style.AppTheme);
        // SoLoader has to be ready before React Native loads its native libraries; the false
        // argument turns off native exopackage loading.
        SoLoader.init(this, false);
        PhonePe.init(this);
        // FirebaseApp is initialised before FirebaseMessaging.getInstance is called below, since
        // that call needs the default Firebase app to exist.
        FirebaseApp.initializeApp(this);
        RNBranchModule.getAutoInstance(this);
        CurefitNotificationManager.setNotificationChannel(this);
        // Enables export of message delivery metrics to BigQuery for this installation.
        FirebaseMessaging.getInstance().setDeliveryMetricsExportToBigQuery(true);
        DatalakeSyncWorkManager.initializeDatalakeSyncWorkManager(this);
        super.onCreate();
        // Runs after super.onCreate; the positional flags enable TurboModules and leave Fabric and
        // bridgeless mode off.
        DefaultNewArchitectureEntryPoint.load(true, false, false);
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public String getFileProviderAuthority() {
        // Required by react-native-share. Allows the plugin to create Uri.
        return "fit.sugar.android.file.provider";
    }
}
