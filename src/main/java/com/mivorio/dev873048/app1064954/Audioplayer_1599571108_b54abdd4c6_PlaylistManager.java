/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the step by the intent action in onHandleIntent. Each step records its progress through
 * setStatus, which keeps a PlaylistStatus in a volatile field and in shared preferences, so other
 * components can read it with the static getStatus and is... helpers without reaching the service.
 * Outcomes leave as local broadcasts carrying the filename, the playlist id or the status name.
 * The static currentPlaylist holds the last loaded or expanded playlist and is the input for
 * expand and save, so a playlist must be loaded or set before those requests. Cancel intents are
 * caught in onStartCommand on the main thread, which sets flags that the worker checks after its
 * step.
 */
package com.mivorio.dev873048.app1064954;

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
 * An {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results through local broadcasts.
 */
public class Audioplayer_1599571108_b54abdd4c6_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every broadcast helper uses it, so they depend on onCreate having run
     * first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
     * the main thread; holds the loader of the latest load or save.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Same threading as loader; holds the expander of the latest expand request.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent in onStartCommand; load and expand handling check it on the worker
     * thread.
     */
    private volatile boolean cancelled;
    /**
     * Last status passed to setStatus; sendError and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by all instances of the service; written after a successful load or expand and read
     * by expand and save.
     */
    private static Playlist currentPlaylist;

	/**
	 * Prefix for action and broadcast names, also handed out by getActionPrefix.
	 */
	static final String ACTION_PREFIX = "com.mivorio.dev873048.app1064954.Audioplayer_1599571108_b54abdd4c6.PlaylistManager.";
	
    // Actions this service handles
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast actions
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared preferences file where setStatus stores the status name under PREF_STATUS.
     */
    private static final String PREFS_NAME = "com.mivorio.dev873048.app1064954.Audioplayer_1599571108_b54abdd4c6.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * When a load intent lacks this extra the one-day default applies; a value of 0 or less turns
	 * the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;

    public Audioplayer_1599571108_b54abdd4c6_PlaylistManager() {
        super("Audioplayer_1599571108_b54abdd4c6_PlaylistManager");
    }

	/**
	 * Builds an explicit load intent for this service with max age 0, so loadPlaylist accepts the
	 * file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, final String FILENAME) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audioplayer_1599571108_b54abdd4c6_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,
				FILENAME);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Returns the playlist built from FILENAME, or null when the loader is cancelled or fails, the
     * data is too old, or reading throws; only the success path calls AudioService. A cancelled or
     * failed loader that throws nothing leaves the status at the caller's LOADING.
     */
    private Playlist loadPlaylist(final String FILENAME, final long MAX_AGE_MILLISECS) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age counts from the start of the read.
                long now = System.currentTimeMillis();
                loader.load(this, FILENAME);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// Example: loaded 30 minutes ago gives age 1,800,000 ms, within the 86,400,000
					// ms default, so it is FRESH. A negative age, with timestamp in the future,
					// counts as STALE.
					if (MAX_AGE_MILLISECS <= 0 || (age >= 0 && age <= MAX_AGE_MILLISECS)) {
						Playlist p = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it as
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(p);
						return p;
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it has to be caught first to
                // report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

	/**
	 * Reads the persisted status and returns UNKNOWN when there are no preferences or no stored
	 * value; valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
	 * name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        boolean b = prefs != null && prefs.contains(PREF_STATUS);
        if (b) {
            ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
    /**
     * Needs a non-null playlist and a non-empty filename. On success the status becomes SAVED and
     * a saved broadcast follows, while bad input or an IOException leads to ERROR_SAVING and an
     * error broadcast carrying FILENAME.
     */
    private void savePlaylist(Playlist p, final String FILENAME) {
        boolean ok = false;
        if (p != null && FILENAME != null && !"".equals(FILENAME)) {
            setStatus(PlaylistStatus.SAVING);
            // Putting the wrapper for p in the shared loader field lets onStartCommand and
            // onDestroy see the save in progress.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, FILENAME);
                setStatus(PlaylistStatus.SAVED);
                ok = true;
                sendSaved(FILENAME);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(FILENAME, null);
        }
    }

    /**
     * Updates the field first and then persists it, so in-process readers of status and other
     * components using getStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void sendSaved(final String FILENAME) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, FILENAME);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so the value is stored before the next step or broadcast
     * runs.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers set the failure status first; null arguments
     * are left out of the intent.
     */
    private void sendError(final String FILENAME, final String PLAYLIST_ID) {
        // Send broadcast intent to notify that error happened.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (FILENAME != null) {
            intent.putExtra(EXTRA_FILENAME, FILENAME);
        }
        if (PLAYLIST_ID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, PLAYLIST_ID);
        }
        broadcastManager.sendBroadcast(intent);
    }
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
    /**
     * These helpers read the persisted value, not the field, so they work from any ContextWrapper
     * even when the service is not running; a stored status stays until the next setStatus call.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loading or saving loader is marked cancelled unless the status is SAVING; a running or
     * queued expander is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isQueued())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, handling one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String ACTION = intent.getAction();
            if (ACTION_LOAD.equals(ACTION)) {
                // LOADING is stored before the filename is checked, so a missing or empty name
                // goes from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
                final long MAX_AGE_MILLISECS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);												  
                if (FILENAME != null && !"".equals(FILENAME)) {
                    Playlist loaded = loadPlaylist(FILENAME, MAX_AGE_MILLISECS);
                    // Checked after the load, so a playlist that did load is discarded if a cancel
                    // arrived meanwhile.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(FILENAME, null);
						return;
                    }
					if (loaded != null) {
						if (loaded != null) {
							// send intent to notify that loaded ok
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// get this playlist.
							currentPlaylist = loaded;
							intent2.putExtra(EXTRA_FILENAME, FILENAME);
							intent2.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
							broadcastManager.sendBroadcast(intent2);
						}
					} else {
						// send intent to notify that did not load
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING when the loader stopped without throwing.
						intent2.putExtra(EXTRA_STATUS, this.status.name());
						intent2.putExtra(EXTRA_FILENAME, FILENAME);
						broadcastManager.sendBroadcast(intent2);
					}
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(FILENAME, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(ACTION)) {
                // expand the currently-loaded playlist and broadcast the result
                Playlist expanded = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current playlist; with none, the request ends at
                // ERROR_EXPANDING with no id.
                Playlist original = currentPlaylist;
                String playlistId = "";
                if (original != null) {
                    playlistId = original.id;
                    // Each resource id defaults to 0 when absent, so callers pass all four
                    // string-array ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "list" with the flag true saves after expanding, while ""
                    // never does; a null filename passes this check and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, original.id);
                        return;
                    } else if (original != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(original.id, original.title);
							if (expander != null) {
								String [] files = resources.getStringArray(filesResId);
								String [] titles = resources.getStringArray(titlesResId);
								String [] descs = resources.getStringArray(descriptionsResId);
								String [] types = resources.getStringArray(trackTypesResId);
								// Copying these fields keeps the expanded playlist's filename,
								// logo, subtitle, webpage and class name equal to the original's.
								expander.filename = original.filename;
								expander.logoUrl = original.logoUrl;
								expander.subtitle = original.subtitle;
								expander.webpage = original.webpage;
								expander.className = original.className;
								expanded = expander.addItems(files, titles, descs, types)
									.build();
							}
						}
					}
                    // Checked after the build, so a cancel during expansion drops the result and
                    // reports the original id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, original.id);
                        return;
                    }
                    if (expanded != null) {
                        // send intent to notify that expanded ok
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notified with the expanded playlist before currentPlaylist is replaced below.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers see the expanded playlist
                            // as current.
                            currentPlaylist = expanded;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        // The save runs after the expanded broadcast, so receivers get that first
                        // and a saved or error broadcast afterwards.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(ACTION)) {
                // savePlaylist sets SAVING again when its input is valid; with a null playlist or
                // empty filename the status goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(ACTION)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
     * loader and expander while the worker is still busy; the cancel intent is still passed to
     * super, and onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
