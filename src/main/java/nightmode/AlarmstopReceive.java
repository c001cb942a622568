/*
 * Stops ScreenOverlayService on any broadcast and, when the stored "status" string is "true",
 * unticks the static NightShift.switchmanually, the same untick the overlay's own onDestroy makes.
 */
package nightmode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class AlarmstopReceive extends BroadcastReceiver {
    SharedPreferences mPrefs;
    @Override
    public void onReceive(Context context, Intent intent) {
        mPrefs = context.getSharedPreferences("MyNightMode", Context.MODE_PRIVATE);
        context.stopService(new Intent(context.getApplicationContext(), ScreenOverlayService.class));
        if (mPrefs.getString("status", " ").equals("true")) {
            NightShift.switchmanually.setChecked(false);
        }
    }


}
