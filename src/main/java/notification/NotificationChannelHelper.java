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
    private static String channelName;

    private NotificationChannelHelper() {
    }

    /** Sets the channel's name once, before the first channel is made. */
    public static void prepare() {
        if (channelName == null) {
            channelName = "下载";
        }
    }

    public static NotificationChannel createChannel() {
        return new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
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
