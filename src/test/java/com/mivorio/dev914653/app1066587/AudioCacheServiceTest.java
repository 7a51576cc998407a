/*
 * Exercises the audio cache service and its worker services under Robolectric. Services that the
 * code under test starts are popped from the shadow application's queue and run synchronously, and
 * idling the main looper delivers the local broadcasts they send. A receiver registered in setUp
 * logs every cache and downloader broadcast into received, and actions() turns that log into short
 * names for ordered assertions. Downloads read from a local StubServer, except in the cancel test,
 * which serves a stalled response from its own socket. The static cache-map registry is cleared
 * after each test so that no map carries over.
 */
package com.mivorio.dev914653.app1066587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action and extra name; actions() strips it back off.
     */
    private static final String P = "com.mivorio.dev914653.app1066587.";
    private static final String EXTRA = P + "extra.";
    /**
     * Built when the class loads, so StubServer's port must already be fixed before start() is
     * called in setUp.
     */
    private static final String URI = "http://127.0.0.1:" + StubServer.port() + "/audio/x.wav";
    private static final String FD = "FileDownloader.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // the support library keeps one LocalBroadcastManager per process; each test gets its own
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // AsyncTask work runs inline on the calling thread, so it has finished by the time the
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.DOWNLOADED",
                FD + "DOWNLOADING", FD + "PROGRESS", FD + "DOWNLOADED", FD + "ERROR");
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
        // The registry of cache maps is static; without this reset, a map from one test would be
        // seen by the next.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCacheMaps", null);
    }

    private void listen(BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        // With the default category in the filter, broadcasts match whether or not they carry that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions)
            filter.addAction(P + action);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private static void idle() {
        // Runs everything queued on the main looper, which is where LocalBroadcastManager delivers
        // its broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent action(String action) {
        return new Intent(P + "AudioCache.action." + action);
    }

    private ServiceController<AudioCacheService> start(Intent intent) {
        // Creates the service and delivers the intent once, with start id 1; tests that send more
        // intents use later ids.
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
    }

    private CacheController bind(ServiceController<AudioCacheService> service) {
        // onBind's ServiceBinder holds the controller in serviceReference; tests drive the service
        // through that interface.
        return (CacheController) ((ServiceBinder<?>) service.get().onBind(new Intent())).serviceReference.get();
    }

    /** Runs the next started service, which must be of the given class. */
    private <T extends IntentService> void run(Class<T> type) {
        // Each call consumes the oldest queued start, so calls must follow the order in which the
        // code under test started the services.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Runs the worker's onHandleIntent synchronously; the idle that follows delivers whatever
        // it broadcast.
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        idle();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : received)
            actions.add(broadcast.getAction().substring(P.length()));
        return actions;
    }

    @Test
    public void downloadIntentDownloadsOnceWithProgressMarksCachedAndAutoplays() {
        PendingIntent autoplay = PendingIntent.getService(app, 0, new Intent(app, AudioService.class).setAction("autoplay"), 0);
        ServiceController<AudioCacheService> service = start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", URI)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // The same DOWNLOAD delivered a second time must not queue another FileDownloader, which
        // the assertNull below checks.
        service.startCommand(0, 2);
        Intent download = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());
        final List<Integer> progress = new ArrayList<>();
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Records the download notification's progress each time a PROGRESS broadcast is
        // delivered, so the test sees that the notification carried a positive value.
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, FD + "PROGRESS");

        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        idle();

        assertTrue(progress.get(0) > 0);
        assertTrue(service.get().isCached(URI));
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, service.get().getCacheItem(URI).status);
        assertTrue(new File(service.get().getFilePath(URI)).length() > 44);
        // Completion sent the autoplay PendingIntent, which shows up as a started AudioService
        // with its action.
        assertEquals("autoplay", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        // Port 0 takes a free loopback port, and a backlog of 1 is enough for the single download
        // connection.
        final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final CountDownLatch cancelled = new CountDownLatch(1);
        new Thread(() -> {
            try (Socket client = socket.accept()) {
                OutputStream out = client.getOutputStream();
                // Headers go out at once but the body waits on the latch, so the download stays in
                // progress until the cancel has been delivered.
                out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\n\r\n".getBytes());
                cancelled.await();
                out.write(new byte[1000]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        String uri = "http://127.0.0.1:" + socket.getLocalPort() + "/slow.wav";
        AudioCacheService service = start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)).get();
        final Intent download = shadowOf(app).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        // onHandleIntent blocks on the stalled socket, so it runs on its own thread while this one
        // cancels.
        Thread downloading = new Thread(() -> downloader.onHandleIntent(download));
        downloading.start();
        // Polls for up to 5 seconds (500 × 10 ms) until the downloader sets progressListener, a
        // sign that the download loop has started.
        for (int i = 0; i < 500 && downloader.progressListener == null; i++)
            Thread.sleep(10);
        idle();

        service.cancelDownload(uri);
        // The cancel intent queued by cancelDownload is handed to the running instance's
        // onStartCommand, the path that can reach a download already in progress.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releasing the server lets the blocked read return, so the loop can notice the cancel and
        // end.
        cancelled.countDown();
        downloading.join();
        idle();
        socket.close();

        // A cancelled download keeps a CANCELLED item but leaves no partial file.
        assertEquals(CacheItem.DownloadStatus.CANCELLED, service.getCacheItem(uri).status);
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() {
        ServiceController<AudioCacheService> service = start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", URI));
        run(FileDownloader.class);
        File file = new File(service.get().getFilePath(URI));

        // The DELETE goes to the same service instance as start id 2; idling then delivers the
        // DELETED broadcast.
        service.withIntent(action("DELETE").putExtra(EXTRA + "FROM_URI", URI)).startCommand(0, 2);
        idle();

        assertFalse(file.exists());
        assertFalse(service.get().isCached(URI));
        assertTrue(actions().contains("AudioCache.broadcast.DELETED"));
    }

    @Test
    public void saveCacheWritesTheFileAndLoadCacheReadsItBack() {
        ServiceController<AudioCacheService> first = start(action("START"));
        CacheController cache = bind(first);
        cache.setItemStatusWithProgress(URI, 40, CacheItem.DownloadStatus.PAUSED);
        // The item is paused at 40 and flagged, so the save has more than default values to carry
        // through the file.
        cache.setItemFlag(URI, true);
        first.withIntent(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.dat")).startCommand(0, 2);
        run(AudioCacheSaver.class);
        assertTrue(actions().contains("AudioCache.broadcast.SAVED"));
        // Null is registered under that name, so the assertions below rest on what
        // AudioCacheLoader reads from the file rather than on the map just saved.
        AudioCacheService.registerCacheMap("saved.dat", null);

        ServiceController<AudioCacheService> second = start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved.dat"));
        run(AudioCacheLoader.class);
        cache = bind(second);
        // Points the controller at the loaded file's map before querying it.
        cache.setCurrentFile("saved.dat");

        assertTrue(cache.isCached(URI));
        assertEquals(40, cache.getCacheItem(URI).progress);
        assertEquals(CacheItem.DownloadStatus.PAUSED, cache.getCacheItem(URI).status);
    }

    @Test
    public void mergeAndDeleteFileTakesInALegacyCacheOnce() throws Exception {
        AudioCacheMap legacy = new AudioCacheMap(8, null);
        legacy.setCached("legacy-uri", true);
        // The legacy file is written directly with AudioCacheSaver.write, with no service
        // involved, so it already exists on disk before the merge.
        AudioCacheSaver.write(app, "legacy.dat", legacy);
        CacheController cache = bind(start(action("START")));
        cache.setItemFlag(URI, true);

        // Queues an AudioCacheLoader; running it merges the legacy entries into the current map
        // and deletes the file.
        cache.mergeAndDeleteFile("legacy.dat");
        run(AudioCacheLoader.class);

        assertTrue(cache.isCached("legacy-uri"));
        assertTrue(cache.isCached(URI));
        assertFalse(app.getFileStreamPath("legacy.dat").exists());
        // With the file gone, a second merge starts no loader at all.
        cache.mergeAndDeleteFile("legacy.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    private List<String> download(String path, File to) {
        // Clearing first makes the returned list hold only this download's broadcasts; the
        // downloader runs directly, with no cache service, and the accept header and refused-type
        // list are what let the html page be rejected below.
        received.clear();
        Robolectric.buildIntentService(FileDownloader.class, new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", "http://127.0.0.1:" + StubServer.port() + path)
                .putExtra(EXTRA + "TO_PATH", to.getAbsolutePath()).putExtra(EXTRA + "ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))))
                .create().handleIntent();
        idle();
        return actions();
    }

    @Test
    public void fileDownloaderGivesDownloadingProgressAndDownloaded() {
        File to = new File(app.getCacheDir(), "x.wav");
        assertEquals(Arrays.asList(FD + "DOWNLOADING", FD + "PROGRESS", FD + "DOWNLOADED"), download("/audio/x.wav", to));
        // Exactly one PROGRESS arrives, and it reports both progress and total equal to the saved
        // file's length.
        assertEquals(to.length(), received.get(1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(to.length(), received.get(1).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
    }

    @Test
    public void fileDownloaderRefusesAMissingFileAndAnHtmlPage() {
        File to = new File(app.getCacheDir(), "y.wav");
        // Each failure gives DOWNLOADING then ERROR, with the reason in ERROR_MESSAGE: the HTTP
        // status for a missing file, the content type for an html page.
        assertEquals(Arrays.asList(FD + "DOWNLOADING", FD + "ERROR"), download("/audio/missing.mp3", to));
        assertTrue(received.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(Arrays.asList(FD + "DOWNLOADING", FD + "ERROR"), download("/page.html", to));
        assertTrue(received.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        // Neither failure leaves a file at the target path.
        assertFalse(to.exists());
    }

    @Test
    public void fileDownloaderReportsAnIntentWithoutExtrasAndSkipsAQueuedCancel() {
        // A CANCEL that reaches handleIntent while nothing is downloading produces no broadcast at
        // all.
        Robolectric.buildIntentService(FileDownloader.class, new Intent(P + "FileDownloader.action.CANCEL")
                .putExtra(EXTRA + "FROM_URI", URI)).create().handleIntent();
        // An intent carrying no URI or path is refused with a single ERROR.
        Robolectric.buildIntentService(FileDownloader.class, new Intent(app, FileDownloader.class)).create().handleIntent();
        idle();
        assertEquals(Arrays.asList(FD + "ERROR"), actions());
        assertEquals("Invalid download parameters", received.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void downloadsThatEndWithoutAFileLeaveNoNotificationAndPassTheirMessageOn() {
        // Adds AudioCache.broadcast.ERROR to the same log; indexOf on actions() then points into
        // received, since both lists keep one order.
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, "AudioCache.broadcast.ERROR");
        String missing = "http://127.0.0.1:" + StubServer.port() + "/audio/missing.mp3";
        ServiceController<AudioCacheService> service = start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", missing));
        run(FileDownloader.class);
        assertTrue(received.get(actions().indexOf("AudioCache.broadcast.ERROR")).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        // A download that ends in an error also takes the service out of the foreground.
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        // Nothing is downloaded for an empty URI, nor for one already in the cache.
        CacheController cache = bind(service);
        assertFalse(cache.download(""));
        service.withIntent(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", URI)).startCommand(0, 2);
        run(FileDownloader.class);
        // download returns true for a cached URI even though it starts nothing; only the empty URI
        // gave false.
        assertTrue(cache.download(URI));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void aDownloadEndingAfterTheCacheFileChangedIsRecordedInItsOwnCache() {
        CacheController cache = bind(start(action("START")));
        // Each change of current file queues work: first a loader for a.dat, later a saver and a
        // loader when switching to b.dat.
        cache.setCurrentFile("a.dat");
        run(AudioCacheLoader.class);
        cache.download(URI);
        // The downloader's intent is held back, so the download finishes only after the switch to
        // b.dat.
        Intent download = shadowOf(app).getNextStartedService();
        cache.setCurrentFile("b.dat");
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);

        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        idle();
        // The finished download queues an AudioCacheUpdater, which records the result.
        run(AudioCacheUpdater.class);

        // The URI lands in a.dat's map, the one that was current when the download began, and not
        // in b.dat's.
        assertFalse(cache.containsItem(URI));
        assertTrue(AudioCacheService.getCacheMap("a.dat").isCached(URI));
        assertTrue(actions().contains("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void cacheMapDropsItsOldestItemAndItsFilePastTheBound() throws Exception {
        // The static directory is set so the map can find a.wav when it drops item a.
        AudioCacheMap.directory = app.getCacheDir().getAbsolutePath();
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File file = new File(AudioCacheMap.directory, "a.wav");
        assertTrue(file.createNewFile());
        map.setFileName("a", "a.wav");
        map.setCached("a", true);
        // Two items fill the bound of 2; the third, added next, forces the oldest out.
        map.setStatus("b", CacheItem.DownloadStatus.READY);

        map.setStatus("c", CacheItem.DownloadStatus.READY);

        assertFalse(map.contains("a"));
        assertTrue(map.contains("b") && map.contains("c"));
        assertFalse(file.exists());
        // The listener is told once, for the dropped key, with success true after its file was
        // deleted.
        assertEquals("[a true]", deleted.toString());
    }

    @Test
    public void mergeTakesTheOtherMapsItemsOverItsOwn() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setStatus("a", CacheItem.DownloadStatus.READY);
        map.setStatus("b", CacheItem.DownloadStatus.ERROR);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setStatus("b", CacheItem.DownloadStatus.DOWNLOADED);
        other.setCached("c", true);

        // Shared keys take the other map's value, keys only in this map stay, and keys only in the
        // other map are added.
        map.merge(other);

        assertEquals(CacheItem.DownloadStatus.READY, map.getStatus("a"));
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, map.getStatus("b"));
        assertTrue(map.isCached("c"));
    }
}
