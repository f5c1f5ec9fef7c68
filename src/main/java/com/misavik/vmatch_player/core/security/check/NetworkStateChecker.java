/*
 * Asks ConnectivityManager for the active network and maps it to the code in the class comment. A
 * missing manager is treated like no network.
 */
package com.misavik.vmatch_player.core.security.check;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态：0 为 Wi-Fi，1 为其他已连接网络，-1 为无网络
 */
public class NetworkStateChecker {

    public static int getNetworkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (null == manager) ? null : manager.getActiveNetworkInfo();
        // A network that exists but is not yet connected also yields -1.
        if (null == info || !info.isConnected()) {
            return -1;
        }
        return (ConnectivityManager.TYPE_WIFI == info.getType()) ? 0 : 1;
    }
}
