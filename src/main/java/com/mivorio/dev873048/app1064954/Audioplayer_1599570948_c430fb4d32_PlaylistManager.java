/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through LocalBroadcastManager. Every step records a
 * PlaylistStatus both in the volatile field and in shared preferences under STATUS, so the static
 * isLoading/isSaving/isExpanding queries can read it from any ContextWrapper. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which expand and save read, so those requests
 * need a prior successful load or a setCurrentPlaylist call. Cancel intents are caught in
 * onStartCommand on the main thread and set flags that the worker checks after its work returns.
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
 * Provides services for loading, expanding and saving {@link Playlist}s on a background thread and broadcasting
 * the results locally.
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1599570948_c430fb4d32_PlaylistManager extends IntentService {
    /**
     * Also the shared preferences file name used by both getStatus and saveStatus, so they read
     * and write the same store.
     */
    private static final String PACKAGE_PREFIX = "com.mivorio.dev873048.app1064954.Audioplayer_1599570948_c430fb4d32.PlaylistManager";

    /**
     * Each request action selects one branch in onHandleIntent; CANCEL is acted on in
     * onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev873048.app1064954.Audioplayer_1599570948_c430fb4d32.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev873048.app1064954.Audioplayer_1599570948_c430fb4d32.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev873048.app1064954.Audioplayer_1599570948_c430fb4d32.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev873048.app1064954.Audioplayer_1599570948_c430fb4d32.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts; each also carries CATEGORY_DEFAULT, so a receiver's IntentFilter must
     * list that category to match.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev873048.app1064954.Audioplayer_1599570948_c430fb4d32.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev873048.app1064954.Audioplayer_1599570948_c430fb4d32.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev873048.app1064954.Audioplayer_1599570948_c430fb4d32.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev873048.app1064954.Audioplayer_1599570948_c430fb4d32.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev873048.app1064954.Audioplayer_1599570948_c430fb4d32.PlaylistManager.broadcast.ERROR";

    /**
     * Keys shared by request intents and result broadcasts; for EXPAND, FILENAME names the save
     * target rather than a file to load.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preference key whose value is the name of the most recent PlaylistStatus.
     */
    private static final String STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * the worker thread is using them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set only by a cancel intent and not reset in this class, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

    //Hold the current playlist
    @SuppressWarnings("StaticVariableMayNotBeInitialized")
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate; every broadcast method depends on it being set first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Starts at UNKNOWN for each new instance, while the persisted copy in preferences keeps the
     * last value across instances.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1599570948_c430fb4d32_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super(Audioplayer_1599570948_c430fb4d32_PlaylistManager.class.getSimpleName());
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX + ".";
    }

    /**
     * @param context an existing context
     * @param fileName the playlist file to load
     * @return an intent for loading a playlist from a file
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        // Maximum age 0 turns off the staleness check in loadPlaylist, overriding the one-day
        // default onHandleIntent uses when the extra is absent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599570948_c430fb4d32_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null, with status already set, when the load was cancelled, failed, stale, missing
     * or hit an IOException; the loader is kept in the field so a cancel can reach it mid-load.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
        Playlist ret = null;
        try {
            // Taken before loading so the time spent loading does not count toward the file's age.
            final long now = System.currentTimeMillis();

            loader.load(this, fileName);
            if (!loader.isCancelled() && !loader.isFailed()) {
                // Example: maxAge 86400000 and a timestamp two days old give age 172800000 >
                // maxAge, so STALE; a timestamp in the future gives a negative age and is also
                // STALE.
                final long age = now - loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // On success the status becomes FRESH and AudioService is told before the playlist
                // is returned.
                ret = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(ret);

            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one because FileNotFoundException is its
            // subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return ret;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus in any instance; with no
     * stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PACKAGE_PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                ret = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ret;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        // Static, so the playlist is shared by every caller in the process and survives this
        // service being destroyed.
        Audioplayer_1599570948_c430fb4d32_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING also counts as saving because an expand request may save its result.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Leaves a save in progress running so the file is written out; an expander that is queued or
     * running is always cancelled.
     */
    @Override
    public void onDestroy() {
        //Don't cancel the loader while it is saving
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isQueued() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Handle playlist actions in the provided background thread with the provided
     * parameters.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set to LOADING before the file name is checked, so an invalid request
                // briefly reports LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty file name skips loading and reports ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Checked after loading because a cancel arrives on the main thread while
                    // loadPlaylist runs; a cancelled expander left over from an earlier expand
                    // also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
                        // or still LOADING when the loader reported failure without an exception.
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before broadcasting so receivers
                                // can fetch it with getCurrentPlaylist.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the static playlist, so a setCurrentPlaylist during expansion does
                // not change the source.
                Playlist source = currentPlaylist;
                Playlist dest = null;

                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String originalId = source != null ? source.id : null;
                // The four ids name string-array resources that are passed to addItems as parallel
                // files, titles, descriptions and track types.
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String newId = intent.getStringExtra(EXTRA_FILENAME);
                // A save needs the flag plus a non-empty name; a null name still passes here, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean save = !"".equals(newId) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel already received skips building and keeps the existing playlist.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalId);
                    return;
                } else {
                    if (source != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so onStartCommand or onDestroy can cancel it; it
                            // copies the source's id, title and metadata.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);


                                expander.filename = source.filename;
                                expander.logoUrl = source.logoUrl;
                                expander.subtitle = source.subtitle;
                                expander.webpage = source.webpage;
                                expander.className = source.className;
                                dest = expander.addItems(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                //Don't replace the existing playlist if the user cancelled expanding it
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalId);
                } else {
                    // dest stays null when resources are unavailable, which reports
                    // ERROR_EXPANDING.
                    if (dest != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the static playlist is replaced and the
                        // expanded broadcast is sent.
                        AudioService.onPlaylistExpanded(dest);
                        if (dest != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(dest);

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, dest.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the expanded broadcast and moves the status from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(dest, newId);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current at the moment; if there is none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Does nothing here, onStartCommand does
            }
        }
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING; otherwise it writes
     * through a new loader that wraps the playlist, and onDestroy does not cancel it while the
     * status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(final String key, PlaylistStatus status) {
        // Uses the same preferences file that getStatus reads.
        final SharedPreferences prefs = getSharedPreferences(PACKAGE_PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so getStatus sees the new value as soon as
                // setStatus returns.
                edit.commit();
            }
        }
    }

    /**
     * Keeps the in-memory and persisted status in step; broadcastError reads the in-memory one.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * The status extra is always sent; the file name and playlist id are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread, so a cancel takes effect while a worker is busy instead of
        // waiting in the queue; the intent still goes to super and later reaches onHandleIntent,
        // where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
