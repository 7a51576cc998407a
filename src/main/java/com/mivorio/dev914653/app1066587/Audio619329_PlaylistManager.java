/*
 * Runs playlist work as a queued background service: loading a saved playlist from a file,
 * expanding the current playlist from four string-array resources, and saving a playlist to a
 * file. Each request arrives as an intent handled in onHandleIntent, while a cancel intent is
 * acted on at once in onStartCommand by flagging the shared cancelled field and the active loader
 * or expander. Every status change goes through setStatus, which keeps the in-memory status and
 * the copy in shared preferences in step. Results go out as local broadcasts, and the static
 * currentPlaylist is replaced just before a loaded or expanded broadcast is sent.
 */
package com.mivorio.dev914653.app1066587;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs each queued intent one at a time on a worker thread. PlaylistStatus is also written
 * to shared preferences so other components can read it through readStatus without binding to the
 * service.
 */
public class Audio619329_PlaylistManager extends IntentService {
	/**
	 * Actions are matched with equals in onStartCommand and onHandleIntent, so callers must use
	 * these constants exactly; the extra keys use a prefix without the Audio619329 segment.
	 */
	private static final String ACTION_PREFIX = 
		"com.mivorio.dev914653.app1066587.Audio619329.PlaylistManager.action."; 
	private static final String EXTRA_PREFIX =
		"com.mivorio.dev914653.app1066587.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX =
			"com.mivorio.dev914653.app1066587.Audio619329.PlaylistManager.broadcast.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	/**
	 * Key under which setStatus stores the status name in the SHARED_STORE_NAME preferences and
	 * readStatus reads it back.
	 */
	public static final String STATUS = "STATUS";
	public static final String SHARED_STORE_NAME = 
		"com.mivorio.dev914653.app1066587.Audio619329.PlaylistManager";
	
	/**
	 * Assigned in onCreate, so broadcasts can only be sent after the service is created; local
	 * broadcasts reach receivers in this process only.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Written on the worker thread and read in onDestroy and the broadcast helpers, hence
	 * volatile; broadcastError reports whatever value the last setStatus left here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Replaced on each load or save, so after a save-after-expand it holds the saving loader, not
	 * the earlier one.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance and is shared with any caller of
	 * getCurrentPlaylist; the expand and save actions read it as their source.
	 */
	private static Playlist currentPlaylist;
	
	public Audio619329_PlaylistManager() {
		super(Audio619329_PlaylistManager.class.getSimpleName());
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
			Audio619329_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist, since that check only runs
		// when the age is above zero.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when the preferences or the key are absent, for example before any
		// request has run.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = 
			context.getSharedPreferences(Audio619329_PlaylistManager.SHARED_STORE_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) { 
			if (preferences.contains(Audio619329_PlaylistManager.STATUS)) {
				// The stored string must be the name of a PlaylistStatus constant, because PlaylistStatus.valueOf
				// throws IllegalArgumentException for any other value.
				status = PlaylistStatus.valueOf(
					preferences.getString(Audio619329_PlaylistManager.STATUS, status.name()));
			}
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Uses commit rather than apply, so the write finishes on the calling thread before the status
	 * is read by another component.
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		// Persist to local storage
		SharedPreferences preferences = 
			getSharedPreferences(Audio619329_PlaylistManager.SHARED_STORE_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each start arrives, so a cancel takes effect while an earlier
		// intent is still running in onHandleIntent on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if ( Audio619329_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStorage != null) {
					// Tell the loader to stop.
					playlistStorage.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass; onHandleIntent later ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only an active load or a save started under a
		// different status is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistStorage != null) {
			if (playlistStorage.isLoading() || playlistStorage.isSaving()) {
				playlistStorage.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * All status changes go through here so the field and the stored copy never disagree after the
	 * call returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(STATUS, status);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null;
			if (Audio619329_PlaylistManager.ACTION_LOAD.equals(action)) {
				// Load a playlist from a file.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Audio619329_PlaylistManager.EXTRA_FILENAME);
				// When the extra is absent the default is 24 hours (86,400,000 ms), unlike
				// createLoadIntent, which passes 0.
				long maxAgeMillisecs = 
					intent.getLongExtra(Audio619329_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
						24L * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					// No file given, so nothing to load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loading because a cancel can arrive from onStartCommand while
					// loadPlaylist is blocked in the loader.
					if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else {
						// A null playlist here (stale, not found or failed) produces the
						// NOT_LOADED broadcast instead of an error broadcast.
						broadcastPlaylistLoaded(filename, playlist);
					}
				}
			} else if (Audio619329_PlaylistManager.ACTION_EXPAND.equals(action)) {
				// Expand the current playlist.  Passed in are 
				// resource ids for 4 arrays containing the actual files, titles, descriptions, 
				// and track types necessary for playing the expanded playlist.   
				setStatus(PlaylistStatus.EXPANDING);
				// Copied into a local so a concurrent setCurrentPlaylist cannot change the source
				// partway through the expansion.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String sourcePlaylistId = sourcePlaylist.id;
					// A missing extra leaves the id at 0; getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					int filesResId = intent.getIntExtra(Audio619329_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audio619329_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audio619329_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Audio619329_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audio619329_PlaylistManager.EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so the flag can still be read;
					// savePlaylist then reports ERROR_SAVING for it.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(Audio619329_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The source's current track, repeat mode, shuffle mode and
								// position are copied onto the expander before build, so the new
								// playlist carries them.
								expander.currentTrack = sourcePlaylist.currentTrack;
								expander.repeatMode = sourcePlaylist.repeatMode;
								expander.shuffleMode = sourcePlaylist.shuffleMode;
								expander.position = sourcePlaylist.position;
								playlist = 
									expander.build(files, titles, descriptions, trackTypes).create();
							}
						}
					}
					// Uses the saved sourcePlaylistId rather than sourcePlaylist.id, so the error
					// names the playlist that was being expanded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. The broadcast below is what
						// replaces currentPlaylist with it.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						// The save runs after the expanded broadcast, so the stored status moves
						// on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					// No current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio619329_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Save a playlist out to a file.
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist makes savePlaylist report ERROR_SAVING rather than
				// throw.
				Playlist toBeSaved = currentPlaylist;
				String filename = intent.getStringExtra(Audio619329_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(toBeSaved, filename);
			} else if (Audio619329_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Do nothing here.  The cancel action is handled in onStartCommand().
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null) {
			try {
				// Taken before load so the age is measured from the start of the request, not
				// after reading the file.
				long now = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				// On cancel the status stays LOADING and null is returned; onHandleIntent then
				// sees isCancelled and sets CANCELLED_LOADING.
				if (playlistStorage.isCancelled() || playlistStorage.isFailed()) {
					if (playlistStorage.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				long millisElapsedSinceLastSaved = 
					now - playlistStorage.timestamp;
				// Don't load the playlist if it has been 
				// saved for longer than the specified max age.
				// A max age of -1 means there's no limit, i.e. that 
				// the playlist can be loaded regardless of how long
				// it's been persisted.
				if (maxAgeMillisecs > 0 && (millisElapsedSinceLastSaved < 0 || 
						millisElapsedSinceLastSaved > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					playlist = playlistStorage.parse(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist toBeSaved, String filename) {
		// Starts as true and is cleared only once save returns without throwing, so every early
		// exit and every exception ends in ERROR_SAVING.
		boolean error = true;
		if (toBeSaved != null && 
			filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistLoader(toBeSaved);
			if (playlistStorage != null) { 
				try {
					playlistStorage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					error = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Audio619329_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is replaced before sending, so receivers that call
			// getCurrentPlaylist see the new one.
			setCurrentPlaylist(playlist);
			intent.putExtra(Audio619329_PlaylistManager.EXTRA_FILENAME, filename);
			intent.putExtra(Audio619329_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		} else {
			Intent intent = new Intent();
			intent.setAction(Audio619329_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// If the loader reported failed, this status is ERROR_LOADING.
			intent.putExtra(Audio619329_PlaylistManager.EXTRA_STATUS, status.name());
			intent.putExtra(Audio619329_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Audio619329_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, the current playlist is set before receivers are told.
			setCurrentPlaylist(playlist);
			intent.putExtra(Audio619329_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio619329_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio619329_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio619329_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename and playlist id extras are added only when non-null, so receivers must
		// allow for either being absent.
		intent.putExtra(Audio619329_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio619329_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio619329_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Matches the part shared by the action and broadcast prefixes, up to and including
	 * "PlaylistManager.".
	 */
	public static String getPackagePrefix() {
		return "com.mivorio.dev914653.app1066587.Audio619329.PlaylistManager.";
	}
}
