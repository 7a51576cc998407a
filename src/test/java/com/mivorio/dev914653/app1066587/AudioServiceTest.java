/*
 * Drives AudioService the way the screens do: each intent goes straight to onStartCommand, and the
 * main looper is then idled so preparation, completion and broadcasts run. A receiver logs every
 * local broadcast as its detail extra when it has one (state, now-playing text or error message),
 * and otherwise by its short action name, so tests compare whole event sequences.
 * ShadowMediaPlayer stands in for playback and gives each source a fixed duration.
 */
package com.mivorio.dev914653.app1066587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The player's jobs, driven with the intents the screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String EXTRA = "com.mivorio.dev914653.app1066587.extra.";
    private final List<String> events = new ArrayList<>();
    private Application app;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every source plays for one second, except those a test makes fail.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.mivorio.dev914653.app1066587.broadcast." + name);
        }
        // Added so broadcasts match whether or not they carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the last dot, e.g. STATE_CHANGED.
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                // TRACK_CHANGED is looked up under NOW_PLAYING_TEXT and, carrying none, is logged
                // by name, as the expected lists show.
                String detail = intent.getStringExtra(EXTRA + (name.equals("ERROR") ? "ERROR_MESSAGE" : name.equals("STATE_CHANGED") ? "STATE" : "NOW_PLAYING_TEXT"));
                events.add(detail != null ? detail : name);
            }
        }, filter);
        // Created but not started; nothing plays until send delivers an intent.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private static Playlist tones(Playlist.RepeatMode repeatMode) {
        return PlaylistTest.tones(repeatMode);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index means the intent carries no TRACK_INDEX extra.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        // Start id 1 for every intent; the idle afterwards lets the player's callbacks and
        // broadcasts run.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsAnAssetTrackInTheForegroundAndTellsTheScreens() throws Exception {
        service.setPlaylist(tones(Playlist.RepeatMode.OFF));
        send(service.getPlayAction(), 0);

        assertEquals("[Preparing, TRACK_CHANGED, Low tone, Playing]", events.toString());
        assertTrue(service.isPlaying() && service.isTrackLoaded() && !service.isStreaming());
        assertEquals(1000, service.getDuration());
        // The foreground notification's content intent reopens Audio619320 and marks that it came
        // from the notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.mivorio.dev914653.app1066587.Audio619320", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pausesResumesAndStops() {
        service.setPlaylist(tones(Playlist.RepeatMode.OFF));
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // PLAY after PAUSE resumes playback.
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("Stopped", events.get(events.size() - 1));
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        service.setPlaylist(tones(Playlist.RepeatMode.OFF));
        send(service.getPlayAction(), 0);
        // NEXT moves from index 0 to 1, whose title becomes the now-playing text.
        send(service.getNextAction(), -1);
        assertEquals("High tone", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void atATracksEndTheRepeatModeDecides() {
        // Rows pair a starting index with the index expected after that track ends, for
        // RepeatMode.values() in declaration order: the first mode ends with no current track
        // (-1), the second stays on 3, and the third wraps to 0.
        int[][] expected = {{3, -1}, {3, 3}, {3, 0}};
        Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
        for (int m = 0; m < modes.length; m++) {
            // The same service is reused, and each mode gets a fresh playlist.
            service.setPlaylist(tones(modes[m]));
            send(service.getPlayAction(), expected[m][0]);
            // Advancing 1000 ms, the duration every source is given, lets the track reach its end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertEquals(modes[m].name(), expected[m][1], service.getPlaylist().getCurrentIndex());
            // Playback continues past the end for every mode except OFF.
            assertEquals(modes[m].name(), modes[m] != Playlist.RepeatMode.OFF, service.isPlaying());
        }
    }

    @Test
    public void aFailingSourceGivesAReadableError() {
        // The remote tone's source is made to throw, so setting it as the data source fails with
        // IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8907/audio/remote_tone.wav"), new IOException("refused"));
        service.setPlaylist(tones(Playlist.RepeatMode.OFF));
        send(service.getPlayAction(), 2);
        // The error names the track's title, and the player falls back to stopped.
        assertEquals("Unable to play Remote tone", events.get(events.size() - 1));
        assertTrue(service.isStopped());
    }

    @Test
    public void playForAPlaylistItLacksLoadsItThroughTheManagerAndPlays() throws Exception {
        new Playlist.PlaylistLoader(tones(Playlist.RepeatMode.OFF)).save(app, "Audio619320_playlist.json");
        // The load intent is wrapped in a PendingIntent that the play intent carries, for the
        // service to fire when it lacks the named playlist.
        Intent load = Audio619320_PlaylistManager.createLoadIntent(app, "Audio619320_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "com.mivorio.dev914653.app1066587.Audio619320")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // No playlist was set, so the service stays stopped and starts the playlist manager
        // instead.
        assertTrue(service.isStopped());

        Intent started = shadowOf(app).getNextStartedService();
        // Once the manager has run and the looper is idled, the service plays the requested index
        // 1, the High tone.
        Robolectric.buildIntentService(Audio619320_PlaylistManager.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.isPlaying());
        assertEquals("High tone", service.getNowPlayingText());
    }
}
