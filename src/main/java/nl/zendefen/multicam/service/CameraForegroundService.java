/*
 * Runs a camera-type foreground service whose ongoing notification opens MainActivity. It holds a
 * partial wake lock and a high-performance Wi-Fi lock for its whole lifetime. onCreate creates the
 * notification channel and takes the locks, onStartCommand moves the service to the foreground,
 * and onDestroy releases the locks. Removing the app's task shuts down the application and stops
 * the service.
 */
package nl.zendefen.multicam.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import nl.zendefen.multicam.MultiCamApplication;
import nl.zendefen.multicam.R;
import nl.zendefen.multicam.ui.MainActivity;

/**
 * Foreground service that keeps cameras and the MMS connection active,
 * holding a wake lock and a Wi-Fi lock while it runs.
 */
public class CameraForegroundService extends Service {

    private static final String CHANNEL_ID = "multicam_foreground";
    private static final int NOTIFICATION_ID = 1;

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before onStartCommand posts the foreground notification on it.
        createNotificationChannel();
        acquireLocks();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = buildNotification();
        // From Android Q the foreground service type can be passed to startForeground, and the
        // camera type is declared here. Older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // Not sticky: if the system kills the process, the service is not recreated until
        // something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releaseLocks();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the user removes the app's task. getInstance may return null, in which case
        // only the service itself is stopped.
        MultiCamApplication app = MultiCamApplication.getInstance();
        if (app != null) {
            app.shutdown();
        }
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID, "MultiCam Worker", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Keeps cameras and MMS connection active");
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(channel);
    }

    private Notification buildNotification() {
        Intent openApp = new Intent(this, MainActivity.class);
        openApp.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // SINGLE_TOP reuses MainActivity if it is already on top instead of opening another copy.
        // The PendingIntent is created immutable.
        PendingIntent flags = PendingIntent.getActivity(
            this, 0, openApp, PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("MultiCam Worker Active")
            .setContentText("Cameras and MMS connection running")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(flags)
            .setOngoing(true)
            .build();
    }

    private void acquireLocks() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // No timeout is given, so the wake lock stays held until releaseLocks runs in
            // onDestroy.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "multicam:foreground");
            wakeLock.acquire();
        }
        WifiManager wm = (WifiManager) getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            // The high-performance mode keeps Wi-Fi out of power-save while the lock is held.
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "multicam:wifi");
            wifiLock.acquire();
        }
    }

    private void releaseLocks() {
        // The isHeld checks avoid calling release on a lock that is not held, including when a
        // service was unavailable and no lock was created.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    }
}
