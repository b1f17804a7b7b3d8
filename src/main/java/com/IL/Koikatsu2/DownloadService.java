/*
 * Runs the game download as a foreground service so it keeps going in the background, with its
 * progress in one notification. onCreate builds the notification and publishes the instance in
 * DownloadHelper.service, where other code finds it to call updateProgress. onStartCommand puts
 * that notification in the foreground, and onDestroy withdraws the shared reference.
 */
package com.IL.Koikatsu2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Keeps the game download running in the background, with its progress in a notification.
 */
public class DownloadService extends Service {
    private static final String CHANNEL_ID = "download";
    private static final int NOTIFICATION_ID = 1;
    private NotificationCompat.Builder builder;

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.header_downloading), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // The notification starts as an indeterminate bar, and setOnlyAlertOnce keeps each later
        // progress update from alerting again.
        builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.app_icon)
                .setContentTitle(getString(R.string.header_downloading))
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setProgress(0, 0, true);
        DownloadHelper.service = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not restart the service if it kills it.
        startForeground(NOTIFICATION_ID, builder.build());
        return START_NOT_STICKY;
    }

    /** Shows done of max (both in thousands of bytes) in the notification. */
    public void updateProgress(int max, int done) {
        // This switches the bar to determinate, and posting under the same id replaces the
        // notification rather than adding one.
        builder.setProgress(max, done, false);
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    public void onDestroy() {
        // The reference is cleared only while it still points here, so a newer instance that set
        // it is not lost.
        if (DownloadHelper.service == this) DownloadHelper.service = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
