/*
 * Fills the Robolectric app's cache directory with a nested file and a top-level file, calls
 * clearAppCache on the module from RNCacheHelperPackage, and checks that the files and the
 * subdirectory are gone.
 */
package fit.cure.android.utils;

import static org.junit.Assert.assertFalse;

import java.io.File;

import fit.cure.android.host.ReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RNCacheHelperModuleTest {

    @Test
    public void clearAppCacheDeletesNestedCacheFiles() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File nested = new File(cache, "images/thumbs");
        nested.mkdirs();
        File image = new File(nested, "a.jpg");
        image.createNewFile();
        File top = new File(cache, "http.tmp");
        top.createNewFile();

        ReactHost host = new ReactHost(RuntimeEnvironment.getApplication()).add(new RNCacheHelperPackage());
        // The module is looked up by its JS name and called directly; only what the cache
        // directory held is checked, not the directory itself.
        host.<RNCacheHelperModule>module("RNCacheHelperModule").clearAppCache();

        assertFalse(image.exists());
        assertFalse(new File(cache, "images").exists());
        assertFalse(top.exists());
    }
}
