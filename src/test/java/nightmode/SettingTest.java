/*
 * Robolectric tests of the Setting screen, opened the way a user reaches it, through the main
 * screen's settings button. They cover its notification switch, the language dialog that restarts
 * the screen in the chosen language, and the rate, share and back buttons with the intents they
 * start.
 */
package nightmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("MyNightMode", Context.MODE_PRIVATE);

    Setting open() {
        Robolectric.buildActivity(NightShift.class).setup().get().findViewById(R.id.settings).performClick();
        // The recorded intent is replayed to build Setting, since Robolectric only records the
        // start.
        return Robolectric.buildActivity(Setting.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void notificationSwitchPostsAndRemovesTheNotification() {
        Setting setting = open();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Behaves like the main screen's switch: posts on the first click, cancels and stores
        // "false" on the second.
        setting.findViewById(R.id.swtnotificarionsetting).performClick();
        assertEquals(R.layout.notificationlayout, shadowOf(manager).getNotification(GlobalConst.NOTIFICATION_ID).contentView.getLayoutId());
        assertEquals("true", prefs.getString("notiS", ""));

        setting.findViewById(R.id.swtnotificarionsetting).performClick();
        assertEquals(0, shadowOf(manager).size());
        assertEquals("false", prefs.getString("notiS", ""));
    }

    @Test
    public void choosingALanguageReopensTheScreenInIt() {
        open().findViewById(R.id.languagelay).performClick();
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter languages = rows.getAdapter();
        // Seven languages; with no "selPosition" stored, row 0 carries the check mark and the
        // others hide it.
        assertEquals(7, languages.getCount());
        assertEquals(View.VISIBLE, languages.getView(0, null, rows).findViewById(R.id.imgcheck).getVisibility());
        assertEquals(View.INVISIBLE, languages.getView(4, null, rows).findViewById(R.id.imgcheck).getVisibility());

        // Picking row 4 stores its position, shown name and locale code, then starts Setting
        // again.
        rows.performItemClick(languages.getView(4, null, rows), 4, 0);
        assertEquals(4, prefs.getInt("selPosition", 0));
        assertEquals("Français", prefs.getString("selLanguage", ""));
        assertEquals("fr", prefs.getString("Language", ""));
        // The restarted screen shows the chosen name and French labels.
        Setting reopened = Robolectric.buildActivity(Setting.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Français", ((TextView) reopened.findViewById(R.id.txtlanguage)).getText().toString());
        assertEquals("Langue", ((TextView) ((ViewGroup) reopened.findViewById(R.id.languagelay)).getChildAt(0)).getText().toString());
    }

    @Test
    public void rateShareAndBackLeadWhereTheySay() {
        Setting setting = open();
        // The ad view stays hidden.
        assertEquals(View.GONE, setting.findViewById(R.id.adView1).getVisibility());
        String link = "https://play.google.com/store/apps/details?id=com.example.app";

        // Without a store app the market link fails and the web link opens.
        shadowOf(app).checkActivities(true);
        // checkActivities makes startActivity throw for an intent no activity handles; registering
        // a browser only for the web address leaves the store-app address unresolved.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), browser);
        setting.findViewById(R.id.rateBtn).performClick();
        assertEquals(link, shadowOf(app).getNextStartedActivity().getDataString());
        // Turned off again so the share and back intents need no handler.
        shadowOf(app).checkActivities(false);

        setting.findViewById(R.id.shareBtn).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent whose text is the same store address.
        assertEquals(link, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        setting.findViewById(R.id.modebacksetting).performClick();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(NightShift.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP brings back an existing main screen by closing what lies above it, rather than
        // stacking a new one.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
