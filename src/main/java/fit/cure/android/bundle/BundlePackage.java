/*
 * Registers BundleDownloader with React Native and contributes no view managers. One
 * SplitInstallManager is created per package from the given Context and handed to every
 * BundleDownloader that createNativeModules builds.
 */
package fit.cure.android.bundle;

import android.content.Context;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BundlePackage implements ReactPackage {

  private SplitInstallManager installManager;

  public BundlePackage(Context context) {
    // Created once here and shared by every module this package creates.
    installManager = SplitInstallManagerFactory.create(context);
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactApplicationContext) {
    BundleDownloader bundleDownloader = new BundleDownloader(reactApplicationContext);
    // Must happen before JavaScript can call the module, since its methods dereference
    // installManager without a null check.
    bundleDownloader.setInstallManager(installManager);
    return Arrays.asList(bundleDownloader);
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
    return Collections.emptyList();
  }

}
