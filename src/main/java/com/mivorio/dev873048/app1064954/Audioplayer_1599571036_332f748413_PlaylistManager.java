/*
 * Runs playlist loading, expansion and saving as queued background work. Each phase is recorded as
 * a PlaylistStatus, both in a field and in shared preferences, so static status queries work
 * without an instance. Results go out as local broadcasts. LOAD publishes the loaded playlist to a
 * static slot. EXPAND reads that slot, so it needs a prior LOAD or setPlaylist, and SAVE writes
 * whatever the slot holds. CANCEL is caught on the main thread in onStartCommand and sets flags
 * that the worker thread checks between steps.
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

public class Audioplayer_1599571036_332f748413_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by the static accessors. Written by setPlaylist and by a
     * successful LOAD or EXPAND; read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, mark it cancelled while
     * the worker thread is using it. Each load and each save replaces it.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL and never cleared in this class, so every later LOAD or EXPAND handled by
     * the same service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last status set. broadcastError and the PLAYLIST_NOT_LOADED broadcast read this
     * field, while static callers read the copy stored in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1599571036_332f748413_PlaylistManager() {
        super("Audioplayer_1599571036_332f748413_PlaylistManager");
    }

    /**
     * Passes a max age of 0, so the staleness check in loadPlaylist is skipped. Without this
     * extra, onHandleIntent would use 86400000 ms, which is 24 hours.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599571036_332f748413.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1599571036_332f748413_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader neither cancelled nor failed and the data passed the
     * age check. Otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled or failed load that throws nothing leaves the status as the caller set it
     * (LOADING).
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        fileTask = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader task = fileTask;
        Playlist playlist = null;
        if (task != null) {
            PlaylistStatus failureStatus;
            try {
                // The clock is read before loading, so the time spent loading does not count
                // toward the age.
                long currentTimeMillis = System.currentTimeMillis();
                fileTask.load(this, fileName);
                if (!fileTask.isCancelled() && !fileTask.isFailed()) {
                    // For example, with a max age of 86400000 and a timestamp 90000000 ms old, the
                    // age exceeds the max and the result is STALE with null. A timestamp in the
                    // future gives a negative age and is also treated as stale.
                    long age = currentTimeMillis - fileTask.timestamp;
                    // A non-positive maximum age disables the staleness check
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = fileTask.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist before onHandleIntent publishes it to
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e1) {
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e1) {
                e1.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failureStatus);
        }
        return playlist;
    }

    /**
     * Reads the same preferences file that saveStatusPreference writes, so any context can query
     * it. Returns UNKNOWN when nothing has been stored yet. valueOf throws if the stored text is
     * not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.mivorio.dev873048.app1064954.Audioplayer_1599571036_332f748413.PlaylistManager",
                0);
        return sharedPreferences != null && sharedPreferences.contains("STATUS")
                ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : defaultStatus;
    }

    public static String getPrefix() {
        return "com.mivorio.dev873048.app1064954.Audioplayer_1599571036_332f748413.PlaylistManager.";
    }

    static void setPlaylist(Playlist playlist) {
        Audioplayer_1599571036_332f748413_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, skips straight to ERROR_SAVING and an error
     * broadcast. An IOException thrown during the save ends the same way. Success sets SAVED and
     * sends PLAYLIST_SAVED with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask == null) {
                return;
            }
            try {
                if (false) {
                    throw (IOException) null;
                }
                fileTask.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, (String) null);
    }

    /**
     * Updates both copies of the status. Call this before broadcastError, because the broadcast
     * reports whatever the field holds at that moment.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPreference("STATUS", status);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571036_332f748413.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status is on disk before any broadcast that follows.
     */
    private void saveStatusPreference(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev873048.app1064954.Audioplayer_1599571036_332f748413.PlaylistManager",
                0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name. The file name and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571036_332f748413.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reports the last status written, so once a phase finishes and its end status is stored, this
     * returns false.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus current = getStatus(wrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus current = getStatus(wrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper depends on this manager, so none of them can be used before
        // onCreate runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop unfinished work, but let a save in progress complete
        if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isLoading() || fileTask.isSaving())) {
            fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A queued expander is cancelled as well as a running one, so it does not start after the
        // service is gone.
        if (expander != null && (expander.isRunning() || expander.isQueued())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571036_332f748413.PlaylistManager.action.LOAD"
                    .equals(action)) {
                // LOADING is set before the file name is checked, so a missing or empty name still
                // passes through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked from three sources: the service flag, the loader,
                    // and any expander left from an earlier EXPAND. If any of them is cancelled,
                    // the result is CANCELLED_LOADING, even when a playlist was loaded.
                    if (!cancelled && (fileTask == null || !fileTask.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571036_332f748413.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                // The playlist becomes the shared current playlist only on this
                                // success path. The broadcast carries both the file name and the
                                // playlist id.
                                Audioplayer_1599571036_332f748413_PlaylistManager.currentPlaylist = playlist;
                                loadedIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME",
                                        fileName);
                                loadedIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                            return;
                        }
                        // A null result without cancellation produces PLAYLIST_NOT_LOADED rather
                        // than ERROR. It carries the status loadPlaylist left behind, such as
                        // STALE or NOT_FOUND.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571036_332f748413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, (String) null);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, (String) null);
                return;
            }
            if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571036_332f748413.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                // Extends the current playlist with items taken from four string-array resources.
                // If there is no current playlist, the result is ERROR_EXPANDING with neither a
                // file name nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = Audioplayer_1599571036_332f748413_PlaylistManager.currentPlaylist;
                if (source != null) {
                    String sourceId = source.id;
                    int saveAfterExpanding = 0;
                    // Each resource id defaults to 0, which is not a valid resource id.
                    // getStringArray would then throw Resources.NotFoundException, so callers must
                    // supply all four ids.
                    int filesResId = intent.getIntExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    String fileName = intent.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME");
                    // A save after expanding needs the flag to be true and the file name not to be
                    // empty. A null name passes this test but then fails in savePlaylist with
                    // ERROR_SAVING.
                    if (!"".equals(fileName)
                            && intent.getBooleanExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false)) {
                        saveAfterExpanding = 1;
                    }
                    Playlist playlist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, source.id);
                        playlist = null;
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is kept in a field so that CANCEL and onDestroy can
                            // reach it while items are being built.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.expander;
                                // Copies the source metadata so the expanded playlist keeps the
                                // source's file name, logo, subtitle, webpage and class name. The
                                // id and title go in through the constructor.
                                expander.filename = source.filename;
                                expander.logoUrl = source.logoUrl;
                                expander.subtitle = source.subtitle;
                                expander.webpage = source.webpage;
                                expander.className = source.className;
                                playlist = expander.addItems(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // This is checked after building because a CANCEL from the main thread can
                    // arrive during addItems or build. A cancelled build is discarded even if it
                    // produced a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, sourceId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the expanded playlist replaces the
                        // current one and before the broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571036_332f748413.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            Audioplayer_1599571036_332f748413_PlaylistManager.currentPlaylist = playlist;
                            expandedIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs right away on the same worker thread. The status moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding != 0) {
                            savePlaylist(playlist, fileName);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, sourceId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, (String) null);
                return;
            }
            if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571036_332f748413.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // Saves whatever the current playlist holds. With none set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audioplayer_1599571036_332f748413_PlaylistManager.currentPlaylist,
                        intent.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME"));
                return;
            }
            "com.mivorio.dev873048.app1064954.Audioplayer_1599571036_332f748413.PlaylistManager.action.CANCEL"
                    .equals(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here so it takes effect while another intent is being processed
        if (intent != null
                && "com.mivorio.dev873048.app1064954.Audioplayer_1599571036_332f748413.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
            if (fileTask != null) {
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service, so onDestroy then runs its own cancellation checks on any
            // loader and expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
