/*
 * Drives the three playlist manager IntentServices the way the screens do, reading each outcome
 * from the local broadcasts the managers send. setUp starts StubServer and registers one receiver
 * for every manager's five broadcast actions, so a single list collects results from all three.
 * run clears that list before each intent, so only the newest outcome is judged. Each manager's
 * current playlist is seeded through its static setter before any action, and stored statuses are
 * read back through the static readStatus.
 */
package com.mivorio.dev914653.app1066587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/**
 * Each action of the three playlist managers, run as the screens start them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * This prefix is shared by every extra key the managers read and write, e.g. EXTRA + "STATUS".
     */
    private static final String EXTRA = "com.mivorio.dev914653.app1066587.PlaylistManager.extra.";
    /**
     * The receiver registered in setUp fills this list; run and the cancel test clear it before
     * the broadcasts they check.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private StubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Fifteen actions result: five result names for each of the three screens, under the
        // prefix each manager broadcasts with.
        for (String screen : new String[] {"Audio619320", "Audio619326", "Audio619329"}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.mivorio.dev914653.app1066587." + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        // Declaring CATEGORY_DEFAULT keeps broadcasts that carry that category from being filtered
        // out; broadcasts with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds an explicit intent to the manager class, with the screen's action name and playlist
     * file name, e.g. "Audio619320_playlist.json".
     */
    private Intent intent(Class<?> manager, String screen, String action) {
        return new Intent("com.mivorio.dev914653.app1066587." + screen + ".PlaylistManager.action." + action, null, context, manager)
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
    }

    /** Runs one intent through a fresh manager and returns the last broadcast's name and status. */
    private String run(Class<? extends IntentService> manager, Intent intent) {
        // The list is cleared first so the last entry belongs to this intent. If the manager sends
        // nothing, get(-1) throws IndexOutOfBoundsException.
        broadcasts.clear();
        // handleIntent runs the manager's onHandleIntent for this one intent on the test thread.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        // The name is the text after the last dot, so "...broadcast.PLAYLIST_SAVED" gives
        // "PLAYLIST_SAVED". When a STATUS extra is present it follows after a space, e.g.
        // "PLAYLIST_NOT_LOADED STALE".
        String name = last.getAction().substring(last.getAction().lastIndexOf('.') + 1);
        String status = last.getStringExtra(EXTRA + "STATUS");
        return status != null ? name + " " + status : name;
    }

    /**
     * Adds the Audio619326 track arrays as the tracks to expand and asks for a save after
     * expanding; every manager is given these same arrays.
     */
    private static Intent withTracks(Intent intent) {
        return intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio619326_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio619326_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio619326_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio619326_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Builds a playlist with no tracks added and only its id set, so each manager starts from a
     * playlist named after its screen.
     */
    private static Playlist seed(String id) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = id;
        return builder.build();
    }

    @Test
    public void eachManagerExpandsSavesLoadsAndReportsMissingAndStaleFiles() throws Exception {
        // Each row pairs a manager class with the screen name used in its action and file names.
        Object[][] managers = {
                {Audio619320_PlaylistManager.class, "Audio619320"},
                {Audio619326_PlaylistManager.class, "Audio619326"},
                {Audio619329_PlaylistManager.class, "Audio619329"}};
        for (Object[] row : managers) {
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> manager = (Class<? extends IntentService>) row[0];
            String screen = (String) row[1];
            // The Audio619326 manager names its setter putCurrentPlaylist, and the other two name
            // it setCurrentPlaylist. Both are static, so invoke takes a null target.
            manager.getDeclaredMethod(manager == Audio619326_PlaylistManager.class ? "putCurrentPlaylist" : "setCurrentPlaylist", Playlist.class)
                    .invoke(null, seed(screen));

            // No playlist file has been written for this screen yet, so LOAD reports NOT_FOUND.
            assertEquals(screen, "PLAYLIST_NOT_LOADED NOT_FOUND", run(manager, intent(manager, screen, "LOAD")));

            // The feed's two episodes take its place, before the remote tone; the result is saved.
            assertEquals(screen, "PLAYLIST_SAVED", run(manager, withTracks(intent(manager, screen, "EXPAND"))));
            // broadcasts.get(0) is the first broadcast of the EXPAND run: PLAYLIST_EXPANDED comes
            // before the PLAYLIST_SAVED that run returned.
            assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring(broadcasts.get(0).getAction().lastIndexOf('.') + 1));
            Playlist expanded = (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
            // The expanded playlist has three items: the feed's two episodes, then the remote tone
            // at index 2.
            assertEquals(3, expanded.size());
            assertEquals("Episode 1", expanded.getItem(0).title);
            assertEquals("http://127.0.0.1:8907/audio/bonus_tone.wav", expanded.getUri(2));

            // A file that can't be read is an error, and the manager no longer counts as loading.
            try (OutputStream out = context.openFileOutput(screen + "_playlist.json", Context.MODE_PRIVATE)) {
                // A lone brace is not valid JSON, so the next LOAD finds the file but fails to
                // read it.
                out.write("{".getBytes());
            }
            assertEquals(screen, "PLAYLIST_NOT_LOADED ERROR_LOADING", run(manager, intent(manager, screen, "LOAD")));
            // The ERROR_LOADING status is also stored where readStatus finds it, not only sent in
            // the broadcast.
            assertEquals(screen, PlaylistStatus.ERROR_LOADING, manager.getDeclaredMethod("readStatus", ContextWrapper.class).invoke(null, context));

            // SAVE writes the in-memory expanded playlist over the broken file.
            assertEquals(screen, "PLAYLIST_SAVED", run(manager, intent(manager, screen, "SAVE")));
            // With MAX_AGE_MILLISECS set to 0, the file just saved loads despite its age, so 0
            // does not act as a limit, while the 1 used below does.
            assertEquals(screen, "PLAYLIST_LOADED", run(manager, intent(manager, screen, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
            // The loaded playlist is the same as the expanded one the manager held before the
            // save.
            assertTrue(expanded.isSameAs((Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null)));

            // The sleep makes the file at least 5 ms old, more than the 1 ms the next LOAD allows,
            // so that LOAD reports STALE.
            Thread.sleep(5);
            assertEquals(screen, "PLAYLIST_NOT_LOADED STALE", run(manager, intent(manager, screen, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        }
        // The status stays in the preferences, where the screens read it.
        assertEquals(PlaylistStatus.STALE, Audio619320_PlaylistManager.readStatus((ContextWrapper) context));
        // After the last LOAD was refused as stale, the manager no longer reports the playlist as
        // saved.
        assertFalse(Audio619320_PlaylistManager.isSaved((ContextWrapper) context));
    }

    @Test
    public void cancelStopsTheNextExpansion() {
        // The CANCEL and the EXPAND must reach the same instance, so one controller's service
        // handles both, unlike run, which builds a fresh manager per intent.
        Audio619320_PlaylistManager.setCurrentPlaylist(seed("Audio619320"));
        Intent cancel = intent(Audio619320_PlaylistManager.class, "Audio619320", "CANCEL");
        IntentServiceController<Audio619320_PlaylistManager> controller =
                Robolectric.buildIntentService(Audio619320_PlaylistManager.class, cancel).create();
        // The cancel is delivered through onStartCommand, and the EXPAND is then handled directly
        // with onHandleIntent.
        controller.get().onStartCommand(cancel, 0, 1);
        broadcasts.clear();
        controller.get().onHandleIntent(withTracks(intent(Audio619320_PlaylistManager.class, "Audio619320", "EXPAND")));
        // Idling the main looper lets broadcasts posted during the expansion reach the receiver
        // before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The first broadcast after the clear carries CANCELLED_EXPANDING, so the expansion that
        // followed the cancel was stopped.
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        // The other two managers report the cancel once, and keep it as their status.
        Audio619326_PlaylistManager.putCurrentPlaylist(seed("Audio619326"));
        Audio619329_PlaylistManager.setCurrentPlaylist(seed("Audio619329"));
        Intent cancel26 = intent(Audio619326_PlaylistManager.class, "Audio619326", "CANCEL");
        Audio619326_PlaylistManager manager26 = Robolectric.buildIntentService(Audio619326_PlaylistManager.class, cancel26).create().get();
        manager26.onStartCommand(cancel26, 0, 1);
        Intent cancel29 = intent(Audio619329_PlaylistManager.class, "Audio619329", "CANCEL");
        Audio619329_PlaylistManager manager29 = Robolectric.buildIntentService(Audio619329_PlaylistManager.class, cancel29).create().get();
        manager29.onStartCommand(cancel29, 0, 1);
        broadcasts.clear();
        manager26.onHandleIntent(withTracks(intent(Audio619326_PlaylistManager.class, "Audio619326", "EXPAND")));
        manager29.onHandleIntent(withTracks(intent(Audio619329_PlaylistManager.class, "Audio619329", "EXPAND")));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly two broadcasts arrive, one from each manager.
        assertEquals(2, broadcasts.size());
        // Index 1 belongs to Audio619329's manager, because its EXPAND ran second.
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        // Each manager also keeps the cancel as its stored status.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio619326_PlaylistManager.readStatus((ContextWrapper) context));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio619329_PlaylistManager.readStatus((ContextWrapper) context));
    }
}
