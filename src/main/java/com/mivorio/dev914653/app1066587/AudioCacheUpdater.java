/*
 * IntentService that marks one downloaded track in a given cache file. For ACTION_SET_DOWNLOADED
 * it first takes the map AudioCacheService has registered under the file name. Failing that it
 * reads the saved map with AudioCacheLoader.read, or starts an empty map at the default size when
 * no file exists. It sets the key's file name, cached flag and DOWNLOADED status, then writes the
 * map back with AudioCacheSaver.write. Like the saver it runs in the foreground, and it reports
 * SAVED, CANCELLED or ERROR by local broadcast.
 */
package com.mivorio.dev914653.app1066587;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not AudioCacheService's current one: its map
 * (the registered one, else the saved one) marks KEY as downloaded to PATH and is saved to its
 * file. The result broadcast carries the intent's extras back.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev914653.app1066587.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev914653.app1066587.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev914653.app1066587.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev914653.app1066587.extra.PATH";
    private static final int NOTIFICATION_ID = 3;

    /**
     * Set when the service is destroyed while it works; the result is then reported as
     * cancelled.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and sends no reply.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (key != null && path != null) {
            try {
                // A registered map is changed in place, so the service's copy in memory sees the
                // update as well.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, fileName);
                    } catch (FileNotFoundException e) {
                        // No saved file yet: the new map has the default size and no delete
                        // callback, so evicted files are deleted without any report.
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                // Only the last path segment is kept; for example, /dir/1a2b_track.mp3 gives
                // 1a2b_track.mp3, which getFilePath later joins back onto the cache directory.
                map.setFileName(key, new File(path).getName());
                map.setCached(key, true);
                // Set last, so a registered map's statusListener finds the file name and cached
                // flag already in place.
                map.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
                AudioCacheSaver.write(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                // Any other read or write failure leaves the result as ERROR.
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent("com.mivorio.dev914653.app1066587.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers get the file name, key and path back.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
