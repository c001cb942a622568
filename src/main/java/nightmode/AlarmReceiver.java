/*
 * Starts ScreenOverlayService when a broadcast arrives and a scan of running services shows it is
 * not already up. It then ticks the static NightShift.switchmanually if the stored "status" string
 * is exactly "true". If the service is already running, nothing changes.
 */
package nightmode;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class AlarmReceiver extends BroadcastReceiver {
    SharedPreferences mPrefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        mPrefs = context.getSharedPreferences("MyNightMode", Context.MODE_PRIVATE);
        if (!isMyServiceRunning(context)) {
            Intent intser = new Intent(context, ScreenOverlayService.class);
            context.startService(intser);
            if (mPrefs.getString("status", " ").equals("true")) {

                NightShift.switchmanually.setChecked(true);
            }
        }
    }

    /**
     * Scans every running service (Integer.MAX_VALUE sets no cap on the list) and matches by fully
     * qualified class name.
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
