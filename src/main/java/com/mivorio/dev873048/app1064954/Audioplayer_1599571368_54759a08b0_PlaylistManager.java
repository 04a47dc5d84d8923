/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a field
 * and in shared preferences, so other components can query progress through the static is/get
 * methods without binding to the service. The static loadedPlaylist carries a playlist from one
 * request to the next: a successful load or expand stores it, and a later expand or save reads it,
 * so one of those must succeed first. A cancel request is handled on the main thread in
 * onStartCommand and sets flags that the worker checks after its long steps.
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

public class Audioplayer_1599571368_54759a08b0_PlaylistManager extends IntentService {
    /**
     * Both prefixes are plain string constants, so the action names and the preferences file name
     * only have to match within this app.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev873048.app1064954.Audioplayer_1599571368_54759a08b0.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev873048.app1064954.Audioplayer_1599571368_54759a08b0.PlaylistManager";

    /**
     * Key under which persistStatus stores the status name and getStatus reads it back.
     */
    static final String STATUS_KEY = "STATUS";

    /**
     * Several extras below resolve to the same key (for example every filename extra ends in
     * "FILENAME"), so an intent carries one value for all of them.
     */
    private static final String PKG_EXTRA = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String EXTRA_LOAD_FILENAME = PKG_EXTRA + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = PKG_EXTRA + "MAX_AGE_MILLISECS";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String EXTRA_EXPAND_FILES_RES_ID = PKG_EXTRA + "FILES_RES_ID";
    public static final String EXTRA_EXPAND_TITLES_RES_ID = PKG_EXTRA + "TITLES_RES_ID";
    public static final String EXTRA_EXPAND_DESCRIPTIONS_RES_ID = PKG_EXTRA + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_EXPAND_TRACK_TYPES_RES_ID = PKG_EXTRA + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PKG_EXTRA + "SAVE_AFTER_EXPANDING";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String EXTRA_SAVE_FILENAME = PKG_EXTRA + "FILENAME";
    /**
     * Private, so a cancel intent can only be built inside this class; onStartCommand matches it
     * before the request is queued.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_ERROR_STATUS = PKG_EXTRA + "STATUS";
    public static final String EXTRA_ERROR_FILENAME = PKG_EXTRA + "FILENAME";
    public static final String EXTRA_ERROR_PLAYLIST_ID = PKG_EXTRA + "PLAYLIST_ID";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String EXTRA_FILENAME_LOADED = PKG_EXTRA + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID_LOADED = PKG_EXTRA + "PLAYLIST_ID";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String EXTRA_NOT_LOADED_STATUS = PKG_EXTRA + "STATUS";
    public static final String EXTRA_NOT_LOADED_FILENAME = PKG_EXTRA + "FILENAME";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String EXTRA_PLAYLIST_ID_EXPANDED = PKG_EXTRA + "PLAYLIST_ID";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String EXTRA_PLAYLIST_SAVED_FILENAME = PKG_EXTRA + "FILENAME";

    /**
     * Static, so it outlives any one service instance while the process lives; load and expand
     * write it, expand and save read it.
     */
    private static Playlist loadedPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so it stays true for the rest of this
     * instance's life; a new instance starts with false.
     */
    private volatile boolean cancelled = false;

    /**
     * The field lets broadcasts report the current status, and the preference lets other
     * components read it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(STATUS_KEY, newStatus);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it rebuilds the enum from the
     * saved name, which persistStatus always writes with name() so that valueOf matches.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            rc = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return rc;
    }

    /**
     * Also true while EXPANDING, so a caller waiting on a load also waits through an expand.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean rc = false;
        PlaylistStatus playlistStatus = getStatus(context);
        if (playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING) {
            rc = true;
        }
        return rc;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean rc = false;
        PlaylistStatus playlistStatus = getStatus(context);
        if (playlistStatus == PlaylistStatus.EXPANDING) {
            rc = true;
        }
        return rc;
    }

    /**
     * Also true while EXPANDING, because an expand may end by saving the expanded list.
     */
    static boolean isSaving(ContextWrapper context) {
        boolean rc = false;
        PlaylistStatus playlistStatus = getStatus(context);
        if (playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING) {
            rc = true;
        }
        return rc;
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so any successfully read
     * playlist is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent rc = new Intent(ACTION_LOAD, null, context, Audioplayer_1599571368_54759a08b0_PlaylistManager.class);
        rc.putExtra(EXTRA_LOAD_FILENAME, filename);
        rc.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return rc;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audioplayer_1599571368_54759a08b0_PlaylistManager() {
        super("Audioplayer_1599571368_54759a08b0_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any broadcast; every broadcast method uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a load or save still under way on the loader
        // is marked cancelled.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isLoading()
                || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Cancels an expander that is queued or running so it does not keep working after the
        // service is gone.
        if (playlistExpander != null) {
            if (playlistExpander.isQueued()
                    || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Checked here rather than in onHandleIntent because requests there run one by one, so
            // a cancel would wait behind the work it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent then reaches it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status becomes LOADING before the filename is checked, so a missing name moves
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_LOAD_FILENAME);
                // With no extra, the default limit is 86400000 ms, which is 24 hours.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Returns null when the file is missing, unreadable, stale, failed or cancelled;
                // loadPlaylist has already set a status for the first three cases.
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel that arrived during the load wins over the result, even if a playlist
                // was built.
                if (!cancelled
                        && (playlistLoader == null
                        || !playlistLoader.isCancelled())
                        && (playlistExpander == null
                        || !playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so the whole expand works on one playlist even if the static
                // field changes.
                final Playlist basePlaylist = loadedPlaylist;
                String basePlaylistId = null;
                Playlist expandedPlaylist = null;
                if (basePlaylist != null) {
                    basePlaylistId = basePlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_EXPAND_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_EXPAND_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_EXPAND_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_EXPAND_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_SAVE_FILENAME);
                    // A null filename still passes this check, so with the boolean extra set,
                    // savePlaylist receives null and reports ERROR_SAVING.
                    boolean saveExpandedList = !"".equals(saveFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel seen before expanding is reported here with the base id, and the
                    // status set here skips the result handling below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else if (basePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new expander keeps the base id and title, and its other fields
                            // are copied from the base before items are added.
                            playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (playlistExpander != null) {
                                // A resource id of 0, the default for a missing extra, is passed
                                // straight to getStringArray.
                                final String[] fileArray = resources.getStringArray(filesResId);
                                final String[] titleArray = resources.getStringArray(titlesResId);
                                final String[] descArray = resources.getStringArray(descsResId);
                                final String[] trackTypeArray = resources.getStringArray(trackTypesResId);
                                playlistExpander.filename = basePlaylist.filename;
                                playlistExpander.logoUrl = basePlaylist.logoUrl;
                                playlistExpander.subtitle = basePlaylist.subtitle;
                                playlistExpander.webpage = basePlaylist.webpage;
                                playlistExpander.className = basePlaylist.className;
                                // The four arrays are passed together in the same order as the
                                // extras, files first and track types last.
                                expandedPlaylist = playlistExpander.addItems(fileArray, titleArray, descArray, trackTypeArray).build();
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported when the cancel was seen above.
                    } else if (playlistExpander == null
                            || !playlistExpander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio service is told before the broadcast goes out, and the
                            // save happens only after both.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastPlaylistExpanded(expandedPlaylist);
                            if (saveExpandedList) {
                                savePlaylist(expandedPlaylist, saveFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, basePlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist the last successful load or expand stored; if none,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_SAVE_FILENAME);
                final Playlist playlist = loadedPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist rc = null;
        // Replacing the field lets a cancel or onDestroy reach the current loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                final long loadTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled()
                        && !playlistLoader.isFailed()) {
                    // loadTime is read before load runs, so the time spent loading does not count
                    // toward the age.
                    final long timeDiff = loadTime - playlistLoader.timestamp;
                    // Example: loadTime 10000, timestamp 4000 and max age 5000 give a difference
                    // of 6000, which is more than 5000, so the status is STALE and null is
                    // returned. A timestamp later than loadTime gives a negative difference, which
                    // is stale unless the max age is 0 or less.
                    if (maxAgeMillisecs <= 0
                            || (timeDiff >= 0
                            && timeDiff <= maxAgeMillisecs)) {
                        rc = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(rc);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return rc;
    }

    /**
     * Only this method and broadcastPlaylistExpanded store a result in loadedPlaylist, so a
     * playlist that was not reported is never kept.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Kept for a later expand or save request
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME_LOADED, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID_LOADED, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status name, such as NOT_FOUND or STALE, so receivers can tell why no playlist
        // came back.
        intent.putExtra(EXTRA_NOT_LOADED_STATUS, status.name());
        intent.putExtra(EXTRA_NOT_LOADED_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set for any potential subsequent save
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID_EXPANDED, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * A null playlist and a null or empty filename are all reported as ERROR_SAVING, carrying the
     * filename when there is one.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader is built from an existing playlist for writing, and assigning the field
            // lets onDestroy see that a save is running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_SAVED_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is read from the field, so callers always call setStatus first; the
     * filename and id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_ERROR_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_ERROR_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so the stored status is updated before the
     * broadcast that follows it.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
