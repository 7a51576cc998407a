/*
 * Owns one MediaPlayer on the main thread and plays the current track of the Playlist it holds,
 * moving through Preparing, Playing, Paused and Stopped. Start intents carry the playback
 * commands, bound clients read position and state and seek, and every change goes out as a local
 * broadcast. A PLAY for a playlist it does not hold fires the intent's load PendingIntent and
 * waits, and the managers answer through the static hooks, which post to the main looper and reach
 * the one live instance. Completion advances the playlist, while errors are counted and stop
 * playback.
 */
package com.mivorio.dev914653.app1066587;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the current track of the playlist it is given, and tells the screens through local
 * broadcasts. Bound with the START action, started with PLAY and with its own pause, stop,
 * previous and next actions. While it plays it is a foreground service with a notification that
 * opens the playing playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Prefixes that the action, extra and broadcast names are built from by appending a word.
     */
    private static final String ACTION = "com.mivorio.dev914653.app1066587.audio.action.";
    private static final String EXTRA = "com.mivorio.dev914653.app1066587.extra.";
    private static final String BROADCAST = "com.mivorio.dev914653.app1066587.broadcast.";
    private static final String CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The started instance, which the playlist managers reach through the static hooks. */
    private static AudioService instance;

    /** Where the next track starts, in milliseconds, when the position is to be restored. */
    public int startPosition;
    /** Tracks that failed since a screen last reset the count. */
    public int errorCount;
    /**
     * Read only in onPrepared, so a change affects the next track to finish preparing.
     */
    private boolean restorePosition;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; the position, duration and seek
     * calls reach the player only while it is set.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    /** A PLAY for a playlist the service does not hold waits here until the playlist arrives. */
    private String pendingPlaylistId;
    /**
     * Index to play once the pending playlist arrives; it only matters while pendingPlaylistId is
     * set.
     */
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;

    public static void onPlaylistLoaded(final Playlist loaded) {
        runOnService(new Runnable() {
            @Override
            public void run() {
                // Only the playlist a PLAY is waiting for is taken; any other playlist, or one
                // arriving after the wait was cleared, is ignored. Clearing the id first means a
                // second delivery of the same playlist does not restart it.
                if (loaded != null && loaded.id != null && loaded.id.equals(instance.pendingPlaylistId)) {
                    instance.pendingPlaylistId = null;
                    instance.setPlaylist(loaded);
                    instance.play(instance.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * A stopped service lets go of its older copy of the expanded playlist, so the screen that
     * expanded it hands the service the new one. A playing service keeps what it plays.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        runOnService(new Runnable() {
            @Override
            public void run() {
                // Only a stopped service drops its copy, so the next PLAY with that playlist's id
                // finds none held and waits for it to be loaded again.
                if (instance.state == PlaybackState.Stopped && expanded != null && expanded.matches(instance.playlist)) {
                    instance.playlist = null;
                }
            }
        });
    }

    /** The managers call from their worker threads; the player lives on the main thread. */
    private static void runOnService(final Runnable job) {
        // The instance is checked when the job runs, not when it is posted, because the service
        // can be destroyed in between.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    job.run();
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy only if it is still this object, so an older instance's destroy
        // never clears a newer one.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and only returns.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Without a TRACK_INDEX extra the held playlist's current index is used, or 0 when
            // none is held; with index 3 current, a bare PLAY aims at 3 again.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // An id that differs from the held playlist's, or any id while none is held, defers
            // playback to onPlaylistLoaded.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist is loaded through its manager, and onPlaylistLoaded plays it.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                if (load != null) {
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load will never deliver, so the wait is dropped and this
                        // PLAY does nothing.
                        pendingPlaylistId = null;
                    }
                }
            } else if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)) {
                resume();
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) && playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        } else if (getPreviousAction().equals(action) && playlist != null) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    private void play(int index) {
        // The old player is released first, so at most one MediaPlayer exists; a missing playlist
        // or an out-of-range index, such as the -1 onCompletion passes without a playlist, ends in
        // stop.
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // State and track broadcasts go out before preparing, so screens show the new title while
        // it loads.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset uris are relative to the playlist's folder: folder "music" and uri "a.mp3"
                // open "music/a.mp3", while a null or empty folder opens the uri alone.
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor asset = getAssets().openFd(path);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Returns at once; onPrepared or onError follows later on the main thread.
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        if (restorePosition && startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        resume();
    }

    /**
     * Needs a non-null player, which holds because it is reached only from onPrepared and from a
     * PLAY while paused. Each call posts a fresh foreground notification.
     */
    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, notification());
    }

    private void pause() {
        // Ignored unless playing, so a PAUSE during Preparing leaves the track to start once
        // prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Passing true also removes the playback notification.
        stopForeground(true);
        setState(PlaybackState.Stopped);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null) {
            // The playlist chooses the following index; play then starts it, or stops when it is
            // not valid.
            playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        }
        play(playlist != null ? playlist.getCurrentIndex() : -1);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion,
        // which would advance to the next track.
        return true;
    }

    private void fail() {
        errorCount++;
        String title = currentItem != null ? currentItem.title : "";
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title)));
    }

    private void releasePlayer() {
        // Cleared before the release so the position and duration getters stop reaching the
        // player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the default category, so a receiver's filter must list it to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Tapping it opens the screen whose class name is the playlist's id. */
    private Notification notification() {
        // On Android O and later the channel is created on every call; creating an existing
        // channel id again does not fail.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL, getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Needs a held playlist, which play and the PLAY branch have both checked before resume
        // runs.
        Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** A new copy with no current track that holds the player's current item gets its index. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Only a copy with no current index is touched; the player's item is looked up with
        // indexOf first, and by its uri alone when that gives -1.
        if (playlist != null && currentItem != null && playlist.getCurrentIndex() == -1) {
            int index = playlist.indexOf(currentItem);
            playlist.setCurrentIndex(index != -1 ? index : playlist.indexOfUri(currentItem.uri));
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** Milliseconds into the track, or -1 when no track is loaded. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Length of the track in milliseconds, or -1 when no track is loaded. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isTrackLoaded() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the current track comes over the network rather than from the app's assets. */
    public boolean isStreaming() {
        // Every non-asset type counts: REMOTE, STREAM and PODCAST.
        return currentItem != null && !currentItem.isAsset();
    }

    /** Whether the next track starts at startPosition rather than at its beginning. */
    public void setRestorePosition(boolean restore) {
        restorePosition = restore;
    }

    public void seekTo(int position) {
        // Ignored until the track is prepared; a seek that is made is announced with
        // POSITION_CHANGED.
        if (prepared) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads as OFF and shuffle as SEQUENTIAL, and setRepeatMode
        // drops the value.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
