/*
 * Runs playlist loading, expanding and saving as queued background work, one intent at a time, and
 * reports each outcome to the app through local broadcasts. Load, expand and save intents are
 * handled by onHandleIntent on the service's worker thread. A cancel intent is caught earlier, in
 * onStartCommand on the main thread, which sets flags that the worker checks afterwards. Every
 * status change goes through setStatus, which keeps it in a field and in shared preferences, so
 * the static query methods can read it from any context. The loaded or expanded playlist is held
 * in a static field, which expand and save read back.
 */
package com.mivorio.dev873048.app1064954;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1599571072_94024d0c15_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev873048.app1064954.Audioplayer_1599571072_94024d0c15.PlaylistManager.";

    static final String EXTRA_PREFIX = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String PREFS_NAME = "com.mivorio.dev873048.app1064954.Audioplayer_1599571072_94024d0c15.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Held in fields rather than locals so that onStartCommand and onDestroy, on the main thread,
     * can cancel whatever the worker thread is running; volatile makes those writes visible across
     * the two threads.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status; the static query methods read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives a single service instance; set after a successful load or expand and
     * read back by expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a cancel intent and never reset in this instance, so later intents handled by
     * the same instance are also reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1599571072_94024d0c15_PlaylistManager() {
		super("Audioplayer_1599571072_94024d0c15_PlaylistManager");
	}

	/**
	 * Builds a load intent with a maximum age of 0, which turns off the age check in loadPlaylist;
	 * without that extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599571072_94024d0c15_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

    /**
     * Returns null whenever no playlist is produced: a cancelled or failed load, a stale file, a
     * missing file or a read error. Only a successful load sets FRESH and hands the playlist to
     * AudioService; the caller stores and broadcasts it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        PlaylistStatus newStatus;
        try {
            long startTime = System.currentTimeMillis();
            loader.load(this, fileName);
            if (!loader.isCancelled() && !loader.isFailed()) {
                // Example: a load started at 10,000 ms with a file timestamp of 4,000 gives an age
                // of 6,000, which a maximum of 5,000 rejects as STALE.
                long age = startTime - loader.timestamp;
                // A positive maximum age rejects files that are older or dated in the future
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            return playlist;
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND; this catch must come before IOException,
            // its superclass.
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(newStatus);
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so callers need no service instance.
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws if the stored name matches
     * no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        if (settings == null || !settings.contains(PREF_STATUS)) {
            return result;
        }
        return PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Rejects a null playlist, or a null or empty file name, with ERROR_SAVING and an error
     * broadcast. Otherwise it wraps the playlist in a loader, kept in the shared field so
     * onDestroy can see it, and broadcasts SAVED on success.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	sendErrorBroadcast(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
			loader.save(this, fileName);
	        setStatus(PlaylistStatus.SAVED);
	        sendSavedBroadcast(fileName);
		} catch (IOException e) {
			e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	sendErrorBroadcast(fileName, null);
		}
    }

    /**
     * Every status change goes through here so that the field and the stored preference stay in
     * step.
     */
    private void setStatus(PlaylistStatus val) {
        status = val;
        persistStatus(PREF_STATUS, status);
    }

    private void sendSavedBroadcast(String fileName) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(i);
    }

    /**
     * commit writes synchronously, so the status is stored before the worker's next step runs and
     * getStatus sees it at once.
     */
    private void persistStatus(String pref, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings == null) {
            return;
        }
        final SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }
        editor.putString(pref, status.name());
        editor.commit();
    }

    /**
     * Error broadcasts carry the current status name, so setStatus must run first; the file name
     * and playlist id are added only when they are not null.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            i.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every send in this class goes through it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isQueued() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent, the maximum age defaults to 24 * 60 * 60 * 1000 =
			// 86,400,000 ms, one day; createLoadIntent always sets it to 0.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (fileName == null || "".equals(fileName)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	sendErrorBroadcast(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
            // Cancellation is checked after the load returns. So a cancel that arrives mid-load
            // wins over any result, even a loaded playlist, which is then not kept in
            // currentPlaylist or broadcast as loaded.
            if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	sendErrorBroadcast(fileName, null);
            } else if (playlist == null) {
                // The not-loaded broadcast carries whatever status loadPlaylist left, such as
                // STALE or NOT_FOUND.
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(i);
            } else {
                if (playlist == null) {
                    return;
                }
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast goes out, so receivers that call getPlaylist get
                // this playlist.
                setPlaylist(playlist);
                i.putExtra(EXTRA_FILENAME, fileName);
                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(i);
            }
		} else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
            String originalPlaylistID = null;
            Playlist playlist = getPlaylist();
            if (playlist == null) {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	sendErrorBroadcast(null, null);
                return;
            }
            // Kept so that cancellation and error broadcasts name the playlist that was being
            // expanded.
            originalPlaylistID = playlist.id;
            // Each array resource id defaults to 0 when its extra is absent.
            final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expansion is off for an empty file name. A null name still uses the
            // extra, and savePlaylist then fails it with ERROR_SAVING.
            final boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            if (cancelled) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	sendErrorBroadcast(null, playlist.id);
            	return;
            } else {
                if (playlist == null) {
                    return;
                }
                Resources res = getResources();
                if (res != null && (this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title)) != null) {
                    final String[] files = res.getStringArray(filesResID);
                    final String[] titles = res.getStringArray(titlesResID);
                    final String[] descriptions = res.getStringArray(descriptionsResID);
                    final String[] trackTypes = res.getStringArray(trackTypesResID);
                    // Id and title go in through the constructor; these remaining fields are
                    // copied so the built playlist keeps them.
                    this.expander.filename = playlist.filename;
                    this.expander.logoUrl = playlist.logoUrl;
                    this.expander.subtitle = playlist.subtitle;
                    this.expander.webpage = playlist.webpage;
                    this.expander.className = playlist.className;
                    expandedPlaylist = this.expander.addItems(files, titles, descriptions, trackTypes).build();
                }
            }
            // An expander cancelled by onStartCommand or onDestroy while it was building takes
            // precedence over any result.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, originalPlaylistID);
            } else if (expandedPlaylist == null) {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	sendErrorBroadcast(null, originalPlaylistID);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist, and currentPlaylist is replaced just
                // below.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    setPlaylist(expandedPlaylist);
                    i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(i);
                }
                // Saving runs after the expanded broadcast, so receivers get EXPANDED first and
                // then SAVED or an error.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, fileName);
                }
			}
        } else if (ACTION_SAVE.equals(action)) {
        	// savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist or
        	// file name.
        	setStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(getPlaylist(), fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Caught here because onStartCommand runs on the main thread as soon as the intent
        // arrives, while onHandleIntent would only see it after the running and queued work.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
	
}
