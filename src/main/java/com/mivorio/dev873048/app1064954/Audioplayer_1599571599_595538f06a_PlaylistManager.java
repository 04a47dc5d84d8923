/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. The status of the latest step is stored both in a field and, by name, in
 * private shared preferences, so other components can read it through the static getStatus and is*
 * helpers. The playlist most recently loaded or expanded sits in a static field shared across the
 * process, and the expand and save actions work on it. Cancel intents are seen first in
 * onStartCommand on the main thread: it sets a flag and cancels the active loader or expander, and
 * the worker checks both after each step returns.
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

public class Audioplayer_1599571599_595538f06a_PlaylistManager extends IntentService {

    /**
     * Action names that onHandleIntent uses to pick a branch; the broadcast actions below name the
     * outcomes sent to receivers.
     */
    private static final String ACTION_LOAD =
            "com.mivorio.dev873048.app1064954.Audioplayer_1599571599_595538f06a.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev873048.app1064954.Audioplayer_1599571599_595538f06a.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev873048.app1064954.Audioplayer_1599571599_595538f06a.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev873048.app1064954.Audioplayer_1599571599_595538f06a.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev873048.app1064954.Audioplayer_1599571599_595538f06a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev873048.app1064954.Audioplayer_1599571599_595538f06a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev873048.app1064954.Audioplayer_1599571599_595538f06a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev873048.app1064954.Audioplayer_1599571599_595538f06a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev873048.app1064954.Audioplayer_1599571599_595538f06a.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so getPrefix does not match
     * them.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev873048.app1064954.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFERENCES_NAME =
            "com.mivorio.dev873048.app1064954.Audioplayer_1599571599_595538f06a.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so the playlist outlives any single service instance and is read by later load,
     * expand and save intents within the process.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a cancel arrives every later load or expand handled by this
     * instance is treated as cancelled.
     */
    private volatile boolean cancelRequested;

    private LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1599571599_595538f06a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 turns off the staleness check in loadPlaylist; without this extra the
        // worker would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

        return intent;
    }

    public Audioplayer_1599571599_595538f06a_PlaylistManager() {
        super("Audioplayer_1599571599_595538f06a_PlaylistManager");
    }

    /**
     * The field feeds the status extra of broadcasts, and the stored copy is what getStatus reads
     * from other contexts.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(STATUS_KEY, newStatus );
    }

    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences pl = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if ((pl != null) && (pl.contains(STATUS_KEY)))
            result = PlaylistStatus.valueOf(pl.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    /**
     * Each of these three helpers reads the stored status, so it reflects the last setStatus call
     * even from outside the service.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = this.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the new status is stored
                // before the broadcast that follows it is sent.
                editor.commit();
            }
        }
    }

    /**
     * Shared leading part of the action and broadcast names above.
     */
    public static String getPrefix() {
        return "com.mivorio.dev873048.app1064954.Audioplayer_1599571599_595538f06a.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any broadcast helper runs; onCreate precedes onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active load is marked cancelled unless the current status is SAVING; an expander
        // still queued or running is cancelled in every case.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isQueued() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from its default worker thread with the intent that
     * started the service. When this method returns, IntentService stops the service, as
     * appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before any checks, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                if ((filename != null) && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs );

                    // Cancellation wins over any result: even a playlist that was loaded is
                    // dropped, and the error broadcast carries CANCELLED_LOADING.
                    if (cancelRequested || ((loader != null) && (loader.isCancelled())) ||
                            (expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError( filename, null );
                    } else if (loadedPlaylist == null) {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        broadcastPlaylistNotLoaded(filename);
                    } else {
                        setCurrentPlaylist(loadedPlaylist);
                        broadcastPlaylistLoaded( filename, loadedPlaylist.id );
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist loadedPlaylist = getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    String expandingPlaylistId = loadedPlaylist.id;

                    // Each id defaults to 0, which is not a valid resource id, so getStringArray
                    // in expandPlaylist throws Resources.NotFoundException if an extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResIds = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String extraFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, e.g. null gives true here, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(extraFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist expandedPlaylist =
                            expandPlaylist(this, loadedPlaylist, filesResId,
                                    titlesResIds, descriptionsResId,
                                    trackTypesResId);

                    if (cancelRequested || ((expander != null) && (expander.isCancelled()))) {
                        // expandPlaylist may already have reported the cancellation.
                        if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, expandingPlaylistId);
                        }

                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandingPlaylistId);

                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new playlist before receivers get the
                        // broadcast, and the broadcast also makes it the current playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, extraFilename);
                        }
                    }
                } else {
                    // No current playlist means nothing to expand, so the error carries neither
                    // filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus( PlaylistStatus.SAVING );
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if none was loaded or expanded, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();

                savePlaylist( playlist, filename );

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Wraps the playlist in a loader for writing and stores it in the loader field, so a cancel or
     * onDestroy can reach it. Success returns early with SAVED; a null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename ) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
                return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns a playlist only when the file loads, is neither cancelled nor failed, and passes the
     * age check; other outcomes return null with a status set. The local status shadows the field
     * and is only used to carry the exception outcome to setStatus.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            PlaylistStatus status;
            try {
                // Captured before the load so the time taken to read the file does not count
                // toward the age.
                long timeBefore = System.currentTimeMillis();
                loader.load(this, filename);

                if ((!loader.isCancelled()) && (!loader.isFailed())) {
                    long fileTimestamp = loader.timestamp;
                    long age = timeBefore - fileTimestamp;
                    // E.g. timeBefore 10,000 and timestamp 4,000 give age 6,000: with max age
                    // 5,000 this is STALE, with 0 the check is skipped. A timestamp in the future
                    // gives a negative age, which also counts as stale.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }

                    result = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }

                // A cancelled or failed load returns null here without changing status, so it
                // stays LOADING.
                return result;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;

            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;

            }

            setStatus(status);
        }

        return result;
    }

    /**
     * Builds a new playlist from the source's metadata plus four parallel string arrays read from
     * resources, through a fresh expander kept in the field so it can be cancelled. Returns null
     * when cancelled early, when the playlist or resources are null, or when no expander is made.
     */
    private Playlist expandPlaylist(Context context, Playlist playlist,
                                    int filesResId, int titlesResId, int descriptionsResId,
                                    int trackTypesResId) {
        Playlist result = null;

        // Reports the cancellation itself, setting CANCELLED_EXPANDING, which is why the caller
        // checks status before reporting again.
        if (cancelRequested) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return null;
        }

        if (playlist != null) {
            Resources res = context.getResources();

            if (res != null) {
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                if (expander != null) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    expander.filename = playlist.filename;
                    expander.logoUrl = playlist.logoUrl;
                    expander.subtitle = playlist.subtitle;
                    expander.webpage = playlist.webpage;
                    expander.className = playlist.className;

                    // build returns the new playlist; the source playlist passed in is not
                    // modified in this method.
                    result = expander.addItems(files, titles, descriptions, trackTypes).build();
                }
            }
        }

        return result;
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy. The super call still queues the cancel intent, which onHandleIntent
     * then ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if( (intent != null) ) {
            final String action = intent.getAction();
            if( ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                // Asks the service to stop; onDestroy then cancels anything still active.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status extra is the field's value when the call is made, so setStatus must come first.
     * Filename and playlist id are added only when non-null, so receivers must allow either to be
     * missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistLoaded(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status so receivers can tell a stale, missing or unreadable file apart.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Besides broadcasting, this replaces the current playlist; a null playlist sends the
     * broadcast with no id.
     */
    private void broadcastPlaylistExpanded(Playlist newPlaylist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (newPlaylist != null) {
            setCurrentPlaylist(newPlaylist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                    newPlaylist.id);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
