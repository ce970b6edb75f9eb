/*
 * Starts a ReactHost over the Robolectric test application and checks that its module map holds
 * seven expected module names.
 */
package fit.cure.android;

import static org.junit.Assert.assertTrue;

import fit.cure.android.host.ReactHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start builds the storage, device and utility modules that MainApplication registers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceModulesStartTest {

    @Test
    public void theStartListsTheStorageDeviceAndUtilityModules() throws Exception {
        ReactHost host = new ReactHost(RuntimeEnvironment.getApplication()).start();
        // containsAll tolerates extra modules, so this fails only when one of these names is
        // missing, not when other packages add modules.
        assertTrue(host.modules.keySet().containsAll(List.of("SharedPreferences", "RNOrientation", "CFEventManager",
                "UtilityModule", "RNCacheHelperModule", "ContactsWrapper", "CallKeepHelperModule")));
    }
}
