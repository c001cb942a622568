package nightmode;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started beside the overlay; takes the control notification away when the app's task is removed.
 */
public class NotificationRemoveService extends Service {
    /**
     * Used only through startService; binding is refused.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs when the app's task is swiped away; the service then stops itself.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(GlobalConst.NOTIFICATION_ID);
        stopSelf();
    }
}
