/*
 * Broadcast receiver whose onReceive reads the incoming intent's action and then returns without
 * acting on it.
 */
package fit.cure.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DataCleanerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
    }
}
