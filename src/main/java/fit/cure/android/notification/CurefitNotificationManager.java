/*
 * Creates the app's high-importance notification channel, CHANNEL_ID, on Android O and later.
 * Earlier versions have no channels, so the call returns at once there.
 */
package fit.cure.android.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/** The app's notification channel, created once at start. */
public final class CurefitNotificationManager {
    public static final String CHANNEL_ID = "curefit_notifications";

    private CurefitNotificationManager() {}

    public static void setNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Notifications",
                NotificationManager.IMPORTANCE_HIGH);
        // Creating a channel whose id already exists is allowed by the platform, so calling this
        // again does not fail.
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
}
