/*
 * Re-arms the alarm that AlarmReceiver sets once the device finishes booting, and ignores any
 * other broadcast action it receives.
 */
package melbelia.absensibpssumut;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new AlarmReceiver().setAlarm(context);
        }
    }
}
