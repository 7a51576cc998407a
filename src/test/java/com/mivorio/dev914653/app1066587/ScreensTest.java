/*
 * Runs the Audio619320 and Audio619326 screens end to end under Robolectric. setUp starts
 * StubServer, makes every MediaPlayer source 75 s long and registers one AudioService instance for
 * binding, so the screens and the assertions read the same player. launch builds a screen from a
 * launcher intent, and runServices then drains the queued service starts. AudioService intents go
 * to the shared instance, IntentService ones to a fresh service each, with the main looper idled
 * between them. Launched screens are paused and stopped in tearDown before the server stops.
 */
package com.mivorio.dev914653.app1066587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.app.AppOpsManager;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The two list screens as a user runs them: started from their launcher entries, with the
 * services they start handed their intents as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Application app;
    /**
     * This instance is created once per test and receives both the bindings and the start
     * commands; the tests check playback against its state.
     */
    private AudioService audio;
    private StubServer server;
    /** The screens a test started; they are stopped after it, so none hears the next test's broadcasts. */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start();
        // 75000 ms per track is what makes the controls show "1:15" as the total time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(75000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            // Each screen is paused and then stopped, in the order the system would use when it
            // leaves a screen.
            screen.pause().stop();
        }
        server.stop();
    }

    private <T extends Activity> ActivityController<T> launch(Class<T> screen) throws Exception {
        return launch(screen, false);
    }

    /**
     * The fromNotification extra is always set, to false for a normal start, so the screen can
     * tell the two kinds of start apart.
     */
    private <T extends Activity> ActivityController<T> launch(Class<T> screen, boolean fromNotification) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen)
                .putExtra("fromNotification", fromNotification);
        ActivityController<T> controller = Robolectric.buildActivity(screen, launcher).setup();
        // The controller is recorded before runServices, so tearDown stops it even if a service
        // start throws.
        screens.add(controller);
        runServices();
        return controller;
    }

    /** Hands each intent the app started to its service, until none is left. */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        // The looper is idled first so that start requests the screen posted are queued before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            // Started intents for any other service class are dequeued and skipped.
            Class<?> service = Class.forName(started.getComponent().getClassName());
            if (service == AudioService.class) {
                audio.onStartCommand(started, 0, 1);
            } else if (IntentService.class.isAssignableFrom(service)) {
                // Each IntentService start gets a new instance, which handles that one intent
                // synchronously.
                Robolectric.buildIntentService((Class<? extends IntentService>) service, started).create().handleIntent();
            }
            // The looper is idled after each start, because handling one start can queue another,
            // which the loop then picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets background lookups finish and their results reach the screen. */
    private static Dialog infoDialog(int titleLines) throws InterruptedException {
        // Polls every 20 ms for up to 5 s, idling the main looper each time, until the latest
        // dialog is showing a title with titleLines lines. For example, "Title\n\nSong" splits
        // into 3 parts, so titleLines 3 waits for the stream's song title to arrive.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView title = dialog != null ? (TextView) dialog.findViewById(R.id.title_text) : null;
            if (title != null && dialog.isShowing() && title.getText().toString().split("\n").length == titleLines) {
                return dialog;
            }
        }
        // A timeout fails the test instead of returning null.
        throw new AssertionError("No track info shown");
    }

    private static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list is measured and laid out at 480 by 800 px so that row holders exist. For a
        // position outside the laid-out rows the holder is null, and itemView throws
        // NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static MenuItem contextItem(Activity screen, int position, int group) {
        // Builds the row's context menu as a long press would and returns the first item in the
        // given group, or null if the group has none.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String sharedText() {
        // Each call consumes the next started activity, which must be a SEND intent; so every
        // share must be checked exactly once.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void eachScreenOpensWithItsTracksAndPlaysTheFirst() throws Exception {
        Activity tones = launch(Audio619320.class).get();
        // Audio619320 has four tracks and starts playing the first one as soon as it opens.
        assertEquals(4, ((RecyclerView) tones.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Low tone", ((TextView) row(tones, 0).findViewById(R.id.title_text)).getText().toString());
        assertTrue(audio.isPlaying());
        assertEquals("Low tone", text(tones, R.id.track_title));
        assertEquals("Tones", ((android.support.v7.app.AppCompatActivity) tones).getSupportActionBar().getTitle().toString());
        // Playback is stopped before the second screen opens, so the player state that follows
        // comes from Audio619326.
        shadowOf(tones).clickMenuItem(R.id.stop);
        runServices();

        // The podcast screen finds no saved playlist, expands the feed through its manager and
        // saves it; the feed's two episodes come first.
        Activity podcast = launch(Audio619326.class).get();
        assertEquals(3, ((RecyclerView) podcast.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Episode 1", ((TextView) row(podcast, 0).findViewById(R.id.title_text)).getText().toString());
        // isSaved is true after the launch, so the expanded list was written to storage as well as
        // shown.
        assertTrue(Audio619326_PlaylistManager.isSaved(app));
        assertEquals("Episode 1", audio.getNowPlayingText());
    }

    @Test
    public void controlsFollowThePlayerOnBothScreens() throws Exception {
        // The same checks run on both screens, against the one shared player.
        for (Class<? extends Activity> screenClass : new Class[] {Audio619320.class, Audio619326.class}) {
            Activity screen = launch(screenClass).get();
            // Clicking row 1 plays the second track, and its text is kept so the prev step can be
            // checked later.
            row(screen, 1).performClick();
            runServices();
            String second = audio.getNowPlayingText();
            assertEquals(second, text(screen, R.id.track_title));
            assertEquals("1:15", text(screen, R.id.time_total));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

            screen.findViewById(R.id.pause).performClick();
            runServices();
            assertTrue(audio.isPaused());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
            // While paused, the current time blinks: after one ProgressBlinker interval and then
            // another, its visibility must have changed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ProgressBlinker.INTERVAL_MS));
            int blink = screen.findViewById(R.id.time_current).getVisibility();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ProgressBlinker.INTERVAL_MS));
            assertTrue(blink != screen.findViewById(R.id.time_current).getVisibility());

            screen.findViewById(R.id.play).performClick();
            runServices();
            SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
            // Simulates a user drag to 61000 ms, after which the player must be at least 61 s in
            // and the label must read "1:01".
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(audio.getCurrentPosition() >= 61000);
            assertEquals("1:01", text(screen, R.id.time_current));

            screen.findViewById(R.id.next).performClick();
            runServices();
            // next moves from index 1 to 2, and prev must then bring back the second track.
            assertEquals(2, audio.getPlaylist().getCurrentIndex());
            screen.findViewById(R.id.prev).performClick();
            runServices();
            assertEquals(second, audio.getNowPlayingText());

            shadowOf(screen).clickMenuItem(R.id.stop);
            runServices();
            assertTrue(audio.isStopped());
            // After stop, the play button is visible again.
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        }
    }

    @Test
    public void repeatCyclesAndShuffleTogglesFromButtonsAndMenu() throws Exception {
        Activity screen = launch(Audio619320.class).get();
        // Each click on the repeat button steps to ONE_TRACK, then ALL_TRACKS, then OFF, with the
        // matching toast and icon. ALL_TRACKS and OFF share an icon.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < toasts.length; i++) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio.getRepeatMode());
            assertEquals(icons[i], shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        }
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        // These menu items set shuffle off and repeat all directly, without cycling through the
        // buttons.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // The modes are kept for the next start.
        Activity again = launch(Audio619320.class).get();
        assertEquals("SEQUENTIAL", again.getSharedPreferences("com.mivorio.dev914653.app1066587.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    }

    @Test
    public void optionsMenuSharesRefreshesAndGoesToTheCurrentTrack() throws Exception {
        Activity tones = launch(Audio619320.class).get();
        shadowOf(tones).clickMenuItem(R.id.share);
        // Sharing names the track that is playing.
        assertEquals("Listening to Low tone", sharedText());
        shadowOf(tones).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        shadowOf(tones).clickMenuItem(R.id.stop);
        runServices();
        shadowOf(tones).clickMenuItem(R.id.share);
        // After stop, sharing still names the last track.
        assertEquals("Listening to Low tone", sharedText());

        // Refresh expands the feed again, with the spinner up until the expanded list arrives.
        ActivityController<Audio619326> podcast = launch(Audio619326.class);
        shadowOf(Looper.getMainLooper()).idle();
        // clickMenuItem returns true only when the screen handled the item.
        assertTrue(shadowOf(podcast.get()).clickMenuItem(R.id.refresh));
        // While the expansion is still queued, the refresh item carries an action view. Once
        // runServices delivers the result, that view is gone.
        assertNotNull(shadowOf(podcast.get()).getOptionsMenu().findItem(R.id.refresh).getActionView());
        runServices();
        assertNull(shadowOf(podcast.get()).getOptionsMenu().findItem(R.id.refresh).getActionView());
        assertEquals(3, ((RecyclerView) podcast.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void podcastKeepsThePlayingEpisodeWhenItsListIsRefreshed() throws Exception {
        Activity podcast = launch(Audio619326.class).get();
        // Row 1 is played first. After the refresh rebuilds the list, next must still move on from
        // that episode to row 2, the Bonus tone, which shows as activated.
        row(podcast, 1).performClick();
        runServices();
        shadowOf(podcast).clickMenuItem(R.id.refresh);
        runServices();
        podcast.findViewById(R.id.next).performClick();
        runServices();
        assertEquals("Bonus tone", audio.getNowPlayingText());
        assertTrue(row(podcast, 2).isActivated());
    }

    @Test
    public void aScreenStartedForOneTrackKeepsTheChosenTrackWhenRotated() throws Exception {
        for (Class<? extends Activity> screenClass : new Class[] {Audio619320.class, Audio619326.class}) {
            // AutoPlayTrack 2 opens the screen on index 2. After row 1 is chosen, recreate must
            // keep index 1 rather than replay the intent's track, and a stopped player must stay
            // stopped through another recreate.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass,
                    new Intent(app, screenClass).putExtra("AutoPlayTrack", 2)).setup();
            screens.add(controller);
            runServices();
            assertEquals(2, audio.getPlaylist().getCurrentIndex());
            row(controller.get(), 1).performClick();
            runServices();
            controller.recreate();
            runServices();
            assertEquals(1, audio.getPlaylist().getCurrentIndex());
            shadowOf(controller.get()).clickMenuItem(R.id.stop);
            runServices();
            controller.recreate();
            runServices();
            assertTrue(audio.isStopped());
        }
    }

    @Test
    public void shareFallsBackToTheTrackAndThenTheAppName() throws Exception {
        // Opened from the notification nothing plays and no track is chosen, so the app is named.
        Activity fromNotification = launch(Audio619326.class, true).get();
        assertTrue(audio.isStopped());
        shadowOf(fromNotification).clickMenuItem(R.id.share);
        // sharedText consumes this SEND intent, so the share check that follows reads a new one.
        assertEquals("Listening to Mivorio Audio", sharedText());

        Audio619320 screen = launch(Audio619320.class).get();
        // The album and year set on the shared player's item must appear in the share text as
        // "(Album, 1999)".
        AudioItem remote = audio.getPlaylist().getItem(2);
        remote.album = "Album";
        remote.year = "1999";
        // The group 4 item on row 2 shares that track, and the text ends with its StubServer URL.
        screen.onContextItemSelected(contextItem(screen, 2, 4));
        assertEquals("Listening to Remote tone (Album, 1999) http://127.0.0.1:8907/audio/remote_tone.wav", sharedText());
    }

    @Test
    public void trackInfoShowsTagsStreamStatusAndSurvivesRotation() throws Exception {
        ActivityController<Audio619320> controller = launch(Audio619320.class);
        Audio619320 screen = controller.get();
        // The group 6 item on row 3, the live stream, opens the track info dialog.
        screen.onContextItemSelected(contextItem(screen, 3, 6));
        // The stream's song title follows its own title after a blank line.
        Dialog info = infoDialog(3);
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().startsWith("Stream is online"));
        // The artist line is hidden for the stream.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        ((android.support.v7.app.AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it creates it, so the shown one is dropped.
        screen.removeDialog(2);
        // Row 0's info has a one-line title, followed by the track's description.
        screen.onContextItemSelected(contextItem(screen, 0, 6));
        info = infoDialog(1);
        assertEquals("Low tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short 440 Hz tone.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        // After recreate, the screen still reports the info dialog as showing and keeps the track
        // title.
        controller.recreate();
        runServices();
        assertTrue(controller.get().showingTrackInfo);
        assertEquals("Low tone", controller.get().trackTitle);
        assertEquals("Low tone", text(controller.get(), R.id.track_title));
    }

    @Test
    public void soundsAreSetThroughTheSettingsAndStoragePermissionFlows() throws Exception {
        Audio619320 screen = launch(Audio619320.class).get();
        // Groups 1 to 3 of a row's context menu set the ringtone, notification and alarm sounds,
        // in the same order as types.
        int[] groups = {1, 2, 3};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // WRITE_SETTINGS is denied at first, so the first pick goes through a confirming dialog
        // and then the system write-settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        screen.onContextItemSelected(contextItem(screen, 1, groups[0]));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is allowed before the result comes back, as if the user had turned it on in
        // settings.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        // Then storage: the request code is the sound type.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Granting storage and replaying the recorded request code lets the pending sound be set.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        runServices();
        // With both permissions in place, the other two sound types are set without any prompt.
        for (int i = 1; i < groups.length; i++) {
            screen.onContextItemSelected(contextItem(screen, 1, groups[i]));
            runServices();
        }
        for (int type : types) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
        // A live stream is refused with a toast.
        screen.onContextItemSelected(contextItem(screen, 3, 3));
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // Refusing the live stream leaves the screen open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void controlsTakeTheirColoursFromTheToolbarTheme() throws Exception {
        Activity screen = launch(Audio619326.class).get();
        // Resolves the toolbar theme attribute, wraps the screen in that theme and reads its text
        // colour; the track title and total time must both use that colour.
        int text = ThemeAttrs.getTextColor(ThemeAttrs.themedContext(screen, ThemeAttrs.getThemeResId(screen, R.attr.toolbar_theme)));
        assertEquals(text, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
        assertTrue(((TextView) screen.findViewById(R.id.time_total)).getCurrentTextColor() == text);
    }
}
