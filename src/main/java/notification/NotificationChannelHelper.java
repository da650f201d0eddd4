package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The channel and builder of the download notifications (Android 8 and later).
 */
public final class NotificationChannelHelper {
    public static final String CHANNEL_ID = "download";
    private static final String CHANNEL_NAME = "下载";

    private NotificationChannelHelper() {
    }

    /** Nothing to set up before a channel is made: its id and name are fixed. */
    public static void prepare() {
    }

    public static NotificationChannel createChannel() {
        return new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
    }

    public static void configureLights(NotificationChannel channel) {
        channel.enableLights(false);
    }

    public static void configureVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void configureSound(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static Notification.Builder createBuilder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID).setOnlyAlertOnce(true);
    }
}
