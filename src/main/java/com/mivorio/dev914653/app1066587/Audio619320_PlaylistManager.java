/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Progress is kept in a volatile field and also
 * stored by name in private shared preferences, so other components can query it through the
 * static readStatus and is* helpers. A loaded or expanded playlist is held in a static field and
 * passed to AudioService. Expand and save both work on that held playlist, so it must be set
 * first. Cancel intents are caught in onStartCommand on the main thread, which flags the current
 * loader and expander for the worker to notice.
 */
package com.mivorio.dev914653.app1066587;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev914653.app1066587.Playlist.PlaylistExpander;
import com.mivorio.dev914653.app1066587.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService which loads/saves a playlist asynchronously in the background and returns the
 * resulting Playlist object via a broadcast so that it can be saved persistently in static memory
 * for other components to use.
 */
public class Audio619320_PlaylistManager extends IntentService {

	/**
	 * Name of the preferences file that holds the status; getPrefix returns it with a trailing
	 * dot.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev914653.app1066587.Audio619320" + ".PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	private static final String ACTION_LOAD = "com.mivorio.dev914653.app1066587.Audio619320.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev914653.app1066587.Audio619320.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev914653.app1066587.Audio619320.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev914653.app1066587.Audio619320.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev914653.app1066587.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev914653.app1066587.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev914653.app1066587.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev914653.app1066587.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev914653.app1066587.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev914653.app1066587.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev914653.app1066587.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev914653.app1066587.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev914653.app1066587.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Static, so it outlives any one service instance. Load and expand set it; expand and save
	 * read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are shared between the worker thread and onStartCommand and onDestroy,
	 * which run on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, by a cancel intent in onStartCommand; it stays set for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
     * Creates the playlist manager service
     */
    public Audio619320_PlaylistManager() {
        // Used to name the worker thread, important only for debugging.
        super("Audio619320_PlaylistManager");
    }

	/**
	 * A max age of 0 turns off the age check in loadPlaylistFile, so any readable saved file is
	 * parsed.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio619320_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/** Loads the playlist from the given file, unless it is older than the maximum age. */
    private Playlist loadPlaylistFile(String fileName, long maxAgeMillis) {
		// Returns null on cancel, failure or a stale file; the status that was set tells the
		// caller which case happened.
		Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
			PlaylistStatus errorStatus = null;
			try {
				long loadStartedMillis = System.currentTimeMillis();
				loader.load(this, fileName);
				// When the loader is cancelled, null is returned and the status set by the caller
				// stays in place. A failed read is an error.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age is the start time minus the loader's timestamp. Example: a timestamp of
					// 1000 and a start of 5000 give 4000, which passes the one-day default.
					long elapsedMillis = loadStartedMillis - loader.timestamp; 
					// && binds tighter than ||. A max of 0 or less accepts any age; otherwise a
					// negative age counts as stale.
					if (maxAgeMillis <= 0 || elapsedMillis >= 0 && elapsedMillis <= maxAgeMillis) {
						playlist = loader.parse(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it and
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				// A missing file maps to NOT_FOUND and is not logged, unlike other IOExceptions.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Success statuses are set inline; an error status is set once here so exactly one
			// error value is written.
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return playlist;
	}

	static public String getPrefix() {
		return PREFS_NAME + ".";
	}

	/**
	 * These helpers read the stored status, not the field, so they reflect the last write made by
	 * any instance.
	 */
	static boolean isSaved(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.SAVED;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				// storeStatus writes enum names, so valueOf maps the stored string back to the
				// same constant.
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, 
	    				PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * A null playlist or an empty file name skips straight to ERROR_SAVING. A successful save
	 * broadcasts PLAYLIST_SAVED, and an IOException is logged before falling through to the error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced here, and onDestroy leaves it running while the status
			// is SAVING.
			loader = new PlaylistLoader(playlist); 
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				// Returning here keeps a successful save off the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);		
	}
	
    /**
     * Updates the in-memory field and the stored copy together, so workers and static readers see
     * the same state.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREFS_STATUS, status);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(
        		"com.mivorio.dev914653.app1066587.Audio619320" + ".PlaylistManager" + ".broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call right after it on this thread
				// sees the new value.
				editor.commit();
			}
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev914653.app1066587.Audio619320" + ".PlaylistManager" + ".broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name, so callers must set the status before calling this.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
	    return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
	    PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is in progress; a running
        // expander is cancelled either way.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        {
        	loader.state = PlaylistLoader.State.CANCELLED;	
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
        	expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	String action = intent.getAction();
            // Dispatches on the action. A cancel intent reaches the last branch only after
            // onStartCommand has already acted on it.
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to one day
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylistFile(fileName, maxAgeMillis);
                    // A set cancel flag, a cancelled loader, or a cancelled expander left from an
                    // earlier expand all end as CANCELLED_LOADING with no playlist broadcast.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && 
                            expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    // The static playlist is replaced before sending, so receivers of
                    // PLAYLIST_LOADED can fetch it through getCurrentPlaylist.
                    if (playlist != null) {
                        // Broadcast the loaded playlist
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.mivorio.dev914653.app1066587.Audio619320" + ".PlaylistManager"
                                            + ".broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);

                        }
                    } else {
                        // Without a cancel, a null playlist leaves the status set by
                        // loadPlaylistFile, such as STALE, NOT_FOUND or ERROR_LOADING. That status
                        // travels in the extra.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.mivorio.dev914653.app1066587.Audio619320" + ".PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
				} else {
               		// No file name was specified.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion starts from the held playlist; with none, ERROR_EXPANDING is broadcast
                // with no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = getCurrentPlaylist();
                if (source != null) {
					String sourceId = source.id;
                    // Resource ids of four string arrays, read from the intent and passed to the
                    // expander's build in this order.
                    int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a name other than the empty string. A null name
                    // still passes here, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    // A cancel received before this request started ends it before any expander is
                    // built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        if (source != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander is stored in the field before the build, so
                                // onStartCommand and onDestroy can cancel it while it runs. It
                                // copies the folder, path, source and extra from the source
                                // playlist.
                                expander = new PlaylistExpander(source.id, source.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesArrayId);
                                    String[] titles = resources.getStringArray(titlesArrayId);
                                    String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                    String[] trackTypes = resources.getStringArray(trackTypesArrayId);
                                    expander.folder = source.folder;
                                    expander.path = source.path;
                                    expander.source = source.source;
                                    expander.extra = source.extra;
                                    expanded = expander.build(files, titles, descriptions, trackTypes).create();
                                }
                            }
                        }
                    }
					// A cancel during the build is seen only after build and create return; it
					// discards any result and reports the source id.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
                        return;
                    }
                    if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced by it.
						AudioService.onPlaylistExpanded(expanded);
                        // Broadcast the expanded playlist
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.mivorio.dev914653.app1066587.Audio619320" + ".PlaylistManager"
                                            + ".broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expanded);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
						// The save follows the broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(expanded, saveFileName);
						}
					} else {
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
    					broadcastError(null, sourceId);
                    }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, except when its guard fails and it goes
                // straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing here, but the onStartCommand sets the cancelled flag
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, so it can flag work already running on
		// the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf is called without a start id; onDestroy then repeats the cancel checks on
			// the loader and expander.
			stopSelf();
		}
		// super still queues the cancel intent, which onHandleIntent then receives and ignores.
		return super.onStartCommand(intent, flags, startId);
	}

}
