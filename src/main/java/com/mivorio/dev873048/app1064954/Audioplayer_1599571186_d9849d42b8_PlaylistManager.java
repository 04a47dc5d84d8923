/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static isLoading, isExpanding and
 * isSaving checks can read progress from any component. The latest loaded or expanded playlist is
 * kept in a static field, and EXPAND and SAVE work on whatever LOAD, EXPAND or setCurrentPlaylist
 * last placed there. CANCEL is caught in onStartCommand on the main thread and acts on the loader
 * and expander the worker is using.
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

public class Audioplayer_1599571186_d9849d42b8_PlaylistManager extends IntentService
{
    private static final String ACTION_LOAD_ACTION = "com.mivorio.dev873048.app1064954.Audioplayer_1599571186_d9849d42b8.PlaylistManager.action.LOAD";
    private static final String ACTION_FILENAME_EXTRA = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME";
    private static final String ACTION_MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_PREFIX = "com.mivorio.dev873048.app1064954.Audioplayer_1599571186_d9849d42b8.PlaylistManager.";
    private static final String PLAYLIST_ID_BROADCAST_EXTRA = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXPAND_ACTION = "com.mivorio.dev873048.app1064954.Audioplayer_1599571186_d9849d42b8.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.mivorio.dev873048.app1064954.Audioplayer_1599571186_d9849d42b8.PlaylistManager.action.SAVE";
    private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String CANCEL_ACTION = "com.mivorio.dev873048.app1064954.Audioplayer_1599571186_d9849d42b8.PlaylistManager.action.CANCEL";
    private static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev873048.app1064954.Audioplayer_1599571186_d9849d42b8.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String STATUS_EXTRA = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS";
    /**
     * Preference file that holds only the last status under STATUS_KEY; getStatus reads it back.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev873048.app1064954.Audioplayer_1599571186_d9849d42b8.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String LOAD_ERROR_ACTION = "com.mivorio.dev873048.app1064954.Audioplayer_1599571186_d9849d42b8.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev873048.app1064954.Audioplayer_1599571186_d9849d42b8.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Same key string as ACTION_FILENAME_EXTRA, so result broadcasts carry the filename under the
     * key used in the request.
     */
    private static final String LOAD_ERROR_FILENAME_EXTRA = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev873048.app1064954.Audioplayer_1599571186_d9849d42b8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev873048.app1064954.Audioplayer_1599571186_d9849d42b8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Builds the LOAD request for startService; onHandleIntent rejects a null or empty filename
     * with ERROR_LOADING.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD_ACTION, null, context, Audioplayer_1599571186_d9849d42b8_PlaylistManager.class);
        intent.putExtra(ACTION_FILENAME_EXTRA, filename);
        // Evaluates to 0, and loadPlaylist checks age only when the limit is positive, so loads
        // started from this intent accept a file of any age; the 24-hour fallback in
        // onHandleIntent applies only when the extra is absent.
        long maxAgeMillis = 0 * 24 * 60 * 60 * 1000;
        intent.putExtra(ACTION_MAX_AGE_MILLISECS_EXTRA, maxAgeMillis);

        return intent;
    }

    /**
     * Each action and broadcast name in this class begins with this value, while the extra keys do
     * not, so callers can use it to recognise or filter this service's intents.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Set in onCreate; every broadcast goes through it, so results are delivered only inside this
     * app's process.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    // Variables used when cancelling load/expand
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Like loader, this is written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy, which is why both fields are volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request on the main thread; LOAD and EXPAND check it to report a CANCELLED_
     * status.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the status last passed to setStatus; broadcasts send its name, so it must
     * be updated before they go out.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance and is shared through getCurrentPlaylist
     * and setCurrentPlaylist; EXPAND and SAVE read it, and a successful LOAD or EXPAND replaces
     * it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1599571186_d9849d42b8_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1599571186_d9849d42b8_PlaylistManager");
    }

    /**
     * Returns the loaded playlist, or null when the loader reports cancelled or failed (status
     * left as the caller set it), or when the file is stale (STALE), missing (NOT_FOUND) or
     * unreadable (ERROR_LOADING). On success AudioService is told before the caller stores and
     * broadcasts the playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader == null)
            return playlist;

        try
        {
            // now is sampled before load runs, so the age is measured from the start of the
            // request.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            if (loader.isCancelled() || loader.isFailed())
                return playlist;

            long lastModifiedMillis = loader.timestamp;
            // Example: now 10,000 and timestamp 4,000 give an age of 6,000; with a limit of 5,000
            // the file is STALE, and with 0 the check is skipped. A timestamp later than now gives
            // a negative age, which also counts as STALE when a limit is set.
            long ageMillis = now - lastModifiedMillis;
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
            {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = loader.createPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e)
        {
            // A missing file gets its own status; FileNotFoundException is an IOException, so this
            // catch must stay before the broader one.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Writes the playlist to filename and reports SAVED with a PLAYLIST_SAVED broadcast, or
     * ERROR_SAVING with an error broadcast when the playlist or name is missing or the write
     * throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The saving loader replaces any loading one in the shared field, so CANCEL and onDestroy
        // act on whichever operation ran last.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null)
            return;

        try
        {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, which keeps the volatile field and the stored copy in
     * step.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, 0);
        if (sharedPreferences == null)
            return;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null)
            return;

        editor.putString(key, status.name());
        // commit blocks until the write finishes; setStatus is only called on the worker thread,
        // so the main thread is not held up.
        editor.commit();
    }

    /**
     * Sends LOAD_ERROR_ACTION for load, expand and save failures alike; receivers tell them apart
     * by the STATUS extra, so setStatus must run first. Filename and playlist id are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(LOAD_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());

        if (filename != null)
            intent.putExtra(LOAD_ERROR_FILENAME_EXTRA, filename);

        if (playlistId != null)
            intent.putExtra(PLAYLIST_ID_BROADCAST_EXTRA, playlistId);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(LOAD_ERROR_FILENAME_EXTRA, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the stored status, so the answer reflects the last setStatus even after the service
     * instance is gone. Returns UNKNOWN when nothing is stored; PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, 0);
        if (sharedPreferences == null)
            return status;

        if (!sharedPreferences.contains(STATUS_KEY))
            return status;

        String statusString = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusString);

        return status;
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so during an expand all
        // three checks return true.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1599571186_d9849d42b8_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created before any intent is handled, since onHandleIntent and the broadcast helpers
        // depend on it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL reaches a load or expand
     * already running on the worker thread instead of waiting behind it. The intent is still
     * passed to super and later reaches onHandleIntent, where CANCEL does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (CANCEL_ACTION.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Dispatches one queued request by action. Each LOAD ends in exactly one broadcast: an error
     * when cancelled or the filename is empty, PLAYLIST_LOADED on success, or PLAYLIST_NOT_LOADED
     * with the status otherwise.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        String action = intent.getAction();
        if (ACTION_LOAD_ACTION.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            String filenameExtra = intent.getStringExtra(ACTION_FILENAME_EXTRA);
            long defaultMaxAgeMillis = 1000 * 60 * 60 * 24; // 24 hours
            // Used only when the request has no max-age extra; createLoadIntent always sets one.
            long maxAgeMillis = intent.getLongExtra(ACTION_MAX_AGE_MILLISECS_EXTRA, defaultMaxAgeMillis);

            if (filenameExtra == null || "".equals(filenameExtra))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filenameExtra, null);

                return;
            }

            Playlist playlist = loadPlaylist(filenameExtra, maxAgeMillis);

            // Cancellation wins over a result: a playlist loaded just before CANCEL arrived is
            // reported as CANCELLED_LOADING and not stored.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filenameExtra, null);
            }
            else if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current before the broadcast, so receivers calling
                    // getCurrentPlaylist already see it.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(LOAD_ERROR_FILENAME_EXTRA, filenameExtra);
                    broadcastIntent.putExtra(PLAYLIST_ID_BROADCAST_EXTRA, playlist.id);

                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                // still LOADING when the loader failed without throwing.
                broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                broadcastIntent.putExtra(LOAD_ERROR_FILENAME_EXTRA, filenameExtra);

                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if (EXPAND_ACTION.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = currentPlaylist;

            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);

                return;
            }

            String expandedPlaylistId = playlist.id;
            // Each resource id defaults to 0 when missing; all four must name string arrays, since
            // getStringArray throws Resources.NotFoundException for an id it cannot find.
            int tracksResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
            String filenameExtra = intent.getStringExtra(ACTION_FILENAME_EXTRA);
            // An empty filename turns saving off; a null filename can still ask for a save, which
            // savePlaylist then rejects with ERROR_SAVING.
            boolean saveAfterExpanding = "".equals(filenameExtra) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

            Resources resources;
            Playlist expandedPlaylist = null;
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist == null || (resources = getResources()) == null ||
                     (expander = new Playlist.PlaylistExpander(playlist.id, playlist.title)) == null)
                expandedPlaylist = null;
            else
            {
                String[] trackFilenames = resources.getStringArray(tracksResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                // Metadata is copied from the current playlist so the expanded one keeps its file,
                // logo, subtitle, webpage and class name.
                expander.filename = playlist.filename;
                expander.logoUrl = playlist.logoUrl;
                expander.subtitle = playlist.subtitle;
                expander.webpage = playlist.webpage;
                expander.className = playlist.className;

                expandedPlaylist = expander.addItems(trackFilenames, titles, descriptions, trackTypes).build();
            }

            // Checked after building, so a cancel during addItems discards the result and reports
            // the original playlist id.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandedPlaylistId);
            }
            else if (expandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told before currentPlaylist is replaced and before the
                // broadcast.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(PLAYLIST_ID_BROADCAST_EXTRA, expandedPlaylist.id);

                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }

                // Runs after the EXPANDED broadcast, so the status moves on to SAVING and then
                // SAVED or ERROR_SAVING, with a second broadcast.
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filenameExtra);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, expandedPlaylistId);
            }
        }
        else if (SAVE_ACTION.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            // The playlist comes from the static currentPlaylist and the filename from the
            // request; with no current playlist the save fails with ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(ACTION_FILENAME_EXTRA));
        }
        else if (CANCEL_ACTION.equals(action))
        {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * While SAVING, an unfinished loader is left alone so the file write is not marked cancelled;
     * otherwise a loader still loading or saving is cancelled. A queued or running expander is
     * cancelled in either case.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
                if (loader.isLoading() || loader.isSaving())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isQueued() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }
}
