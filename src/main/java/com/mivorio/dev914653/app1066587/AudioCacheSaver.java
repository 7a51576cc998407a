/*
 * IntentService that saves a registered AudioCacheMap. onCreate puts the service in the foreground
 * with a notification. onHandleIntent then looks up the map AudioCacheService holds under
 * EXTRA_FILENAME and writes it with write. It broadcasts an action ending in SAVED, CANCELLED or
 * ERROR, with the file name. write and startForeground are static so AudioCacheUpdater uses them
 * too.
 */
package com.mivorio.dev914653.app1066587;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map that AudioCacheService registered under a file name to that file of the app's
 * files. It is started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.mivorio.dev914653.app1066587.extra.FILENAME";
    /**
     * AudioCacheUpdater uses 3, so each service's foreground notification has its own id.
     */
    private static final int NOTIFICATION_ID = 2;

    /**
     * Set when the service is destroyed while it works; the result is then reported as
     * cancelled.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes the map to the named file of the app's files.
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file and keeps the file to this app.
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
        try {
            // Serializing calls AudioCacheMap.writeObject, which holds the map's lock while its
            // items are written.
            out.writeObject(map);
        } finally {
            out.close();
        }
    }

    /**
     * The notification of a cache service in the foreground, on AudioCacheService's channel.
     */
    static void startForeground(android.app.Service service, int id) {
        // Shown without a timestamp, with the stock download-done icon and the app name as its
        // title.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before any request is handled.
        startForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The map has to be registered first, as AudioCacheLoader does; a name with no map gives
        // null and an ERROR reply.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        // Only a destroy before this point skips the write; a destroy during the write does not
        // stop it.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent("com.mivorio.dev914653.app1066587.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
