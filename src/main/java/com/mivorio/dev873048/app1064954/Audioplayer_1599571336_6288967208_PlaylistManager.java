/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in the
 * volatile status field and in private SharedPreferences, so static helpers such as readStatus and
 * isLoadingOrExpanding can query progress from other components without a service instance. The
 * playlist produced by a load or expansion is kept in the static currentPlaylist, which later
 * expand and save requests work on, so an expand needs a successful load or a setCurrentPlaylist
 * call first. Cancel requests bypass the queue in onStartCommand and flag the running loader and
 * expander.
 */
package com.mivorio.dev873048.app1064954;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev873048.app1064954.Playlist.PlaylistExpander;
import com.mivorio.dev873048.app1064954.Playlist.PlaylistLoader;
import com.mivorio.dev873048.app1064954.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1599571336_6288967208_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.mivorio.dev873048.app1064954.Audioplayer_1599571336_6288967208.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the persisted status under PREF_STATUS;
     * readStatus and putStatus must use the same name for the static helpers to see what the
     * service wrote.
     */
    private static final String PREF_KEY = "com.mivorio.dev873048.app1064954.Audioplayer_1599571336_6288967208.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev873048.app1064954.Audioplayer_1599571336_6288967208.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev873048.app1064954.Audioplayer_1599571336_6288967208.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev873048.app1064954.Audioplayer_1599571336_6288967208.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev873048.app1064954.Audioplayer_1599571336_6288967208.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev873048.app1064954.Audioplayer_1599571336_6288967208.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev873048.app1064954.Audioplayer_1599571336_6288967208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev873048.app1064954.Audioplayer_1599571336_6288967208.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev873048.app1064954.Audioplayer_1599571336_6288967208.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev873048.app1064954.Audioplayer_1599571336_6288967208.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_PLAYLIST_AGE_MS = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * In-memory copy of the last status, volatile because the worker thread writes it while
     * onDestroy on the main thread reads it; broadcast status extras are taken from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Static so it outlives a single service instance, which IntentService stops once its queue is
     * empty; expand and save read it, while load and expand replace it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set by a CANCEL in onStartCommand and never cleared, so each later LOAD or EXPAND handled by
     * this same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1599571336_6288967208_PlaylistManager() {
        super(Audioplayer_1599571336_6288967208_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a LOAD intent with a max age of 0, which disables the staleness check in
     * loadPlaylist; the 24-hour default in onHandleIntent applies only when this extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599571336_6288967208_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MS, 0L);
        return intent;
    }

    /**
     * Reads the file with a fresh PlaylistLoader and returns the playlist, or null when the load
     * is cancelled, fails, is stale or throws. On success it sets FRESH and hands the playlist to
     * AudioService; a missing file gives NOT_FOUND and any other I/O error gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxPlaylistAgeMillis) {
        Playlist playlist = null;

        loader = new PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus = null;
            try {
                // Taken before load, so the age is measured from when the request started, not
                // from when reading finished.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled or failed loader returns null without touching the status here, so
                // whatever status the caller set stays in place.
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }

                // Example: with a max age of 86400000 and a saved timestamp 90000000 ms before
                // now, the age is 90000000 and the playlist is STALE; a timestamp later than now
                // gives a negative age, which is also treated as stale.
                long playlistAgeMillis = currentTimeMillis - loader.timestamp;
                if (maxPlaylistAgeMillis > 0) {      // Only test for staleness if maxPlaylistAgeMillis is positive
                    if (playlistAgeMillis < 0 || playlistAgeMillis > maxPlaylistAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }

                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException fnfe) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Only the exception paths leave newStatus set; the success and stale paths have
            // already written their status.
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }

        return playlist;
    }

    /**
     * Returns the persisted status, or UNKNOWN when none was ever stored. The stored string is
     * written by putStatus via name(), so valueOf maps it back; valueOf throws
     * IllegalArgumentException for a string that is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE intents operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader built around it. A null playlist, a null or
     * empty file name, or an IOException all end in ERROR_SAVING plus an error broadcast naming
     * the file. Only a completed save reports SAVED and a saved broadcast, and the return there
     * keeps it from falling through to the error path.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(fileName, (String) null);
    }

    /**
     * Keeps both copies of the status in step; commit writes synchronously, so once this returns
     * readStatus in another component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void sendPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so callers must set the failure status before
     * calling; each id extra is omitted when null.
     */
    private void sendError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field because callers have no
     * service instance, so a status stored by an earlier run is reported the same way.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * On teardown, a loader that is loading or saving is marked CANCELLED unless the status is
     * SAVING, which leaves a save recorded as in progress to its loader; a queued or running
     * expansion is cancelled in either case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isQueued() || expander.isRunning())) {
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
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the file name is validated, so isLoadingOrExpanding
                // reports the request at once.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long defaultMaxPlaylistAgeMillis = 86400000;      // 24 hrs
                // Example: an intent from createLoadIntent carries 0 and skips the staleness test,
                // while one without the extra uses 86400000, one day.
                long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MS, defaultMaxPlaylistAgeMillis);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(fileName, (String) null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxPlaylistAgeMillis);

                // Cancellation is checked after loading and wins over a loaded playlist, because
                // onStartCommand can set these flags on the main thread while loadPlaylist runs.
                // The expander checked here may be left over from an earlier EXPAND on this
                // instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(fileName, (String) null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the shared one for later EXPAND and SAVE
                        // intents before receivers are told.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers learn the reason from the status extra: STALE, NOT_FOUND or
                    // ERROR_LOADING from loadPlaylist, or LOADING when the loader failed without
                    // throwing.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }


            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared playlist; if there is none it goes straight to
                // ERROR_EXPANDING with no playlist id.
                Playlist expandablePlaylist = currentPlaylist;
                String playlistId = null;

                Playlist expandedPlaylist = null;
                if (expandablePlaylist != null) {
                    playlistId = expandablePlaylist.id;
                    // All four array ids must be supplied: each defaults to 0, which is not a
                    // valid resource id, and getStringArray throws Resources.NotFoundException for
                    // an id it cannot find.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null file name passes the empty-string test, so with the flag set
                    // the save is still attempted and savePlaylist reports ERROR_SAVING; an empty
                    // name turns the save off.
                    boolean saveAfterExpanding = ((!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false))) ? true : false;

                    // A cancel that arrived before this intent started stops the work before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError((String) null, expandablePlaylist.id);
                        return;
                    } else {
                        if (expandablePlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new PlaylistExpander(expandablePlaylist.id, expandablePlaylist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // The source playlist's metadata is copied onto the expander,
                                    // so the built playlist keeps the same file name, logo,
                                    // subtitle, webpage and class name; only the items come from
                                    // the resource arrays.
                                    expander.filename = expandablePlaylist.filename;
                                    expander.logoUrl = expandablePlaylist.logoUrl;
                                    expander.subtitle = expandablePlaylist.subtitle;
                                    expander.webpage = expandablePlaylist.webpage;
                                    expander.className = expandablePlaylist.className;

                                    expandedPlaylist = expander.addItems(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel during addItems or build discards the result, even when a playlist
                    // was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError((String) null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the shared playlist is replaced and the
                        // expanded broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError((String) null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError((String) null, (String) null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is shared at this moment; a null playlist or a missing
                // file name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
     * CANCEL reaches a load or expansion that is still running. The CANCEL intent is still passed
     * to super and queued, where onHandleIntent ignores it. stopSelf asks the system to stop the
     * service, so onDestroy runs its own cancellation as well.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
