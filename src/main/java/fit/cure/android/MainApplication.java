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
// Joins with issue 10: import com.pelnorex.poseestimation.RNPoseEstimationPackage;

// Joins with issue 3: import fit.cure.android.SharedPreferences.SharedPreferencesPackage;
// Joins with issue 7: import fit.cure.android.abottCgm.RNAbottCgmPackage;
// Joins with issue 6: import fit.cure.android.amazonpay.AmazonPayPackage;
// Joins with issue 4: import fit.cure.android.bundle.BundlePackage;
// Joins with issue 3: import fit.cure.android.callkeephelper.CallKeepHelperPackage;
// Joins with issue 6: import fit.cure.android.checkoutFrame.CheckoutFramesPackage;
// Joins with issue 6: import fit.cure.android.checkoutFrame.CheckoutFramesPackageWebview;
// Joins with issue 3: import fit.cure.android.contactswrapper.ContactsWrapperPackage;
// Joins with issue 11: import fit.cure.android.faceBasedVitals.RCTRppgCameraPackage;
// Joins with issue 3: import fit.cure.android.general.GeneralEventPackage;
// Joins with issue 13: import fit.cure.android.googlecast.ChromeCastPackage;
// Joins with issue 4: import fit.cure.android.inappreview.InAppReviewPackage;
import fit.cure.android.linxCgm.VixxaCgmPackage;
// Joins with issue 4: import fit.cure.android.locationSettings.LocationSettingsPackage;
// Joins with issue 3: import fit.cure.android.musiccontrol.MusicControl;
import fit.cure.android.notification.CurefitNotificationManager;
// Joins with issue 3: import fit.cure.android.notification.CurefitNotificationPackage;
// Joins with issue 3: import fit.cure.android.orientation.RNOrientationPackage;
// Joins with issue 6: import fit.cure.android.phonepe.PhonePePackage;
// Joins with issue 4: import fit.cure.android.sleepAPI.SleepPackage;
// Joins with issue 12: import fit.cure.android.twilio.TwilioPackage;
// Joins with issue 3: import fit.cure.android.utils.RNCacheHelperPackage;
// Joins with issue 3: import fit.cure.android.utils.UtilityPackage;
// Joins with issue 14: import fit.cure.android.weighingScale.WeighingScalePackage;

import io.branch.rnbranch.RNBranchModule;

import java.util.List;

public class MainApplication extends MultiDexApplication implements ReactApplication, ShareApplication {

    private final ReactNativeHost mReactNativeHost =
            new DefaultReactNativeHost(this) {
                @Override
                public boolean getUseDeveloperSupport() {
                    return false;
                }

                @Override
                protected List<ReactPackage> getPackages() {
                    @SuppressWarnings("UnnecessaryLocalVariable")
                    List<ReactPackage> packages = new PackageList(this).getPackages();
                    // Packages that cannot be autolinked are added manually here.
                    // Joins with issue 6: packages.add(new PhonePePackage());
                    // Joins with issue 3: packages.add(new MusicControl());
                    // Joins with issue 3: packages.add(new ContactsWrapperPackage());
                    // Joins with issue 3: packages.add(new RNOrientationPackage());
                    // Joins with issue 3: packages.add(new SharedPreferencesPackage());
                    // Joins with issue 3: packages.add(new GeneralEventPackage());
                    // Joins with issue 4: packages.add(new LocationSettingsPackage());
                    // Joins with issue 12: packages.add(new TwilioPackage());
                    // Joins with issue 4: packages.add(new BundlePackage(getApplicationContext()));
                    // Joins with issue 3: packages.add(new UtilityPackage());
                    // Joins with issue 13: packages.add(new ChromeCastPackage());
                    // Joins with issue 6: packages.add(new AmazonPayPackage());
                    // Joins with issue 3: packages.add(new CurefitNotificationPackage());
                    // Joins with issue 10: packages.add(new RNPoseEstimationPackage());
                    // Joins with issue 6: packages.add(new CheckoutFramesPackage());
                    // Joins with issue 6: packages.add(new CheckoutFramesPackageWebview());
                    // Joins with issue 7: packages.add(new RNAbottCgmPackage());
                    // Joins with issue 4: packages.add(new SleepPackage());
                    // Joins with issue 3: packages.add(new RNCacheHelperPackage());
                    // Joins with issue 11: packages.add(new RCTRppgCameraPackage());
                    // Joins with issue 3: packages.add(new CallKeepHelperPackage());
                    // Joins with issue 14: packages.add(new WeighingScalePackage());
                    // Joins with issue 4: packages.add(new InAppReviewPackage());
                    packages.add(new VixxaCgmPackage());
                    return packages;
                }

                @Override
                protected String getJSMainModuleName() {
                    return "index";
                }

                @Override
                protected Boolean isHermesEnabled() {
                    return true;
                }

                @Override
                protected boolean isNewArchEnabled() {
                    return true;
                }
            };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        SplitCompat.install(this);
    }

    // Only apply new behavior when app and device target sdk versions are all >= API 34
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && this.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return super.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            return super.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onCreate() {
        setTheme(R.style.AppTheme);
        SoLoader.init(this, false);
        PhonePe.init(this);
        FirebaseApp.initializeApp(this);
        RNBranchModule.getAutoInstance(this);
        CurefitNotificationManager.setNotificationChannel(this);
        FirebaseMessaging.getInstance().setDeliveryMetricsExportToBigQuery(true);
        DatalakeSyncWorkManager.initializeDatalakeSyncWorkManager(this);
        super.onCreate();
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
