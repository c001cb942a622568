/*
 * Toggles the overlay from a single broadcast: the running-services scan picks the branch,
 * starting ScreenOverlayService when it is absent and stopping it when it is present. NightShift's
 * static switch is set to match only when the stored "status" string is "true"; any other or
 * missing value leaves the switch untouched.
 */
package nightmode;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class Button_listener extends BroadcastReceiver {

    SharedPreferences mPrefs;
    @Override
    public void onReceive(final Context context, Intent intent) {
        mPrefs = context.getSharedPreferences("MyNightMode", Context.MODE_PRIVATE);

        if (!isMyServiceRunning(context)) {
            Intent intser = new Intent(context, ScreenOverlayService.class);
            context.startService(intser);
            if (mPrefs.getString("status", " ").equals("true")) {
                NightShift.switchmanually.setChecked(true);
            }
        }else {
            context.stopService(new Intent(context, ScreenOverlayService.class));
            if (mPrefs.getString("status", " ").equals("true")) {
                NightShift.switchmanually.setChecked(false);
            }
        }
    }

    /**
     * Walks every running service (no cap, via Integer.MAX_VALUE) and compares class names, so
     * true means the overlay service exists at this moment.
     */
    public boolean isMyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service: manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ScreenOverlayService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
