package tenet.lib.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

/**
 * Watches the application's internet-capable networks and logs when one becomes available or is
 * lost.
 */
public class ConnManager {
    private static ConnectivityManager sManager;

    public static void init(Context ctx) {
        // One callback per process, however often IPTV is created.
        if (sManager != null) return;
        sManager = (ConnectivityManager) ctx.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        sManager.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                MyLog.log("Network available: " + network);
            }

            @Override
            public void onLost(Network network) {
                MyLog.log("Network lost: " + network);
            }
        });
    }
}
