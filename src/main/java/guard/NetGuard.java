package guard;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the network can be used before the launch screen starts its lookups.
 */
public final class NetGuard {
    private NetGuard() {
    }

    /** null when the network can be used, else a short reason. */
    public static String blockReason(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return "no_connectivity_service";
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "no_active_network";
        }
        return null;
    }
}
