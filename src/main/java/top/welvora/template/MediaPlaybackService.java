package top.welvora.template;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.session.PlaybackStateCompat;

/**
 * Hosts PlaybackManager's media session and notification, and turns the notification's
 * "webcat.media.action" intents into player calls.
 */
public class MediaPlaybackService extends Service implements PlaybackManager.NotificationHost {
    static final String CHANNEL = "webcat_media";
    static final int NOTIFICATION_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "媒体播放", NotificationManager.IMPORTANCE_LOW));
        }
        PlaybackManager pm = PlaybackManager.get(this);
        pm.setHost(this);
        pm.ensureSession();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "webcat.media.action".equals(intent.getAction())) {
            PlaybackManager pm = PlaybackManager.get(this);
            long action = intent.getLongExtra("action", 0);
            if (action == PlaybackStateCompat.ACTION_PLAY) pm.play();
            else if (action == PlaybackStateCompat.ACTION_PAUSE) pm.pause();
            else if (action == PlaybackStateCompat.ACTION_SKIP_TO_NEXT) pm.next();
            else if (action == PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) pm.prev();
            else if (action == PlaybackStateCompat.ACTION_STOP) pm.stop();
        }
        return START_NOT_STICKY;
    }

    /** Every notification goes out under one id, so each replaces the last. */
    @Override
    public void onNotification(Notification notification) {
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification);
    }

    @Override
    public void onDestroy() {
        PlaybackManager.get(this).setHost(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
