/*
 * Says whether an active network is connected, using the context setContext stored. Until a
 * context is set, the answer is false.
 */
package behavior.sensor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    private static Context context;

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public static boolean isConnectedToInternet() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both give false.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
