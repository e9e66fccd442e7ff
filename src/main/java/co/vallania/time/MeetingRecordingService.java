/*
 * Runs a started foreground service that records nothing itself: it only shows an ongoing,
 * low-importance notification while a meeting is recorded. A START intent puts it in the
 * foreground with the given title, or a Korean fallback title when none is sent. Destroying the
 * service removes the notification. Every start uses the same notification id, so a repeated START
 * replaces the one notification rather than adding another.
 */
package co.vallania.time;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Keeps the process in the foreground while MeetingRecorderPlugin records, so the recording goes
 * on when the app leaves the screen. The plugin starts it with the START action and ends it with
 * stopService.
 */
public class MeetingRecordingService extends Service {
    /**
     * Only an intent with exactly this action brings the service to the foreground; other or null
     * intents leave it in the background.
     */
    static final String ACTION_START = "co.vallania.time.meeting.START";
    private static final String CHANNEL_ID = "meeting-recording";
    private static final int NOTIFICATION_ID = 1402;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_START.equals(intent.getAction())) {
            String title = intent.getStringExtra("title");
            startInForeground(title == null ? "회의 녹음" : title);
        }
        // A recording that the system killed is not restarted; listPending recovers its files.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered, so the service is driven only by start and stop.
        return null;
    }

    @Override
    public void onDestroy() {
        // Removes the notification as well as the foreground state, so no ongoing notice is left
        // after recording ends.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    private void startInForeground(String title) {
        // Notification channels exist from API 26. Creating a channel that already exists is
        // allowed, so every start may make this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "회의 녹음", NotificationManager.IMPORTANCE_LOW));
            }
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText("회의를 녹음하고 있습니다.")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .build();
        // The microphone type, which the manifest declares, exists from API 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }
}
