/*
 * Settings screen that shows an ad, toggles a persistent custom notification, lets the user pick a
 * display language, opens rate and share actions, and returns to NightShift. onCreate makes the
 * window fullscreen, loads the ad, then calls findview, which binds the views and opens the
 * "MyNightMode" preferences; the other methods use mPrefs and context, so findview must run first.
 * Switching the notification on calls sendnotification, which builds RemoteViews from the flash
 * preference and from whether ScreenOverlayService is running. Picking a language stores the
 * choice, and setLocale applies it and restarts the activity.
 */
package nightmode;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.Locale;

/**
 * Holds view references and the preference store, all set in findview, plus the notification
 * objects built in sendnotification.
 */
public class Setting extends AppCompatActivity {

    NativeExpressAdView adView;
    RelativeLayout modebacksetting;
    Switch swtnotificarionsetting;
    LinearLayout languagelay;
    ScrollView scrollsetting;
    RelativeLayout rateRow, shareRow;

    Context context;
    TextView txtlanguage;

    /**
     * Row index chosen in the language dialog, loaded from "selPosition"; LanguageAdapter compares
     * each row to it to place the tick.
     */
    int selpos;
    SharedPreferences mPrefs;
    /**
     * Rebuilt on every sendnotification call.
     */
    public NotificationCompat.Builder builder;

    public RemoteViews remoteViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flags are set before super.onCreate and setContentView, so the window is fullscreen
        // before any content is attached.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        adView = (NativeExpressAdView)findViewById(R.id.adView1);
        AdRequest request = new AdRequest.Builder()
                .build();
        adView.loadAd(request);

        // The ad view is shown only after a successful load and removed from layout on failure.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                adView.setVisibility(View.GONE);
            }
        });

        // Must come before the next line, since it assigns mPrefs and txtlanguage.
        findview();

        // Shows the stored language name, falling back to "English" when nothing has been saved.
        txtlanguage.setText(mPrefs.getString("selLanguage","English"));

        languagelay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanguageAlert();
            }
        });


        modebacksetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Setting.this, NightShift.class);
                // CLEAR_TOP brings an existing NightShift to the front and closes the activities
                // above it, this one included.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.left_out, R.anim.right_out);
            }
        });

        // Mirrors the NightShift switch through its static field; this is done before the listener
        // is attached, so it does not call sendnotification.
        if (NightShift.notificationswitch.isChecked()) {
            swtnotificarionsetting.setChecked(true);
        }

        swtnotificarionsetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning on posts the notification, which also saves "notiS" as "true"; turning
                // off saves "false" and cancels it.
                if (b) {
                    sendnotification();
                } else {
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putString("notiS", "false");
                    editor.apply();
                    removenotification();
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // super finishes this activity first; NightShift is then reopened with the same flags and
        // animation as the back row.
        super.onBackPressed();
        Intent intent = new Intent(Setting.this, NightShift.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.left_out, R.anim.right_out);
    }

    /**
     * Builds the custom notification layout from current state, wires its tap targets, posts it
     * and records "notiS" as "true".
     */
    public void sendnotification() {

        NotificationManager notificationmanager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);

        remoteViews = new RemoteViews(getPackageName(), R.layout.notificationlayout);

        remoteViews.setTextViewText(R.id.tmode, getResources().getString(R.string.night_mode));
        remoteViews.setTextViewText(R.id.tflash, getResources().getString(R.string.flash));
        remoteViews.setTextViewText(R.id.tapp, getResources().getString(R.string.setting_title));

        remoteViews.setTextColor(R.id.tapp, ContextCompat.getColor(getApplicationContext(), R.color.black));

        // The flash item is drawn highlighted only when "isFlashOn" is true.
        if (mPrefs.getBoolean("isFlashOn", false)) {
            remoteViews.setTextColor(R.id.tflash, ContextCompat.getColor(getApplicationContext(), R.color.HavelockBlue));
            remoteViews.setImageViewResource(R.id.flashicon, R.drawable.ic_highlight_selected);
        } else {
            remoteViews.setTextColor(R.id.tflash, ContextCompat.getColor(getApplicationContext(), R.color.black));
            remoteViews.setImageViewResource(R.id.flashicon, R.drawable.ic_highlight_black_24dp);
        }

        // The mode item is highlighted only while ScreenOverlayService is running.
        if (isMyServiceRunning(ScreenOverlayService.class)) {
            remoteViews.setTextColor(R.id.tmode, ContextCompat.getColor(getApplicationContext(), R.color.HavelockBlue));
            remoteViews.setImageViewResource(R.id.imgn, R.drawable.ic_brigthness_selected);
        } else {
            remoteViews.setTextColor(R.id.tmode, ContextCompat.getColor(getApplicationContext(), R.color.black));
            remoteViews.setImageViewResource(R.id.imgn, R.drawable.ic_brightness_6_black_24dp);
        }

        // All three broadcasts share request code 123, but their actions differ, so each click
        // gets its own PendingIntent.
        Intent btnintent = new Intent("button_clicked");
        // Uses the context field set in findview, so calling this before findview would pass null.
        PendingIntent pbtnintent = PendingIntent.getBroadcast(context, 123, btnintent, 0);

        Intent flashintent = new Intent("flash_clicked");
        PendingIntent pflashintent = PendingIntent.getBroadcast(context, 123, flashintent, 0);

        Intent goappintent = new Intent("goapp_clicked");
        PendingIntent pgoappintent = PendingIntent.getBroadcast(context, 123, goappintent, 0);

        remoteViews.setOnClickPendingIntent(R.id.mode, pbtnintent);

        remoteViews.setOnClickPendingIntent(R.id.flash, pflashintent);

        remoteViews.setOnClickPendingIntent(R.id.goapp, pgoappintent);

        // Opens the main screen when the notification's body is tapped.
        Intent intent = new Intent(context, NightShift.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        builder = new NotificationCompat.Builder(context);
        // Ongoing and not auto-cancelled, so the notification stays until removenotification
        // clears it.
        builder
                .setSmallIcon(R.drawable.ic_notification1)
                .setContent(remoteViews)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, 0))
                .setAutoCancel(false)
                .setOngoing(true);

        // A fixed ID makes each call replace the same notification rather than add another.
        notificationmanager.notify(GlobalConst.NOTIFICATION_ID, builder.build());

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("notiS", "true");
        editor.apply();
    }

    /**
     * Scans every running service, Integer.MAX_VALUE meaning no limit on the list, and matches by
     * fully qualified class name.
     */
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    public void removenotification() {

        NotificationManager notificationManager = (NotificationManager) this.getSystemService
                (Context.NOTIFICATION_SERVICE);

        // cancelAll clears every notification this app has posted, not only NOTIFICATION_ID.
        notificationManager.cancelAll();

    }


    /**
     * Binds views, loads preferences and the saved language position, and wires the rate and share
     * rows.
     */
    public void findview() {
        context = this;
        mPrefs = getSharedPreferences("MyNightMode", Context.MODE_PRIVATE);
        selpos = mPrefs.getInt("selPosition", 0);
        modebacksetting = (RelativeLayout) findViewById(R.id.modebacksetting);
        swtnotificarionsetting = (Switch) findViewById(R.id.swtnotificarionsetting);
        languagelay = (LinearLayout) findViewById(R.id.languagelay);
        scrollsetting = (ScrollView) findViewById(R.id.scrollsetting);

        txtlanguage = (TextView) findViewById(R.id.txtlanguage);
        rateRow = (RelativeLayout) findViewById(R.id.rateBtn);
        shareRow = (RelativeLayout) findViewById(R.id.shareBtn);

        rateRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Tries the store's market scheme first; if no app handles it, opens the
                    // menu_share_link address plus the package name instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.example.app")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.menu_share_link) + "com.example.app")));
                }
            }
        });

        shareRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares the same link as plain text through a system chooser.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.menu_share_link) + "com.example.app");
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Share link using"));
            }
        });

    }

    /**
     * Saves the code under "Language", applies it to this activity's resources, then restarts
     * Setting without animation and finishes this instance so the layout reloads in the new
     * language.
     */
    public void setLocale(String lang) {
        mPrefs.edit().putString("Language", lang).apply();
        applyLocale(getResources(), lang);
        Intent refresh = new Intent(this, Setting.class);
        refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        refresh.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(refresh);
        finish();
    }

    /**
     * Applies a language code stored as "Language" to the given Resources.
     */
    static void applyLocale(Resources res, String lang) {
        // Changes the configuration of the passed Resources in place.
        Locale myLocale;
        // The two Chinese codes map to Locale constants because new Locale("zh_CN") would take the
        // whole string as a language code with no country.
        if (lang.equals("zh_CN")) {
            myLocale = Locale.SIMPLIFIED_CHINESE;
        } else if (lang.equals("zh_TW")) {
            myLocale = Locale.TRADITIONAL_CHINESE;
        } else {
            myLocale = new Locale(lang);
        }
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }

    /**
     * Shows the language list; a tap maps the row to a code, stores position and name, then
     * restarts through setLocale.
     */
    public void LanguageAlert() {

        final LanguageAdapter languageAdapter = new LanguageAdapter(getApplicationContext(), getResources().getStringArray(R.array.Language));
        AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
        builder.setTitle("Language");
        builder.setAdapter(languageAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // For example, tapping row 4 yields "fr", stores selPosition 4 and stores the
                // array's entry at index 4 as selLanguage.
                selpos = i;
                String langue;
                switch (i) {
                    case 0:
                        langue = "en";
                        break;
                    case 1:
                        langue = "ar";
                        break;
                    case 2:
                        langue = "zh_CN";
                        break;
                    case 3:
                        langue = "zh_TW";
                        break;
                    case 4:
                        langue = "fr";
                        break;
                    case 5:
                        langue = "de";
                        break;
                    case 6:
                        langue = "ja";
                        break;

                    // Any row past index 6 falls back to English.
                    default:
                        langue = "en";
                        break;
                }
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putInt("selPosition", i).apply();
                // Reads the array again by the tapped index, so the array and the switch cases
                // must stay in the same order.
                editor.putString("selLanguage", getResources().getStringArray(R.array.Language)[i]).apply();
                // setLocale finishes this activity, so the dialog goes away with it.
                setLocale(langue);
                languageAdapter.notifyDataSetChanged();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Lists the names from R.array.Language and marks the row whose index equals selpos.
     */
    private class LanguageAdapter extends BaseAdapter {
        Context context;
        String[] languages;
        LayoutInflater inflater;

        public LanguageAdapter(Context applicationContext, String[] languages) {
            this.context = applicationContext;
            this.languages = languages;
            inflater = LayoutInflater.from(applicationContext);
        }

        @Override
        public int getCount() {

            return languages.length;
        }

        /**
         * The dialog's click handler uses only the row position, so no item or id is supplied.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // A new row is inflated on every call; the recycled view passed in is not reused.
            view = inflater.inflate(R.layout.singlerow, null);
            TextView languagename = view.findViewById(R.id.txtview);
            languagename.setTextColor(ContextCompat.getColor(Setting.this, R.color.black));
            ImageView icon = view.findViewById(R.id.imgcheck);
            languagename.setText(languages[i]);
            icon.setImageResource(R.drawable.tick_sign);
            icon.setVisibility(View.INVISIBLE);

            // The tick is made visible only on the saved row; every other row keeps it invisible.
            if (i == selpos) {
                icon.setVisibility(View.VISIBLE);
            }
            return view;
        }
    }

}
