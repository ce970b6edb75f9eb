/*
 * Writes values through one SharedPreferencesModule and reads them through a second one built on
 * the same application, then checks removal and clearing. Every getter reports through the js
 * callback, so answers records each read in call order.
 */
package fit.cure.android.SharedPreferences;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.Callback;

import fit.cure.android.host.ReactHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesModuleTest {
    private final List<Object> answers = new ArrayList<>();
    private final Callback js = args -> answers.add(args[0]);

    private SharedPreferencesModule module() {
        // Each call builds a fresh ReactHost, so values that survive from one call to the next
        // must come from storage, not from module fields.
        return new ReactHost(RuntimeEnvironment.getApplication()).add(new SharedPreferencesPackage()).module("SharedPreferences");
    }

    @Test
    public void valuesOutliveTheModuleUntilRemovedOrCleared() {
        SharedPreferencesModule first = module();
        first.setString("name", "Asha");
        first.setNumber("weight", 61.5f);
        first.setString("onboarded", "true");

        SharedPreferencesModule later = module();
        later.getString("name", js);
        later.getNumber("weight", js);
        later.getBoolean("onboarded", js);
        later.removeValue("name");
        later.getString("name", js);
        later.getNumber("weight", js);
        later.clearAll();
        later.getNumber("weight", js);
        later.getBoolean("onboarded", js);

        // After clearAll, getNumber answers -1f and getBoolean false; the null is getString after
        // removeValue, while weight still reads 61.5f until the clear.
        assertEquals(Arrays.asList("Asha", 61.5f, true, null, 61.5f, -1f, false), answers);
    }
}
