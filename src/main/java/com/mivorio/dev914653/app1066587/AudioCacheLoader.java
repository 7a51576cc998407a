/*
 * IntentService that loads one saved AudioCacheMap per request. onHandleIntent reads the file
 * named by EXTRA_FILENAME through read and hands the map to AudioCacheService.registerCacheMap,
 * unless the service is being destroyed. It answers with a local broadcast whose action ends in
 * LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. Requests run one after another on the IntentService
 * worker thread, while onDestroy runs on the main thread, which is why the flag is volatile.
 */
package com.mivorio.dev914653.app1066587;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads a cache file from the app's files, registers its map with AudioCacheService under the
 * file's name and tells it so. MERGE_AND_DELETE is passed back as it came.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The same key is used in the reply, so receivers read the file name back under it.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev914653.app1066587.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev914653.app1066587.extra.MERGE_AND_DELETE";

    /**
     * Set when the service is destroyed while it works; the result is then reported as
     * cancelled.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the map saved in the named file of the app's files.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // openFileInput throws FileNotFoundException when the file is missing, and onHandleIntent
        // reports that case on its own.
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));
        try {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException e) {
            // Wrapped so that an unknown class in the stream is reported as ERROR like any other
            // read failure.
            throw new IOException(e);
        } finally {
            // The stream is closed whether the read succeeds or fails.
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = read(this, fileName);
            // Checked after the read: if the service is destroyed during the read, the map is
            // dropped and not registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // For example, LOADED gives the action ending in ".broadcast.LOADED"; receivers pick their
        // case by the action string.
        Intent resultIntent = new Intent("com.mivorio.dev914653.app1066587.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, fileName);
        // Passed back as false when the request had no such extra.
        resultIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
