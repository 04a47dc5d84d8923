package com.mivorio.dev873048.app1064954;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays a page's playlist in the background. The playlist managers hand it each list they load
 * or expand through the static hooks.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /** The running service, or null. */
    private static volatile AudioService running;

    private volatile Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Called by a playlist manager, on its worker thread, with a list it loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called by a playlist manager, on its worker thread, with a list it expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * On the main thread, gives the running service the list when it plays the same list (matches)
     * in another object, keeping its current track and state. A list with no items (the
     * header-only list a page hands to EXPAND) is not handed over.
     */
    private static void handOver(final Playlist playlist) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                Playlist current = service == null ? null : service.getPlaylist();
                if (current == null || !current.matches(playlist) || current.isSameInstance(playlist)) {
                    return;
                }
                AudioItem item = current.getCurrentItem();
                int index = item == null ? -1 : playlist.indexOf(item);
                if (index == -1 && item != null) {
                    index = playlist.indexOf(item.uri);
                }
                playlist.setCurrentIndex(index);
                playlist.playerState = current.playerState;
                service.setPlaylist(playlist);
            }
        });
    }
}
