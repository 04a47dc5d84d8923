/*
 * Runs playlist jobs (load a saved playlist, expand the current one from string-array resources,
 * save it) one at a time on the IntentService worker thread. Each stage is recorded as a
 * PlaylistStatus, both in memory and in private SharedPreferences, so other components can poll it
 * through the static getStatus/isLoading/isExpanding/isSaving helpers. Outcomes go out as local
 * broadcasts whose action and extra names are built from the two prefixes. CANCEL is intercepted
 * in onStartCommand on the main thread, so it can flag and cancel the loader or expander that the
 * worker is using. The static currentPlaylist is shared state: EXPAND and SAVE read it, and a
 * successful load or expansion replaces it.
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

public class Audioplayer_1599571454_88a206fe4e_PlaylistManager extends IntentService {

    /**
     * Base for both action names ("action.") and broadcast names ("broadcast."); extra keys use
     * the separate EXTRA_PREFIX instead.
     */
    private static final String PREFIX = "com.mivorio.dev873048.app1064954.Audioplayer_1599571454_88a206fe4e.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.";
    private static final String PREF_NAME = "com.mivorio.dev873048.app1064954.Audioplayer_1599571454_88a206fe4e.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * only ever set to true, so it stays set for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last status persisted by setStatus; broadcastError and the not-loaded broadcast
     * read it for their STATUS extra, so the status must be set before those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives any single service instance within the process and is shared with
     * callers of getCurrentPlaylist/setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the cancel path in onStartCommand and onDestroy touches it from the main
     * thread while the worker may be building with it.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader loader;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1599571454_88a206fe4e_PlaylistManager() {
        super(Audioplayer_1599571454_88a206fe4e_PlaylistManager.class.getSimpleName());
    }

    /**
     * MAX_AGE_MILLISECS of 0 turns off the staleness check, since loadPlaylist only compares ages
     * when maxAgeMillis > 0; the 24-hour default in onHandleIntent applies only when this extra is
     * absent.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent loadIntent = new Intent(getActionPrefix() + "LOAD", null, ctx, Audioplayer_1599571454_88a206fe4e_PlaylistManager.class);
        loadIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
        loadIntent.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Reads the persisted status name back into the enum; valueOf throws IllegalArgumentException
     * if the stored string is not a constant name, and a missing key yields UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only on the fresh path, which also sets FRESH and hands it to
     * AudioService; stale, cancelled, failed, missing or unreadable files return null. Example:
     * maxAgeMillis 86,400,000 and age 90,000,000 gives STALE; a negative age (timestamp in the
     * future) is also STALE. When the loader reports cancelled or failed, status is left as the
     * caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load() so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.isFailed())) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist); // Send playlist to service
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
     * Rejects a null playlist or null/empty filename with ERROR_SAVING; otherwise moves SAVING to
     * SAVED or ERROR_SAVING and broadcasts PLAYLIST_SAVED or ERROR with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader here means a later CANCEL or onDestroy acts on this save's loader,
            // not an earlier load's.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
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
    }

    private static String getActionPrefix() {
        return getPrefix() + "action.";
    }

    private static String getExtraPrefix() {
        return EXTRA_PREFIX;
    }

    /**
     * Updates the in-memory field and persists it; commit() writes synchronously, so getStatus
     * from another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(KEY_STATUS, status);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Null filename or playlistId are simply omitted from the intent, so receivers must treat
     * those extras as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getBroadcastPrefix() + "ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(getExtraPrefix() + "STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getBroadcastPrefix() + "PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private static String getBroadcastPrefix() {
        return getPrefix() + "broadcast.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        if (getStatus(context) == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean loading = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loading = true;
        }
        return loading;
    }

    /**
     * EXPANDING also counts as saving, whether or not the expansion was asked to save afterwards.
     */
    static boolean isSaving(ContextWrapper context) {
        boolean saving = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            saving = true;
        }
        return saving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager; onCreate runs before any onHandleIntent, so it
        // is set by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled only when the status is not SAVING, so a save in progress is
        // allowed to finish while a load is stopped.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isQueued() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
                // Default is 1000 × 60 × 60 × 24 = 86,400,000 ms, used only when the intent
                // carries no max-age extra.
                long maxAgeMillis = intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);   // 24 hours
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after the load, so a cancel wins even when a playlist was built
                    // (AudioService has already been given it by then).
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylist(action, filename, playlist);
                    } else {
                        // Carries the current status so receivers can tell STALE, NOT_FOUND and
                        // ERROR_LOADING apart, or LOADING when the loader reported
                        // cancelled/failed without an exception.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getBroadcastPrefix() + "PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(getExtraPrefix() + "STATUS", status.name());
                        broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ((getActionPrefix() + "EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from currentPlaylist, so a successful load or
                // setCurrentPlaylist must come first; with none, the job ends in ERROR_EXPANDING
                // with no ids in the error broadcast.
                final Playlist module = getCurrentPlaylist();
                Playlist playlist = null;
                if (module != null) {
                    final String inputPlaylistId = module.id;
                    // Resource ids default to 0 when missing; the four arrays are read from these
                    // ids and passed together to addItems.
                    final int filesResId = intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
                    // An empty filename forces no save; a null filename does not, and savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, module.id);
                        return;
                    } else if (module != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(module.id, module.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the source playlist's metadata onto the expander so the
                                // built playlist keeps it.
                                expander.filename = module.filename;
                                expander.logoUrl = module.logoUrl;
                                expander.subtitle = module.subtitle;
                                expander.webpage = module.webpage;
                                expander.className = module.className;

                                playlist = expander.addItems(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Expander cancellation is tested before the result, so a cancelled expansion
                    // reports CANCELLED_EXPANDING even if build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, module.id);
                    } else if (playlist != null) {
                        // Order matters: status becomes EXPANDED, the service gets the playlist,
                        // broadcastPlaylist makes it current, and only then may the save move
                        // status on to SAVING and SAVED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist); // Send playlist to service
                        broadcastPlaylist(action, null, playlist);
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever is current; with no current playlist savePlaylist sets
                // ERROR_SAVING.
                final Playlist module = getCurrentPlaylist();
                final String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
                savePlaylist(module, filename);
            } else if ((getActionPrefix() + "CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind the running job; stopSelf then leads to onDestroy, and the CANCEL intent
     * itself still reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Only LOAD and EXPAND actions produce a broadcast; for any other action nothing is sent and
     * currentPlaylist is unchanged.
     */
    private void broadcastPlaylist(String action, String filename, Playlist playlist) {
        if (playlist != null) {
            final String resultPrefix = (getActionPrefix() + "LOAD").equals(action) ?
                    getBroadcastPrefix() + "PLAYLIST_LOADED" :
                    (getActionPrefix() + "EXPAND").equals(action) ?
                            getBroadcastPrefix() + "PLAYLIST_EXPANDED" :
                            null;
            if (resultPrefix != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(resultPrefix);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before sending so receivers that call getCurrentPlaylist on the broadcast
                // already get this playlist.
                setCurrentPlaylist(playlist);
                if (filename != null && !"".equals(filename))
                    broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
                broadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
    }
}
