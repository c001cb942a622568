/*
 * Draws a large tinted overlay as a system window and keeps it in step with preferences and
 * broadcasts. onCreate loads preferences and registers the local "call" receiver. onStartCommand
 * adds the overlay view once, reads the colour index and intensity, and paints the view; onDestroy
 * removes the view and unregisters the receiver. Colour and alpha live in static fields shared by
 * setbackground and the receiver. Each start and stop also writes "OverlayService" and, once
 * "notiS" is set, redraws the notification's night-mode button as on or off.
 */
package nightmode;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

public class ScreenOverlayService extends Service {

	/**
	 * Bound clients receive an empty Binder subclass that exposes no methods.
	 */
	private final IBinder binder = new LocalBinder();
	public View mView;
	public WindowManager.LayoutParams params;
    /**
     * colorindex is reloaded at each start; intensityvalue is also changed by Myreceiver and read
     * by setbackground as the alpha.
     */
    public static int colorindex,intensityvalue;
    private class LocalBinder extends Binder {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    SharedPreferences mPrefs;
    public static ImageView imgser;
    RelativeLayout wrapperView;
    WindowManager winMan;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // mPrefs is assigned in onCreate, which Android runs before the first onStartCommand, so
        // it is non-null here.
        mPrefs.edit().putString("OverlayService", "true").apply();

        WindowManager mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // The window is a square sized to the larger of the two DefaultMaterials values plus 200;
        // for 1080 and 1920 that gives 2120 by 2120, whichever of the two is bigger.
        int resize = Math.max(DefaultMaterials.height(getApplicationContext()), DefaultMaterials.width(getApplicationContext()));

        // Not focusable or touchable, so input passes through to the apps beneath; NO_LIMITS lets
        // the window extend past the screen edges.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(resize+200, resize+200,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                PixelFormat.TRANSPARENT);
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;

        // mView is built and added once; a second add of a view already attached throws.
        if (mView == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            mView = inflater.inflate(R.layout.screen, null);
            mWindowManager.addView(mView, params);
        }

        // imgser is the view that every colour and alpha change is applied to.
        imgser = mView.findViewById(R.id.img);

        colorindex= mPrefs.getInt("color", 0);
        // Intensity must be loaded before setbackground, which reads intensityvalue as the alpha;
        // the default 75 of 255 gives about 29% opacity.
        intensityvalue = mPrefs.getInt("Intensity", 75);

        setbackground(colorindex);
      // Refreshes the notification only if one was posted before, showing night mode as on.
      if(mPrefs.getString("notiS", "").equals("true"))  updatenotification(getApplicationContext(),true);
      return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Non-null only between onCreate and onDestroy.
     */
    static  ScreenOverlayService instance;
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mPrefs = this.getSharedPreferences("MyNightMode", MODE_PRIVATE);
        // Receives "call" broadcasts that change colour or intensity live; registered locally, so
        // only this app's own broadcasts reach it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("call");
        mreceiver = new Myreceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mreceiver, filter);
        // Starts NotificationRemoveService each time this service is created.
        startService(new Intent(this, NotificationRemoveService.class));
    }

    BroadcastReceiver mreceiver;
    /**
     * color indexes the R.array.colormode int array; an index outside that array throws.
     */
    public void setbackground(int color) {
            imgser.setBackgroundColor(Color.TRANSPARENT);
            imgser.setBackgroundColor(getResources().getIntArray(R.array.colormode)[color]);
            // Drawable alpha runs from 0 to 255, so intensityvalue is on that scale.
            imgser.getBackground().setAlpha(intensityvalue);

    }
    class Myreceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();
            // Broadcasts without a "which" extra are ignored; "intensity" carries the new alpha in
            // the "intensity" extra, and "color" carries the index in "clr".
            if (extras == null || extras.getString("which") == null) {
                return;
            }
            if(extras.getString("which").equals("intensity")){
                intensityvalue = extras.getInt("intensity");
                // Only the alpha changes here; the colour stays as it was.
                imgser.getBackground().setAlpha(intensityvalue);
            }
            if(extras.getString("which").equals("color")){
                int color = extras.getInt("clr");
                // Out-of-range indexes are dropped, so the current colour stays.
                if (color >= 0 && color < getResources().getIntArray(R.array.colormode).length) {
                    setbackground(color);
                }
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
        mPrefs.edit().putString("OverlayService", "false").apply();
        try {
            WindowManager mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            // A removal failure is printed and teardown carries on, so the receiver below is still
            // unregistered.
            mWindowManager.removeView(mView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mreceiver);
        if (mPrefs.getString("status", " ").equals("true")) {
            NightShift.switchmanually.setChecked(false);

        }
        // Passes false explicitly, so the notification shows night mode as off instead of relying
        // on a running-services scan.
        if(mPrefs.getString("notiS", "").equals("true"))  updatenotification(getApplicationContext(),false);
    }

    /**
     * Same layout, buttons and id as Flash_listener.updatenotification, except that the night-mode
     * state comes from ifServiceStart rather than a running-services scan; it also sets "notiS".
     */
    public void updatenotification( Context context, boolean ifServiceStart) {
        NotificationManager notificationmanager = (NotificationManager)context. getSystemService(Context.NOTIFICATION_SERVICE);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notificationlayout);
        remoteViews.setTextViewText(R.id.tmode, context.getResources().getString(R.string.night_mode));
        remoteViews.setTextViewText(R.id.tflash, context.getResources().getString(R.string.flash));
        remoteViews.setTextViewText(R.id.tapp, context.getResources().getString(R.string.setting_title));


        remoteViews.setTextColor(R.id.tapp, ContextCompat.getColor(context, R.color.black));

        if (mPrefs.getBoolean("isFlashOn", false)) {
            remoteViews.setTextColor(R.id.tflash, ContextCompat.getColor(context, R.color.HavelockBlue));
            remoteViews.setImageViewResource(R.id.flashicon, R.drawable.ic_highlight_selected);
        } else {
            remoteViews.setTextColor(R.id.tflash, ContextCompat.getColor(context, R.color.black));
            remoteViews.setImageViewResource(R.id.flashicon, R.drawable.ic_highlight_black_24dp);
        }


        // true gives HavelockBlue text and the selected brightness icon; false gives black text
        // and the plain icon.
        if (ifServiceStart) {
            remoteViews.setTextColor(R.id.tmode, ContextCompat.getColor(context, R.color.HavelockBlue));
            remoteViews.setImageViewResource(R.id.imgn, R.drawable.ic_brigthness_selected);
        } else {
            remoteViews.setTextColor(R.id.tmode, ContextCompat.getColor(context, R.color.black));
            remoteViews.setImageViewResource(R.id.imgn, R.drawable.ic_brightness_6_black_24dp);
        }


        // Request code 123 is shared; the differing actions keep these three PendingIntents
        // distinct.
        Intent btnintent = new Intent("button_clicked");
        PendingIntent pbtnintent = PendingIntent.getBroadcast(context, 123, btnintent, 0);

        Intent flashintent = new Intent("flash_clicked");
        PendingIntent pflashintent = PendingIntent.getBroadcast(context, 123, flashintent, 0);

        Intent goappintent = new Intent("goapp_clicked");
        PendingIntent pgoappintent = PendingIntent.getBroadcast(context, 123, goappintent, 0);


        remoteViews.setOnClickPendingIntent(R.id.mode, pbtnintent);
        remoteViews.setOnClickPendingIntent(R.id.flash, pflashintent);
        remoteViews.setOnClickPendingIntent(R.id.goapp, pgoappintent);


        Intent notificationIntent = new Intent(context,  NightShift.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Ongoing, non-auto-cancel notification, posted under GlobalConst.NOTIFICATION_ID so it
        // replaces the earlier one.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.ic_notification1)
                .setContent(remoteViews)
                .setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, 0))
                .setAutoCancel(false)
                .setOngoing(true);
        notificationmanager.notify(GlobalConst.NOTIFICATION_ID, mBuilder.build());

        SharedPreferences.Editor e = mPrefs.edit();
        e.putString("notiS", "true");
        e.apply();

    }


}
