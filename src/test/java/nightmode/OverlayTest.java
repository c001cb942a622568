/*
 * Robolectric tests of the overlay service: the view it adds to the window manager, how its tint
 * answers "call" broadcasts, the companion service that clears the notification when the task is
 * removed, and the restart after boot. The "color", "notiS" and "OverlayService" preferences are
 * set before the broadcasts or starts that read them.
 */
package nightmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("MyNightMode", Context.MODE_PRIVATE);

    List<View> shown() {
        // Views currently added through the shadow window manager.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void overlayCoversTheScreenInTheStoredTintUntilStopped() {
        // Stored before the start, so the first tint uses colour 1.
        prefs.edit().putInt("color", 1).apply();
        ServiceController<ScreenOverlayService> overlay = Robolectric.buildService(ScreenOverlayService.class).create().startCommand(0, 1);

        View view = shown().get(0);
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        // A square of the longer screen side plus 200 pixels, so it is larger than the screen
        // whichever way it is held.
        assertEquals(Math.max(screen.widthPixels, screen.heightPixels) + 200, params.width);
        assertEquals(params.width, params.height);
        ColorDrawable tint = (ColorDrawable) view.getBackground();
        assertEquals(app.getResources().getIntArray(R.array.colormode)[1] & 0xFFFFFF, tint.getColor() & 0xFFFFFF);
        assertEquals(75, tint.getAlpha(), 1); // ColorDrawable rounds 75 down to 74

        // A colour index outside R.array.colormode, or a call without "which", leaves the tint.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("call").putExtra("which", "color").putExtra("clr", 99));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("call").putExtra("clr", 0));
        // Both broadcasts are handled only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getResources().getIntArray(R.array.colormode)[1] & 0xFFFFFF, tint.getColor() & 0xFFFFFF);

        // A second start keeps the one overlay; a system-wide "call", which any app can send, can't retint it.
        overlay.startCommand(0, 2);
        // Still exactly one view after the second start.
        assertEquals(1, shown().size());
        app.sendBroadcast(new Intent("call").putExtra("which", "intensity").putExtra("intensity", 255));
        shadowOf(Looper.getMainLooper()).idle();
        // The alpha is still the default, so the system-wide broadcast was not applied.
        assertEquals(75, tint.getAlpha(), 1);

        overlay.destroy();
        // Destroying removes the view and clears the static instance.
        assertEquals(0, shown().size());
        assertNull(ScreenOverlayService.instance);
    }

    @Test
    public void removingTheTaskTakesTheControlNotificationAway() {
        // With the notification switched on, starting the overlay posts it and starts
        // NotificationRemoveService beside it.
        prefs.edit().putString("notiS", "true").apply();
        ServiceController<ScreenOverlayService> overlay = Robolectric.buildService(ScreenOverlayService.class).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());

        Intent companion = shadowOf(app).getNextStartedService();
        assertEquals(NotificationRemoveService.class.getName(), companion.getComponent().getClassName());
        // onTaskRemoved is called directly, standing in for the system removing the app's task.
        Robolectric.buildService(NotificationRemoveService.class, companion).create().get().onTaskRemoved(null);
        assertEquals(0, shadowOf(manager).size());
        overlay.destroy();
    }

    @Test
    public void bootRestartsTheOverlayOnlyWhenItWasOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // No "OverlayService" stored, so boot starts nothing.
        assertNull(shadowOf(app).getNextStartedService());

        prefs.edit().putString("OverlayService", "true").apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // With "true" stored, boot starts the overlay again.
        assertEquals(ScreenOverlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
