/*
 * Registers VixxaCgmModule with React Native: createNativeModules builds a fresh module with the
 * given context on each call, and createViewManagers returns an empty list, so the package adds no
 * native views.
 */
package fit.cure.android.linxCgm;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VixxaCgmPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new VixxaCgmModule(reactContext));
    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // Không có view nào cần custom, trả về danh sách rỗng
    return Collections.emptyList();
  }
}
