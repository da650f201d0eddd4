/*
 * Reports whether the app may post notifications. It asks NotificationManager on every call and
 * returns false when that service is unavailable.
 */
package support;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Whether the user lets the app post notifications.
 */
public final class NotificationEnabledChecker {
    private final Context context;

    public NotificationEnabledChecker(Context context) {
        this.context = context;
    }

    public boolean areNotificationsEnabled() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.areNotificationsEnabled();
    }
}
