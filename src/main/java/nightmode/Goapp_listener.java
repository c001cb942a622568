/*
 * Handles the notification's app button. When the stored "status" string is not "true", it opens
 * NightShift; otherwise it broadcasts ACTION_CLOSE_SYSTEM_DIALOGS, which collapses the
 * notification shade.
 */
package nightmode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class Goapp_listener extends BroadcastReceiver {
    SharedPreferences mPrefs;
    @Override
    public void onReceive(Context context, Intent intent) {
        mPrefs = context.getSharedPreferences("MyNightMode", Context.MODE_PRIVATE);

        if (!mPrefs.getString("status", "").equals("true")) {
            Intent i = new Intent(context, NightShift.class);
            // NEW_TASK is required to start an activity from a receiver's context; together with
            // it, MULTIPLE_TASK starts a new task even if one already exists.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            context.startActivity(i);

        }else{
            Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.sendBroadcast(closeIntent);

        }
    }
}
