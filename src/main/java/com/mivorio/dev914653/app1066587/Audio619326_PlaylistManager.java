/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and announces each result with a local broadcast. Each phase is recorded as a PlaylistStatus,
 * both in a field that the broadcasts read and in private SharedPreferences that the static query
 * methods read from other components. The static currentPlaylist is set by a successful load or
 * expand, or by putCurrentPlaylist, and ACTION_EXPAND and ACTION_SAVE operate on it, so one of
 * those must happen first. A cancel request is handled in onStartCommand on the main thread, which
 * marks the worker's loader or expander as cancelled while a queued request may still be running.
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

public class Audio619326_PlaylistManager extends IntentService {
	
	/**
	 * Action strings that onHandleIntent dispatches on; ACTION_CANCEL is also acted on earlier, in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev914653.app1066587.Audio619326.PlaylistManager.action.LOAD",
			ACTION_EXPAND = "com.mivorio.dev914653.app1066587.Audio619326.PlaylistManager.action.EXPAND",
			ACTION_SAVE = "com.mivorio.dev914653.app1066587.Audio619326.PlaylistManager.action.SAVE",
			ACTION_CANCEL = "com.mivorio.dev914653.app1066587.Audio619326.PlaylistManager.action.CANCEL";
	
	/**
	 * Intent extra keys used both for requests and for outgoing broadcasts; EXTRA_STATUS carries a
	 * PlaylistStatus name.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev914653.app1066587.PlaylistManager.extra.FILENAME",
			EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev914653.app1066587.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_FILES_RES_ID = "com.mivorio.dev914653.app1066587.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "com.mivorio.dev914653.app1066587.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev914653.app1066587.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev914653.app1066587.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev914653.app1066587.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			EXTRA_PLAYLIST_ID = "com.mivorio.dev914653.app1066587.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_STATUS = "com.mivorio.dev914653.app1066587.PlaylistManager.extra.STATUS";
	
	/**
	 * Broadcast actions sent through LocalBroadcastManager, so only receivers in this process get
	 * them.
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev914653.app1066587.Audio619326.PlaylistManager.broadcast.ERROR",
			BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev914653.app1066587.Audio619326.PlaylistManager.broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev914653.app1066587.Audio619326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev914653.app1066587.Audio619326.PlaylistManager.broadcast.PLAYLIST_SAVED",
			BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev914653.app1066587.Audio619326.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Name of the preferences file holding the persisted status; getPrefix returns it with a
	 * trailing dot.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev914653.app1066587.Audio619326.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and putCurrentPlaylist.
	 */
	static private Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Assigned on the worker thread and read by onStartCommand and onDestroy on the main thread to
	 * mark cancellation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set when an ACTION_CANCEL arrives; checked after a load finishes and before an expand
	 * starts.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcastManager = null;
	
	public Audio619326_PlaylistManager() {
		super("Audio619326_PlaylistManager");
	}
    
    /**
     * A maximum age of 0 disables the staleness check in loadPlaylist. Without this extra,
     * onHandleIntent would default to 86400000 ms, which is one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio619326_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	/**
	 * Reads the file through a PlaylistLoader, rejects it as STALE when the loader's timestamp is
	 * too old, and otherwise parses it and marks the status FRESH. It returns null for stale,
	 * cancelled, missing or failed reads, and each of those cases leaves a different status for
	 * onHandleIntent to report.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// A playlist older than maxAgeMillis counts as stale; zero or less means no age limit.
		
		 Playlist playlist = null;
		 loader = new Playlist.PlaylistLoader();
		 if (loader != null) {
			 PlaylistStatus errorStatus;
			 try {
				// The time is taken before load, so the time spent reading does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled read returns null and leaves status at LOADING; a failed one is an error.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
					// the age exceeds the limit and the result is STALE. A timestamp later than
					// now gives a negative age and is also treated as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.parse(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
		 	} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass;
				// this keeps NOT_FOUND separate from ERROR_LOADING in the broadcastNotLoaded
				// status.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		return playlist;
    }

	/**
	 * Returns UNKNOWN when no status has been written yet; otherwise it maps the name stored by
	 * putStatus back to its enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			s = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return s;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so it must be set before onHandleIntent runs,
		// which the service lifecycle ensures.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// During a save, the loader is the one savePlaylist created around the playlist, so it is
		// left alone here; a running expander is cancelled in every case.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isRunning() || this.loader.isPending())
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending())
				this.expander.cancel();
		}
		super.onDestroy();
	}
	
	public static String getPrefix() { return PREFS_NAME+"."; }
	
	static void putCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Both copies are needed: the field feeds EXTRA_STATUS in the broadcasts, and the
		// preference feeds the static is* queries.
		putStatus(PREF_STATUS, status);
	}
	
	private void putStatus(String KEY, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY, status.name()); // Use the enum's internal name.
				// commit writes synchronously, so a readStatus that runs afterwards sees the new
				// value.
				editor.commit();
			}
		}
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSavingOrExpanding.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaved(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.SAVED;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
		    if (ACTION_CANCEL.equals(action)) {
		    	this.cancelled = true;
		    	if (this.loader != null)
		    		this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		    	if (this.expander != null)
		    		this.expander.cancel();
		    	stopSelf();
		    }
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is validated, so isLoading reports true as
				// soon as the worker starts.
				setStatus(PlaylistStatus.LOADING);
				
				// Get & store params
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// Do it
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
				 	final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
	
				 	// Output status & broadcast messages
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null)
						this.broadcastLoaded(filename, playlist);
					else
						this.broadcastNotLoaded(filename);
				}
				 
			} else if (ACTION_EXPAND.equals(action)) {
	
				setStatus(PlaylistStatus.EXPANDING);
				// Get the playlist
				final Playlist current = Audio619326_PlaylistManager.currentPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
			 		this.broadcastError(null, null);
				} else {
					final String id = current.id;
		
					// A missing resource extra defaults to 0, and that id is passed as-is to
					// getStringArray.
					final int files_res = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int stream_types_res = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty; a null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		 			final Playlist playlist;
		 			// A cancel that arrived before this point stops the expand before any
		 			// resources are read.
		 			if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, current.id);
						return;
					} else if (current == null)
						playlist = null;
		 			else {
		 				final Resources r = this.getResources();
		 				if (r != null) {
							this.expander = new Playlist.PlaylistExpander(current.id, current.title);
							if (this.expander != null) {
								final String[] files = r.getStringArray(files_res);
								final String[] titles = r.getStringArray(titles_res);
								final String[] descriptions = r.getStringArray(descriptions_res);
								final String[] streamtypes = r.getStringArray(stream_types_res);
								// The expander starts from the current playlist's own arrays before
								// build is applied.
								this.expander.files = current.files;
								this.expander.titles = current.titles;
								this.expander.descriptions = current.descriptions;
								this.expander.trackTypes = current.trackTypes;
								playlist = this.expander.build(files, titles, descriptions, streamtypes).create();
							} else
								playlist = null;
						} else
							playlist = null;
		 			}
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
						return;
					} else if (playlist != null) {
						// The order matters: the status is stored first, AudioService is notified,
						// the broadcast replaces currentPlaylist, and only then is the expanded
						// playlist saved.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						this.broadcastExpanded(playlist);
						if (save)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
				 		this.broadcastError(null, id);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio619326_PlaylistManager.currentPlaylist, intent.getStringExtra(
						EXTRA_FILENAME));
	
			} else if (ACTION_CANCEL.equals(action)) {
				
				// Cancellation is handled in onStartCommand.
				
			}
		}
	}

	/**
	 * Rejects a null playlist or an empty filename with ERROR_SAVING, and otherwise writes the
	 * playlist through a new loader built around it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// Replacing the shared loader means a cancel or onDestroy during the save acts on this
		// save loader.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null)
			return;
		try {
			this.loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			this.broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
	 		this.broadcastError(filename, null);
		}
	}

	// Set & broadcast:
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is replaced as part of the broadcast, so receivers calling
			// getCurrentPlaylist get the newly loaded one.
			Audio619326_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.localBroadcastManager.sendBroadcast(intent);
		}
	}
	/**
	 * The broadcast carries only the filename; the status is already SAVED by the time it is sent.
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio619326_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.localBroadcastManager.sendBroadcast(intent);
		}
	}
	/**
	 * Sent when loading returned no playlist and was not cancelled; no playlist id is attached.
	 */
	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at send time, such as STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * The status name comes from the field, so setStatus has to run before this; the filename and
	 * id extras are left out when they are null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.localBroadcastManager.sendBroadcast(intent);
	}

}
