/*
 * Static checks over the ConnectivityManager and external storage, built up in layers: a plain
 * download needs mounted storage and a connected network, and a queued download also needs that
 * network to be unmetered. Each check asks the system services afresh on every call, through the
 * static context.
 */
package com.mivorio.dev914653.app1066587;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The network and storage state that downloads depend on.
 */
public final class ConnectivityUtil {

    /**
     * The application context, set by AudioCacheService when it starts.
     */
    static Context context;

    private ConnectivityUtil() {
    }

    /**
     * Needs context to have been set first; every check except isStorageMounted goes through here.
     */
    private static ConnectivityManager connectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Whether a network is connected now.
     */
    public static boolean isConnected() {
        NetworkInfo info = connectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether a network is connected or about to be.
     */
    public static boolean isOnline() {
        NetworkInfo info = connectivityManager().getActiveNetworkInfo();
        // Unlike isConnected, this is also true while a connection is still being set up.
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * Whether the external storage that holds the downloads can be read and written.
     */
    public static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether a download can be made and kept: storage mounted and a network connected.
     */
    public static boolean isDownloadPermitted() {
        return isStorageMounted() && isConnected();
    }

    /**
     * Whether queued downloads may run on their own: only over a network that is not metered.
     */
    public static boolean isQueueDownloadPermitted() {
        // The metered test looks at the active network only, so a connected metered network
        // refuses queued downloads even though plain downloads are allowed.
        return isDownloadPermitted() && !connectivityManager().isActiveNetworkMetered();
    }
}
