package com.mivorio.dev914653.app1066587;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives transport button clicks through View.OnClickListener, and row taps and context menu
 * creation through TrackAdapter's two listener interfaces; refreshPlaylistView passes this
 * activity three times to the TrackAdapter constructor.
 */
public class Audio619326 extends MivorioActivity implements View.OnClickListener, TrackAdapter.ItemClickListener, TrackAdapter.ContextMenuListener {
    /**
     * The TYPE_ values serve three roles: context menu group ids set in onCreateTrackContextMenu,
     * switch keys in onContextItemSelected, and request codes given to requestPermissions, which
     * come back to onRequestPermissionsResult; TYPE_SHARE is used only as a menu group.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION_SOUND = 2;
    private static final int TYPE_ALARM_SOUND = 3;
    private static final int TYPE_SHARE = 4;
    /**
     * Context menu group ids, numbered apart from the TYPE_ values 1 to 4 so the group switch in
     * onContextItemSelected has no duplicate case labels; of these, only CM_GROUP_TRACK_INFO is
     * added by onCreateTrackContextMenu.
     */
    private static final int CM_GROUP_TRACK_INFO = 6;
    private static final int CM_GROUP_DL_PLAY = 11;
    private static final int CM_GROUP_DOWNLOAD = 12;
    private static final int CM_GROUP_CANCEL = 13;
    private static final int CM_GROUP_PLAY = 14;
    private static final int CM_GROUP_STREAM = 15;
    private static final int CM_GROUP_PAUSE_SELECTED = 16;
    private static final int CM_GROUP_STOP_SELECTED = 17;
    private static final int CM_GROUP_RESET_SELECTED = 18;
    private static final int CM_GROUP_DELETE = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; they
     * belong to the showDialog id space, so sharing the value 2 with TYPE_NOTIFICATION_SOUND
     * causes no clash.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_FETCH_DIALOG = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it before resuming the storage permission step.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Only this filename goes to the playlist manager in save, load and expand intents; the
     * playlist object itself travels through the manager's static slot.
     */
    private static final String PLAYLIST_FILENAME = "Audio619326_playlist.json";
    /**
     * Asset folder given to Playlist.Builder both when onCreate builds the playlist directly and
     * when expandPlaylist prepares one for the manager to fill.
     */
    private static final String PLAYLIST_ASSET_PATH = "Audio619326/playlist_1066587_914653_619326";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; passed as the maximum age when loading the
     * saved playlist from onCreate and onRestart.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;
    /**
     * Named preferences file holding the shuffle and repeat mode keys that follow.
     */
    private static final String PREFS_NAME = "com.mivorio.dev914653.app1066587.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys written by saveListPosition into getPreferences(MODE_PRIVATE); restoreListPosition
     * reads back only the list index.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Intent extra holding a track index to start playing; onCreate reads it only on a fresh
     * launch, with -1 meaning none.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private LocalBroadcastManager broadcastManager;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    private Toast toast = null;
    /**
     * serviceBinding is set before each bindService call and serviceBound once onServiceConnected
     * runs; onStart binds only when both are false, and onStop unbinds if either is true, so a
     * binding still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Whether the track resource arrays describe a playlist the manager must expand; it chooses
     * between loading and building in onCreate, gates saving in onStop and reloading in onRestart,
     * and survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayPending asks for track 0 once both playlist and service are available; autoPlayTrack
     * carries a specific index from the launching intent and takes precedence. Whichever of
     * refreshPlaylistView or onServiceConnected finds both ready first consumes the request.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private Playlist playlist;
    int appNameId = -1;
    private int toolbarColor;
    /**
     * Default colours until applyThemeColors replaces activeColor from the toolbar theme or an
     * accent and derives tintColor from it.
     */
    private int activeColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    private View trackInfoView;
    private CacheController cacheLoader;
    /**
     * Switches for the context menu entries; each is checked both when the menu is built and again
     * when an item is selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the options menu keeps the share item as an always-visible action or removes
     * it.
     */
    private boolean shareActionEnabled = true;
    /**
     * The refresh menu item, kept only while needRefresh is set; startRefreshAnimation swaps its
     * action view for a progress layout.
     */
    private MenuItem refreshItem;
    private boolean needRefresh;
    /**
     * Set when a refresh spinner is requested before the menu item exists; onCreateOptionsMenu
     * starts the spinner then, and the flag is saved across recreation.
     */
    private boolean refreshProgress;
    /**
     * Toggled by the progressBlinker runnable on each run so the elapsed-time label alternates
     * between visible and invisible.
     */
    private boolean progressVisible = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Created with no Looper argument, so it posts to the thread that constructs the activity, the
     * main thread; showTrackInfo and onPrepareDialog use it to run dialog changes there.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background pass that reconciles cache records with files and playback state; onStop cancels
     * it.
     */
    private CacheSyncTask cacheTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The TYPE_ code and track position of a ringtone request waiting on a permission; -1 in
     * either means none. They outlive the permission dialogs and the settings screen so the
     * request can resume in onActivityResult or onRequestPermissionsResult.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private int rotation = -1;
    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // required for service communications
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // ServiceBinder exposes the service through serviceReference; the code below checks
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist exchange below, so the seek bar and title first reflect
            // whatever the service is already doing.
            refreshPlaybackUi();

            // A track paused on this playlist restarts the blinking elapsed-time label after
            // rebinding.
            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if (playlist != null
                && audioService != null) {
                Playlist p = audioService.getPlaylist();

                // Three cases: the service holds a non-empty playlist equal by isSameAs, and this
                // screen adopts the service's instance so both share one current index and order;
                // it holds nothing or an empty list, and receives this screen's playlist; or it
                // holds a different non-empty playlist, which is left untouched.
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.errorCount = 0;
                        audioService.setRestorePosition(false);
                        // The adapter must point at the adopted instance too, or its rows would
                        // show the old object's current track.
                        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setRestorePosition(false);
                }

                // An index from the launch intent wins over the generic request; both flags are
                // cleared so refreshPlaylistView does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Start the first track now that the service is connected.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed after the exchange because getEffectiveShuffleMode and
            // getEffectiveRepeatMode can fall back to the playlist or the service.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so later
            // null checks on it still pass.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same pattern as playbackConnection; cacheBound records that the cache service is
            // connected.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Names the shared cache data file first, then asks the service to merge the
            // screen-specific file into it and delete that file; the calls stay in this order.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio619326_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops cacheLoader together with the binding.
            cacheLoader = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this screen's playlist, so playback
            // started elsewhere does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev914653.app1066587.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.STATE");
                intent.getIntExtra("com.mivorio.dev914653.app1066587.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState pb = AudioService.PlaybackState.valueOf(state);
                RecyclerView.Adapter adapter;

                switch (pb) {
                    // Preparing shows the pause button early and resets the elapsed time to 0:00
                    // for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetProgressBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        resetProgressBlink();
                        // After stopping, the title is blanked unless it already shows the
                        // no-track placeholder, which stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        resetProgressBlink();
                        break;

                    // Paused shows the play button and starts the blinking elapsed-time label;
                    // resetProgressBlink in the other states stops it.
                    case Paused:
                        updatePlayButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows so the adapter can mark the current track's
                // state.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev914653.app1066587.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar the position update is dropped, label included.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev914653.app1066587.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);

                    setCurrentTimeText(TimeFormat.format(progress));
                }
            } else if ("com.mivorio.dev914653.app1066587.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes the no-track placeholder; non-empty text arriving
                // while the service is stopped is blanked, unless the title already shows the
                // placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState pb = audioService.getState();

                        if (pb == AudioService.PlaybackState.Stopped) {
                            if(statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev914653.app1066587.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev914653.app1066587.broadcast.ERROR".equals(action)) {
                // Errors replace the track title; a broadcast without a message leaves the title
                // unchanged.
                String errorMsg = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both ringtone outcomes are received while the screen is started but change nothing
            // on it.
            if ("com.mivorio.dev914653.app1066587.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev914653.app1066587.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The effective modes are read before the playlist field is replaced, so the stored or
            // current modes override whatever the loaded playlist carries.
            if ("com.mivorio.dev914653.app1066587.Audio619326.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = false;
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // updateService is set only inside this audioService check, so when it is true the
                // service is non-null below. It becomes true when the service holds no playlist or
                // one equal to the old one, so a different playlist in the service is not replaced
                // by this step.
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.isSameAs(playlist)) {
                        updateService = true;
                    }
                }

                // The manager returns the playlist through its static slot, not through the
                // intent; an empty slot leaves the screen unchanged.
                final Playlist newPlaylist = Audio619326_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs after the field is assigned, which syncWithServicePlaylist relies on,
                    // and may move the new playlist's current index to the service's track.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    // Writes the freshly loaded playlist back through the manager, with the modes
                    // applied above.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // Redraws the playback controls, since isPlayingThisPlaylist may have changed
                    // with the new playlist.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev914653.app1066587.Audio619326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expandPlaylist also starts the refresh spinner, which the PLAYLIST_EXPANDED and
                // ERROR_EXPANDING branches below stop.
                expandPlaylist();
            } else if ("com.mivorio.dev914653.app1066587.Audio619326.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors PLAYLIST_LOADED, except that no save is requested here, since
                // expandPlaylist already asked for SAVE_AFTER_EXPANDING, and the playback controls
                // are not redrawn.
                boolean updateService = false;
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.isSameAs(playlist)) {
                        updateService = true;
                    }
                }

                final Playlist newPlaylist = Audio619326_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the spinner stops either way.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev914653.app1066587.Audio619326.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev914653.app1066587.Audio619326.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev914653.app1066587.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A status string that names no PlaylistStatus makes valueOf throw.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        // Only a failed expansion needs handling here, to stop the spinner started
                        // by expandPlaylist.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The runnable flips the elapsed-time label's visibility on each run; ProgressBlinker decides
     * when it runs, start is called for the paused state, and resetProgressBlink stops it and
     * leaves the label visible.
     */
    private ProgressBlinker progressBlinker = new ProgressBlinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: each run re-posts itself on the seek bar
     * after 1000 ms, and the chain ends at the first run that finds playback stopped, no service
     * or no seek bar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track current in this playlist, hands the playlist to the service and sends the
     * play action with TRACK_INDEX. Nothing is sent when the adapter has no item at position or
     * the service is not connected, though the current index has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // Set before setPlaylist so the service receives the playlist already pointing at the
            // chosen track.
            playlist.setCurrentIndex(position);
        }

        TrackAdapter ta = (TrackAdapter) recyclerView.getAdapter();
        AudioItem item = ta != null ? (AudioItem) ta.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setRestorePosition(false);

            // Call service to prepare & play
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev914653.app1066587.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing titleView makes refreshPlaybackUi take the service's now-playing text as
            // the title on its next run, since it rewrites the title whenever titleView is null.
            titleView = null;

            // The bind reuses the play intent; serviceBinding marks it pending so onStart and
            // onStop treat it like an established binding.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * One Toast is reused so a new message replaces the one on screen instead of queueing behind
     * it; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, shuffling each on SHUFFLE,
     * then updates the icon, persists the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the very instance shuffled just above, its order already
                // matches and it is not shuffled twice; a separate copy with a different order
                // gets its own shuffle.
                if (playlist == null || !p.hasSameOrder(playlist)) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getSavedShuffleMode sees the new mode on its
                // next call.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE only recolours the button with the active colour and keeps its current drawable; the
     * other modes restore the shuffle drawable with the dimmer tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first, then the local playlist; unlike setShuffleMode, the service's
     * playlist object is not changed directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Each mode sets its drawable explicitly: the repeat-one drawable for ONE_TRACK, the plain
     * repeat drawable otherwise, coloured with activeColor except for OFF and unknown modes.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * isPlaying alone is not enough: pause shows only when the service also plays this playlist,
     * and when both buttons are found one is visible and the other gone. Missing buttons are
     * looked up lazily.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = false;

        if (isPlaying && isPlayingThisPlaylist()) {
            playing = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a non-null URL that differs from lastHtml; a null URL gives false.
     */
    private boolean hasNewHtml(String urlStr) {
        return urlStr != null && !urlStr.equals(lastHtml);
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        boolean bRes = true;
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bRes = Settings.System.canWrite(this);
        }
        return bRes;
    }

    /**
     * A device without a TelephonyManager counts as phone-capable; otherwise PHONE_TYPE_NONE marks
     * a device that cannot take calls, for which ringtone options are hidden or refused.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only and every other state count as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Stores the request, then either asks for WRITE_EXTERNAL_STORAGE, with an explanation dialog
     * first when the system suggests one, or, when already granted, sets the sound at once and
     * clears the stored request. The answer to requestPermissions arrives in
     * onRequestPermissionsResult with the TYPE_ code as its request code.
     */
    private void requestStoragePermission(final int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code rather than type; the two match
                                        // unless another request overwrote it while the dialog was
                                        // open.
                                        ActivityCompat.requestPermissions(Audio619326.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, the negative button and back all drop the stored
                                        // request, so no sound is set later.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Only the three sound types act; any other type just clears the stored request.
            switch (type) {
                case TYPE_RINGTONE:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case TYPE_NOTIFICATION_SOUND:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case TYPE_ALARM_SOUND:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens the system screen where the user lets this package modify system settings; the outcome
     * returns through onActivityResult with WRITE_SETTINGS_REQUEST_CODE, which re-checks
     * canWriteSettings and continues with the storage permission.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen at this application's
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev914653.app1066587"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by which; the cancel listener covers
     * dismissal by back or outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener gotIt, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, gotIt)
                .setNegativeButton(android.R.string.cancel, gotIt)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Request codes here are the TYPE_ values passed by requestStoragePermission. The ringtone is
     * applied to the position remembered in pendingTrackIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only grantResults[0] is checked because each request asks for a single permission; a
        // denial leaves the sound unset and the stored request is dropped below.
        switch (requestCode) {
            case TYPE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case TYPE_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case TYPE_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The stored request is cleared after every result, including codes passed on to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
     * phone capability for the ringtone type only; each failure shows a long toast. Otherwise
     * SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setRingtoneFromTrack(int position, int type) {
        boolean externalStorageMounted = isExternalStorageMounted();
        if (!externalStorageMounted) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if ((type == RingtoneManager.TYPE_RINGTONE) && !isPhoneCapable()) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev914653.app1066587.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev914653.app1066587.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev914653.app1066587.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts; any other value
     * throws, so callers pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        String resText;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                resText = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resText = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                resText = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return resText;
    }

    /**
     * The view is found lazily and kept; onStop does not clear this one or currentTimeView, only
     * titleView and seekBar.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * When the refresh item exists, its action view becomes the progress layout; otherwise
     * refreshProgress records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshProgress = false;
        } else {
            refreshProgress = true;
        }
    }

    /**
     * Clears the pending flag too, so a stop before the menu exists cancels the deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshProgress = false;
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState and the
     * placeholder checks elsewhere see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Re-finds the seek bar on each call and takes one of two paths: when the service plays this
     * playlist it enables seeking, shows duration, position and title and starts polling;
     * otherwise it shows the idle state with no track. Without a seek bar in the layout nothing
     * happens.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced by the service's text only when titleView has not been
                // looked up yet, statusText is null or the placeholder is showing, so an error
                // message or blank set by the receiver stays.
                if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                String positionText;
                if (position != -1) {
                    seekBar.setProgress(position);
                    positionText = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);

                // A duration of -1 shows 0:00 as the total.
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                // Starts the once-a-second progressUpdater only while audio is actually playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A fresh listener is set on each refresh. Only user drags act: they seek the service
            // while it plays this playlist, and update the elapsed-time label either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayButtons(audioService.isPlaying());
            return;
        }

        // Idle state: seeking disabled, times zeroed, placeholder title, blinking stopped and rows
        // redrawn so none shows as active.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetProgressBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Needs currentTimeView to have been looked up; before that the call does nothing.
     */
    private void resetProgressBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Adopts the service's current track and state when it is playing the same playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Adopts the service's current track and state when it is playing the same playlist. Both
        // callers assign newPlaylist to the playlist field before calling, so the matches test
        // below compares the service's playlist with newPlaylist itself. With no service playlist,
        // newPlaylist is handed to the service unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist p = audioService.getPlaylist();

            if (p != null) {
                Playlist.verifyState();

                // A playlist that matches needs no index fix-up and goes straight to copying the
                // state; one that is not even the same playlist leaves the service alone and
                // returns.
                if (! p.matches(playlist)) {
                    if (! p.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only if its item there is the service's
                    // current item; otherwise the current item is searched in newPlaylist by item,
                    // then by URI. Example: the service plays an item found at index 4 of
                    // newPlaylist, so servicePos becomes 4.
                    int servicePos = p.getCurrentIndex();
                    if (servicePos == -1
                            || ! AudioItem.areSame(p.getItem(servicePos), audioService.getCurrentItem())) {
                        AudioItem ai = audioService.getCurrentItem();
                        servicePos = -1;
                        if (ai != null) {
                            servicePos = newPlaylist.indexOf(ai);
                            if (servicePos == -1) {
                                servicePos = newPlaylist.indexOfUri(ai.uri);
                            }
                        }
                    }
                    // A position of -1 from a failed lookup is not valid, so newPlaylist keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(servicePos)) {
                        newPlaylist.setCurrentIndex(servicePos);
                    }
                }

                // Copied whenever the service holds a playlist, so the rows show the service's
                // playback state.
                newPlaylist.state = audioService.getState();
            }

            // Reached when the service had no playlist, or one that matches or is the same as
            // newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Only the filename travels in the intent; the playlist goes through putCurrentPlaylist, which
     * is set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev914653.app1066587.Audio619326.PlaylistManager.action.SAVE", null, this, Audio619326_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev914653.app1066587.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio619326_PlaylistManager.putCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The receiver's PLAYLIST_LOADED and PLAYLIST_NOT_LOADED branches take the outcome; onCreate
     * passes 0 as maxAgeMs when a track-info dialog is being restored.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.mivorio.dev914653.app1066587.Audio619326.PlaylistManager.action.LOAD", null, this, Audio619326_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev914653.app1066587.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev914653.app1066587.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);

        startService(intent);
    }

    /**
     * Places a playlist built without tracks, carrying the asset path, modes and this class's name
     * as id, in the manager's slot, then sends the resource ids of the track arrays so the manager
     * can fill it; the result is to be saved under PLAYLIST_FILENAME, and the spinner runs until
     * the receiver stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev914653.app1066587.Audio619326.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio619326_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.assetPath = PLAYLIST_ASSET_PATH;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        // The class name is the playlist id, the same id the direct build in onCreate uses.
        builder.id = getClass().getName();

        Audio619326_PlaylistManager.putCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev914653.app1066587.PlaylistManager.extra.FILES_RES_ID", R.array.Audio619326_track_files);
        intent.putExtra("com.mivorio.dev914653.app1066587.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio619326_track_titles);
        intent.putExtra("com.mivorio.dev914653.app1066587.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio619326_track_descriptions);
        intent.putExtra("com.mivorio.dev914653.app1066587.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio619326_track_types);

        intent.putExtra("com.mivorio.dev914653.app1066587.PlaylistManager.extra.FILENAME",  PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev914653.app1066587.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the scroll
     * position. Auto-play waits until both playlist and service exist; then it starts only if the
     * service is stopped or paused on another playlist, so a track from this playlist that is
     * already playing or paused is not restarted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            TrackAdapter adapter = new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_audio619326);
            recyclerView.setAdapter(adapter);
        } else {
            TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null
                && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: a service paused on this same playlist gives isPlaylist true, so no
                // track starts; paused on another playlist, the requested track starts.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The explicit index is consumed even when nothing started, as is autoPlayPending
                // below.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // Start the first track unless this playlist is already playing.
                boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither request pending, so there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Each entry carries the track position as its item id and the action as its group id, which
     * onContextItemSelected switches on; invalid positions get no entries.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the item exists; otherwise the header falls back to
            // a generic title.
            menu.add(CM_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices that can take calls.
        if (ringtoneMenuEnabled && isPhoneCapable()) {
            menu.add(TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(TYPE_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(TYPE_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio619326_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Passes this activity and the "material" key to the shared parentChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * State of the track-info dialog, kept in fields so onSaveInstanceState can store it and
     * onCreate restore it across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the track whose info is being fetched and pendingTask its loader;
     * onContextItemSelected and onPrepareDialog set them, and showTrackInfo, cancellation, a
     * failed asset open or onDestroy clear them.
     */
    AudioItem pendingItem;
    LoadTask pendingTask;
    /**
     * Volatile, so a write from another thread is seen by the main thread; saved and restored with
     * the instance state.
     */
    volatile String lastHtml;
    /**
     * True while the info dialog should show content; its buttons clear it, and onPrepareDialog
     * fills nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description, captured when saving state and applied after the dialog
     * is prepared.
     */
    int trackInfoScrollY;

    /**
     * Dialogs created through showDialog are cached by the activity and reused until removeDialog
     * discards them; onPrepareDialog refreshes their content on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case TRACK_FETCH_DIALOG:
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                // Cancelling stops the loader and removes the dialog so the next showDialog builds
                // and prepares a fresh one; with no task pending the dialog is only cancelled.
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_FETCH_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * TRACK_INFO_DIALOG copies the trackInfo fields into its views; TRACK_FETCH_DIALOG starts a
     * background lookup for pendingItem each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView valueView;
                View header;
                View divider;

                valueView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (valueView != null) {
                    // An empty or null title shows the no-title string instead.
                    valueView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                header = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, divider and value together when non-empty
                // and hides all three otherwise; album, year, Shoutcast and description follow the
                // same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the view has laid out the new
                            // text.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                break;

            case TRACK_FETCH_DIALOG:
                final AudioItem item = pendingItem;
                // With no track to fetch, the dialog removal is posted through the handler so it
                // runs after the current showDialog call finishes.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(TRACK_FETCH_DIALOG);
                            }
                        });
                    }
                    break;
                }

                // Live streams have no file to read, so their stats come from a fetch of the
                // stream URL.
                if (item.type.isLiveStream()) {
                    // This is a live stream, so the track metadata comes from the Shoutcast server

                    if (!hasNewHtml(item.uri)) {
                        // A URL equal to lastHtml, or a null one, skips the fetch and shows the
                        // dialog with TrackInfo.empty(), which showTrackInfo treats as having no
                        // stream stats.
                        showTrackInfo(item, TrackInfo.empty());
                        return;
                    }

                    // pendingItem is set again before the task starts so cancellation and saved
                    // state see it.
                    pendingItem = item;

                    UrlLoadListener listener = new UrlLoadListener() {

                        @Override
                        public void onTrackInfoLoaded(TrackInfo info) {
                            showTrackInfo(item, info);
                        }
                    };

                    // The listener passes the loaded info to showTrackInfo; pendingTask keeps the
                    // task so the dialog's cancel listener can stop it.
                    FetchTask task = new FetchTask(listener);
                    pendingTask = task;

                    task.execute(item.uri);
                } else {
                    pendingItem = item;

                    TrackInfoListener listener = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, info);
                        }
                    };

                    // Files outside the app's assets are read by URI; assets are opened as a file
                    // descriptor under the playlist folder. Example: folder "tracks" and uri
                    // "a.mp3" give "tracks/a.mp3"; a null or empty folder leaves the uri as is.
                    if (!item.isAsset()) {
                        Audio619326_MetadataTask task = new Audio619326_MetadataTask(listener);

                        pendingTask = task;

                        task.execute(item.uri);
                    } else {
                        Audio619326_AssetMetadataTask task = new Audio619326_AssetMetadataTask(listener);

                        pendingTask = task;

                        AssetManager am = getAssets();

                        try {
                            AssetFileDescriptor afd;
                            String assetPath = item.uri;
                            String path = playlist.folder;

                            if (path != null && !"".equals(path)) {
                                assetPath = path + "/" + assetPath;
                            }
                            afd = am.openFd(assetPath);

                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_FETCH_DIALOG);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * May be called from a loader's callback; it clears the pending fetch at once and posts the
     * rest to the main-thread handler, which removes the progress dialog, fills the trackInfo
     * fields and shows TRACK_INFO_DIALOG, whose onPrepareDialog then reads them.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo ti) {
        pendingItem = null;
        pendingTask = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(TRACK_FETCH_DIALOG);

                    String shoutcast = "";
                    // TrackInfo.empty() is compared by reference; it and null both mean no stream
                    // stats, leaving the title as the item's title alone.
                    if (ti != null && ti != TrackInfo.empty()) {
                        String nl = System.getProperty("line.separator");

                        StringBuilder sb = new StringBuilder();
                        // Example: item title "Radio One" and song title "News" give "Radio One",
                        // two line separators, then "News"; an empty song title leaves just "Radio
                        // One".
                        trackInfoTitle = ti.getSongTitle().length() > 0 ? item.title + nl + nl + ti.getSongTitle() : item.title;
                        // Any non-zero status reads as online.
                        sb.append(getString(ti.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(nl);
                        // Each stats line is a format resource filled from the TrackInfo counters
                        // and joined with the platform line separator.
                        sb.append(getString(R.string.metadata_current_listeners, ti.currentListeners, ti.uniqueListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_peak_listeners, ti.peakListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_max_listeners, ti.maxListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_bitrate, ti.bitrate));
                        shoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set empty, which hides those rows in
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Clears the track-info fields before a new track's info is filled in.
     */
    static void resetTrackInfo(Audio619326 activity) {
        activity.trackInfoTitle = activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = null;
        activity.trackInfoShoutcast = activity.trackInfoDescription = null;
        activity.trackInfoScrollY = 0;
    }

    /**
     * Trims the fields; a track with no title shows the placeholder.
     */
    void prepareTrackInfo() {
        trackInfoTitle = TrackInfoViews.trim(trackInfoTitle);
        trackInfoArtist = TrackInfoViews.trim(trackInfoArtist);
        trackInfoAlbum = TrackInfoViews.trim(trackInfoAlbum);
        trackInfoYear = TrackInfoViews.trim(trackInfoYear);
        trackInfoShoutcast = TrackInfoViews.trim(trackInfoShoutcast);
        trackInfoDescription = TrackInfoViews.trim(trackInfoDescription);
        if (trackInfoTitle.length() == 0) {
            trackInfoTitle = getString(R.string.track_has_no_title);
        }
    }

    /**
     * Fills dialog 2's view, once it exists, while track info is shown.
     */
    static void showTrackInfoViews(Audio619326 activity) {
        if (activity.showingTrackInfo && activity.trackInfoView != null) {
            TrackInfoViews.show(activity.trackInfoView, activity.trackInfoTitle, activity.trackInfoArtist, activity.trackInfoAlbum,
                    activity.trackInfoYear, activity.trackInfoShoutcast, activity.trackInfoDescription, activity.trackInfoScrollY);
        }
    }

    /**
     * getPreferences(MODE_PRIVATE) is this activity's private file, separate from the PREFS_NAME
     * file used for the modes. With nothing stored, the list starts at the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
                // The stored index is the first fully visible row written by saveListPosition, or
                // 0 when nothing was stored.
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION is returned when no row is fully visible, including an empty list, and is
        // stored as 0.
        if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(PREF_LIST_INDEX, listIndex);
                if (playlist != null) {
                    // playlist.state.name() needs a non-null state; the current index is stored
                    // alongside.
                    editor.putString(PREF_PLAYER_STATE, playlist.state.name());
                    editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                // commit writes synchronously during onPause, so the position is on disk before
                // the activity stops.
                editor.commit();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Opened by name on each call; the mode getters and setters all go through it.
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Since getSavedShuffleMode substitutes SEQUENTIAL when nothing is stored, the playlist and
     * service fallbacks here are reached only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as the shuffle lookup: the stored mode (OFF when none is stored), then the
     * playlist, the service, and OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored string that names no ShuffleMode makes valueOf throw.
            return Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            return null;
        }
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        } else {
            return null;
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is connected, this screen has a playlist, and the service
        // holds one equal to it by isSameAs; most receiver and control logic is gated on this.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returning from the write-settings screen: with the grant now present, the remembered request
     * continues to the storage permission step; without it the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
             if (canWriteSettings()) {
                 if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                     requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                 }
             } else {
                 pendingRequestCode = -1;
                 pendingTrackIndex = -1;
             }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop go to the service as actions; previous and next go to the service only
     * when it plays this playlist, otherwise they move this playlist's cursor without playing.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands over this playlist first, replacing whatever the service held, then
                // starts the current index, or 0 without a playlist; nothing happens while the
                // service is not connected.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                // Call service to prepare & play
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int position = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev914653.app1066587.extra.TRACK_INDEX", position);
                intent.putExtra("com.mivorio.dev914653.app1066587.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Moves only the local cursor and redraws so the highlighted row follows.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Checks the submenu entry matching each effective mode; any shuffle mode other than
     * SEQUENTIAL checks the shuffle-on entry, and repeat defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                int id;

                switch (mode) {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;

                    case SHUFFLE:
                    default:
                        id = R.id.shuffle_mode_on;
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        break;
                }
                MenuItem mi = subMenu.findItem(id);

                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id holds the track position set in onCreateTrackContextMenu and the group id the
     * action. Every handled group returns true even when a guard skipped the action; unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = item.getItemId();
        Intent intent;

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CM_GROUP_TRACK_INFO:
                if (playlist == null) {
                    break;
                }
                AudioItem ti = playlist.getItem(position);
                if (ti != null) {
                    pendingItem = ti;
                    // pendingItem must be set before showDialog because onPrepareDialog for
                    // TRACK_FETCH_DIALOG reads it to start the lookup.
                    showDialog(TRACK_FETCH_DIALOG);
                }
                break;

            case TYPE_RINGTONE:
                if (!ringtoneMenuEnabled) {
                    break;
                }
                // Two-step flow: the write-settings grant comes first, through the system screen
                // if missing, then the storage permission, then the sound is set.
                if (canWriteSettings()) {
                    requestStoragePermission(TYPE_RINGTONE, position);
                } else {
                    requestWriteSettingsPermission(TYPE_RINGTONE, position);
                }
                break;

            case TYPE_NOTIFICATION_SOUND:
                if (!notificationMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(TYPE_NOTIFICATION_SOUND, position);
                } else {
                    requestWriteSettingsPermission(TYPE_NOTIFICATION_SOUND, position);
                }
                break;

            case TYPE_ALARM_SOUND:
                if (!alarmMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(TYPE_ALARM_SOUND, position);
                } else {
                    requestWriteSettingsPermission(TYPE_ALARM_SOUND, position);
                }
                break;

            case TYPE_SHARE: {
                    if (!shareMenuEnabled) {
                        break;
                    }

                    // Builds the track description, falls back to a listening-to text with the app
                    // name, and sends it as plain text through ACTION_SEND.
                    intent = null;

                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            String text = describeTrack(ai);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case CM_GROUP_PLAY:
            case CM_GROUP_STREAM:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CM_GROUP_PAUSE_SELECTED: {
                    // Pause and stop act only when the selected row is the current track of the
                    // playlist the service is playing; otherwise the selection is ignored.
                    boolean doPause = audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (doPause) {
                        audioService.errorCount = 0;
                        audioService.setRestorePosition(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CM_GROUP_STOP_SELECTED: {
                    boolean doStop = audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (doStop) {
                        audioService.errorCount = 0;
                        audioService.setRestorePosition(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Rewinds playback to 0 when the row is the current track, and clears the cached
            // progress for its URI when the cache service is bound; rows are redrawn if either
            // happened.
            case CM_GROUP_RESET_SELECTED: {
                    if (audioService == null || playlist == null) {
                        break;
                    }
                    boolean currentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean doRefresh = false;

                    if (currentTrack) {
                        audioService.errorCount = 0;
                        audioService.setRestorePosition(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        doRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        doRefresh = true;
                    }
                    if (doRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // With the cache service bound it is called directly; otherwise a DELETE action starts
            // it with the URI.
            case CM_GROUP_DELETE: {
                    if (playlist == null) {
                        break;
                    }
                    AudioItem ai = playlist.getItem(position);
                    if (ai == null) {
                        break;
                    }

                    if (audioCacheService == null) {
                        intent = new Intent("com.mivorio.dev914653.app1066587.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev914653.app1066587.extra.FROM_URI", ai.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteCachedFile(ai.uri);
                    }
                }
                break;

            // Skips items that are not downloadable or are live streams, then uses the bound cache
            // service or starts it with a DOWNLOAD action and autoplay off.
            case CM_GROUP_DOWNLOAD: {
                    if (playlist == null) {
                        break;
                    }
                    AudioItem ai = playlist.getItem(position);
                    if (ai == null) {
                        break;
                    }
                    if (!ai.isDownloadable() || ai.type.isLiveStream()) {
                        break;
                    }

                    if (audioCacheService == null) {
                        intent = new Intent("com.mivorio.dev914653.app1066587.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev914653.app1066587.extra.FROM_URI", ai.uri);
                        intent.putExtra("com.mivorio.dev914653.app1066587.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCacheService.download(ai.uri);
                    }
                }
                break;

            case CM_GROUP_CANCEL: {
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (playlist == null || audioCacheService == null) {
                        break;
                    }
                    AudioItem ai = playlist.getItem(position);
                    if (ai == null) {
                        break;
                    }
                    audioCacheService.cancelDownload(ai.uri);
                }
                break;

            // Builds a PendingIntent that starts AudioService at this position, carrying the
            // playlist id, manager prefix, title and a nested PendingIntent for reloading the
            // saved playlist, and hands it to the cache service with the download request, or as
            // AUTOPLAY_INTENT when starting that service.
            case CM_GROUP_DL_PLAY: {
                    if (playlist == null) {
                        break;
                    }
                    AudioItem ai = playlist.getItem(position);
                    if (ai == null) {
                        break;
                    }
                    if (!ai.isDownloadable() || ai.type.isLiveStream()) {
                        break;
                    }

                    // Each PendingIntent gets its own request code from UniqueIds, because
                    // PendingIntents whose intents compare equal and share a request code resolve
                    // to the same token.
                    int requestCode = UniqueIds.next();

                    PendingIntent playerIntent = null;
                    Playlist p = playlist;
                    String autoPlayTitle = ai.title;

                    Intent playIntent = new Intent("com.mivorio.dev914653.app1066587.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev914653.app1066587.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivorio.dev914653.app1066587.extra.PLAYER_TYPE", 0);
                    if (p != null) {
                        playIntent.putExtra("com.mivorio.dev914653.app1066587.extra.PLAYLIST_ID", p.id);
                    }
                    String prefix = Audio619326_PlaylistManager.getPrefix();
                    playIntent.putExtra("com.mivorio.dev914653.app1066587.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                    if (autoPlayTitle != null && autoPlayTitle.length() > 0) {
                        playIntent.putExtra("com.mivorio.dev914653.app1066587.extra.TITLE", autoPlayTitle);
                    }

                    Intent loadIntent = Audio619326_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    // The load intent is wrapped separately so the play intent can carry it as an
                    // extra.
                    PendingIntent loadPending = PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0);

                    playIntent.putExtra("com.mivorio.dev914653.app1066587.extra.PLAYLIST_LOAD_INTENT", loadPending);

                    playerIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                    if (playerIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(ai.uri, false, true, playerIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev914653.app1066587.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev914653.app1066587.extra.FROM_URI", ai.uri);
                            intent.putExtra("com.mivorio.dev914653.app1066587.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev914653.app1066587.extra.AUTOPLAY_INTENT", playerIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The share item becomes an always-shown action or is removed; the refresh item is kept only
     * when needRefresh is set, stored in refreshItem, and a deferred spinner recorded in
     * refreshProgress starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Repeat choices need a playlist; shuffle choices are applied and then still passed to the
     * superclass because consumed stays false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String text;
        Intent intent;
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so refreshPlaylistView can restore
                // it when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;

            case R.id.share:
                text = "";
                // With a loaded track, the text is the service's now-playing title (unless it is
                // the placeholder) plus its URI if shareable; otherwise the description of this
                // playlist's current track; as a last resort the app name. Example: title "Song"
                // and a shareable uri give the listening-to text for "Song", a space, then the
                // uri.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                consumed = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
        }

        if (consumed) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio619326_activity_title);

        // The control bar is inflated from its ViewStub; View.NO_ID keeps the id defined in the
        // inflated layout instead of replacing it.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // The layout must contain the recycler; it is used without a null check here and in the
        // rest of the class.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an app name id that has not been looked up yet.
        if (appNameId == -1) {
            appNameId = AppInfo.getNameId(this);
        }

        // Handle restore instance state
        boolean showingInfo = false;
        // Restores the track-info and refresh state; showingInfo also becomes true when a fetch
        // was in progress, which later makes the playlist load accept any age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for new track auto play request
        boolean fromNotification = false;

        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // Auto-play requests apply only to a fresh launch, not to recreation; a launch flagged
            // fromNotification gets no automatic track 0.
            autoPlayTrack = savedInstanceState == null ? activityIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;

            fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, an expandable playlist is loaded from file,
        // with the one-day limit unless a track-info dialog is being restored; a fixed playlist is
        // built from the resource arrays straight away.
        if (!Audio619326_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio619326_track_types, R.array.Audio619326_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Example: neither showingTrackInfo nor showingInfo set gives ONE_DAY_MILLISECS;
                // either one set gives 0.
                loadPlaylist(!showingTrackInfo && !showingInfo ? ONE_DAY_MILLISECS : 0);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.assetPath = PLAYLIST_ASSET_PATH;
                builder = builder.addTracks(this, R.array.Audio619326_track_files, R.array.Audio619326_track_titles,
                        R.array.Audio619326_track_descriptions, R.array.Audio619326_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // A load is already running, so no second one is started; on a fresh launch
            // expandability is computed for the refresh item, and a running expansion shows the
            // spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio619326_track_types, R.array.Audio619326_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio619326_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAds(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // rotation stays -1 when no display is returned.
            rotation = display.getRotation();
        }

        // -1 selects colours derived from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * accentColor -1 takes activeColor from the toolbar theme's text colour, keeping the default
     * if the theme attribute is missing; any other value is used as is. tintColor is a dimmed
     * activeColor when the theme is found, else equal to it, and colours the shuffle and repeat
     * icons while activeColor colours the rest.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeAttrs.getTextColor(ThemeAttrs.themedContext(this, themeId));
            }
        } else {
            activeColor = accentColor;
        }
        tintColor = activeColor;

        int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeAttrs.getDimmedColor(ThemeAttrs.themedContext(this, themeId), activeColor);
        }

        ImageView iv;

        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;

        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int themeColor) {
        // A swatch of -1 leaves the control bar background as it is; the theme colours are applied
        // in either case.
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(themeColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise no offset
     * is stored and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * After the screen was stopped, an expandable playlist is refreshed according to the manager's
     * stored status: EXPANDED re-expands, SAVED reloads with the one-day limit, any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        // Always call the superclass
        super.onRestart();

        // Activity being restarted from stopped state
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus ps = Audio619326_PlaylistManager.readStatus(this);

            if (ps == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (ps == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, before the service binding below.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            // The bind happens once; serviceBinding blocks another bind until onStop releases it,
            // and onServiceConnected sets serviceBound.
            serviceBinding = true;

            Intent bindingIntent = new Intent("com.mivorio.dev914653.app1066587.audio.action.START", null, this, AudioService.class);
            bindingIntent.putExtra("com.mivorio.dev914653.app1066587.extra.PLAYER_TYPE", 0);
            bindService(bindingIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if absent; onStop unregisters and nulls all
        // three, so every start registers a fresh set.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev914653.app1066587.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev914653.app1066587.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev914653.app1066587.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev914653.app1066587.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev914653.app1066587.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev914653.app1066587.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev914653.app1066587.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev914653.app1066587.Audio619326.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev914653.app1066587.Audio619326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev914653.app1066587.Audio619326.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev914653.app1066587.Audio619326.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev914653.app1066587.Audio619326.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the current state once the receivers are in place; onServiceConnected redraws when
        // the binding completes.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        // Always call the superclass method first
        super.onStop();

        // Save the playlist if expandable
        if (playlistExpandable && !Audio619326_PlaylistManager.isSaved(this)) {
            // Saves an expandable playlist that the manager reports as unsaved.
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A connected or a pending binding is unbound. audioService keeps its reference after
        // unbinding. Only onDestroy clears it.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped view references are looked up again on next use.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels any running track-info loader and drops the service reference that
        // onServiceDisconnected leaves in place.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Always call the superclass method first
        super.onPause();

        saveListPosition();

        // retainedInstance becomes true in onRetainCustomNonConfigurationInstance, which runs on a
        // configuration change, and false again on each pause.
        retainedInstance = false;
    }

    @Override
    public void onResume() {
        // Always call the superclass method first
        super.onResume();
    }

    private boolean retainedInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing.
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads ads into the content layout after the superclass's delayed-load step.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAds(this, adLayout);
    }

    /**
     * Builds the share sentence: the title, then album, artist and year in parentheses joined by
     * commas, then the URI if shareable; with no title, the URI alone. Example: title "Intro",
     * album "Live", year "1999" and no artist give "Intro (Live, 1999)"; a null item gives the
     * listening-to text around an empty string.
     */
    private String describeTrack(AudioItem item) {
        String trackTitle = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                trackTitle = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            trackTitle += artist;
                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            trackTitle += year;
                        }
                    }
                    trackTitle += ")";
                }
                if (item.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Reconciles each playlist row's cache record with the files on storage and, when the service
     * is connected, with playback state; it reads everything through owner, which must be set
     * before execute. A true result means a record changed and the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Audio619326 owner;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean result = false;

            if (owner.playlist == null || owner.audioCacheService == null) {
                return result;
            }

            boolean mounted = ConnectivityUtil.isStorageMounted();
            boolean online = ConnectivityUtil.isOnline();

            if (owner.audioService != null) {
                AudioItem playing = null;
                // When the service plays another playlist, rows are compared against
                // AudioItem.empty() instead of a current item.
                boolean isPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                if (isPlaylist) {
                    playing = owner.audioService.getCurrentItem();
                } else {
                    playing = AudioItem.empty();
                }

                int max = owner.playlist.size();
                for (int i = 0; i < max; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem ai = owner.playlist.getItem(i);

                    if (ai == null) {
                        continue;
                    }

                    String uri = ai.uri;
                    boolean isPlaying = ai.isSameAs(playing);

                    // If there is a cache item for this list item, then update its cache status if required
                    if (owner.audioCacheService.containsItem(uri)) {
                        CacheItem ci = owner.audioCacheService.getCacheItem(uri);
                        CacheItem.DownloadStatus status;

                        // A record flagged cached whose file is missing loses the flag; unmounted
                        // storage counts as missing, since the existence check is skipped.
                        if (ci.cached) {
                            boolean fileExists = false;

                            if (mounted) {
                                if (owner.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                    String filePath = owner.audioCacheService.getFilePath(ci.fileName);
                                    fileExists = (new File(filePath)).exists();
                                }
                            }
                            if (!fileExists) {
                                owner.audioCacheService.setItemFlag(uri, false);
                                result = true;
                            }
                        } else if (ci.status == CacheItem.DownloadStatus.DOWNLOADED) {
                            boolean fileExists = false;

                            if (mounted) {
                                if (owner.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                    String filePath = owner.audioCacheService.getFilePath(ci.fileName);
                                    fileExists = (new File(filePath)).exists();
                                }
                            }
                            if (fileExists) {
                                owner.audioCacheService.setItemFlag(uri, true);
                            } else {
                                owner.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.NONE);
                            }
                            result = true;
                        }

                        // status comes from the record fetched before the updates above.
                        status = ci.status;

                        // Queued downloads resume when online, except items that are not
                        // downloadable or are live streams.
                        if (online && status == CacheItem.DownloadStatus.QUEUED) {
                            if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                owner.audioCacheService.download(ai.uri);
                            }
                        } else if (status == CacheItem.DownloadStatus.PLAYING
                                || status == CacheItem.DownloadStatus.STREAMING) {
                            // A row still marked playing or streaming that is not the service's
                            // current item of this playlist is set to STOPPED.
                            if (!isPlaylist || !isPlaying) {
                                owner.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.STOPPED);
                                result = true;
                            }
                        }
                    }

                    // If this item is playing, then set its cache item status
                    if (isPlaylist && isPlaying) {
                        // The current item's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused, unchanged otherwise.
                        CacheItem.DownloadStatus status;

                        if (owner.audioService.isPlaying()) {
                            if (owner.audioService.isStreaming()) {
                                status = CacheItem.DownloadStatus.STREAMING;
                            } else {
                                status = CacheItem.DownloadStatus.PLAYING;
                            }
                            owner.audioCacheService.setItemStatus(uri, status);
                            result = true;

                        } else if (owner.audioService.isPaused()) {
                            status = CacheItem.DownloadStatus.PAUSED;
                            owner.audioCacheService.setItemStatus(uri, status);
                            result = true;
                        }
                    }
                }
            } else {
                // Without a connected service only the file checks run.
                int max = owner.playlist.size();
                for (int i = 0; i < max; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem ai = owner.playlist.getItem(i);

                    if (ai == null) {
                        continue;
                    }

                    String uri = ai.uri;

                    // If there is a cache item for this list item, then update its cache status if required
                    if (owner.audioCacheService.containsItem(uri)) {
                        CacheItem ci = owner.audioCacheService.getCacheItem(uri);

                        if (ci.cached) {
                            boolean fileExists = false;

                            if (mounted) {
                                if (owner.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                    String filePath = owner.audioCacheService.getFilePath(ci.fileName);
                                    fileExists = (new File(filePath)).exists();
                                }
                            }
                            if (!fileExists) {
                                owner.audioCacheService.setItemFlag(uri, false);
                                result = true;
                            }
                        } else if (ci.status == CacheItem.DownloadStatus.DOWNLOADED) {
                            boolean fileExists = false;

                            if (mounted) {
                                if (owner.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                    String filePath = owner.audioCacheService.getFilePath(ci.fileName);
                                    fileExists = (new File(filePath)).exists();
                                }
                            }
                            if (fileExists) {
                                owner.audioCacheService.setItemFlag(uri, true);
                            } else {
                                owner.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.NONE);
                            }
                            result = true;
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task changes nothing on screen; otherwise rows are redrawn only when a
            // record changed.
            if (isCancelled()) {
                return;
            }
            if (result.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
