/*
 * Toggles the flashlight from a broadcast, then redraws the ongoing notification. onReceive first
 * checks CAMERA permission; with it, setflash flips the torch, using CameraManager torch mode on
 * API 23 and up and an opened Camera held in static fields below that. The boolean preference
 * "isFlashOn" carries the torch state from one broadcast to the next. Without permission the
 * request is handed to NightShift instead. updatenotification runs in every case and reads that
 * preference and the overlay's running state to colour the buttons.
 */
package nightmode;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.RemoteViews;

public class Flash_listener extends BroadcastReceiver {
    /**
     * Set by setflash on the API 23+ path and read only by the two torch calls.
     */
    private String mCameraId;

    SharedPreferences mPrefs;
    /**
     * Static, so the Camera opened on one broadcast is still there to switch off on a later one;
     * Camera.open returns null on a device with no back camera, which the null checks below cover.
     */
    private static Camera camera;
    public static Camera.Parameters parameters;
    public static boolean status=false,hasFlash=false;
    private CameraManager mCameraManager;


    @Override
    public void onReceive(Context context, Intent intent) {

        // Every method below reads mPrefs, so it must be assigned before setflash or
        // updatenotification runs.
        mPrefs = context.getSharedPreferences("MyNightMode", Context.MODE_PRIVATE);

        if(checkCameraPermission(context)){
            setflash(context);
        }else {
            // Without permission: when "status" is not "true", NightShift is started with the
            // extra "flash"="recheck"; otherwise checkpermission is called on a new NightShift
            // object with the static NightShift.context.
            if (!mPrefs.getString("status", "").equals("true")) {
                Intent i = new Intent(context, NightShift.class);
                // A receiver's context is not an Activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("flash", "recheck");
                context.startActivity(i);
            }else{
                NightShift night = new NightShift();
                night.checkpermission(NightShift.context);
            }
        }

        // Runs after the toggle; apply updates the in-memory preferences at once, so
        // updatenotification already reads the new "isFlashOn" value.
        updatenotification(context);
    }

    /**
     * checkCallingOrSelfPermission reports this app's own grant; denied and never-requested both
     * come back as not granted.
     */
    private boolean checkCameraPermission(Context context) {
        String permission = android.Manifest.permission.CAMERA;
        int res = context.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }


    public void  setflash(Context context){
        // CameraManager.setTorchMode exists from API 23 (M); older devices take the Camera branch.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){


            mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                // Uses the first camera id; if the list can't be read, mCameraId stays null and
                // the setTorchMode call fails inside turnOn/turnOffFlashLight, which rethrow it.
                mCameraId = mCameraManager.getCameraIdList()[0];
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }


            try {
                // "isFlashOn" is the stored torch state; each press flips it, and it is written
                // only after the torch call succeeds.
                if (mPrefs.getBoolean("isFlashOn", false)) {

                    // If the torch call throws, control jumps to the catch before the preference
                    // write, so "isFlashOn" keeps its old value and the next press tries the same
                    // direction again.
                    turnOffFlashLight();
                    SharedPreferences.Editor e = mPrefs.edit();
                    e.putBoolean("isFlashOn", false);
                    e.apply();


                } else {

                    turnOnFlashLight();
                    SharedPreferences.Editor e = mPrefs.edit();
                    e.putBoolean("isFlashOn", true);
                    e.apply();


                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }else {
            // The static status flag keeps one opened Camera across broadcasts, since a second
            // open of a held camera fails; it is true from open until release.
            if (!status) {


                // First time you need to get the Camera object
                camera = Camera.open();
                parameters = camera.getParameters();
                status = true;
            }
            hasFlash = context.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            if (hasFlash) {

                // Old-API path: a false "isFlashOn" turns the torch on, a true one turns it off.
                if (!mPrefs.getBoolean("isFlashOn", false)) {


                    // Turn on the flash
                    if(camera != null && parameters != null){
                        // The mode is applied with setParameters, then the preview is started; the
                        // Camera stays open in the static field until the off branch.
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(parameters);
                        camera.startPreview();
                        SharedPreferences.Editor e = mPrefs.edit();
                        e.putBoolean("isFlashOn", true);
                        e.apply();
                    }

                }
                else {


                    // Turn off the flash
                    if(camera != null && parameters != null){
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                    // Stopping the preview is what switches the torch off on this path; the Camera
                    // is then released for other apps, and opened again on the next turn-on.
                    camera.stopPreview();
                    camera.release();
                    status = false;
                    SharedPreferences.Editor e = mPrefs.edit();
                    e.putBoolean("isFlashOn", false);
                    e.apply();

                    }
                }
            } else {
                // With no flash to switch, the Camera is released at once.
                camera.release();
                status = false;
            }


        }
    }


    /**
     * Rethrows after printing, so setflash's catch sees the failure and skips its preference
     * write; below API 23 it does nothing.
     */
    public void turnOnFlashLight() throws CameraAccessException {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mCameraManager.setTorchMode(mCameraId, true);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }


    /**
     * Same contract as turnOnFlashLight, switching the torch off.
     */
    public void turnOffFlashLight() throws CameraAccessException {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                mCameraManager.setTorchMode(mCameraId, false);


            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Same running-services scan as in the other receivers; here it only picks the night-mode
     * button's colour and icon.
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

    /**
     * Builds the custom notification layout and posts it under GlobalConst.NOTIFICATION_ID,
     * replacing any earlier notification with that id; ScreenOverlayService posts the same layout
     * under the same id.
     */
    public void updatenotification(Context context) {
        NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notificationlayout);
        remoteViews.setTextViewText(R.id.tmode, context.getResources().getString(R.string.night_mode));
        remoteViews.setTextViewText(R.id.tflash, context.getResources().getString(R.string.flash));
        remoteViews.setTextViewText(R.id.tapp, context.getResources().getString(R.string.setting_title));


        remoteViews.setTextColor(R.id.tapp, ContextCompat.getColor(context, R.color.black));

        // The flash button follows "isFlashOn": HavelockBlue text and the selected icon when true,
        // black text and the plain icon otherwise.
        if (mPrefs.getBoolean("isFlashOn", false)) {
            remoteViews.setTextColor(R.id.tflash, ContextCompat.getColor(context, R.color.HavelockBlue));
            remoteViews.setImageViewResource(R.id.flashicon, R.drawable.ic_highlight_selected);
        } else {
            remoteViews.setTextColor(R.id.tflash, ContextCompat.getColor(context, R.color.black));
            remoteViews.setImageViewResource(R.id.flashicon, R.drawable.ic_highlight_black_24dp);
        }


        if (isMyServiceRunning(context)) {
            remoteViews.setTextColor(R.id.tmode, ContextCompat.getColor(context, R.color.HavelockBlue));
            remoteViews.setImageViewResource(R.id.imgn, R.drawable.ic_brigthness_selected);
        } else {
            remoteViews.setTextColor(R.id.tmode, ContextCompat.getColor(context, R.color.black));
            remoteViews.setImageViewResource(R.id.imgn, R.drawable.ic_brightness_6_black_24dp);
        }


        // All three PendingIntents share request code 123 but carry different actions, and intent
        // matching includes the action, so each stays distinct; taps on the mode, flash and app
        // buttons send these broadcasts.
        Intent btnintent = new Intent("button_clicked");
        PendingIntent pbtnintent = PendingIntent.getBroadcast(context, 123, btnintent, 0);

        Intent flashintent = new Intent("flash_clicked");
        PendingIntent pflashintent = PendingIntent.getBroadcast(context, 123, flashintent, 0);

        Intent goappintent = new Intent("goapp_clicked");
        PendingIntent pgoappintent = PendingIntent.getBroadcast(context, 123, goappintent, 0);


        remoteViews.setOnClickPendingIntent(R.id.mode, pbtnintent);
        remoteViews.setOnClickPendingIntent(R.id.flash, pflashintent);
        remoteViews.setOnClickPendingIntent(R.id.goapp, pgoappintent);


        // Tapping the notification body opens NightShift; CLEAR_TOP with SINGLE_TOP reuses an
        // existing instance instead of stacking another.
        Intent notificationIntent = new Intent(context, NightShift.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        // Ongoing and not auto-cancelled, so it cannot be swiped away and a tap does not dismiss
        // it.
        mBuilder.setSmallIcon(R.drawable.ic_notification1)
                .setContent(remoteViews)
                .setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, 0))
                .setAutoCancel(false)
                .setOngoing(true);
        notificationmanager.notify(GlobalConst.NOTIFICATION_ID, mBuilder.build());

        // "notiS"="true" marks that the notification has been posted; ScreenOverlayService
        // refreshes the notification only when this is set.
        SharedPreferences.Editor e = mPrefs.edit();
        e.putString("notiS", "true");
        e.apply();

    }

}
