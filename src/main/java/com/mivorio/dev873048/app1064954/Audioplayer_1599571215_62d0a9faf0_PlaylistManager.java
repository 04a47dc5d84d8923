/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Callers start it with LOAD (for example through
 * createLoadIntent), then EXPAND, which needs a playlist already held in the static
 * loadedPlaylist, and optionally SAVE. Each step records its PlaylistStatus both in the volatile
 * status field and in private SharedPreferences, so the static readStatus, isLoading, isSaving and
 * isExpanding helpers can report progress from any context. CANCEL is acted on in onStartCommand
 * on the main thread, where it sets flags that the running worker checks between steps.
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

public class Audioplayer_1599571215_62d0a9faf0_PlaylistManager extends IntentService {
    /**
     * Name of the private SharedPreferences file that holds the persisted status under the key
     * STATUS; readStatus and putStatus must use the same name for the static helpers to see what
     * the service writes.
     */
    private static final String PREFER_NAME_PREFIX = "com.mivorio.dev873048.app1064954.Audioplayer_1599571215_62d0a9faf0.PlaylistManager";

    public static String getActionPrefix() {
        return "com.mivorio.dev873048.app1064954.Audioplayer_1599571215_62d0a9faf0.PlaylistManager.";
    }

    /**
     * Reads the last persisted status rather than the live field, so it works from any component
     * even when no service instance exists. Returns UNKNOWN when the preferences or the STATUS key
     * are absent; otherwise the stored enum name is turned back into a PlaylistStatus with
     * valueOf, so renaming an enum constant would make values already stored throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                cw.getSharedPreferences(PREFER_NAME_PREFIX, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", defaultStatus.name()));
        }
        return defaultStatus;
    }

    /**
     * Must stay above the action and broadcast constants: it comes from a method call, so it is
     * not a compile-time constant, and constants declared before it would concatenate its default
     * null value during static initialisation.
     */
    private static final String ACTION_PREFIX = getActionPrefix();
    /**
     * Extra keys use this prefix, which differs from the action prefix, so receivers must read
     * extras through the EXTRA_ constants rather than building keys from the action names.
     */
    public static final String EXTRA_PREFIX = "com.mivorio.dev873048.app1064954.PlaylistManager.";

    /** Actions **/

    /** Loads a playlist from a given file.
     * Takes two arguments:
     * com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME = the filename of the file to load
     * com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS = the maximum age of the file in milliseconds, 0 or less if unlimited. Default is one day.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /** Expands a loaded playlist.
     * Takes six arguments:
     * com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID = the id of the string array resource containing the filenames for each chapter of the recording.
     * com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID = the id of the string array resource containing the titles for each chapter of the recording.
     * com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID = the id of the string array resource containing the descriptions for each chapter of the recording.
     * com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID = the id of the string array resource containing the track types for each chapter of the recording.
     * com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME = the filename to save the playlist to. Not required if SAVE_AFTER_EXPANDING option is not set
     * com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING = whether or not the playlist should be saved after expanding. Default is false.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /** Saves a loaded playlist to a local filename.
     * Takes one argument:
     * com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME = the filename to save the playlist to.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /** Cancels loading or expanding. **/
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Set by CANCEL in onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; it skips a later expansion and marks a LOAD that finishes afterwards
     * as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Live copy of the status; setStatus keeps it in step with the persisted value, and broadcasts
     * carry its name in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current load or save, kept in a field so CANCEL and onDestroy can mark it
     * cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Expander of the current EXPAND, kept for the same cross-thread cancellation.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so the playlist outlives a single service instance: LOAD sets it, EXPAND reads and
     * replaces it, SAVE writes it out, and setLoadedPlaylist lets other code install one directly.
     */
    private static Playlist loadedPlaylist;

    /** PlaylistManager Broadcasts **/

    /** Playlist loaded. **/
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /** Playlist not loaded. **/
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /** Playlist expanded. **/
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /** Playlist saved. **/
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**  Error. **/
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /** Filename - the playlist filename **/
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /** Maximum age of the file in milliseconds. **/
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /** The id of the string array resource containing filenames for each chapter of the recording. **/
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /** The id of the string array resource containing titles for each chapter of the recording. **/
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /** The id of the string array resource containing descriptions for each chapter of the recording. **/
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /** The ids of the string array resource containing the track types for each file in the playlist. **/
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /** If set the playlist will be saved after expanding. **/
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /** Current status. **/
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /** The playlist id. **/
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /* The broadcast manager. */
    private LocalBroadcastManager broadcaster;

    /**
     * Builds a LOAD request with a maximum age of 0, which turns the age check off so a cached
     * file of any age is accepted; without this extra the handler would apply its one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599571215_62d0a9faf0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * The name given to IntentService labels its single worker thread, on which onHandleIntent
     * handles queued intents one after another.
     */
    public Audioplayer_1599571215_62d0a9faf0_PlaylistManager() {
        super("Audioplayer_1599571215_62d0a9faf0_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All results go through LocalBroadcastManager, so only receivers registered in this app
        // process get them; the broadcast helpers rely on this being set before the first intent
        // is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * On teardown an active load or save is marked cancelled unless the status is SAVING, so a
     * save in progress is left to finish; an expander that is queued or running is cancelled in
     * every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null && (fileLoader.isLoading() || fileLoader.isSaving())) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isQueued() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the action string. Because intents are handled in order on one thread, a LOAD
     * queued before an EXPAND has already finished, and set loadedPlaylist if it succeeded, by the
     * time the EXPAND runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the age limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms;
                // a value of 0 or less turns the limit off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty filename fails at once with ERROR_LOADING, before any loader is
                // created; for a null name the error broadcast then has no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING as it goes and
                // returns a playlist only in the FRESH case.
                Playlist playlist = loadPlaylist (filename, maxAge);
                // Checked after the blocking load so that a CANCEL arriving meanwhile wins even
                // over a playlist that loaded fine; the result is then dropped and an error
                // broadcast is sent instead.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the shared one that a following EXPAND or
                        // SAVE works on.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Reached for a stale, missing or unreadable file; the status name in the
                    // broadcast lets receivers tell these apart.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only on a playlist already loaded; with none it ends with
                // ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
                Playlist unexpandedPlaylist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (unexpandedPlaylist != null) {
                    playlistId = unexpandedPlaylist.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving afterwards needs the flag and a filename that is not empty; a flag set
                // with no filename extra still reaches savePlaylist, which then reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A CANCEL that came in before this point skips the expansion altogether.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                }
                else {
                    if (unexpandedPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The expander gets the id and title, then the filename, logo,
                            // subtitle, webpage and class name of the loaded playlist, and its
                            // items are added from the four string-array resources, passed in the
                            // order files, titles, descriptions, track types.
                            playlistExpander =
                                    new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] playlistTypes = r.getStringArray(trackTypesResId);
                                playlistExpander.filename = unexpandedPlaylist.filename;
                                playlistExpander.logoUrl = unexpandedPlaylist.logoUrl;
                                playlistExpander.subtitle = unexpandedPlaylist.subtitle;
                                playlistExpander.webpage = unexpandedPlaylist.webpage;
                                playlistExpander.className = unexpandedPlaylist.className;
                                expandedPlaylist = playlistExpander.addItems(files, titles, descriptions, playlistTypes).build();
                            }
                        }
                    }
                }
                // The expander can be cancelled from the main thread while addItems or build runs,
                // so its flag is checked afterwards and any result is dropped.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    if (expandedPlaylist != null) {
                        // Order matters here: AudioService is told first, then the expanded
                        // playlist replaces the shared one and EXPANDED is broadcast, and only
                        // then is the optional save started, which moves the status on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        // Reached when no expanded playlist was produced.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is currently shared, expanded or not; savePlaylist
                // reports ERROR_SAVING if there is none or the filename is missing or empty.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued. A CANCEL sets the flag, marks the
     * loader and the expander cancelled if present, and asks the service to stop; the CANCEL
     * intent is still passed to the superclass and so queued, where onHandleIntent does nothing
     * with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Handled here so that it takes effect while a queued intent is still running.
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the file, then checks its age against maxAge. The age is now minus the loader's
     * timestamp: with now = 100,000 and timestamp = 40,000 it is 60,000 ms, fresh under the
     * one-day default. A timestamp in the future gives a negative age and counts as stale unless
     * maxAge is 0 or less. Only a fresh file yields a playlist, which is also handed to
     * AudioService; a cancelled or failed load returns null and leaves the status as it was.
     */
    private Playlist loadPlaylist (final String filename, final long maxAge) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Taken before the load, so the age is measured from when the request began rather
                // than from when reading ended.
                long fileDate = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
                    fileDate -= fileLoader.timestamp;
                    if (maxAge <= 0 || (fileDate >= 0 && fileDate <= maxAge)) {
                        playlist = fileLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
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

    /**
     * Lets other code install a playlist for EXPAND or SAVE without a LOAD; no status is recorded.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Needs a playlist and a filename that is not empty. The new loader is stored in fileLoader,
     * and onDestroy leaves it alone while the status is SAVING. Success sets SAVED and broadcasts
     * PLAYLIST_SAVED; a failed guard or an IOException falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist (final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each status change goes to both the live field and SharedPreferences, so broadcasts and the
     * static helpers report the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings =
                getSharedPreferences(PREFER_NAME_PREFIX, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the next step or broadcast runs.
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name; filename and playlist id are added only
     * when not null, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries only the filename, not the playlist id.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the shared playlist, which stays null until a LOAD succeeds or setLoadedPlaylist is
     * called.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Answers from the persisted status, so it works across service instances; EXPANDING counts as
     * loading here.
     */
    static boolean isLoading (ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving here as well as SAVING.
     */
    static boolean isSaving (ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding (ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }
}
