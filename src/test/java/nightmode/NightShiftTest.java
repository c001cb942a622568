/*
 * Robolectric tests that drive the main screen through its widgets and check the effects in the
 * "MyNightMode" preferences, the recorded service starts and stops, the posted notification and
 * the shadow AlarmManager. Robolectric only records startService, so tests that need the overlay
 * build it themselves from the recorded intent, and local broadcasts arrive only once the main
 * looper is idled. The static switch fields and GlobalConst are read and reset directly.
 */
package nightmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class NightShiftTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same preference file as the activity, so the test sees what the screen stored.
     */
    final SharedPreferences prefs = app.getSharedPreferences("MyNightMode", Context.MODE_PRIVATE);
    final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /** The scheduled alarm that wakes the given receiver; the list itself is sorted by time. */
    ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        // Matches on the class name of the component in each alarm's saved intent; null when no
        // alarm targets the receiver.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) return alarm;
        }
        return null;
    }

    @Test
    public void nightModeSwitchStartsAndStopsTheOverlay() {
        // setup runs create, start and resume, so onResume has already written "status".
        ActivityController<NightShift> main = Robolectric.buildActivity(NightShift.class).setup();
        assertEquals("true", prefs.getString("status", ""));
        assertFalse(NightShift.switchmanually.isChecked());

        // performClick toggles the switch and then runs its click listener, which asks for the
        // overlay to start.
        NightShift.switchmanually.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScreenOverlayService.class.getName(), started.getComponent().getClassName());
        // Built from the recorded intent because the start was only recorded; the started overlay
        // stores "OverlayService" as "true".
        ServiceController<ScreenOverlayService> overlay = Robolectric.buildService(ScreenOverlayService.class, started).create().startCommand(0, 1);
        assertEquals("true", prefs.getString("OverlayService", ""));

        NightShift.switchmanually.performClick();
        // The second click unchecks the switch, so a stop is recorded; the overlay is then
        // destroyed by hand, which stores "false".
        assertEquals(ScreenOverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        overlay.destroy();
        assertEquals("false", prefs.getString("OverlayService", ""));

        main.pause();
        assertEquals("false", prefs.getString("status", ""));
    }

    @Test
    public void colourAndIntensityRetintTheRunningOverlay() {
        NightShift main = Robolectric.buildActivity(NightShift.class).setup().get();
        ServiceController<ScreenOverlayService> overlay = Robolectric.buildService(ScreenOverlayService.class).create().startCommand(0, 1);

        ((Spinner) main.findViewById(R.id.colorspinner)).setSelection(2);
        ((SeekBar) main.findViewById(R.id.intensity)).setProgress(200);
        // Spinner selection and local broadcasts go through the main looper, so it is idled before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, prefs.getInt("color", 0));
        assertEquals(200, prefs.getInt("Intensity", 0));
        ColorDrawable tint = (ColorDrawable) ScreenOverlayService.imgser.getBackground();
        // Only the low 24 bits are compared: the colour comes from R.array.colormode, while the
        // alpha is the intensity.
        assertEquals(app.getResources().getIntArray(R.array.colormode)[2] & 0xFFFFFF, tint.getColor() & 0xFFFFFF);
        // Intensity 200 is used unchanged as the alpha.
        assertEquals(200, tint.getAlpha());
        overlay.destroy();
    }

    @Test
    public void notificationSwitchPostsAndRemovesTheControlNotification() {
        Robolectric.buildActivity(NightShift.class).setup();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        NightShift.notificationswitch.performClick();
        // The posted notification is recognised by its layout.
        assertEquals(R.layout.notificationlayout, shadowOf(manager).getNotification(GlobalConst.NOTIFICATION_ID).contentView.getLayoutId());
        assertEquals("true", prefs.getString("notiS", ""));

        NightShift.notificationswitch.performClick();
        // Size 0 means no notification remains posted.
        assertEquals(0, shadowOf(manager).size());
        assertEquals("false", prefs.getString("notiS", ""));
    }

    @Test
    public void settingsOpenFromTheMainScreen() {
        NightShift main = Robolectric.buildActivity(NightShift.class).setup().get();
        main.findViewById(R.id.settings).performClick();
        assertEquals(Setting.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedLanguageIsAppliedOnCreate() {
        prefs.edit().putString("Language", "fr").apply();
        Robolectric.buildActivity(NightShift.class).setup();
        // Holds only if the locale was applied before the layout was inflated.
        assertEquals("Mode nuit", NightShift.switchmanually.getText().toString());
    }

    @Test
    public void scheduleSetsFiresAndCancelsTheDailyAlarms() {
        NightShift main = Robolectric.buildActivity(NightShift.class).setup().get();

        // Clicking a Switch toggles it, which fires the checked-change listener and registers both
        // alarms.
        main.findViewById(R.id.schedule).performClick();
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertTrue(prefs.getBoolean("schedule", false));
        ShadowAlarmManager.ScheduledAlarm on = alarmFor(AlarmReceiver.class), off = alarmFor(AlarmstopReceive.class);
        // With nothing stored the schedule uses 19:00 on and 07:00 off, computed through the same
        // next() the activity calls.
        assertEquals(NightShift.next(19, 0), on.getTriggerAtMs());
        assertEquals(NightShift.next(7, 0), off.getTriggerAtMs());
        assertEquals(AlarmManager.INTERVAL_DAY, on.getIntervalMs());

        // Firing delivers the broadcast to AlarmReceiver, which starts the overlay and checks the
        // screen's static switch.
        alarms.fireAlarm(on);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ScreenOverlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(NightShift.switchmanually.isChecked());
        alarms.fireAlarm(off);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ScreenOverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(NightShift.switchmanually.isChecked());

        // Unchecking cancels both alarms, leaving none.
        main.findViewById(R.id.schedule).performClick();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void changedOnTimeMovesItsAlarmAndIsKept() {
        NightShift main = Robolectric.buildActivity(NightShift.class).setup().get();
        main.findViewById(R.id.schedule).performClick();

        // Opens the on-time picker, which is then the latest dialog.
        main.findViewById(R.id.timeon).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(21, 30);
        // The positive button runs onTimeSet, which stores the time and, with the schedule on,
        // registers the alarms again.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        long at = alarmFor(AlarmReceiver.class).getTriggerAtMs();
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(at);
        assertEquals(21, when.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, when.get(Calendar.MINUTE));
        // Later than now, since next() rolls a passed time over to tomorrow.
        assertTrue(at > System.currentTimeMillis());
        assertEquals("On at 21:30", ((TextView) main.findViewById(R.id.timeon)).getText().toString());

        // A fresh screen reads the stored time back into GlobalConst.
        Robolectric.buildActivity(NightShift.class).setup();
        assertEquals(21, GlobalConst.houron);
        assertEquals(30, prefs.getInt("minuteon", 0));
        // GlobalConst's fields are static and outlive this test, so the defaults are put back for
        // tests that expect 19:00.
        GlobalConst.houron = 19;
        GlobalConst.minuteon = 0;
    }
}
