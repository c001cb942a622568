/*
 * Main screen of the night mode: clicks on the night-mode switch start or stop
 * ScreenOverlayService, and the colour spinner and intensity bar store their value in the
 * "MyNightMode" preferences and announce it as a local "call" broadcast whose "which" extra names
 * the setting. The schedule switch and the two time labels keep hour and minute in GlobalConst's
 * static fields, mirrored to the same preferences, and setalarms turns them into two daily
 * repeating alarms for AlarmReceiver and AlarmstopReceive. onResume and onPause write "status" and
 * resync both switches, since the overlay and the notification also change from outside this
 * screen.
 */
package nightmode;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Main screen: night-mode and notification switches, tint colour and intensity, the daily
 * schedule and the way into Setting. "status" is "true" while it is in front.
 */
public class NightShift extends AppCompatActivity {

    /**
     * Static, so the alarm and notification receivers can set them on the screen that exists; each
     * onCreate points them at the newest views, and the tests read them directly.
     */
    static Switch switchmanually, notificationswitch;
    /**
     * Points at the most recently created screen.
     */
    static Context context;
    SharedPreferences mPrefs;
    Switch schedule;
    TextView timeon, timeoff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fetched before super.onCreate because the locale step below already needs it.
        mPrefs = getSharedPreferences("MyNightMode", Context.MODE_PRIVATE);
        // The language chosen in Setting outlasts a restart.
        if (mPrefs.contains("Language")) {
            // Applied before super.onCreate and setContentView, so the layout is inflated with
            // strings of that language; with no stored value the system language stays.
            Setting.applyLocale(getResources(), mPrefs.getString("Language", "en"));
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_night_shift);
        context = this;
        switchmanually = (Switch) findViewById(R.id.switchmanually);
        notificationswitch = (Switch) findViewById(R.id.notificationswitch);

        // Click listeners, not checked-change ones: the receivers' setChecked only mirrors a
        // service that they have started or stopped themselves.
        switchmanually.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // By the time onClick runs the switch has already toggled, so isChecked is the
                // state just asked for; a start is only requested when no overlay instance exists,
                // so a running overlay is never started twice.
                Intent intser = new Intent(NightShift.this, ScreenOverlayService.class);
                if (!switchmanually.isChecked()) {
                    stopService(intser);
                } else if (ScreenOverlayService.instance == null) {
                    startService(intser);
                }
            }
        });

        notificationswitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (notificationswitch.isChecked()) {
                    // Flash_listener draws the same notification and stores "notiS"="true".
                    Flash_listener notification = new Flash_listener();
                    // Hands over this screen's preferences before the call, so the notification
                    // state lands in the same "MyNightMode" file.
                    notification.mPrefs = mPrefs;
                    notification.updatenotification(NightShift.this);
                } else {
                    // Stored as the string "false", matching the "true"/"false" strings that
                    // onResume compares.
                    mPrefs.edit().putString("notiS", "false").apply();
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(GlobalConst.NOTIFICATION_ID);
                }
            }
        });

        Spinner colorspinner = (Spinner) findViewById(R.id.colorspinner);
        // Restores the stored position, 0 when nothing is stored; the overlay test shows this
        // position indexing R.array.colormode.
        colorspinner.setSelection(mPrefs.getInt("color", 0));
        colorspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                mPrefs.edit().putInt("color", i).apply();
                // A local broadcast reaches only receivers inside this process, which is how a
                // running overlay retints; the stored value covers the next overlay start.
                LocalBroadcastManager.getInstance(NightShift.this).sendBroadcast(new Intent("call").putExtra("which", "color").putExtra("clr", i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        SeekBar intensity = (SeekBar) findViewById(R.id.intensity);
        // Default 75; the progress becomes the overlay's alpha, so 200 gives a tint with alpha 200
        // of 255.
        intensity.setProgress(mPrefs.getInt("Intensity", 75));
        intensity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Saved on every step of a drag, not only when it ends, so the stored value never
                // lags behind the tint.
                mPrefs.edit().putInt("Intensity", progress).apply();
                LocalBroadcastManager.getInstance(NightShift.this).sendBroadcast(new Intent("call").putExtra("which", "intensity").putExtra("intensity", progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(NightShift.this, Setting.class));
            }
        });

        // The schedule's times are kept in "MyNightMode"; GlobalConst gives the defaults.
        GlobalConst.houron = mPrefs.getInt("houron", GlobalConst.houron);
        GlobalConst.minuteon = mPrefs.getInt("minuteon", GlobalConst.minuteon);
        GlobalConst.houroff = mPrefs.getInt("houroff", GlobalConst.houroff);
        GlobalConst.minuteoff = mPrefs.getInt("minuteoff", GlobalConst.minuteoff);
        timeon = (TextView) findViewById(R.id.timeon);
        timeoff = (TextView) findViewById(R.id.timeoff);
        // Must follow the four reads above so the labels show stored times rather than defaults.
        showtimes();
        timeon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                picktime(true);
            }
        });
        timeoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                picktime(false);
            }
        });

        schedule = (Switch) findViewById(R.id.schedule);
        // Restored before the listener is attached, so bringing back a saved true does not
        // register the alarms again.
        schedule.setChecked(mPrefs.getBoolean("schedule", false));
        schedule.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mPrefs.edit().putBoolean("schedule", b).apply();
                // The flag is saved first, then the alarms are set or cancelled to match it.
                setalarms(b);
            }
        });

        // Flash_listener opens the screen this way when the torch lacks the camera permission.
        if ("recheck".equals(getIntent().getStringExtra("flash"))) {
            // The constant is compared first, so a launch without a "flash" extra gives null and
            // no exception.
            checkpermission(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read by the notification's buttons: while "true", the tests show the torch asking for
        // permission here and the app button only closing the shade.
        mPrefs.edit().putString("status", "true").apply();
        // The overlay can start or stop while this screen is hidden, by alarm or notification, so
        // the switch follows the live instance rather than a stored flag.
        switchmanually.setChecked(ScreenOverlayService.instance != null);
        // A missing key gives "", which counts as off.
        notificationswitch.setChecked(mPrefs.getString("notiS", "").equals("true"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPrefs.edit().putString("status", "false").apply();
    }

    /**
     * Asks for the camera permission through the given context's activity when it is not granted.
     */
    public void checkpermission(Context context) {
        // The cast means the context must be an Activity; the request code passed is 1.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.CAMERA}, 1);
        }
    }

    /**
     * Opens a 24-hour picker preset to the on time when on is true, otherwise to the off time.
     */
    void picktime(final boolean on) {
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                if (on) {
                    GlobalConst.houron = hour;
                    GlobalConst.minuteon = minute;
                } else {
                    GlobalConst.houroff = hour;
                    GlobalConst.minuteoff = minute;
                }
                // All four values are written every time, so the preferences always hold the whole
                // schedule as GlobalConst has it.
                mPrefs.edit().putInt("houron", GlobalConst.houron).putInt("minuteon", GlobalConst.minuteon)
                        .putInt("houroff", GlobalConst.houroff).putInt("minuteoff", GlobalConst.minuteoff).apply();
                showtimes();
                // A changed time only moves live alarms; with the schedule off nothing is
                // registered and the new time waits until the switch is turned on.
                if (schedule.isChecked()) {
                    setalarms(true);
                }
            }
        }, on ? GlobalConst.houron : GlobalConst.houroff, on ? GlobalConst.minuteon : GlobalConst.minuteoff, true).show();
    }

    void showtimes() {
        // Hour and minute fill the format strings; the test shows "On at 21:30" as a result.
        timeon.setText(getString(R.string.on_at, GlobalConst.houron, GlobalConst.minuteon));
        timeoff.setText(getString(R.string.off_at, GlobalConst.houroff, GlobalConst.minuteoff));
    }

    /**
     * Sets the two daily alarms at the next on and off times, or cancels both.
     */
    void setalarms(boolean on) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Both use request code 0 but name different receivers, so they are two separate
        // PendingIntents; building them identically in both branches lets cancel match the ones
        // set earlier.
        PendingIntent start = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), 0);
        PendingIntent stop = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmstopReceive.class), 0);
        if (on) {
            // Each repeats every INTERVAL_DAY from its own next occurrence, so an off time earlier
            // in the day than the on time, such as 07:00 after 19:00, still works.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, next(GlobalConst.houron, GlobalConst.minuteon), AlarmManager.INTERVAL_DAY, start);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, next(GlobalConst.houroff, GlobalConst.minuteoff), AlarmManager.INTERVAL_DAY, stop);
        } else {
            alarmManager.cancel(start);
            alarmManager.cancel(stop);
        }
    }

    /**
     * Next moment at hour:minute with zero seconds. At 20:00, next(19, 0) finds today's 19:00 past
     * and adds a day, while next(21, 30) stays today; a time equal to now also moves to tomorrow,
     * so the result is always later than the current time.
     */
    static long next(int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        if (at.getTimeInMillis() <= System.currentTimeMillis()) {
            at.add(Calendar.DAY_OF_MONTH, 1);
        }
        return at.getTimeInMillis();
    }
}
