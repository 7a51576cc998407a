/*
 * Keeps an in-memory map of cached audio items for one named cache file, and drives separate
 * loader, saver, updater and downloader services by intent. It listens for their local broadcasts
 * to keep that map, a foreground download notification and its own local broadcasts in step.
 * Callers act through the CacheController methods or through intents handled in onStartCommand,
 * and every item operation goes to currentCacheMap, which switchCacheMap replaces when the current
 * file changes. A static registry holds maps by filename, and the map is registered under a name
 * before a save is started for it. Downloads started here raise foregroundCount, and DOWNLOADED,
 * CANCELLED and ERROR replies lower it; at zero the map is saved if it changed and the
 * notification is removed. loadingFileName and savingFileName drop duplicate load and save
 * requests and make replies for other files be ignored.
 */
package com.mivorio.dev914653.app1066587;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {

    // saves AudioCacheMap instances by filename
    private static Map<String, AudioCacheMap> audioCacheMaps;


    /**
     * Capacity given to every AudioCacheMap this service creates; it is package-private and
     * static, so it can be read without an instance.
     */
    static int defaultCacheSize() {
        return 1024;
    }


    public AudioCacheService() {
    }


    /*
    Notification setup
     */

    // Builder and manager for the download notification
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate; used by the PROGRESS handler to replace the foreground notification in
     * place.
     */
    private NotificationManager notificationManager;
    // number of pending foreground requests
    private int foregroundCount;
    // a set of the URIs for the downloads that were started through us
    // which we need to monitor so we know when to remove the notification
    private Set<String> pendingDownloads;

    /**
     * Only delegates, so removing the task from recents does not stop downloads or trigger a save
     * here.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // Puts the service into the foreground with the given notification
    private void startForegroundNotification(Notification notification) {
        // Each call must be matched by exactly one decrement in a receiver when the download ends;
        // the receivers clamp the count at zero and leave the foreground at that point.
        foregroundCount++;
        // Calling startForeground again with the same id replaces the shown notification rather
        // than adding one, and the PROGRESS handler notifies under this id too, so a single
        // notification is shared by all downloads.
        startForeground(R.id.audio_download_notification, notification);
    }


    // internal status listener
    private CacheController.StatusListener internalStatusListener =
            new CacheController.StatusListener() {
                // Attached to every map that becomes current (switchCacheMap, the merge-and-delete
                // path, onCreate), so every item status change passes through here.
                @Override
                public final void onStatusChanged(String key, CacheItem.DownloadStatus status) {
                    // Marks the map as changed; hasUnsavedChanges compares this with lastSaveTime
                    // to decide whether saveIfModified has to start a save.
                    lastChangeTime = System.currentTimeMillis();
                    // re-broadcast the status updates
                    final Intent localIntent = new Intent();
                    // The status travels as its enum name in a string extra, paired with the item
                    // key in the FILE extra.
                    localIntent.setAction("com.mivorio.dev914653.app1066587.AudioCache.broadcast.STATUS_CHANGE");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.STATUS", status.name());
                    localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.FILE", key);
                    localBroadcastManager.sendBroadcast(localIntent);
                    // let the external listener know, too
                    if (externalStatusListener != null)
                        externalStatusListener.onStatusChanged(key, status);
                }
            };

    // external player listener
    private CacheController.StatusListener externalStatusListener;

    // current file name
    private String currentFileName = "";
    // next file to be loaded if the current one is saving
    private String nextFileName = "";

    /**
     * Given to each map the service creates or adopts. A successful delete becomes a DELETED
     * broadcast with key and path, and a failure becomes an ERROR broadcast whose message contains
     * the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Created without a status listener; onCreate attaches internalStatusListener. Until
     * setCurrentFile is first called, currentFileName is empty, so items added before then land in
     * this unnamed map.
     */
    private AudioCacheMap currentCacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);


    /**
     * The four receivers stay null until onCreate registers them and are set back to null in
     * onDestroy; onCreate checks them for null so none is registered twice.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    // local filenames for which an operation is currently running, empty when not
    private String loadingFileName, savingFileName;

    // last time when the cache changed or was saved, to see if it has to be saved
    private long lastChangeTime, lastSaveTime;


    /**
     * Static methods to alter the cache maps of this service
     */

    public static void registerCacheMap(String file, AudioCacheMap map) {
        // An empty or null name is ignored. A non-null map replaces any map already stored under
        // that name, and a null map removes the entry.
        if (file == null || file.length() <= 0)
            return;

        if (audioCacheMaps == null)
            audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if (audioCacheMaps == null)
            return;

        if (map != null)
            audioCacheMaps.put(file, map);
        else
            audioCacheMaps.remove(file);
    }

    /**
     * Returns null for an empty name, before anything was registered, and for a name that has no
     * map.
     */
    public static AudioCacheMap getCacheMap(String file) {
        if (file == null || file.length() <= 0 || audioCacheMaps == null)
            return null;
        // might return null if that one doesn't exist yet
        return audioCacheMaps.get(file);
    }

    // remembers that the file is unavailable ("Not Found")
    private static void markNotFound(Context context, String file) {
        if (file == null || file.length() <= 0)
            return;

        // The flag is stored as a boolean under "notfound_" plus the filename in the private
        // preferences file "AudioCacheService"; isMarkedNotFound reads the same key, and no code
        // in this class clears it.
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sp == null)
            return;

        SharedPreferences.Editor spe = sp.edit();
        if (spe == null)
            return;

        spe.putBoolean("notfound_" + file, true);
        // apply writes to disk asynchronously, but later reads through getSharedPreferences in the
        // same process already see the new value.
        spe.apply();
    }

    // checks if the file was marked as unavailable ("Not Found")
    private static boolean isMarkedNotFound(Context context, String file) {
        if (file == null || file.length() <= 0)
            return false;

        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sp == null)
            return false;

        // A file that was never marked reads as false, so by default a file is assumed to exist.
        return sp.getBoolean("notfound_" + file, false);
    }


    /**
     * Methods implementing the CacheController interface START HERE
     */


    @Override
    public final void setCurrentFile(String fileName) {
        // Three cases: the same name does nothing; when no file was set yet, the new file's map is
        // adopted with merge so earlier items are kept; otherwise the old file is saved first and
        // the switch happens without merging. Example: current "a", call with "b": the map is
        // saved under "a", then switchCacheMap("b", false).
        if (fileName.length() <= 0)
            return;
        if (currentCacheMap != null) {
            if (fileName.equals(currentFileName))
                return;
            if (currentFileName == null || currentFileName.length() <= 0) {
                switchCacheMap(fileName, true);
                return;
            }
            // Must run before switchCacheMap, because it saves under currentFileName, which
            // switchCacheMap overwrites with the new name.
            saveCurrentFile();
        }
        switchCacheMap(fileName, false);
    }

    @Override
    public final void mergeAndDeleteFile(String fileName) {
        // Starts the loader in merge-and-delete mode; its LOADED reply merges that file's map into
        // the current one and deletes the stored file. Files already marked not found and the
        // current file itself are skipped. This load is not recorded in loadingFileName, so it
        // does not block or replace a normal load.
        if (fileName.length() <= 0)
            return;
        if (isMarkedNotFound(this, fileName))
            return;
        if (fileName.equals(currentFileName))
            return;
        Intent localIntent = new Intent(this, AudioCacheLoader.class);
        localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.FILENAME", fileName);
        localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.MERGE_AND_DELETE", true);
        startService(localIntent);
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        // With no map (after onDestroy) an empty item is returned instead of null, so callers can
        // use the result without a null check.
        if (currentCacheMap != null)
            return currentCacheMap.getItem(key);
        return CacheItem.empty();
    }

    @Override
    public final boolean containsItem(String key) {
        if (currentCacheMap != null)
            return currentCacheMap.contains(key);
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (currentCacheMap != null)
            return currentCacheMap.isCached(key);
        return false;
    }

    /**
     * Both path getters return an empty string when there is no map, which callers treat like an
     * unknown key.
     */
    @Override
    public final String getFilePath(String key) {
        if (currentCacheMap != null)
            return currentCacheMap.getFilePath(key);
        return "";
    }

    @Override
    public final String getFileName(String key) {
        if (currentCacheMap != null)
            return currentCacheMap.getFileName(key);
        return "";
    }

    @Override
    public final void setItemFlag(String key, boolean cached) {
        if (currentCacheMap != null)
            currentCacheMap.setCached(key, cached);
    }

    @Override
    public final void setItemProgress(String key, int progress) {
        if (currentCacheMap != null)
            currentCacheMap.setProgress(key, progress);
    }

    @Override
    public final void setItemStatusWithProgress(String key, int progress, CacheItem.DownloadStatus status) {
        if (currentCacheMap != null)
            currentCacheMap.setStatusWithProgress(key, progress, status);
    }

    @Override
    public final void setItemStatus(String key, CacheItem.DownloadStatus status) {
        if (currentCacheMap != null)
            currentCacheMap.setStatus(key, status);
    }

    @Override
    public final String getCacheDirectory() {
        if (currentCacheMap != null)
            return currentCacheMap.getDirectory();
        return "";
    }

    /**
     * A request for the file already being loaded is dropped. loadingFileName stays set until the
     * loader replies with LOADED for the current file, CANCELLED, ERROR or FILE_NOT_FOUND.
     */
    final void loadFile(String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (fileName.equals(loadingFileName))
            return;

        Intent localIntent = new Intent(this, AudioCacheLoader.class);
        localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.FILENAME", fileName);
        // Set before the loader is started, so a second call for the same file that arrives before
        // the reply is dropped by the check above.
        loadingFileName = fileName;
        startService(localIntent);
        // if this was the next file, it is gone now
        if (fileName.equals(nextFileName))
            nextFileName = "";
    }

    @Override
    public final boolean deleteCachedFile(String key) {
        // Returns false when there is no map, the key is empty, ConnectivityUtil reports no
        // connection, or the item is not marked cached. Otherwise it returns true at once, even
        // though the delete runs in a background task and may still fail.
        if (currentCacheMap == null || key == null || key.length() <= 0)
            return false;
        if (!ConnectivityUtil.isConnected())
            return false;
        if (!currentCacheMap.isCached(key))
            return false;

        // With an empty or null path, nothing is changed and true is still returned.
        String filePath = currentCacheMap.getFilePath(key);
        if (filePath != null && filePath.length() > 0) {
            if ((new File(filePath)).exists()) {
                // The result arrives later. On success the item is marked uncached and READY and
                // DELETED is broadcast; on failure the item keeps its state and ERROR is
                // broadcast. The callback uses whatever map is current when it runs.
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public final void onResult(boolean result) {
                        if (result) {
                            currentCacheMap.setCached(key, false);
                            currentCacheMap.setStatus(key, CacheItem.DownloadStatus.READY);
                            broadcastDeleted(key, filePath);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }
                }).execute(filePath);
            } else {
                // The file is already gone, so only the item's flags are reset; no DELETED
                // broadcast is sent in this case.
                currentCacheMap.setCached(key, false);
                currentCacheMap.setStatus(key, CacheItem.DownloadStatus.READY);
            }
        }
        return true;
    }

    @Override
    public final void cancelDownload(String key) {
        if (currentCacheMap == null || key == null || key.length() <= 0)
            return;

        // Only QUEUED or DOWNLOADING items can be cancelled; for any other status this returns
        // without contacting the downloader.
        CacheItem.DownloadStatus status = currentCacheMap.getStatus(key);
        if (status != CacheItem.DownloadStatus.QUEUED &&
                status != CacheItem.DownloadStatus.DOWNLOADING)
            return;

        // Cancelling is only requested here. The item turns CANCELLED, and the foreground count
        // drops, when FileDownloader replies with its CANCELLED broadcast.
        Intent localIntent = new Intent("com.mivorio.dev914653.app1066587.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.FROM_URI", key);
        localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.TIMESTAMP", System.currentTimeMillis());
        localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(localIntent);
    }

    @Override
    public final boolean download(String key) {
        // Shorthand for a plain download: no overwrite, no autoplay and no autoplay intent.
        return downloadFile(key, false, false, null);
    }

    /**
     * Checks run in order: a URI already pending returns true; a missing map or empty key returns
     * false; a cached item whose file still exists only broadcasts ALREADY_IN_CACHE; otherwise,
     * when connected, the download is queued. A cached item whose file was removed falls through
     * and is downloaded again.
     */
    @Override
    public final boolean downloadFile(final String key, boolean overwrite, boolean autoplay, final PendingIntent autoplayIntent) {

        // already running?
        if (isPendingDownload(key))
            return true;

        if (currentCacheMap == null || key == null || key.length() <= 0)
            return false;

        // already in cache? then we are done
        if (!overwrite && currentCacheMap.isCached(key)) {
            // isCached alone is not trusted; the file on disk is checked as well.
            String sourcePath = currentCacheMap.getFilePath(key);
            // means it really does exist (still)
            if ((new File(sourcePath)).exists()) {
                currentCacheMap.setStatus(key, CacheItem.DownloadStatus.READY);
                broadcastAlreadyInCache(key, sourcePath);
                return true;
            }
        }

        if (ConnectivityUtil.isConnected()) {
            // Each download started here raises foregroundCount by one. Only a DOWNLOADED,
            // CANCELLED or ERROR event for a handled URI lowers it again. The shared builder keeps
            // the last progress text, so the text is cleared before reuse.
            startForegroundNotification(notificationBuilder().setContentText("").build());
            // QUEUED until FileDownloader reports DOWNLOADING, which also makes the item
            // cancellable through cancelDownload.
            currentCacheMap.setStatus(key, CacheItem.DownloadStatus.QUEUED);

            // create the cache directory if necessary
            (new File(currentCacheMap.getDirectory())).mkdirs();
            // get and register the filename we'll save to
            String newfn = currentCacheMap.createFileName(key);
            // Must come before the TO_PATH extra below, because getFilePath builds the target path
            // from the file name registered here.
            currentCacheMap.setFileName(key, newfn);

            // download the file
            Intent localIntent = new Intent(this, FileDownloader.class);
            localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.FROM_URI", key);
            localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.TO_PATH", currentCacheMap.getFilePath(key));
            localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.ACCEPT_HEADER", "audio/*");
            localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.AUTOPLAY", autoplay);
            // Tags the download with the cache file that is current now. The receiver compares
            // this with currentFileName to decide whether the reply belongs to the current map or
            // has to go to the updater.
            localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.AUDIO_CACHE_FILENAME", currentFileName);
            localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.TIMESTAMP", System.currentTimeMillis());
            // The PendingIntent travels with the download and is sent back in the DOWNLOADED
            // broadcast, where the receiver fires it.
            if (autoplayIntent != null)
                localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.AUTOPLAY_INTENT", autoplayIntent);
            localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.OVERWRITE", false);
            // Responses with these MIME types are refused by the downloader instead of being saved
            // as audio.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            // ignore pages
            unacceptableMimeTypes.add("text/html");
            localIntent.putStringArrayListExtra("com.mivorio.dev914653.app1066587.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(localIntent);
            // remember the download so that the notification is kept until it's done
            addPendingDownload(key);
            return true;
        }

        // no download was made
        return false;
    }

    // END methods implementing the CacheController interface


    // Local broadcast manager used for broadcasting progress information etc
    LocalBroadcastManager localBroadcastManager;

    /*
    Start private methods
         */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Sent instead of DOWNLOADED when no download was needed, with the same FROM_URI and
        // TO_PATH extras.
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev914653.app1066587.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The DOWNLOADED broadcast is sent from three places: downloads for the current map, downloads
     * saved by the updater for another file, and through this helper for both.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev914653.app1066587.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev914653.app1066587.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The generic error form: an empty FILE extra and no message. broadcastErrorMessage adds both,
     * and the downloader ERROR handler sends a message without FILE.
     */
    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev914653.app1066587.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.FILE", "");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev914653.app1066587.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.ERROR_MESSAGE", errorMessage);
        localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.FILE", key);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * LOADED carries the cache filename, both for a normal load and for a merged and deleted file.
     */
    final void broadcastLoaded(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev914653.app1066587.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev914653.app1066587.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Registers the current map under its name before saving, although saveCacheMap registers it
     * again; the duplicate put is harmless.
     */
    private void saveCurrentFile() {
        registerCacheMap(currentFileName, currentCacheMap);
        saveFile(currentFileName);
    }

    /**
     * Example: a status change at 1000 ms and a confirmed save at 900 ms gives 1000 > 900, so a
     * save starts. lastSaveTime only moves when the saver reports SAVED, so a cancelled or failed
     * save leaves the map marked dirty for the next try.
     */
    private void saveIfModified() {
        if (hasUnsavedChanges()) {
            saveCacheMap(currentFileName, currentCacheMap);
        }
    }

    private boolean hasUnsavedChanges() {
        if (lastChangeTime > lastSaveTime) {
            return true;
        }
        return false;
    }

    /**
     * Built once and reused for every notification; its channel id matches the channel created in
     * onCreate. Text and progress set on it remain for the next build, which is why downloadFile
     * clears the text.
     */
    private NotificationCompat.Builder notificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * ArraySet ignores a duplicate URI. The receivers set the set back to null once it is empty,
     * so it is recreated here on demand.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * False for a null URI or when no downloads are pending, so callers may pass a missing extra.
     */
    final boolean isPendingDownload(String uri) {
        return (pendingDownloads != null &&
                uri != null &&
                pendingDownloads.contains(uri));
    }

    /**
     * Saves the given cache map under the given filename
     */
    private void saveCacheMap(String fileName, AudioCacheMap map) {
        // A second request for the name being saved is dropped until the saver replies. A save for
        // a different name starts anyway and replaces savingFileName, so replies for the earlier
        // name are then ignored.
        if (fileName == null || fileName.length() <= 0 || map == null)
            return;
        if (fileName.equals(savingFileName))
            return;
        Intent localIntent = new Intent(this, AudioCacheSaver.class);
        // The saver gets only the filename, so the map is registered under that name before the
        // service is started.
        registerCacheMap(fileName, map);
        localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.FILENAME", fileName);
        savingFileName = fileName;
        // On Android O and later, a service started as a foreground service must call
        // startForeground soon after it starts.
        ContextCompat.startForegroundService(this, localIntent);
    }

    /**
     * If no map is registered for the name, a new empty one is made current, registered and
     * loaded, and the merge flag has no effect. If one is registered, it receives this service's
     * callbacks, optionally absorbs the old map, and becomes current. currentFileName is updated
     * in both cases.
     */
    private void switchCacheMap(String fileName, boolean merge) {
        AudioCacheMap currentFileMap = getCacheMap(fileName);

        if (currentFileMap == null) {
            // new map
            currentCacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            currentCacheMap.statusListener = internalStatusListener;
            registerCacheMap(fileName, currentCacheMap);
            // try to load it
            loadFile(fileName);

        } else {
            // this is cached already, hook up our callbacks
            currentFileMap.deleteCallback = deleteCallback;
            currentFileMap.statusListener = internalStatusListener;
            // copy the current map to add new files there, too
            if (merge) {
                // Prevents merging a map into itself when the registered map is already current.
                if (currentCacheMap != null && currentFileMap != currentCacheMap)
                    currentFileMap.merge(currentCacheMap);
            }
            // switch over to the correct map
            currentCacheMap = currentFileMap;
        }
        currentFileName = fileName;
    }


    /**
     * Handles FileDownloader replies for downloads tagged with the current file, and for any URI
     * that is already in the current map. DOWNLOADED replies for other files are also forwarded to
     * the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.AUDIO_CACHE_FILENAME");
            // is it for the current file?
            boolean iscurrent = filename != null && filename.equals(currentFileName);


            // Checks the actions one after another; DOWNLOADING does not return, but no later
            // action can match, so only one branch runs.
            if ("com.mivorio.dev914653.app1066587.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                if (!iscurrent && !currentCacheMap.contains(fromUri))
                    return;

                String toPath = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.TO_PATH");

                currentCacheMap.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADING);
                // keep track of the download for the notification
                addPendingDownload(fromUri);
                // Inform the activity about the download
                final Intent localIntent = new Intent();
                localIntent.setAction("com.mivorio.dev914653.app1066587.AudioCache.broadcast.DOWNLOADING");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.FROM_URI", fromUri);
                localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(localIntent);
            }

            if ("com.mivorio.dev914653.app1066587.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                // check whether this event refers to our cache map
                if (iscurrent || currentCacheMap.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.TO_PATH");
                    // update the cache
                    currentCacheMap.setCached(fromUri, true);
                    currentCacheMap.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADED);
                    // if set, trigger autoplay
                    if (intent.getBooleanExtra("com.mivorio.dev914653.app1066587.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev914653.app1066587.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay intent is no longer valid
                            }
                    }

                    // only downloads we keep track of count for the notification
                    boolean handled = iscurrent || isPendingDownload(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(fromUri, toPath);
                    // count down running downloads
                    if (handled) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            // save the cache if required before we abandon the foreground status
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }

                // downloads for another cache file are passed on to the updater service
                if (!iscurrent) {
                    String toPath = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.TO_PATH");
                    if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {

                        // start the updater service
                        Intent localIntent = new Intent("com.mivorio.dev914653.app1066587.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // transfer all extras from the download service, then overwrite them with our own
                        if (intent != null)
                            localIntent.putExtras(intent.getExtras());
                        localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.AUDIO_CACHE_FILENAME", filename);
                        localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.KEY", fromUri);
                        localIntent.putExtra("com.mivorio.dev914653.app1066587.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, localIntent);
                    }
                }

                return;
            }

            // Progress changes only the notification; the item's status and the cache map are not
            // touched.
            if ("com.mivorio.dev914653.app1066587.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                // check whether this event refers to our cache map
                if (!iscurrent && !currentCacheMap.contains(fromUri))
                    return;
                // Get the number of bytes thus far read in from the input stream
                long bytes = intent.getLongExtra("com.mivorio.dev914653.app1066587.extra.PROGRESS_BYTES",
                        0);
                // Get the total number of bytes to be read from the input stream
                long totalbytes = intent.getLongExtra("com.mivorio.dev914653.app1066587.extra.TOTAL_BYTES",
                        0);
                // Trigger the notification that reflects current progress
                String toPath = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.TO_PATH");
                // Example: "/data/audio/track.mp3" yields "track.mp3"; a path with only
                // backslashes is cut at the last one, and a path with no separator is shown whole.
                String fn = "";
                if (toPath != null) {
                    fn = toPath;
                    // just the filename, no folders
                    int idx = fn.lastIndexOf('/');
                    if (idx < 0)
                        idx = fn.lastIndexOf('\\');
                    if (idx >= 0)
                        fn = fn.substring(idx + 1);
                }

                // The byte counts are cast to int for setProgress, so sizes above
                // Integer.MAX_VALUE bytes (about 2 GB) would not fit.
                Notification notification = notificationBuilder().setContentText(fn).setProgress((int) totalbytes, (int) bytes, false).build();
                // Update the notification
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }

            if ("com.mivorio.dev914653.app1066587.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                // check whether this event refers to our cache map
                if (!iscurrent && !currentCacheMap.contains(fromUri))
                    return;

                // Unlike DOWNLOADED, a cancel sends no broadcast of its own from here; listeners
                // see it through the status change in internalStatusListener.
                currentCacheMap.setStatus(fromUri, CacheItem.DownloadStatus.CANCELLED);

                // See if we need to care ourselves
                if (iscurrent || isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // Same countdown as for DOWNLOADED: a cancelled download releases its share of
                    // the foreground state.
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        // save the cache if required before we abandon the foreground status
                        saveIfModified();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.mivorio.dev914653.app1066587.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                // check whether this event refers to our cache map
                if (!iscurrent && !currentCacheMap.contains(fromUri))
                    return;
                // The ERROR status reaches listeners through internalStatusListener, in addition
                // to the error broadcast below.
                currentCacheMap.setStatus(fromUri, CacheItem.DownloadStatus.ERROR);

                // if we got an error message, pass it on, otherwise send the standard error
                String statusMessage = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.ERROR_MESSAGE");
                // With a message, the error is sent without a FILE extra; without one,
                // broadcastError sends an empty FILE and no message.
                if (statusMessage != null && statusMessage.length() > 0) {
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.mivorio.dev914653.app1066587.AudioCache.broadcast.ERROR");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.mivorio.dev914653.app1066587.extra.ERROR_MESSAGE", statusMessage);
                    localBroadcastManager.sendBroadcast(statusIntent);
                } else {
                    broadcastError();
                }

                // See if we need to care ourselves
                if (iscurrent || isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        // save the cache if required before we abandon the foreground status
                        saveIfModified();
                        stopForeground(true);
                    }
                }

                return;
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies: LOADED in normal or merge-and-delete mode, plus CANCELLED,
     * ERROR and FILE_NOT_FOUND. Only normal loads of the file in loadingFileName change that
     * marker.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev914653.app1066587.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.FILENAME");
                if (file == null || file.length() <= 0)
                    return;
                // the loaded cache is to be merged into the current one
                if (intent.getBooleanExtra("com.mivorio.dev914653.app1066587.extra.MERGE_AND_DELETE", false)) {
                    // if we do have it, merge it in and delete the file
                    if (file.length() > 0 && !file.equals(currentFileName)) {
                        // Only a file whose map is registered can be merged; if none is found,
                        // nothing happens and the reply is dropped.
                        AudioCacheMap m = getCacheMap(file);
                        if (m != null) {
                            m.deleteCallback = deleteCallback;
                            m.statusListener = internalStatusListener;
                            // The old current map is passed to merge on the loaded map, which then
                            // becomes current and is registered under the current file's name.
                            if (m != currentCacheMap) {
                                if (currentCacheMap != null)
                                    m.merge(currentCacheMap);
                            }
                            // switch over to the merged map
                            currentCacheMap = m;
                            registerCacheMap(currentFileName, currentCacheMap);
                            // delete the file
                            File target = getFileStreamPath(file);
                            if (target.exists())
                                // the result is not checked
                                (new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public final void onResult(boolean success) {
                                    }
                                })).execute(target.getAbsolutePath());
                            // remember that the file is gone and drop its registration
                            markNotFound(AudioCacheService.this, file);
                            audioCacheMaps.remove(file);
                            // Marks the merged map as changed, so saveIfModified writes it under
                            // the current name later.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            return;
                        }
                    }
                } else {
                    // a load is only accepted if the cache is still the current one
                    if (file.equals(currentFileName)) {
                        // Makes the map now registered under the name current. If the loader
                        // registered a different map than the empty one made in switchCacheMap,
                        // the items collected meanwhile are merged into it.
                        switchCacheMap(file, true);

                        if (file.equals(nextFileName))
                            nextFileName = "";
                        // this is now the last change
                        lastChangeTime = System.currentTimeMillis();
                        // announce
                        broadcastLoaded(file);

                        loadingFileName = "";
                    }
                }
                return;
            }

            // Only a cancel for the file being loaded is forwarded, and it frees loadingFileName
            // for a new load.
            if ("com.mivorio.dev914653.app1066587.AudioCacheLoader.broadcast.CANCELLED".equals(intent.getAction())) {
                String file = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.FILENAME");
                if (file == null || !file.equals(loadingFileName))
                    return;
                broadcastCancelled(file);
                loadingFileName = "";
                return;
            }

            if ("com.mivorio.dev914653.app1066587.AudioCacheLoader.broadcast.ERROR".equals(intent.getAction())) {
                String file = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.FILENAME");
                // Errors from merge-and-delete loads are ignored, since those loads are not
                // tracked in loadingFileName.
                if (intent.getBooleanExtra("com.mivorio.dev914653.app1066587.extra.MERGE_AND_DELETE", false) ||
                        file == null ||
                        !file.equals(loadingFileName))
                    return;
                broadcastError();
                loadingFileName = "";
                return;
            }

            if ("com.mivorio.dev914653.app1066587.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intent.getAction())) {
                String file = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.FILENAME");
                // In merge-and-delete mode a missing file is marked so later mergeAndDeleteFile
                // calls return early; a null name is ignored by markNotFound.
                if (intent.getBooleanExtra("com.mivorio.dev914653.app1066587.extra.MERGE_AND_DELETE", false)) {
                    // we know that the file is not present
                    markNotFound(AudioCacheService.this, file);
                    return;
                }
                if (file == null || !file.equals(loadingFileName))
                    return;
                // A missing file for a normal load is reported as a generic error and frees
                // loadingFileName.
                broadcastError();
                loadingFileName = "";
                return;
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that belong to another cache file; only keys
     * in pendingDownloads lower the foreground count, and currentCacheMap is not changed.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev914653.app1066587.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                String inPath = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev914653.app1066587.extra.AUTOPLAY", false);

                // if set, trigger autoplay
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev914653.app1066587.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null)
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // the autoplay intent is no longer valid
                        }
                }

                // only downloads we keep track of count for the notification
                boolean handled = isPendingDownload(key);

                if (handled)
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                // Reports KEY and PATH as FROM_URI and TO_PATH, in the same form as a download for
                // the current file.
                broadcastDownloaded(key, inPath);
                // count down running downloads if we see it is a download from a pending download
                if (handled) {
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        // save the cache if required before we abandon the foreground status
                        saveIfModified();
                        stopForeground(true);
                    }
                }

                return;
            }

            if ("com.mivorio.dev914653.app1066587.AudioCacheUpdater.broadcast.CANCELLED".equals(intent.getAction())) {
                String key = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                // Cancel and error replies from the updater send nothing to listeners; they only
                // release the download's share of the foreground state.
                boolean handled = isPendingDownload(key);
                if (handled)
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                // See if we need to care ourselves
                if (handled) {
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        // save the cache if required before we abandon the foreground status
                        saveIfModified();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.mivorio.dev914653.app1066587.AudioCacheUpdater.broadcast.ERROR".equals(intent.getAction())) {
                String key = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                boolean handled = isPendingDownload(key);
                if (handled)
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                // See if we need to care ourselves
                if (handled) {
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        // save the cache if required before we abandon the foreground status
                        saveIfModified();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies, but only for the name in savingFileName; each outcome frees
     * that marker and then starts a load queued in nextFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev914653.app1066587.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.FILENAME");
                // only handle the file we are saving
                if (filename == null || !filename.equals(savingFileName))
                    return;
                // re-broadcast to notify
                lastSaveTime = System.currentTimeMillis();
                Intent saveIntent = new Intent();
                saveIntent.setAction("com.mivorio.dev914653.app1066587.AudioCache.broadcast.SAVED");
                saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saveIntent.putExtra("com.mivorio.dev914653.app1066587.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(saveIntent);

                // no longer save this specific file
                savingFileName = "";

                // if we're already set for the next file, load this one now
                if (nextFileName != null && nextFileName.length() > 0) {
                    // The load starts only after the save has ended, so the save runs before the
                    // next file is loaded.
                    loadFile(nextFileName);
                    nextFileName = "";
                }
                return;
            }

            if ("com.mivorio.dev914653.app1066587.AudioCacheSaver.broadcast.CANCELLED".equals(intent.getAction())) {
                // only handle the file we are saving
                String filename = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName))
                    return;
                // A cancelled save leaves lastSaveTime unchanged, so the map stays dirty and
                // saveIfModified tries again later.
                broadcastCancelled(filename);
                // no longer save this specific file
                savingFileName = "";

                // if we're already set for the next file, load this one now
                if (nextFileName != null && nextFileName.length() > 0) {
                    loadFile(nextFileName);
                    nextFileName = "";
                }

                return;
            }

            if ("com.mivorio.dev914653.app1066587.AudioCacheSaver.broadcast.ERROR".equals(intent.getAction())) {
                // only handle the file we are saving
                String filename = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName))
                    return;
                // As with a cancel, a failed save keeps the map dirty, so a later saveIfModified
                // retries it.
                broadcastError();
                // no longer save this specific file
                savingFileName = "";

                // if we're already set for the next file, load this one now
                if (nextFileName != null && nextFileName.length() > 0) {
                    loadFile(nextFileName);
                    nextFileName = "";
                }

                return;
            }
        }
    }


/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
 * Service methods start here
 */

    @Override
    public void onLowMemory() {
        // Only delegates; no cache memory is released here.
        super.onLowMemory();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up first, because the receivers registered below and every broadcast helper use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // the static helpers reach the app and the download directory through these
        ConnectivityUtil.context = getApplicationContext();
        // getExternalCacheDir can return null when external storage is unavailable; File then uses
        // "audio" as a relative path.
        AudioCacheMap.directory = new File(getExternalCacheDir(), "audio").getAbsolutePath();
        // create the channel if necessary
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O; the id matches the one the builder uses, and the low
        // importance with no lights, vibration or badge keeps the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null or shared EMPTY map with a fresh one, so the service always starts with
        // a map of its own that can take a listener.
        if (currentCacheMap == null || currentCacheMap == AudioCacheMap.EMPTY) {
            currentCacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }

        // connect the cache map to the status listener system
        currentCacheMap.statusListener = internalStatusListener;

        /* register our broadcast receivers */
        if (downloaderReceiver == null) {
            // A filter matches only when it lists every category an intent carries, so
            // CATEGORY_DEFAULT is added for senders that set it.
            IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev914653.app1066587.FileDownloader.broadcast.DOWNLOADED");
            localIntentFilter.addAction("com.mivorio.dev914653.app1066587.FileDownloader.broadcast.DOWNLOADING");
            localIntentFilter.addAction("com.mivorio.dev914653.app1066587.FileDownloader.broadcast.PROGRESS");
            localIntentFilter.addAction("com.mivorio.dev914653.app1066587.FileDownloader.broadcast.CANCELLED");
            localIntentFilter.addAction("com.mivorio.dev914653.app1066587.FileDownloader.broadcast.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, localIntentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev914653.app1066587.AudioCacheSaver.broadcast.SAVED");
            localIntentFilter.addAction("com.mivorio.dev914653.app1066587.AudioCacheSaver.broadcast.CANCELLED");
            localIntentFilter.addAction("com.mivorio.dev914653.app1066587.AudioCacheSaver.broadcast.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, localIntentFilter);
                // Cleared when the receiver is registered, so no earlier save marker blocks new
                // saves.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev914653.app1066587.AudioCacheLoader.broadcast.LOADED");
            localIntentFilter.addAction("com.mivorio.dev914653.app1066587.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            localIntentFilter.addAction("com.mivorio.dev914653.app1066587.AudioCacheLoader.broadcast.CANCELLED");
            localIntentFilter.addAction("com.mivorio.dev914653.app1066587.AudioCacheLoader.broadcast.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, localIntentFilter);
                // Cleared in the same way, so no earlier load marker blocks new loads.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev914653.app1066587.AudioCacheUpdater.broadcast.SAVED");
            localIntentFilter.addAction("com.mivorio.dev914653.app1066587.AudioCacheUpdater.broadcast.CANCELLED");
            localIntentFilter.addAction("com.mivorio.dev914653.app1066587.AudioCacheUpdater.broadcast.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, localIntentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // if we were listening to downloads, there might be receivers
        if (downloaderReceiver != null) {
            // Receivers are unregistered first, so replies arriving while the service shuts down
            // cannot touch the map that is released below.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // A save may still be started here, but its reply is no longer received, because the saver
        // receiver was unregistered above.
        saveIfModified();
        if (currentCacheMap != null) {
            // release the references from the map to this service
            currentCacheMap.statusListener = null;
            currentCacheMap.deleteCallback = null;
        }
        // The map itself stays in the static registry, so a later instance can pick it up again by
        // name through getCacheMap.
        currentCacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; unknown actions are ignored.
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev914653.app1066587.AudioCache.action.START")) {

            // this action has no effect and is only used for initialisation and keepalive purposes

        } else if (action.equals("com.mivorio.dev914653.app1066587.AudioCache.action.SAVE_CACHE")) {

            // Without a FILENAME extra, the current file is saved.
            String filename = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                if (currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;

            // Example: with ONLY_IF_CHANGED true and no status change since the last confirmed
            // save, nothing is saved; without the flag the save always starts.
            if (!intent.getBooleanExtra("com.mivorio.dev914653.app1066587.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveFile(filename);

            // LOAD CACHE
            //
        } else if (action.equals("com.mivorio.dev914653.app1066587.AudioCache.action.LOAD_CACHE")) {
            // get the filename. If it isn't there use the current filename
            String filename = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.FILENAME");
            // As with SAVE_CACHE, the current file is loaded when no name is given.
            if (filename == null || filename.length() == 0)
                if (currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
            loadFile(filename);

            // SET ITEM STATUS
            //
        } else if (action.equals("com.mivorio.dev914653.app1066587.AudioCache.action.SET_ITEM")) {

            // DOWNLOAD
            //
        } else if (action.equals("com.mivorio.dev914653.app1066587.AudioCache.action.DOWNLOAD")) {

            String fromuri = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev914653.app1066587.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev914653.app1066587.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev914653.app1066587.extra.AUTOPLAY_INTENT");
            // Same path as the CacheController method, so the pending, cache and connectivity
            // checks apply equally to intent callers.
            downloadFile(fromuri, overwrite, autoplay, autoplayIntent);

            // DELETE
            //
        } else if (action.equals("com.mivorio.dev914653.app1066587.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.FROM_URI"));
        }

        // NOTE: we completely ignore all other actions

        return START_NOT_STICKY;
    }

    /**
     * Saves the current cache map under the given filename
     */
    private void saveFile(String fileName) {
        // Saves the current map under any given name; saveCacheMap drops empty names and a name
        // whose save is still running.
        saveCacheMap(fileName, currentCacheMap);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder holding this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, instead of onBind, when clients bind again
        // after all have unbound.
        return true;
    }

}
