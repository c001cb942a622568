/*
 * Robolectric tests of the buttons in the control notification: night mode, torch and opening the
 * app. Each test starts with the main screen resumed, posts the notification by clicking the
 * screen's switch, then presses buttons through click, which inflates the posted RemoteViews and
 * lets their pending intents reach the receivers. The torch tests set camera permission, a camera2
 * camera or, for old API levels, the flash feature, then read the torch state, the stored
 * "isFlashOn" and the redrawn icon.
 */
package nightmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("MyNightMode", Context.MODE_PRIVATE);
    /**
     * Built and resumed for every test, so "status" starts as "true".
     */
    final ActivityController<NightShift> main = Robolectric.buildActivity(NightShift.class).setup();

    /** Clicks a button of the control notification as it is posted now; returns the notification redrawn. */
    View click(int button) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Inflates the posted RemoteViews into real views so a button can be clicked; the looper
        // is idled so the resulting broadcast is handled.
        shadowOf(manager).getNotification(GlobalConst.NOTIFICATION_ID).contentView.apply(app, null).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Inflated again because the notification may have been reposted with a new icon.
        return shadowOf(manager).getNotification(GlobalConst.NOTIFICATION_ID).contentView.apply(app, null);
    }

    @Test
    public void nightModeButtonTogglesTheOverlayAndTheSwitch() {
        // The buttons exist only once the notification is posted.
        NightShift.notificationswitch.performClick();
        click(R.id.mode);
        assertEquals(ScreenOverlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(NightShift.switchmanually.isChecked());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ScreenOverlayService.class);
        // Reports the overlay as running to ActivityManager before the second press, which then
        // stops it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        click(R.id.mode);
        assertEquals(ScreenOverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(NightShift.switchmanually.isChecked());
    }

    @Test
    public void torchButtonTogglesTheTorchWithCameraPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Gives the camera2 manager one camera, id "0", whose torch mode the test reads.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        NightShift.notificationswitch.performClick();

        ImageView icon = click(R.id.flash).findViewById(R.id.flashicon);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertTrue(prefs.getBoolean("isFlashOn", false));
        assertEquals(R.drawable.ic_highlight_selected, shadowOf(icon.getDrawable()).getCreatedFromResId());

        icon = click(R.id.flash).findViewById(R.id.flashicon);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertFalse(prefs.getBoolean("isFlashOn", true));
        assertEquals(R.drawable.ic_highlight_black_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void torchButtonBeforeApi23ReleasesTheCameraWhenOffOrWithoutFlash() {
        int sdk = Build.VERSION.SDK_INT;
        // Pretends API 22 so the older Camera path is taken; restored in finally together with the
        // static Flash_listener.status.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            NightShift.notificationswitch.performClick();
            click(R.id.flash); // no flash on this device: nothing to switch
            // Without the flash feature the opened camera is released at once and nothing is
            // stored as on.
            assertTrue(shadowOf((Camera) ReflectionHelpers.getStaticField(Flash_listener.class, "camera")).isReleased());
            assertFalse(prefs.getBoolean("isFlashOn", false));

            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
            click(R.id.flash);
            Camera held = ReflectionHelpers.getStaticField(Flash_listener.class, "camera");
            // On the old path the torch is lit by a running preview on the held camera.
            assertTrue(shadowOf(held).isPreviewing());
            assertTrue(prefs.getBoolean("isFlashOn", false));
            click(R.id.flash);
            // The next press releases that same camera.
            assertTrue(shadowOf(held).isReleased());
            assertFalse(prefs.getBoolean("isFlashOn", true));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            Flash_listener.status = false;
        }
    }

    @Test
    public void torchButtonWithoutPermissionAsksThroughTheMainScreen() {
        NightShift.notificationswitch.performClick();
        click(R.id.flash);
        // With the main screen in front, the permission is requested through it.
        assertEquals(Manifest.permission.CAMERA, shadowOf(main.get()).getLastRequestedPermission().requestedPermissions[0]);

        main.pause();
        // Once paused, "status" is "false", so the press opens the main screen with "flash" set to
        // "recheck" instead.
        click(R.id.flash);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("recheck", opened.getStringExtra("flash"));

        NightShift asking = Robolectric.buildActivity(NightShift.class, opened).setup().get();
        // That new screen asks for the camera from onCreate.
        assertEquals(Manifest.permission.CAMERA, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void appButtonOpensTheMainScreenOrClosesTheShade() {
        NightShift.notificationswitch.performClick();
        click(R.id.goapp);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // While the main screen is in front, the app button only closes the notification shade and
        // starts nothing.
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, sent.get(sent.size() - 1).getAction());
        assertNull(shadowOf(app).getNextStartedActivity());

        main.pause();
        click(R.id.goapp);
        // With the screen paused, the same button opens the main screen.
        assertEquals(NightShift.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
