package com.mivorio.dev873048.app1064954;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a page's playlist in the background with a MediaPlayer: asset files (relative to the
 * playlist's folder), remote files and live streams. Pages bind it, send it the actions below and
 * follow it through local broadcasts. The playlist managers hand it each list they load or expand
 * through the static hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String PACKAGE = "com.mivorio.dev873048.app1064954.";
    public static final String ACTION_START = PACKAGE + "audio.action.START";
    public static final String ACTION_PLAY = PACKAGE + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PACKAGE + "audio.action.PAUSE";
    public static final String ACTION_STOP = PACKAGE + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PACKAGE + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PACKAGE + "audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = PACKAGE + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PACKAGE + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PACKAGE + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PACKAGE + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PACKAGE + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PACKAGE + "extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = PACKAGE + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PACKAGE + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PACKAGE + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PACKAGE + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, or null. */
    private static volatile AudioService running;

    /** Where the next track starts, in ms; back to 0 once a track has started. */
    public int startPosition;

    private volatile Playlist playlist;
    private boolean resumeOnStart;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    /** The track the player holds, or null when stopped. */
    private AudioItem currentItem;
    private int playerType;
    private LocalBroadcastManager broadcaster;
    private WifiManager.WifiLock wifiLock;

    /** An autoplay request waiting for its playlist manager to load the list with this id. */
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;
    private BroadcastReceiver managerReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-AudioService");
            wifiLock.setReferenceCounted(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        clearPending();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                requestPlaylist(intent, id, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Gives the service the list to play; the track playing now goes on until the next action.
     * With resume-on-start set, the list's current track starts at once.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (resumeOnStart && playlist != null && (isStopped() || isPaused())) {
            play(-1);
        }
    }

    /** @param resume true to start the current track whenever a playlist is handed over */
    public void setResumeOnStart(boolean resume) {
        resumeOnStart = resume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** @return true once the current track is prepared: only then are position and duration known */
    public boolean isPrepared() {
        return prepared;
    }

    /** @return true when the current track plays from the network */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** @return the position in the current track in ms, or -1 when unknown */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** @return the length of the current track in ms, or -1 when unknown */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    /** @return the current track's title, or the no_track text when there is none */
    public String getNowPlayingText() {
        if (currentItem == null || currentItem.title == null || currentItem.title.length() == 0) {
            return getString(R.string.no_track);
        }
        return currentItem.title;
    }

    /** @return the track the player holds, or null when stopped */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at index; -1 plays the current track, or the first in play order. The paused
     * current track resumes where it was.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        if (state == PlaybackState.Paused && (index == -1 || index == playlist.getCurrentIndex())
                && AudioItem.same(playlist.getCurrentItem(), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        if (index == -1) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.setCurrentIndex(index);
        }
        startTrack();
    }

    /** Starts the playlist's current track from the beginning (or startPosition). */
    private void startTrack() {
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        send(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor file = getAssets().openFd(folder != null ? folder + "/" + currentItem.uri : currentItem.uri);
                try {
                    player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                } finally {
                    file.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
                if (wifiLock != null) {
                    wifiLock.acquire();
                }
            }
            player.prepareAsync();
        } catch (IOException e) {
            fail(e);
        } catch (IllegalArgumentException e) {
            fail(e);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on by the playlist's repeat and shuffle modes, or stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(new IOException("MediaPlayer error " + what + "/" + extra));
        return true;
    }

    private void fail(Exception e) {
        e.printStackTrace();
        String title = currentItem != null ? currentItem.title : null;
        stop();
        sendError(getString(R.string.unable_to_play, title != null ? title : ""));
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        updateNotification();
    }

    /**
     * While a track plays or is paused, shows a notification that reopens the page playing it (the
     * playlist's class name) with the extra "fromNotification"; the service is in the foreground
     * while it plays.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped || currentItem == null) {
            stopForeground(true);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? R.drawable.ic_pause : R.drawable.ic_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist != null ? playlist.title : null)
                .setOngoing(state != PlaybackState.Paused)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        if (playlist != null && playlist.className != null) {
            Intent open = new Intent().setClassName(this, playlist.className)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        builder.addAction(R.drawable.ic_prev, getString(R.string.previous), actionIntent(ACTION_PREVIOUS));
        if (state == PlaybackState.Paused) {
            builder.addAction(R.drawable.ic_play, getString(R.string.play), actionIntent(ACTION_PLAY));
        } else {
            builder.addAction(R.drawable.ic_pause, getString(R.string.pause), actionIntent(ACTION_PAUSE));
        }
        builder.addAction(R.drawable.ic_next, getString(R.string.next), actionIntent(ACTION_NEXT));
        builder.setDeleteIntent(actionIntent(ACTION_STOP));
        if (state == PlaybackState.Paused) {
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
        } else {
            startForeground(NOTIFICATION_ID, builder.build());
        }
    }

    private PendingIntent actionIntent(String action) {
        Intent intent = new Intent(action, null, this, AudioService.class);
        return PendingIntent.getService(this, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void send(Intent broadcast) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(broadcast);
    }

    private void sendError(String message) {
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /**
     * Autoplay of a list the service does not hold: asks the page's playlist manager to load it
     * and plays the track once the manager hands the list over (onPlaylistLoaded). The manager's
     * PLAYLIST_NOT_LOADED ends the wait with an ERROR.
     */
    private void requestPlaylist(Intent intent, String id, int index) {
        clearPending();
        PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (load == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        pendingPlaylistId = id;
        pendingIndex = index;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        if (prefix != null) {
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    clearPending();
                    sendError(getString(R.string.error_no_playlist));
                }
            };
            IntentFilter notLoaded = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            broadcaster.registerReceiver(managerReceiver, notLoaded);
        }
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            clearPending();
            sendError(getString(R.string.error_no_playlist));
        }
    }

    private void clearPending() {
        pendingPlaylistId = null;
        if (managerReceiver != null) {
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /** Plays the waiting autoplay track when the list loaded is the one it waits for. */
    private boolean playPending(Playlist loaded) {
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
            return false;
        }
        int index = pendingIndex;
        AudioItem item = loaded.getItem(index);
        if (pendingTitle != null && (item == null || !pendingTitle.equals(item.title))) {
            // The list changed since the request: the track is found by its title.
            for (int i = loaded.size() - 1; i >= 0; i--) {
                if (pendingTitle.equals(loaded.getItem(i).title)) {
                    index = i;
                }
            }
        }
        clearPending();
        playlist = loaded;
        play(index);
        return true;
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
     * On the main thread, gives the running service the list when it waits for it to autoplay, or
     * when it plays the same list (matches) in another object, keeping its current track and
     * state. A list with no items (the header-only list a page hands to EXPAND) is not handed over.
     */
    private static void handOver(final Playlist playlist) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service != null && service.playPending(playlist)) {
                    return;
                }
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
