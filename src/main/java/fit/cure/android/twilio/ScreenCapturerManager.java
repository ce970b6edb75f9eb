/*
 * Starts and stops ScreenCapturerService with explicit intents on the stored context. On each
 * start, the service makes a low-importance notification channel, posts a notification on it and
 * promotes itself to the media-projection foreground type; endForeground stops that same service.
 */
package fit.cure.android.twilio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.RequiresApi;

/**
 * Android 10 and newer only project the screen while a foreground service of type mediaProjection
 * runs: startForeground starts it before sharing, endForeground stops it after.
 */
@RequiresApi(api = Build.VERSION_CODES.Q)
public class ScreenCapturerManager {
    private final Context context;

    public ScreenCapturerManager(Context context) {
        this.context = context;
    }

    public void startForeground() {
        // startForegroundService obliges the started service to call startForeground soon after,
        // which onStartCommand does on every start.
        context.startForegroundService(new Intent(context, ScreenCapturerService.class));
    }

    public void endForeground() {
        // Stopping the service also takes it out of the foreground and removes its notification.
        context.stopService(new Intent(context, ScreenCapturerService.class));
    }

    /** The foreground service that screen sharing runs under. */
    public static class ScreenCapturerService extends Service {
        private static final String CHANNEL_ID = "screen_capture";
        private static final int NOTIFICATION_ID = 4201;

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists makes no second channel, so repeating
            // this on every start still leaves one.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Screen sharing",
                    NotificationManager.IMPORTANCE_LOW));
            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle("Sharing your screen")
                    .setSmallIcon(android.R.drawable.ic_menu_camera)
                    .build();
            // The platform throws if this type is not among those the service declares in the
            // manifest.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
