/*
 * Broadcast receiver whose onReceive returns at once, ignoring the context and intent it receives.
 */
package fit.cure.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenOnOffReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
