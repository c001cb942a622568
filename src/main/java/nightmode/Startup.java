/*
 * On any received broadcast, starts ScreenOverlayService only if the "OverlayService" preference
 * in "MyNightMode" is the string "true".
 */
package nightmode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class Startup extends BroadcastReceiver {
    SharedPreferences mPrefs;
    @Override
    public void onReceive(Context context, Intent intent) {
        mPrefs = context.getSharedPreferences("MyNightMode", Context.MODE_PRIVATE);
        // A missing key reads as "", which does not match, so no service is started.
        if(mPrefs.getString("OverlayService","").equals("true")){
            Intent intser = new Intent(context, ScreenOverlayService.class);
            context.startService(intser);
        }
    }
}
