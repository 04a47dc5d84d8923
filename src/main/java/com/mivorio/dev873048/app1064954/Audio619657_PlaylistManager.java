/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the action string of each incoming intent. Each step records a PlaylistStatus in a
 * volatile field and in private shared preferences, so static helpers such as readStatus and
 * isLoadingOrExpanding can check progress without a service instance. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. A loaded or expanded playlist is
 * kept in a static field that later EXPAND and SAVE requests read. A CANCEL intent is caught in
 * onStartCommand on the main thread, which flags the loader, the expander and the cancelled field
 * that the worker checks.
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

public class Audio619657_PlaylistManager extends IntentService {

    /**
     * Shared across requests and service instances: it is set when a load or expand broadcast is
     * sent or through setLoadedPlaylist, and it is read as the source for EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;

    public Audio619657_PlaylistManager() {
        super("Audio619657_PlaylistManager");
    }

    /**
     * Builds a LOAD request for the given file. The max age of 0 makes loadPlaylist accept the
     * stored playlist whatever its timestamp, unlike an intent without this extra, which gets the
     * one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev873048.app1064954.Audio619657.PlaylistManager.action.LOAD", null, context, Audio619657_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the file through a fresh loader kept in playlistStore, so onDestroy and a CANCEL can
     * mark it cancelled mid-load. It returns a playlist only when the load neither failed nor was
     * cancelled and the age check passes, and it also hands that playlist to AudioService. A file
     * that is too old yields null with status STALE, a missing file gives NOT_FOUND, and other I/O
     * errors give ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before the load, so age is measured from the start of the
                // request. Example: a timestamp 1,000 ms before now with maxAgeMillis 86,400,000
                // gives fileAge 1,000, which is accepted. A future timestamp gives a negative age,
                // which is rejected unless maxAgeMillis is non-positive.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled or failed load that throws nothing falls through to return null
                // without touching the status, so the caller's LOADING stays in place.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long fileAge = now - playlistStore.timestamp;
                    Playlist playlist = null;
                    // A non-positive max age accepts the stored playlist regardless of its age
                    if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the status persisted by setStatus and defaults to UNKNOWN when the key is absent. The
     * stored string must be a PlaylistStatus constant name, because valueOf throws
     * IllegalArgumentException for any other value.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev873048.app1064954.Audio619657.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the start of every action and broadcast name in this class. The extra keys use a
     * different prefix that lacks the Audio619657 segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev873048.app1064954.Audio619657.PlaylistManager.";
    }

    /**
     * Volatile because onHandleIntent runs on the worker thread, while onDestroy reads this field
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for every later request this
     * instance handles.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * The loader and expander of the current request are replaced on each load, save or expand, so
     * cancellation reaches whichever one was created last.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistBuilder;

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio619657_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename fails with ERROR_SAVING and an error broadcast
     * before any loader is made. Otherwise the playlist is wrapped in a new loader and written,
     * and the method broadcasts either PLAYLIST_SAVED or an error with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore != null) {
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes to preferences as well as to the field, which is what lets the
     * static query helpers see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev873048.app1064954.Audio619657.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev873048.app1064954.Audio619657.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so a readStatus made after
                // this returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev873048.app1064954.Audio619657.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name comes from the field, so setStatus must run before this call for the
        // broadcast to carry the right failure reason.
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read persisted state rather than the service, so they answer even when no
     * instance is running.
     */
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
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the service goes away, a loader that is loading or saving is marked cancelled
        // unless the status is SAVING. A queued or running expander is cancelled as well.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isRunning() || playlistBuilder.isQueued()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.mivorio.dev873048.app1064954.Audio619657.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME");
            // A missing extra defaults to 24*60*60*1000 = 86,400,000 ms, which is one day.
            // createLoadIntent always supplies 0, which turns the age check off.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over any result: the cancelled flag or either helper reporting
                // cancelled yields CANCELLED_LOADING even if a playlist came back. Otherwise a
                // null playlist sends PLAYLIST_NOT_LOADED with whatever status loadPlaylist left,
                // such as STALE, NOT_FOUND, ERROR_LOADING or an unchanged LOADING.
                if (cancelled || playlistStore != null && playlistStore.isCancelled() ||
                        playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            }
        } else if ("com.mivorio.dev873048.app1064954.Audio619657.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the playlist kept by an earlier load or expand, and without
            // one it fails at once.
            Playlist source = loadedPlaylist;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = source.id;
            // Each extra names a string-array resource. The four arrays are read and then handed
            // to addItems together in this order.
            int filesResId = intent.getIntExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off. A missing (null) filename still reads the flag,
            // and savePlaylist then fails with ERROR_SAVING.
            boolean saveAfterExpanding = false;
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }
            Playlist playlist = null;
            // This flag is checked once before building. A cancel that arrives during the build is
            // caught through playlistBuilder.isCancelled below.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else {
                Resources res = getResources();
                if (res != null) {
                    playlistBuilder = new Playlist.PlaylistExpander(source.id, source.title);
                    if (playlistBuilder != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The source playlist's metadata is copied onto the builder before build,
                        // next to the items added from the resource arrays.
                        Playlist.PlaylistExpander builder = playlistBuilder;
                        builder.filename = source.filename;
                        builder.logoUrl = source.logoUrl;
                        builder.subtitle = source.subtitle;
                        builder.webpage = source.webpage;
                        builder.className = source.className;
                        playlist = builder
                                .addItems(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist. The broadcast then makes it the
                // loaded one before the optional save.
                AudioService.onPlaylistExpanded(playlist);
                broadcastPlaylistExpanded(playlist);
                // The save uses the filename from this same intent and runs after
                // broadcastPlaylistExpanded has stored the playlist in loadedPlaylist.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.mivorio.dev873048.app1064954.Audio619657.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE writes whatever playlist the last load or expand left in loadedPlaylist.
            // savePlaylist then sets SAVING again, or replaces it with ERROR_SAVING on bad input.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME");
            savePlaylist(loadedPlaylist, filename);
        } else if ("com.mivorio.dev873048.app1064954.Audio619657.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * The playlist becomes the shared loadedPlaylist before the broadcast is sent, so receivers
     * can already read it through getLoadedPlaylist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev873048.app1064954.Audio619657.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The broadcast carries the status name, so receivers can tell STALE, NOT_FOUND and the other
     * outcomes apart.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev873048.app1064954.Audio619657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev873048.app1064954.Audio619657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier request is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.mivorio.dev873048.app1064954.Audio619657.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
