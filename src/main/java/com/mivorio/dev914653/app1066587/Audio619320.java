/*
 * Hosts an audio player screen: a RecyclerView lists the tracks of a Playlist, a control bar
 * mirrors the state of a bound AudioService, and a context menu on each row offers track info,
 * ringtone or alarm setting, sharing and cache actions. onCreate builds the playlist from resource
 * arrays, or asks Audio619320_PlaylistManager to load or expand it. onStart binds the service and
 * registers three local broadcast receivers, and onStop undoes both. The service connection, the
 * playlist receiver and refreshList each reconcile the activity's playlist with the service's
 * playlist and may start autoplay. Shuffle and repeat choices are kept in SharedPreferences and
 * pushed to both the playlist and the service.
 */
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
 * The activity listens for its own playback-button clicks and serves as both the track-click
 * listener and the context-menu listener of TrackAdapter; refreshList passes `this` three times
 * when it builds the adapter.
 */
public class Audio619320 extends MivorioActivity implements View.OnClickListener, TrackAdapter.ItemClickListener, TrackAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Non-null exactly while registered, from onStart to onStop. The null checks in those two
     * methods depend on this to avoid registering twice or unregistering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only when cacheConnection connects. When it is null, most cache-related context actions
     * fall back to sending an intent to AudioCacheService through startService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Tracks the cache connection: set on connect and cleared on disconnect.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives the playlist manager's load, expand and error broadcasts; it is created and
     * registered in onStart and dropped in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The local broadcast manager that onStart and onStop use to register and unregister all three
     * receivers; it is fetched once in onCreate.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, so a sync that is still running does not outlive the
     * visible activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * The content view of dialog 2. onCreateDialog inflates it, onPrepareDialog and
     * showTrackInfoViews fill it, and onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is saved with the instance state and
     * reapplied by a posted scrollTo after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * trackTitle and the five string fields below it hold the text that dialog 2 displays. The
     * lookup callbacks fill them, and onSaveInstanceState keeps them across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info dialog 3 is fetching. A non-null value means a lookup is in progress; it
     * is saved as a Parcelable so a recreated activity treats the info as still pending.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. Dialog 3's cancel listener and onDestroy cancel it, and each
     * completion path sets it back to null.
     */
    LoadTask infoTask;
    /**
     * A URI that isNewHtml compares against. When a live-stream item's URI equals it, dialog 3
     * shows empty info without starting a fetch. It is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * The header colour last received from onToolbarSwatchReady, applied as the background of the
     * music controls bar.
     */
    private int toolbarColor;

    /**
     * Receives the two swatch colours, where -1 means no colour. The background is applied only
     * for a real header colour, while applyToolbarColors always runs and resolves a -1 text colour
     * from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int headerBackgroundColor, int actionBarTextColor) {
        if (headerBackgroundColor != -1) {
            toolbarColor = headerBackgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(actionBarTextColor);
    }

    /**
     * Resolves activeColor and inactiveColor, then tints the control bar. Play, pause, prev, next,
     * the title and both time labels get activeColor. Shuffle and repeat start with inactiveColor,
     * and updateShuffleIcon and updateRepeatIcon later switch them to activeColor when their mode
     * is on.
     */
    private void applyToolbarColors(int actionBarTextColor) {
        // With -1 the text colour comes from the toolbar theme. If no toolbar theme attribute is
        // set, activeColor keeps its previous value, which starts as 0xDFFFFFFF.
        if (actionBarTextColor == -1) {
            int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                actionBarTextColor = ThemeAttrs.getTextColor(ThemeAttrs.themedContext(this, toolbarTheme));
                activeColor = actionBarTextColor;
            }
        } else {
            activeColor = actionBarTextColor;
        }
        // inactiveColor starts equal to activeColor, so without a toolbar theme the shuffle and
        // repeat indicators look the same whether on or off.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // With a toolbar theme, the off colour is a dimmed form of activeColor taken from that
            // theme.
            inactiveColor = ThemeAttrs.getDimmedColor(ThemeAttrs.themedContext(this, toolbarTheme), activeColor);
        }
        // Each view is looked up and null-checked because the controls come from a ViewStub that
        // onCreate hides if inflation returns null.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * True while dialog 2 is meant to be visible. The dialog's OK and cancel handlers clear it,
     * the lookup callbacks set it, and it is restored from saved state.
     */
    boolean showingTrackInfo;
    /**
     * The track list; onCreate finds it in the layout and refreshList attaches or updates its
     * TrackAdapter.
     */
    protected RecyclerView recyclerView;
    /**
     * The list's layout manager; saveListState and restoreListScroll use it to record and restore
     * the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once through
     * AppInfo.getNameId.
     */
    private int appNameId = -1;
    /**
     * True when the track resources describe a playlist that the manager must expand. It enables
     * the refresh menu item, the onRestart reload and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once service and playlist are both ready. It is true only on a
     * fresh launch that did not come from a notification, and it is cleared by whichever of
     * onServiceConnected or refreshList plays first.
     */
    private boolean shouldAutoPlay;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in the next
     * onPause.
     */
    private boolean configChanging;
    /**
     * An explicit track to autoplay, taken from the launch intent; -1 means none. It takes
     * priority over shouldAutoPlay and is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * The refresh action of the options menu. It is null before the menu exists and when refresh
     * is removed, which is why spinner requests may have to wait.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner start that was requested while refreshItem was null, so
     * onCreateOptionsMenu can start it later. It is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is set for expandable playlists and
     * saved with the instance state.
     */
    private boolean refreshNeeded;
    /**
     * The sound type (1, 2 or 3) and track index waiting on a permission step; -1 means nothing is
     * pending. They are carried through the settings screen and the runtime permission request.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * The activity's own playlist. It stays null until it is built in onCreate or delivered by the
     * playlist manager, so nearly every user action checks it first.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController pendingPlayer;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set by playerConnection on connect and cleared in onDestroy. It is kept across onStop, and
     * every use checks it for null.
     */
    private AudioService audioService;
    /**
     * One Toast reused by showToast, so repeated mode changes replace the text instead of queueing
     * new toasts.
     */
    private Toast toast = null;
    /**
     * ARGB colours for the control bar: activeColor for enabled or on controls, inactiveColor for
     * the shuffle and repeat indicators when their mode is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Builds the screen and restores saved state. It then either builds the playlist directly or
     * hands it to the playlist manager, depending on whether the track resources need expansion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager must be set before onStart, which registers receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Title in Toolbar
        setToolbarTitle(R.string.Audio619320_activity_title);

        // Inflate Music Controls
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        // setInflatedId(View.NO_ID) makes the inflated controls keep the root id from
        // music_controls instead of taking the stub's id, so the later
        // findViewById(R.id.music_controls) in onToolbarSwatchReady finds them.
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null)
            {
                // Something went wrong, hide the stub
                controls.setVisibility(View.GONE);
            }
        }

        // Set up click handlers for playback buttons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Every control is optional in the layout, so each listener is attached only when its view
        // exists.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not resize the list
        // itself, which lets it skip a full relayout on notifyDataSetChanged.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only looked up once, because -1 marks the value as not yet resolved.
        if (appNameId == -1) {
            appNameId = AppInfo.getNameId(this);
        }
        // Separates a first creation from a recreation. It controls reading the intent's track
        // index, the default autoplay and whether the expandable flags are recomputed.
        final boolean justLaunched;
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            justLaunched = false;
            // trackInfoPending is true if dialog 2 was showing or a lookup was in flight; it makes
            // the playlist load below pass a maximum age of 0 instead of one day.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The restored lastBadHtml keeps a live stream whose URI matches it answered with
            // empty info, as before recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last title shown is restored to the view at once, so the bar is not blank until
            // the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The spinner and refresh flags are restored so onCreateOptionsMenu can rebuild the
            // refresh action and restart its spinner.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            justLaunched = true;
            trackInfoPending = false;
        }
        // The launch intent supplies the optional autoplay index and tells whether the activity
        // was opened from a notification.
        Intent intent = getIntent();
        final boolean fromNotification;
        if (intent != null) {
            // An explicit track index from the launching intent takes precedence over the default
            // autoplay of track 0. A recreation does not read it again.
            autoPlayTrack = justLaunched ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // Opening from a notification must not start playback, because that playback is
            // already under way.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // For example, a fresh launch from the launcher gives true, the same launch from a
        // notification gives false, and any recreation gives false.
        shouldAutoPlay = (justLaunched && !fromNotification);

        // If the manager is already loading or expanding, the activity builds nothing and waits
        // for PlaylistManagerReceiver to deliver the result.
        if (!Audio619320_PlaylistManager.isLoadingOrExpanding(this)) {
            // Load playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio619320_track_types, R.array.Audio619320_track_files);
            // An expandable playlist is loaded asynchronously, so playlist stays null until a
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives.
            if (playlistExpandable) {
                refreshNeeded = true;
                // Expandable playlist
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? PLAYLIST_EXPIRE_AGE_MS : 0);
            }
            else {
                // Not expandable
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.assetPath = "Audio619320/playlist_1066587_914653_619320";
                builder = builder.addTracks(this, R.array.Audio619320_track_files, R.array.Audio619320_track_titles, R.array.Audio619320_track_descriptions, R.array.Audio619320_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                // The id is the activity's class name, the same id expandPlaylist uses, so both
                // ways of building give playlists the same id.
                builder.id = getClass().getName();
                playlist = builder.build();
                // Creates the adapter at once and may trigger autoplay if the service is already
                // connected.
                refreshList();
            }
        } else {
            // On a recreation the restored flags stay; on a fresh launch they are worked out again
            // from the resources while the manager is still busy.
            if (savedInstanceState == null) {
                // Expandable playlist
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio619320_track_types, R.array.Audio619320_track_files);
            }
            // An expansion in progress shows the spinner; if the menu does not exist yet,
            // startRefreshSpinner only sets startProgressPending.
            if (Audio619320_PlaylistManager.isExpanding(this)) {
                // Expanding playlist
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Fills the contentAdLayout container through AdLoader; onDelayedAdLoad repeats this call.
        AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stores the current display rotation in the rotation field, which starts at -1 before
        // this read.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Applies the theme-derived text colours before any toolbar swatch arrives, with -1
        // meaning no swatch colour.
        applyToolbarColors(-1);
    }

    /**
     * Moves the share item into the action bar in onCreateOptionsMenu; when false the item is
     * removed.
     */
    private boolean showShareAction = true;

    /**
     * These four flags decide which entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;

    /**
     * serviceBinding is true from bindService until onStop, and serviceBound from the connect
     * callback until disconnect or onStop. Between them they stop onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Fixed type label handed to the base activity.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio619320_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the info-dialog state, the refresh and spinner flags, the expandable flag and the
     * shown title, so onCreate can rebuild the same screen after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored only when a lookup is in flight; onCreate treats a restored item as pending track
        // info.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while dialog 2 is up; otherwise no scroll key is
        // written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        // Save the value of the refresh spinner, so we can recreate it if need be when the options
        // menu is recreated
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        // Without these flags a recreated activity could not rebuild the refresh action and its
        // spinner.
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action and its item id is the
     * row position, which onContextItemSelected reads back. For example, long-pressing row 3 on a
     * phone adds (6,3), (1,3), (2,3), (3,3) and (4,3).
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Out-of-range positions get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry needs an item, so it is added only when getItem returns
                // one.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with phone service, which hasTelephony
            // checks.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids for the pause and stop actions in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_PAUSE_SELF = 16;
    private static final int CONTEXT_MENU_STOP_SELF = 17;

    /**
     * Dispatches on the group id, while the item id carries the track position. A position of -1
     * means the item did not come from a track row and goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = true;
        // The item id is the track index placed there by onCreateTrackContextMenu.
        int position = menuItem.getItemId();

        if (position != -1) {
            switch (menuItem.getGroupId()) {
                // Stores the item and shows dialog 3; its onPrepareDialog starts the lookup that
                // later replaces dialog 3 with dialog 2.
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads the track and arranges playback afterwards: a PendingIntent carrying a
                // PLAY intent for AudioService travels with the download request.
                case 11:
                    // Download this track and play it once downloaded
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Only downloadable, non-live tracks qualify, because a live stream has no
                        // finite file.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Fresh request codes stop PendingIntent.getService from returning an
                            // existing PendingIntent that matches the same intent, which would
                            // reuse another track's extras.
                            int requestCode = UniqueIds.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            // The play intent carries everything needed to rebuild the playback
                            // context later: track index, player type 0, playlist id, manager
                            // prefix, optional title, and below it a load intent for the playlist
                            // file.
                            Intent playIntent = new Intent("com.mivorio.dev914653.app1066587.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev914653.app1066587.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev914653.app1066587.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev914653.app1066587.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev914653.app1066587.extra.PLAYLIST_MANAGER_PREFIX", Audio619320_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev914653.app1066587.extra.TITLE", title);
                            }
                            // Wrapped as its own PendingIntent so whoever fires the play intent
                            // can also reload the saved playlist file through the manager.
                            Intent loadPlaylistIntent = Audio619320_PlaylistManager.createLoadIntent(this, "Audio619320_playlist.json");
                            playIntent.putExtra("com.mivorio.dev914653.app1066587.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), loadPlaylistIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with the autoplay extras.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(item.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(DOWNLOAD_FILE_ACTION, null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev914653.app1066587.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev914653.app1066587.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev914653.app1066587.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Sound actions pass two gates: WRITE_SETTINGS, through the settings screen if
                // needed, then storage permission inside setSoundWithPermission. Groups 1, 2 and 3
                // map to the constants with the same values.
                case 1:
                    // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(RINGTONE_TYPE_PERMISSIONS_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_TYPE_PERMISSIONS_REQUEST, position);
                        }
                    }
                    break;
                case 2:
                    // Notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(NOTIFICATION_SOUND_TYPE_PERMISSIONS_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND_TYPE_PERMISSIONS_REQUEST, position);
                        }
                    }
                    break;
                case 3:
                    // Alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(ALARM_SOUND_TYPE_PERMISSIONS_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_SOUND_TYPE_PERMISSIONS_REQUEST, position);
                        }
                    }
                    break;
                // Shares a plain-text description of the selected track through any app that
                // handles ACTION_SEND.
                case 4:
                    // Share
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                // describeTrack wraps the title, album, artist, year and shareable
                                // URI in the listening_to string.
                                String text = describeTrack(item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                // Resets a track's saved play progress to zero. The current track is also reset
                // inside the service so playback restarts from the beginning.
                case 18:
                    // Clear play progress for this track
                    if (audioService != null && playlist != null) {
                        boolean updated = false;

                        // A track counts as current only if the service holds this same playlist
                        // and the row is its current index.
                        boolean currentTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (currentTrack) {
                            // If the current track is selected then we will "zero" it.
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            audioService.seekTo(0);
                            // The stored progress is also reset when the cache service is bound,
                            // so the list shows zero.
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            updated = true;
                        }
                        // Redraws every row so the changed progress shows.
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Downloads the track without autoplay; the fallback intent sets AUTOPLAY to false
                // and carries no play intent.
                case 12:
                    // Download this track
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri);
                            } else {
                                Intent downloadIntent = new Intent(DOWNLOAD_FILE_ACTION, null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev914653.app1066587.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev914653.app1066587.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; unlike download and delete, there is no
                // intent fallback.
                case 13:
                    // Stop downloading this track
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row, the same as tapping it.
                case 14:
                case 15: 
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses playback only when the chosen row is the service's current track, and
                // turns off position restore first.
                case CONTEXT_MENU_PAUSE_SELF: {
                    // Pause the selected track if it is the current track
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (currentTrack) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                // Same guard as pause, but sends the service's stop action.
                case CONTEXT_MENU_STOP_SELF: {
                    // Stop the selected track if it is the current track
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (currentTrack) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                // Deletes the cached file for the track, through the bound service or a DELETE
                // intent.
                case 19: {
                    // Remove this item from the cache
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev914653.app1066587.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev914653.app1066587.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups go to the base class.
                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    /**
     * Asks the shared static checker whether the "material" parent can be reached from this
     * activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Inflates audio_main, which holds the music_controls stub, the recycler and the ad container
     * used in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

// BEGIN: Playlist Manager code

    private static final long PLAYLIST_EXPIRE_AGE_MS = 1000 * 60 * 60 * 24; // One day

    /**
     * Reacts to the manager's broadcasts. LOADED and EXPANDED install the new playlist, NOT_LOADED
     * starts an expansion, and ERROR stops the spinner on expansion failure. PLAYLIST_SAVED is
     * also registered in onStart, but this receiver takes no branch for it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev914653.app1066587.Audio619320.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before it is replaced. It is also true when
                // the service holds no playlist, so the first loaded playlist is handed over.
                boolean playingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap so the saved user choice overrides whatever modes
                // the loaded playlist carries.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                // The manager publishes its result through a static accessor rather than the
                // intent, so a null result is skipped.
                Playlist updated = Audio619320_PlaylistManager.getCurrentPlaylist();
                if (updated != null) {
                    playlist = updated;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updatePlaylist may move the current index to the service's playing track
                    // before the list, icons and file are refreshed.
                    updatePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    // Writes the freshly loaded playlist back through the manager, so the saved
                    // file matches the installed modes.
                    savePlaylist();
                    // The service gets the new object so both share one playlist, and
                    // startPosition is reset so playback does not resume mid-track.
                    if (playingCurrent) {
                        // The service is using this playlist, so hand it the new one.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // A paused track of this playlist makes the time label blink, as it does after
                    // a reconnect.
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev914653.app1066587.Audio619320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved to load, so the playlist is rebuilt from resources by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev914653.app1066587.Audio619320.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as LOADED, without the save, because expandPlaylist already
                // asks the manager to save after expanding.
                boolean playingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist updated = Audio619320_PlaylistManager.getCurrentPlaylist();
                if (updated != null) {
                    playlist = updated;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    if (playingCurrent) {
                        // The service is using this playlist, so hand it the new one.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when no playlist came back, so the spinner never stays on after an
                // expansion finishes.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev914653.app1066587.Audio619320.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name and is turned back with valueOf, so the
                // sender must use a PlaylistStatus constant name.
                String statusString = intent.getStringExtra("com.mivorio.dev914653.app1066587.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only an expansion error affects the UI, by stopping the spinner; other
                        // statuses are ignored.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file. timeLimitMillis is the maximum age passed
     * through: one day normally, and 0 from onCreate when track info was being restored.
     */
    private void loadPlaylist(long timeLimitMillis) {
        Intent intent = new Intent("com.mivorio.dev914653.app1066587.Audio619320.PlaylistManager.action.LOAD", null, this, Audio619320_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev914653.app1066587.PlaylistManager.extra.FILENAME", "Audio619320_playlist.json");
        intent.putExtra("com.mivorio.dev914653.app1066587.PlaylistManager.extra.MAX_AGE_MILLISECS", timeLimitMillis);
        startService(intent);
    }

    /**
     * Starts an expansion: the manager gets a seed playlist plus the resource ids of the track
     * arrays and is told to save the result.
     */
    private void expandPlaylist() {
        // Start the expand playlist service
        Intent intent = new Intent("com.mivorio.dev914653.app1066587.Audio619320.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio619320_PlaylistManager.class);
        // The seed is built without addTracks, so it carries only the asset path, modes and id;
        // the tracks come from the resource arrays in the extras.
        Playlist.Builder expandable = new Playlist.Builder(this);
        expandable.assetPath = "Audio619320/playlist_1066587_914653_619320";
        expandable.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expandable.shuffleMode = getEffectiveShuffleMode();
        expandable.repeatMode = getEffectiveRepeatMode();
        expandable.id = getClass().getName();
        // The seed goes through the manager's static slot before the service starts, so it is in
        // place when the EXPAND action runs.
        Audio619320_PlaylistManager.setCurrentPlaylist(expandable.build());
        intent.putExtra("com.mivorio.dev914653.app1066587.PlaylistManager.extra.FILES_RES_ID", R.array.Audio619320_track_files);
        intent.putExtra("com.mivorio.dev914653.app1066587.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio619320_track_titles);
        intent.putExtra("com.mivorio.dev914653.app1066587.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio619320_track_descriptions);
        intent.putExtra("com.mivorio.dev914653.app1066587.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio619320_track_types);
        intent.putExtra("com.mivorio.dev914653.app1066587.PlaylistManager.extra.FILENAME", "Audio619320_playlist.json");
        // Saving after expansion is why the EXPANDED branch of the receiver does not save again.
        intent.putExtra("com.mivorio.dev914653.app1066587.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the spinner, or defers it through startProgressPending if the menu does not exist
        // yet.
        startRefreshSpinner();
    }

    /**
     * Replaces the refresh icon with the refresh_progress layout; with no menu item yet, it
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Clears the action view and the pending flag, so a later menu rebuild does not restart the
     * spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressPending = false;
    }

    /**
     * Saves the current playlist to the shared JSON file through the manager.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev914653.app1066587.Audio619320.PlaylistManager.action.SAVE", null, this, Audio619320_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev914653.app1066587.PlaylistManager.extra.FILENAME", "Audio619320_playlist.json");
        // The manager reads the playlist from its static slot, so it must be set before the SAVE
        // intent is sent.
        Audio619320_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

// END: Playlist Manager code

// BEGIN: Context Menu handling and related code

    private boolean canWriteSettings() {
        // From API 23 (M) writing system settings needs the user's approval on a settings screen;
        // earlier releases grant it at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Assumes telephony unless the TelephonyManager reports PHONE_TYPE_NONE; a missing manager
     * also counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telMan != null) {
            int phoneType = telMan.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Ringtone setting is refused unless external storage is in the MEDIA_MOUNTED state.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Request code for the write-settings screen, separate from sound types 1 to 3, which serve as
     * runtime permission codes.
     */
    private static final int WRITE_PERMISSIONS_REQUEST = 50;

    /**
     * Remembers the sound type and track, then explains the need. OK opens this app's
     * write-settings screen; any other answer or a cancel clears the pending pair.
     * onActivityResult continues the flow.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // default sits on the negative branch, so any button other than OK clears the
                // pending request.
                switch (which) {
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent granIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: URI opens the write-settings page for this application id.
                        granIntent.setData(Uri.parse("package:com.mivorio.dev914653.app1066587"));
                        startActivityForResult(granIntent, WRITE_PERMISSIONS_REQUEST);
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * On return from the write-settings screen, a granted permission resumes the pending sound
     * request and a refusal clears it. The base class is always called afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_PERMISSIONS_REQUEST:
                if (canWriteSettings()) {
                    // Both values must be set; otherwise no request was waiting.
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    // Nothing to do since we can't write settings
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // Called for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * These values are sound types, runtime permission request codes and context menu group ids at
     * once, so onRequestPermissionsResult maps the request code straight back to a ringtone type.
     */
    private static final int RINGTONE_TYPE_PERMISSIONS_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_TYPE_PERMISSIONS_REQUEST = 2;
    private static final int ALARM_SOUND_TYPE_PERMISSIONS_REQUEST = 3;

    /**
     * Second gate: external storage write permission. When granted, it maps the type to a
     * RingtoneManager constant and calls setRingtone. Otherwise it asks for the permission, with
     * the sound type as request code and the pair kept pending. For example, type 2 with row 4
     * granted calls setRingtone(4, TYPE_NOTIFICATION).
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        pendingRingtoneType = soundType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If Android advises showing a rationale, the explanation dialog comes first and the
            // system prompt follows only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type serves as the request code, so the answer
                                // returns to the matching case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio619320.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed, so the system prompt is shown directly with the sound type
                // as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            switch (soundType) {
                case RINGTONE_TYPE_PERMISSIONS_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_TYPE_PERMISSIONS_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_TYPE_PERMISSIONS_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared only after setRingtone is handed the values.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream, and telephony exists for the ringtone type. It then hands the item,
     * playlist folder and type to SetRingtoneService. Each failure shows its own toast.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null and leads to the could-not-get-item toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream has no file that could become a ringtone, so the toast names
                    // the requested sound type instead.
                    if (item.type.isLiveStream()) {
                        // Tell the user we cannot set a ringtone to a stream URI
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds work without telephony; only the ringtone
                        // type needs a phone.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev914653.app1066587.SetRingtoneService.AUDIO_ITEM", item);
                            // The folder goes along because item URIs are relative to it, as the
                            // asset path joining in onPrepareDialog shows.
                            intent.putExtra("com.mivorio.dev914653.app1066587.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev914653.app1066587.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Answers the runtime storage request. The request code is the sound type and
     * pendingTrackIndex names the track. The pending pair is cleared afterwards whatever the
     * result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_TYPE_PERMISSIONS_REQUEST: {
                // An empty result array, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_SOUND_TYPE_PERMISSIONS_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_SOUND_TYPE_PERMISSIONS_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Also runs for request codes that belong to the base class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the `which` argument;
     * cancelling through back or an outside tap goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener click, DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, click)
                .setNegativeButton(android.R.string.cancel, click)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * Maps a RingtoneManager type to the word used in error toasts; only the three types used in
     * this class are accepted.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                // Fails fast on any other type, rather than showing a toast with no type name.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Action sent to AudioCacheService for the intent-based downloads in onContextItemSelected.
     */
    private static final String DOWNLOAD_FILE_ACTION = "com.mivorio.dev914653.app1066587.AudioCache.action.DOWNLOAD";

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Display rotation stored by onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Binds AudioService, registers the playback, ringtone and playlist receivers, and updates the
     * controls from whatever service reference is already held.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read each time the activity becomes visible, so preference changes
        // take effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags keep this from binding again while a bind is pending or active; onStop
        // clears both.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed; playerConnection receives it
            // asynchronously.
            Intent startIntent = new Intent("com.mivorio.dev914653.app1066587.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev914653.app1066587.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Registration happens only while the field is null; onStop sets it back to null after
        // unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev914653.app1066587.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev914653.app1066587.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev914653.app1066587.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev914653.app1066587.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev914653.app1066587.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev914653.app1066587.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev914653.app1066587.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // PLAYLIST_SAVED is registered along with the other manager actions.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev914653.app1066587.Audio619320.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev914653.app1066587.Audio619320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev914653.app1066587.Audio619320.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev914653.app1066587.Audio619320.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev914653.app1066587.Audio619320.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Shows the current state at once, before the connect callback, using any service
        // reference still held from earlier.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist that has not been saved, stops the cache sync, unbinds,
     * unregisters every receiver and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Only an expandable playlist goes through the manager's file, so only that kind needs
        // saving here.
        if (playlistExpandable && !Audio619320_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }

        // cancel(true) also interrupts the background thread; isCancelled stops the task's loops.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds a connected or a pending binding. Both flags are reset so the next onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            // unbindService is called for a pending bind too, which also stops its delivery of a
            // later connect callback.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is unregistered and set to null, so the next onStart registers a fresh
        // one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Null out references that we don't need anymore, so they can be GC'd
        titleView = null;
        seekBar = null;

        // Also clears startProgressPending, so a spinner is not restored by the next menu build.
        stopRefreshSpinner();
    }

    /**
     * Cancels any info lookup so its callbacks do not run after the activity is gone, then drops
     * the service reference.
     */
    @Override
    public void onDestroy() {
        // cancel(true) interrupts the running lookup.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeats the ad fill from onCreate into the same container.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On return to the foreground an expandable playlist is refreshed from the manager's stored
     * status: EXPANDED triggers a new expansion and SAVED reloads the file with a one-day maximum
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // AdLoader.reset is called before the playlist refresh.
            AdLoader.reset();
            // Check to see if we've been expanded / saved
            PlaylistStatus status = Audio619320_PlaylistManager.readStatus(this);
            // Any other status leaves the current playlist untouched.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load playlist expiring after one day
                loadPlaylist(PLAYLIST_EXPIRE_AGE_MS);
            }
        }
    }

    /**
     * Saves the list position, current track and player state each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        // Cleared after saving; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        configChanging = false;
    }

    /**
     * Handles the control bar. Play, pause and stop send intents to the bound service; prev and
     * next step the service or only the local playlist; the indicators cycle shuffle and repeat.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands this playlist to the service, so it starts the list being viewed at
                // its current index (0 with no playlist), not whatever the service held before.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev914653.app1066587.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev914653.app1066587.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                // Pause and stop need a bound service; without one the tap does nothing.
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // When the service plays this playlist the service steps back; otherwise only the
                // local cursor moves and the list is redrawn to show it.
                case R.id.prev: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Same split as prev: the service advances, or the local playlist moves with
                // AdvanceReason.MANUAL.
                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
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
                    break;
                }
                // Toggles between SEQUENTIAL and SHUFFLE; any other mode counts as on and switches
                // to SEQUENTIAL.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast naming
                // each new mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Connection to AudioService. On connect it stores the service, updates the UI, reconciles the
     * two playlists and carries out any pending autoplay. On disconnect it only clears
     * serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over the service through serviceReference; later steps check
            // audioService for null before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // Updates the controls as soon as the service is known, before the playlist
            // reconciliation below.
            refreshPlayerUi();

            // Reconnecting to a paused track of this playlist makes the time label blink, showing
            // that playback is paused.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Playlist reconciliation: an empty service takes this playlist; a service holding the
            // same playlist keeps its own object, and the activity and adapter adopt it so both
            // work on one shared instance; a different playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                } else {
                    if (playlist.isSameAs(currentPlaylist)) {
                        // The data in the given playlist is identical to the one that has been loaded by the service, so no need to replace it
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);

                        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // An explicit index from the launch intent wins over the default track 0. Both
                // requests are cleared so a later reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    playTrackAt(0);
                    shouldAutoPlay = false;
                }
            }

            // Icons follow the effective modes, which may now come from the service if no saved
            // mode exists.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        // Only the bound flag changes; audioService still points at the old object until onDestroy
        // or the next connect.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Mirrors playback broadcasts in the control bar, but only while the service is playing this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored entirely, including errors and title
            // changes.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev914653.app1066587.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.STATE");
                intent.getIntExtra("com.mivorio.dev914653.app1066587.extra.PLAYER_TYPE", 0);

                // The state travels as an enum name, so the sender must use a PlaybackState
                // constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing resets the bar for a new track: the service's now-playing title,
                    // the pause button showing, the blink stopped and time back to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing fully refreshes the bar, which also restarts the one-second progress
                    // updater.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;
                    // onStop nulls seekBar, so it is looked up again here before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        // Clears the title after playback ends, unless the "no track" placeholder
                        // is already shown.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused shows the play button and starts the time-label blink;
                    // stopProgressBlink in the other states ends it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows reflect playback state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev914653.app1066587.broadcast.POSITION_CHANGED".equals(action)) {
                // Set the current seek position
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev914653.app1066587.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
            } else if ("com.mivorio.dev914653.app1066587.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the "no track" placeholder. A new text that
                // arrives after playback has stopped, while a real title is still shown, becomes
                // blank instead.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Ignore message, probably playback finished and we do not want a message
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev914653.app1066587.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev914653.app1066587.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev914653.app1066587.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev914653.app1066587.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Views cached on first lookup. onStop nulls titleView and seekBar, so the setters and
     * refreshPlayerUi look them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * playTrackAt nulls this on purpose: refreshPlayerUi treats a null titleView as a reason to
     * take the service's now-playing text.
     */
    private TextView titleView;
    /**
     * The title last shown, even when no view exists. It is saved across recreation and compared
     * with the "no track" placeholder.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * True only when a service is bound, a playlist exists, and the service's playlist isSameAs
     * this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The pause button shows only when playback is on and the service is playing this playlist;
     * otherwise play shows. For example, playing=true while the service plays another playlist
     * still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean normal = !(playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!normal) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!normal) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The text is stored in statusText before the view check, so it survives even when the control
     * bar is missing.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Lazily finds the total-time label and sets it, doing nothing if the layout lacks it.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    // Blinks the current time while playback is paused
    private ProgressBlinker progressBlinker = new ProgressBlinker(new Runnable() {
        // Each tick shows or hides the current time label and flips the flag, so successive ticks
        // alternate visibility.
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = progressBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                progressBlinkVisible = !progressBlinkVisible;
            }
        }
    });
    /**
     * The visibility the next blink tick applies; it starts false, so the first tick hides the
     * label.
     */
    private boolean progressBlinkVisible = false;

    /**
     * Stops the blink and forces the label visible, so it never stays hidden after a pause ends;
     * nothing happens before the label has been looked up.
     */
    private void stopProgressBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Advances the seek bar and time label once a second. It re-posts itself only while the
     * service reports playing, so it stops on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means none is known; the bar is given -1 and the label
                    // shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Plays one row. It moves the playlist cursor, checks the row through the adapter, gives the
     * service this playlist with restore disabled, and sends PLAY with the index. It binds first
     * if no connection exists, or refreshes the bar if one does.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // With no adapter or no item at that position, nothing is sent to the service.
        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem)adapter.getItem(trackIndex);
        }
        if (track != null) {
            if (audioService != null) {
                // Set the playlist on the service
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setRestorePosition(false);

                // Start the service if necessary to actually play the track
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The index travels as an extra; the service also receives the playlist whose
                // cursor was just moved.
                playIntent.putExtra("com.mivorio.dev914653.app1066587.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                // Nulling the cached title view makes refreshPlayerUi replace the old track's
                // title with the new now-playing text.
                titleView = null;
                // Binding uses the same play intent; the connect callback then refreshes the bar.
                if (!serviceBound) {
                    // Bind it if necessary
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }

    }

    @Override
    public void onTrackClicked(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Rebuilds the control bar from the service. It enables seeking and shows title, position and
     * duration when the service plays this playlist; otherwise it resets everything to the idle
     * look with the "no track" title.
     */
    private void refreshPlayerUi() {
        // The seek bar is looked up again on every call because onStop nulls the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Without a loaded track the bar is enabled but stays at 0 and the time labels
                // keep their old text.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only if the view was reset, nothing is stored, or the
                    // placeholder is showing, so error text set by the receiver stays visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // Set the new track title
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 means unknown and is shown as 0:00.
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Make sure the seekbar ticks as the current position
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each refresh. Only changes made by the user seek the
                // service, and only while it plays this playlist; the label follows either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });
                // Button state comes from the service's own playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle look: seeking disabled, zeroed times, play button, placeholder title, no
                // blink, and a list redraw to clear any playing marks.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The saved preference comes first. readSavedShuffleMode falls back to SEQUENTIAL when nothing
     * is stored, so the playlist and service fallbacks run only if it returns null.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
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
     * Same order as the shuffle lookup: saved preference, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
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

    /**
     * Dialog 2 is the track-info display and dialog 3 is the progress dialog shown while info is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Each creation replaces trackInfoView, and onPrepareDialog fills that same view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
            }
            // An indeterminate progress dialog; its onPrepareDialog step starts the lookup.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and removes dialog 3 so the next showDialog(3) builds
                // a fresh one; with no task running, cancelling only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For id 2 it copies the track fields into the info view; for id 3
     * it starts the lookup that ends by removing dialog 3 and showing dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set, so a stale dialog keeps its
        // earlier text.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string.
                    titleText.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown or hidden together, so a
                // missing value leaves no empty heading.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Only the description path restores the scroll; the scroll view sits
                        // inside the info layout.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; an earlier
                            // scroll would be clamped to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // A pending item means a lookup must start; without one, dialog 3 is just removed.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                // Live streams have their status fetched by FetchTask; files get their tags read
                // by AssetMetadataTask or MetadataTask.
                if (item.type.isLiveStream()) {
                    // A URI equal to lastBadHtml, or a null URI, gets empty info at once instead
                    // of a new fetch.
                    if (!isNewHtml(item.uri)) {
                        // We don't need to fetch the page, simply show a dialog saying we do not
                        //  have info
                        showTrackInfoDialog(item, TrackInfo.empty());
                        return;
                    }
                    pendingItem = item;
                    // The listener forwards the result to showTrackInfoDialog, which posts the
                    // dialog swap to the handler.
                    UrlLoadListener listener = new UrlLoadListener() {
                        @Override
                        public void onTrackInfoLoaded(TrackInfo info) {
                            showTrackInfoDialog(item, info);
                        }
                    };
                    // The task is kept in infoTask so the cancel listener and onDestroy can stop
                    // it.
                    FetchTask fetchTask = new FetchTask(listener);
                    infoTask = fetchTask;
                    fetchTask.execute(item.uri);
                } else {
                    pendingItem = item;
                    AudioItemModifiedListener listener = new AudioItemModifiedListener() {
                        @Override
                        public void onAudioItemModified(final AudioItem modified) {
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // If the task returns no modified item, the original
                                        // item's own fields are shown instead.
                                        AudioItem info = modified != null ? modified : item;
                                        trackTitle = info.title;
                                        trackAlbum = info.album;
                                        trackArtist = info.artist;
                                        trackYear = info.year;
                                        // File tracks have no stream status, so that section stays
                                        // hidden.
                                        trackShoutcast = "";
                                        trackDescription = info.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are opened through the AssetManager; other URIs go to
                    // MetadataTask as strings.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        infoTask = assetTask;
                        try {
                            String path = item.uri;
                            String basePath = playlist.folder;
                            // Asset paths are relative to the playlist folder: a folder "music"
                            // and a URI "a.mp3" open "music/a.mp3"; an empty folder uses the URI
                            // as is.
                            if (basePath != null && !"".equals(basePath)) {
                                path = basePath + "/" + path;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                            assetTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the dialog still appears, showing
                            // only the item's title and description.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackTitle = item.title;
                                        trackAlbum = "";
                                        trackArtist = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        MetadataTask metadataTask = new MetadataTask(listener);
                        infoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                }
            } else {
                // Posted so the removal happens outside the current dialog callback.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Turns a fetched TrackInfo into dialog fields. It clears the lookup state, then on the
     * handler removes dialog 3, composes title and status text, and shows dialog 2.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo info) {
        infoTask = null;
        pendingItem = null;
        // Without a handler the dialog swap never happens, although the lookup state is already
        // cleared.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    // TrackInfo.empty() is compared by identity, so only that exact shared
                    // instance counts as no info.
                    if (info != null && info != TrackInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        // A song title is appended under the item title after a blank line, for
                        // example "Station", a blank line, then "Tune"; with no song title only
                        // the item title remains.
                        trackTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;

                        // Builds five status lines: online or offline from a nonzero status,
                        // current and unique listeners, peak, maximum, and bitrate.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online: R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                    }
                    // File metadata fields are blanked, so only title, status and description
                    // sections show.
                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Clears the track-info fields before a new track's info is filled in.
     */
    static void resetTrackInfo(Audio619320 activity) {
        // Only fields change here; no view updates until showTrackInfoViews or onPrepareDialog
        // runs.
        activity.trackTitle = activity.trackArtist = activity.trackAlbum = activity.trackYear = null;
        activity.trackShoutcast = activity.trackDescription = null;
        activity.trackInfoScrollY = 0;
    }

    /**
     * Trims the fields; a track with no title shows the placeholder.
     */
    void prepareTrackInfo() {
        // Normalises every field through TrackInfoViews.trim before the empty-title check.
        trackTitle = TrackInfoViews.trim(trackTitle);
        trackArtist = TrackInfoViews.trim(trackArtist);
        trackAlbum = TrackInfoViews.trim(trackAlbum);
        trackYear = TrackInfoViews.trim(trackYear);
        trackShoutcast = TrackInfoViews.trim(trackShoutcast);
        trackDescription = TrackInfoViews.trim(trackDescription);
        if (trackTitle.length() == 0) {
            trackTitle = getString(R.string.track_has_no_title);
        }
    }

    /**
     * Fills dialog 2's view, once it exists, while track info is shown.
     */
    static void showTrackInfoViews(Audio619320 activity) {
        // Fills the view only while the dialog is flagged as showing and its view has been
        // inflated; otherwise nothing happens.
        if (activity.showingTrackInfo && activity.trackInfoView != null) {
            TrackInfoViews.show(activity.trackInfoView, activity.trackTitle, activity.trackArtist, activity.trackAlbum,
                    activity.trackYear, activity.trackShoutcast, activity.trackDescription, activity.trackInfoScrollY);
        }
    }

    /**
     * A null URI counts as not new, so such a stream never starts a fetch. Example: with
     * lastBadHtml equal to uri U, U gives false and any other non-null URI gives true.
     */
    private boolean isNewHtml(String uri) {
        return uri != null ? !uri.equals(lastBadHtml) : false;
    }

    /**
     * Created with the activity, so posted runnables run on the thread that built the activity.
     */
    private final Handler handler = new Handler();

    // BEGIN: Shuffle Mode Code

    private static final String PLAYER_PREFS = "com.mivorio.dev914653.app1066587.AudioActivity";
    /**
     * Preference keys for the saved modes; the shuffle key is the string "PLAYLIST_MODE".
     */
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * A private preference file shared by the two mode readers and writers.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(PLAYER_PREFS, MODE_PRIVATE);
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            // Stored as an enum name; a missing key defaults to SEQUENTIAL, and valueOf expects a
            // ShuffleMode constant name.
            String modeName = preferences.getString(SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Same as the shuffle reader, with OFF as the default when nothing is stored.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String modeName = preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * icon, saves the mode and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            // The local list is reshuffled every time shuffle is switched on, including when it
            // was already on.
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold its own playlist object, which needs the mode set separately.
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = newMode;
            // If the service's order already matches the freshly shuffled local order, as when
            // both are the same object, it is not shuffled again; with no local playlist it counts
            // as different.
            boolean different = playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true;
            if (newMode == Playlist.ShuffleMode.SHUFFLE && different) {
                currentPlaylist.shuffle();
            }
        }
        // Icon and preference follow even with no playlist at all, so the choice applies to the
        // next playlist built.
        updateShuffleIcon(newMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE, newMode.name());
                // commit writes synchronously, so the next getEffectiveShuffleMode sees the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL restores the shuffle drawable and dims it; SHUFFLE only re-tints with
     * activeColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (newMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to the local playlist's field, then
     * to the icon and preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Off shows the plain repeat drawable dimmed; single-track shows the repeat-one drawable;
     * all-tracks shows the plain drawable in activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (newMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are skipped, so menu-driven mode changes passing null show no toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast  = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // END: Shuffle Mode Code

    private void updatePlaylist(Playlist updated) {
        // Hands a newly loaded playlist to the service. If the service is playing a different,
        // unrelated list, it keeps that list; otherwise the current track is carried over, along
        // with the playback state.
        if (audioService != null && updated != null) {
            // The comparison below uses the old playlist field, which the receivers have already
            // replaced with the new one before this call.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                // When the service's playlist does not match the activity's, the update goes ahead
                // only if the new playlist isSameAs the service's.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(updated)) {
                        return;
                    }
                    // Look for the service's current track in the updated playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item there equals the service's
                    // current item; otherwise the current item is looked up in the new playlist,
                    // first by item and then by URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = updated.indexOf(current);
                            if (index == -1) {
                                index = updated.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found leaves the new playlist's cursor as it was.
                    if (updated.isValidIndex(index)) {
                        updated.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new playlist, which saveListState
                // later stores.
                updated.state = audioService.getState();
            }
            // Replaces the service's list, with startPosition reset so the new object does not
            // resume an old offset.
            audioService.setPlaylist(updated);
            audioService.startPosition = 0;
        }
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll position, and runs any pending
     * autoplay once both playlist and service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is built once with the row layout; later calls just swap its playlist.
        if (recyclerView.getAdapter() == null) {
            // Create the adapter
            recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_audio619320));
        } else {
            // Update the adapter's content with the new playlist
            TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved by saveListState.
        restoreListScroll();

        // Autoplay starts only if the service is stopped, or paused on another playlist. For
        // example, a service paused on this same playlist is left paused.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    // Stopped, so play the desired track
                    playTrackAt(autoPlayTrack);
                }
                // The explicit index is used up even when playback was not started, so it never
                // fires later.
                autoPlayTrack = -1;
            } else if (shouldAutoPlay) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    // Stopped, so play the desired track
                    playTrackAt(0);
                }
            } else {
                // With no autoplay request the method returns here, before the shouldAutoPlay
                // reset.
                return;
            }
            // Reached only after an autoplay check, so the default request is cleared whether or
            // not it played.
            shouldAutoPlay = false;
        }
    }

    /**
     * Reads the "listIndex" saved by saveListState from the activity's private preferences, 0 if
     * absent, and scrolls there.
     */
    private void restoreListScroll() {
        // Get the scroll position and reset the list to that location
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int top = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(top);
            }
        }
    }

    /**
     * Stores the first fully visible row in the activity's private preferences, plus the
     * playlist's state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, when no row is fully visible, is stored as 0 so restoreListScroll gets
            // a valid index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The state name and current track are written only when a playlist
                        // exists.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes each time the
     * menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                // Off is the default; only ONE_TRACK and ALL_TRACKS select another entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, places the share action, and keeps or removes the refresh item
     * according to refreshNeeded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on the share item is pinned to the action bar with its icon; otherwise
        // it is removed from the menu.
        if (showShareAction) {
            // Turn the menu option into an action bar button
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

        // Keeping refreshItem lets a spinner requested before the menu existed start now, through
        // startProgressPending.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and the menu on to the base class's three-argument
        // onCreateOptionsMenu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu; items not handled here, including the shuffle entries, also reach
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Builds the share text from the best source available: the service's loaded track,
            // else the local current track, else the app name.
            case R.id.share: {
                String status = "";
                // The now-playing text is used unless it is empty or the placeholder, and the
                // item's URI is appended when it is shareable.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a loaded service track, the local current item is described instead.
                    status = describeTrack(playlist.getCurrentItem());
                }
                // The app-name fallback guarantees the shared text is never empty.
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Saves the scroll position first, then re-expands the playlist from resources with
            // the spinner showing.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // handled stays false for the shuffle entries, so the item also goes to the base
            // class.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries apply only when a playlist exists; otherwise the base class gets the
            // item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Stop is marked handled even without a bound service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Connection to AudioCacheService. On connect it selects "audio_cache.dat" as the current file
     * and merges the per-activity "Audio619320_cache.dat" file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Stored first so the cache-related menu actions can call the service directly from
            // here on.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            // Merges and deletes the old per-activity cache file, so cache records from it appear
            // in the shared file.
            audioCacheService.mergeAndDeleteFile("Audio619320_cache.dat");
        }

        // pendingPlayer is cleared along with the bound flag when the cache service goes away.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
             cacheBound = false;
             pendingPlayer = null;
        }
    };

    /**
     * Reconciles cache records with files on disk and with the service's playback state, off the
     * main thread. onPostExecute redraws the list if any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The activity whose playlist and services the task reads; every access in doInBackground
         * goes through this field.
         */
        Audio619320 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Set whenever a cache record is updated, so the list is redrawn only when needed.
            Boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The two permissions are read once, before the loops, so one run sees one
                // consistent answer.
                final boolean downloadPermitted = ConnectivityUtil.isDownloadPermitted();
                final boolean queueDownloadPermitted = ConnectivityUtil.isQueueDownloadPermitted();
                // With a bound player, the loop also syncs playing and streaming records; without
                // one, only files are checked.
                if (activity.audioService != null) {
                    final boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For a playlist the service is not playing, the current item is
                    // AudioItem.empty() rather than null, so isSameAs below has an object to
                    // compare; isCurrentItem matters only together with isCurrentPlaylist.
                    final AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.playlist.size();
                    // Checked on each iteration so cancel(true) in onStop ends the loop early.
                    for (int j = 0; (j < trackCount) && (!isCancelled()); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached record keeps its flag only if downloads are permitted
                                // and its named file exists; otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    // With downloads not permitted, fileExists stays false, so the
                                    // cached flag is cleared even if the file is present.
                                    if (downloadPermitted) {
                                        if (activity.audioCacheService == null) {
                                            fileExists = false;
                                        } else if ((cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0)
                                                || (!new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                            fileExists = false;
                                        } else {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                    // A record marked DOWNLOADED but not cached is flagged cached
                                    // when its file exists, or reset to NONE when it does not.
                                    boolean fileExists = false;
                                    if (downloadPermitted) {
                                        if (activity.audioCacheService == null) {
                                            fileExists = false;
                                        } else if ((cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0)
                                                || (!new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                            fileExists = false;
                                        } else {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // Reads the status captured in cacheItem before the updates above,
                                // so a status just reset to NONE is still seen with its old value
                                // here.
                                CacheItem.DownloadStatus cacheStatus = cacheItem.status;
                                // Queued items start downloading once queueing is permitted,
                                // except items that cannot be downloaded and live streams.
                                if (queueDownloadPermitted && cacheStatus == CacheItem.DownloadStatus.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.download(item.uri);
                                        }
                                    }
                                } else if ((cacheStatus == CacheItem.DownloadStatus.PLAYING || cacheStatus == CacheItem.DownloadStatus.STREAMING)) {
                                    // A record still marked playing or streaming is set to STOPPED
                                    // unless it is the service's current track in this playlist.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change when stopped.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.DownloadStatus status = CacheItem.DownloadStatus.NONE;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.DownloadStatus.STREAMING;
                                    } else {
                                        status = CacheItem.DownloadStatus.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    // The stopped case continues the loop, leaving the record and
                                    // the changed flag as they are.
                                    status = CacheItem.DownloadStatus.PAUSED;
                                } else {
                                    // Stopped
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run: the same cached and DOWNLOADED
                    // rules as above, with no queue or playback handling.
                    int trackCount = activity.playlist.size();
                    for (int j = 0; (j < trackCount) && (!isCancelled()); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (downloadPermitted) {
                                        if (activity.audioCacheService == null) {
                                            fileExists = false;
                                        } else if ((cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0)
                                                || (!new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                            fileExists = false;
                                        } else {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (downloadPermitted) {
                                        if (activity.audioCacheService == null) {
                                            fileExists = false;
                                        } else if ((cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0)
                                                || (!new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                            fileExists = false;
                                        } else {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // True when any record was updated, which decides whether onPostExecute redraws the
            // list.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only if the task was not cancelled, a record changed and the list still exists.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds share text as "Title (Album, Artist, Year) URI", skipping missing parts and wrapped
     * in the listening_to string. For example, title "Song", artist "Band", year "1999" and no
     * album give "Song (Band, 1999)".
     */
    private String describeTrack(AudioItem item) {
        String namedTrackInfo = "";
        // A non-empty title is required for the full form; otherwise only the URI is used, and
        // with neither an empty string is wrapped.
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            boolean hasAlbum = item.album != null && item.album.length() > 0;
            boolean hasArtist = item.artist != null && item.artist.length() > 0;
            boolean hasYear = item.year != null && item.year.length() > 0;
            // The parentheses appear only when at least one of album, artist or year is present.
            if (hasAlbum || hasArtist || hasYear) {
                title += " ";
                title += "(";
                // Each later part is joined with ", " after whichever part came first, so no
                // leading comma appears.
                if (hasAlbum) {
                    title += item.album;
                    if (hasArtist) {
                        title += ", ";
                        title += item.artist;
                    }
                    if (hasYear) {
                        title += ", ";
                        title += item.year;
                    }
                } else if (hasArtist) {
                    title += item.artist;
                    if (hasYear) {
                        title += ", ";
                        title += item.year;
                    }
                } else if (hasYear) {
                    title += item.year;
                }
                title += ")";
            }
            // A shareable URI is appended after a space.
            if (item.hasShareableUri()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }
            namedTrackInfo = title;
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            // Titleless items fall back to their raw URI.
            namedTrackInfo = item.uri;
        }

        // Always returns the formatted string, even when namedTrackInfo is empty.
        return getString(R.string.listening_to, namedTrackInfo);
    }
}
