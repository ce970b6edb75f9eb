/*
 * Checks application startup under Robolectric. The manifest's MainApplication sets up Firebase,
 * MainActivity names the JavaScript component, and a started ReactHost holds modules and view
 * managers from the app's packages. A second test checks that the notification channel exists
 * without any explicit start call.
 */
package fit.cure.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import com.google.firebase.FirebaseApp;

import fit.cure.android.host.ReactHost;
import fit.cure.android.notification.CurefitNotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the application from the manifest, MainActivity, and every package of the app's
 * ReactNativeHost building its native modules and view managers. Run alone it prints their names.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void applicationStartsAndEveryPackageBuildsItsModules() throws Exception {
        // RuntimeEnvironment.getApplication() returns the application class named in the manifest,
        // so this cast fails if the manifest names another class.
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        assertNotNull(FirebaseApp.getInstance());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("CureFit", activity.getMainComponentName());

        ReactHost host = new ReactHost(application).start();
        // The counts and names only go to standard output; no assertion depends on them.
        System.out.println("Native modules (" + host.modules.size() + "): " + host.modules.keySet());
        System.out.println("View managers (" + host.viewManagers.size() + "): " + host.viewManagers.keySet());
        assertTrue(host.modules.containsKey("RNBranch"));
        assertTrue(host.modules.containsKey("RNFBMessagingModule"));
        assertTrue(host.viewManagers.containsKey("RCTView"));
    }

    @Test
    public void notificationChannelExistsAfterStart() {
        // Nothing but creating the application runs before this, so the channel has to be created
        // during application startup.
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        NotificationManager manager = application.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(CurefitNotificationManager.CHANNEL_ID));
    }
}
