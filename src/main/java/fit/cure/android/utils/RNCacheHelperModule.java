/*
 * Gives JavaScript a native module named RNCacheHelperModule. Its clearAppCache empties the app's
 * cache directory by handing it to the recursive deleteDir. Any exception is printed and the
 * boolean result is dropped, so JavaScript gets nothing back.
 */
package fit.cure.android.utils;

import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.util.Objects;

public class RNCacheHelperModule extends ReactContextBaseJavaModule {
   private static final String TAG = "RNCacheHelperModule";

   public RNCacheHelperModule(ReactApplicationContext reactContext) {
      super(reactContext);
   }

   @ReactMethod
   public void clearAppCache() {
      try {
         deleteDir(getReactApplicationContext().getCacheDir());
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Deletes depth-first: each child, then the emptied directory itself, so the top call also
    * removes the cache directory. Returns false at the first child that fails, leaving the later
    * siblings in place. It also returns false for null or a path that does not exist.
    */
   public static boolean deleteDir(File dir) {
      if (dir != null && dir.isDirectory()) {
         String[] children = dir.list();
         // list() yields null on an I/O error; this turns that into a NullPointerException, which
         // clearAppCache catches.
         Objects.requireNonNull(children);

         for(int i = 0; i < children.length; ++i) {
            boolean success = deleteDir(new File(dir, children[i]));
            if (!success) {
               return false;
            }

            Log.d(TAG, "deleteDir: Cache cleared");
         }

         return dir.delete();
      } else {
         return dir != null && dir.isFile() ? dir.delete() : false;
      }
   }

   @Override
   @NonNull
   public String getName() {
      return TAG;
   }
}
