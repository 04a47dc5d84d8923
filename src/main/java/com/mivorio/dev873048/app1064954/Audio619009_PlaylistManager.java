/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the ACTION_* name of each intent, and reports each outcome as a local broadcast. The
 * current PlaylistStatus is kept in a volatile field and also written to shared preferences, so
 * the static readStatus, isLoading, isSaving and isExpanding helpers can check it from any context
 * without the service instance. A successful load or expand replaces the static loadedPlaylist,
 * which a later EXPAND or SAVE works on. ACTION_CANCEL is acted on in onStartCommand on the main
 * thread, where it flags the running loader or expander.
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

public class Audio619009_PlaylistManager extends IntentService {

    /**
     * Shared-preferences file name, which is getPrefix() without its trailing dot.
     */
    public static final String PREFS = "com.mivorio.dev873048.app1064954.Audio619009.PlaylistManager";

    /**
     * Key under which setStatus stores the PlaylistStatus name.
     */
    public static final String PREF_STATUS = "STATUS";

    /**
     * Actions read by onHandleIntent; CANCEL has no branch there and only takes effect in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev873048.app1064954.Audio619009.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev873048.app1064954.Audio619009.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev873048.app1064954.Audio619009.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev873048.app1064954.Audio619009.PlaylistManager.action.CANCEL";

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile; the
     * error and not-loaded broadcasts send its name, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Playlist loaded or expanded by the service, shared with the rest of the application
    private static Playlist loadedPlaylist = null;

    /**
     * Intent extras; unlike the actions and broadcasts, these names do not start with getPrefix().
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Sent with EXTRA_FILENAME and EXTRA_PLAYLIST_ID once loadedPlaylist has been replaced.
     */
    public static final String BCAST_PLAYLIST_LOADED = "com.mivorio.dev873048.app1064954.Audio619009.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Carries EXTRA_STATUS, which tells why nothing was loaded.
     */
    public static final String BCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev873048.app1064954.Audio619009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BCAST_PLAYLIST_SAVED = "com.mivorio.dev873048.app1064954.Audio619009.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BCAST_PLAYLIST_EXPANDED = "com.mivorio.dev873048.app1064954.Audio619009.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Carries EXTRA_STATUS and, when known, EXTRA_FILENAME or EXTRA_PLAYLIST_ID.
     */
    public static final String BCAST_ERROR = "com.mivorio.dev873048.app1064954.Audio619009.PlaylistManager.broadcast.ERROR";

    /**
     * The job in progress is kept in these fields so onStartCommand and onDestroy can cancel it
     * from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set by ACTION_CANCEL and not cleared anywhere in this class, so it stays set for the rest of
     * this service instance.
     */
    private volatile boolean cancelled = false;

    /**
     * Builds a LOAD intent that accepts the saved playlist whatever its age; without this extra
     * onHandleIntent applies a one-day limit.
     */
    static Intent loadIntent(Context context, String filename) {
        final Intent result = new Intent(ACTION_LOAD, null, context, Audio619009_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0); // 0 ==> always load whatever age it is
        return result;
    }

    public Audio619009_PlaylistManager() {
        super(Audio619009_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns the loaded playlist, or null when the loader was cancelled, failed, found the data
     * stale or threw. The cancelled and failed cases return without a status change, so the status
     * stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        long age;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before load runs, so time spent loading does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // if the loading started successfully and the data is not older than maxAge,
                // read it and cache it in AudioService
                if ((loader.isCancelled()) || (loader.isFailed()))
                    // If cancelled or error, playlist will be null
                    return (playlist);
                // Example: maxAge 3600000 with a timestamp two hours before now gives age 7200000,
                // over the limit, so STALE and null. A timestamp after now (negative age) is also
                // stale; maxAge 0 or less skips the check.
                age = now - loader.timestamp;
                if (maxAge > 0) {
                    if ((age < 0) || (age > maxAge)) {
                        // Too stale to use
                        setStatus(PlaylistStatus.STALE);
                        return (playlist);
                    }
                }

                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (playlist);
    }

    /**
     * Returns UNKNOWN when nothing is stored; otherwise the stored string goes through
     * PlaylistStatus.valueOf, so it must be a name written by saveStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sharedPref != null)
            if (sharedPref.contains(PREF_STATUS))
                status = PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return (status);
    }

    /**
     * Common start of PREFS, the ACTION_* names and the BCAST_* names.
     */
    public static String getPrefix() {
        return "com.mivorio.dev873048.app1064954.Audio619009.PlaylistManager.";
    }

    /**
     * Lets other code set the playlist that EXPAND and SAVE work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends at ERROR_SAVING with an error broadcast and
     * nothing written. Otherwise the status goes SAVING, then SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the loader field, so onDestroy can see that a save is under way.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the field and the stored preference in step; every status change in the class goes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so a readStatus right after setStatus sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPref = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor;
            if ((editor = sharedPref.edit()) != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The intent carries the current status name, so callers set the failure status first; a null
     * filename or id is left out.
     */
    private void broadcastError(String filename, String id) {
        final Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, id);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return (loadedPlaylist);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status;

        status = readStatus(context);

        return ((status == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status;

        status = readStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status;

        status = readStatus(context);

        // EXPANDING also counts as saving.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here so the broadcast helpers, which only run after onCreate, have it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Otherwise a loader still loading or saving is marked CANCELLED; a queued or running
        // expander is cancelled in any case, before super tears the worker down.
        if (status != PlaylistStatus.SAVING) { // let saving finish of itself
            if (loader != null)
                if ((loader.isLoading()) || (loader.isSaving()))
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel the loader
        }
        if (expander != null)
            if ((expander.isQueued()) || (expander.isRunning()))
                expander.cancel(); // Force expander to stop

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename fails at once with ERROR_LOADING.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loading, so a cancel that arrived mid-load replaces whatever
                // status loadPlaylist set and nothing is published.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    final Intent loadPlaylistIntent = new Intent();
                    loadPlaylistIntent.setAction(BCAST_PLAYLIST_LOADED);
                    loadPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = playlist;
                    loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
                    loadPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(loadPlaylistIntent);
                } else {
                    // The status sent says why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                    // when the loader reported failure without throwing.
                    final Intent noLoadPlaylistIntent = new Intent();
                    noLoadPlaylistIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                    noLoadPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    noLoadPlaylistIntent.putExtra(EXTRA_STATUS, status.name());
                    noLoadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(noLoadPlaylistIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // A playlist from an earlier LOAD or setLoadedPlaylist is needed; without one the
                // else branch ends at ERROR_EXPANDING with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist;
                if ((playlist = loadedPlaylist) != null) {
                    Playlist expandedPlaylist;
                    final String filename;

                    boolean saveAfterExpanding;
                    final Resources res;

                    final int fileListResId;
                    final int titleListResId;
                    final int descriptionListResId;
                    final int trackTypeListResId;

                    final String id = playlist.id;
                    // Each of the four string arrays must be named by its extra; a missing extra
                    // leaves 0, which is not a resource id getStringArray can resolve.
                    fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the filename is not empty and the extra is true; a
                    // null filename still reads the extra, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel received before the expander exists stops here and reports the
                    // playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (playlist == null) {
                        expandedPlaylist = null;
                    } else if ((res = getResources()) == null) {
                        expandedPlaylist = null;
                    } else if ((expander = new Playlist.PlaylistExpander(playlist.id, playlist.title)) == null) {
                        expandedPlaylist = null;
                    } else {
                        final String playlistFileUrl[] = res.getStringArray(fileListResId);
                        final String playlistTitles[] = res.getStringArray(titleListResId);
                        final String playlistDescriptions[] = res.getStringArray(descriptionListResId);
                        final String tracktypes[] = res.getStringArray(trackTypeListResId);

                        // The source playlist's file, logo, subtitle, web page and class name are
                        // copied onto the expander before addItems and build.
                        expander.filename = playlist.filename;
                        expander.logoUrl = playlist.logoUrl;
                        expander.subtitle = playlist.subtitle;
                        expander.webpage = playlist.webpage;
                        expander.className = playlist.className;
                        // addItems takes the arrays in this order: file URLs, titles,
                        // descriptions, track types.
                        expandedPlaylist = expander.addItems(playlistFileUrl, playlistTitles, playlistDescriptions, tracktypes).build();
                    }

                    // A cancel that lands during building stops here, so a playlist built in the
                    // meantime is neither published nor saved.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, id);
                        return;
                    }

                    // On success AudioService gets the new playlist, it replaces loadedPlaylist
                    // and its id is broadcast; an optional save then moves the status on to SAVING
                    // and SAVED or ERROR_SAVING.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent expandPlaylistIntent = new Intent();
                            expandPlaylistIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                            expandPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            expandPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(expandPlaylistIntent);
                        }

                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, id);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds now; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  // cancel the loader
                if (expander != null)
                    expander.cancel(); // tell the expander it must stop

                // Stops the service; the CANCEL intent is still passed to super below.
                stopSelf();
            }

        return super.onStartCommand(intent, flags, startId);
    }
}
