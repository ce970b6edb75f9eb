/*
 * Eagerly created singleton that interprets the results of a permission request.
 */
package fit.cure.android.locationSettings;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.Set;

public class PermissionUtils {
  private static PermissionUtils ourInstance = new PermissionUtils();

  public static PermissionUtils getInstance() {
    return ourInstance;
  }

  private PermissionUtils() {
  }

  private Set permissionIdSet = new HashSet();

  /**
   * Returns true at the first granted entry and false for an empty array; for example, results of
   * denied then granted give true.
   */
  public boolean validateGrantResults(Activity activity, String[] permissions, int[] grantResults) {

    boolean hasPermission = false;

    for (int i = 0; i < grantResults.length; i++) {
      if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
        hasPermission = true;
        break;
      }
    }
    return hasPermission;
  }
}
