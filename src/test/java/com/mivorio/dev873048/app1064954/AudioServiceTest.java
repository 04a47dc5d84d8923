/*
 * Drives the audio service the way its page does, by start intents handed straight to
 * onStartCommand, and checks the local broadcasts and getters that result. It also covers the
 * ringtone service and the playlist manager's hand-off to a waiting service. setUp gives every
 * player source a 2000 ms track and records the newest shadow player. It registers one receiver
 * that flattens each broadcast into the shared list, then binds the service and gives it the
 * page's list before any test sends a play. Work the service posts to the main looper, broadcasts
 * included, shows up only once a test idles that looper.
 */
package com.mivorio.dev873048.app1064954;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService through its intents and binder, and SetRingtoneService through its intent. The
 * host has no media player: ShadowMediaPlayer is given what the device's would find, a 2 s track
 * prepared at once for each source, and for a URL the server does not have, no preparation.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every action and extra name these tests build; the service's and ringtone
     * service's names are this plus a suffix.
     */
    static final String APP = "com.mivorio.dev873048.app1064954.";
    /**
     * URL the media info provider singles out; the error test puts it on track 1 so that track's
     * player is still preparing when the error is injected.
     */
    static final String MISSING = "http://127.0.0.1:8765/missing.mp3";

    /**
     * Each entry is the action's last dotted segment, a space, then the first non-null of the
     * state, now-playing text or error message extras, or "null" when none is set, as in
     * "RINGTONE_SET null".
     */
    private final List<String> broadcasts = new ArrayList<String>();
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Overwritten by every player the shadow creates, so after a play it is that track's player;
     * the error test fires its error listener.
     */
    private ShadowMediaPlayer lastPlayer;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every source reports 2000 ms and a preparation delay of 0; for MISSING the delay is -1,
        // so the play reaches Preparing and stops there.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Compares against a data source built from the same string, which is how the test
                // recognises the missing URL.
                return new ShadowMediaPlayer.MediaInfo(2000, source.equals(DataSource.toDataSource(MISSING)) ? -1 : 0);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                lastPlayer = shadow;
            }
        });
        // An intent's categories must all appear in the filter for it to match, so the default
        // category is added here.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(APP + "broadcast." + name);
        }
        filter.addAction(APP + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(APP + "SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                String extra = intent.getStringExtra(APP + "extra.STATE");
                if (extra == null) {
                    extra = intent.getStringExtra(APP + "extra.NOW_PLAYING_TEXT");
                }
                if (extra == null) {
                    extra = intent.getStringExtra(APP + "extra.ERROR_MESSAGE");
                }
                // For "…broadcast.STATE_CHANGED" the segment after the last dot is
                // "STATE_CHANGED", which keeps expected strings short.
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + " " + extra);
            }
        }, filter);

        // The page binds the service and hands it its list: Audio619006's asset, file and stream.
        Intent bind = new Intent(APP + "audio.action.START", null, context, AudioService.class);
        // create() runs the service's onCreate; the instance used afterwards comes from the
        // binder's serviceRef, as a bound page would get it.
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        service = (AudioService) ((ServiceBinder) created.onBind(bind)).serviceRef.get();
        // The className set next is the activity that playPauseResumeStop expects the foreground
        // notification to open.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio619006/playlist_1", "Morning Sounds");
        expander.className = "com.mivorio.dev873048.app1064954.Audio619006";
        playlist = expander.loadTracks(context, R.array.Audio619006_track_files, R.array.Audio619006_track_titles,
                R.array.Audio619006_track_descriptions, R.array.Audio619006_track_types).build();
        service.setPlaylist(playlist);
    }

    /** Sends the service an action as the page does, by startService. */
    private void send(String action) {
        send(new Intent(action, null, context, AudioService.class));
    }

    private void send(Intent intent) {
        // Called directly with flags 0 and start id 1, so the service handles the intent
        // synchronously on the test thread.
        service.onStartCommand(intent, 0, 1);
    }

    private void play(int index) {
        // Index -1 is what playPauseResumeStop sends to resume the paused track.
        send(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(APP + "extra.TRACK_INDEX", index));
    }

    private void idleFor(long ms) {
        // Advances the paused main looper's clock by ms and runs what falls due; shadow players go
        // by that clock, so positions and completions move with it.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String lastBroadcast() {
        // Flushes queued broadcasts first; with none recorded, get(-1) throws.
        idleFor(0);
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void playPauseResumeStop() {
        play(0);
        // The now-playing text is set synchronously, but its broadcast only appears after the idle
        // below.
        assertEquals("Track one", service.getNowPlayingText());
        idleFor(0);
        assertEquals("[STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED Track one, STATE_CHANGED Playing]",
                broadcasts.toString());
        // Track 0 is a bundled asset, so it plays without streaming.
        assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
        assertEquals(2000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        // The foreground notification's content intent is a PendingIntent; its saved intent shows
        // which activity it opens.
        Intent open = Shadows.shadowOf(Shadows.shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(APP + "Audio619006", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        idleFor(500);
        send(service.getPauseAction());
        assertEquals("STATE_CHANGED Paused", lastBroadcast());
        int pausedAt = service.getCurrentPosition();
        // 500 ms of playback has been idled, so the pause lands at 500 or later.
        assertTrue(pausedAt >= 500);
        idleFor(5000);
        // While paused, five seconds of looper time must not move the position.
        assertEquals(pausedAt, service.getCurrentPosition());
        play(-1);
        assertEquals("STATE_CHANGED Playing", lastBroadcast());
        int resumedAt = service.getCurrentPosition();
        // Resuming continues from the paused spot, within a 100 ms margin, rather than restarting
        // from 0.
        assertTrue(resumedAt >= pausedAt && resumedAt < pausedAt + 100);
        idleFor(300);
        assertEquals(resumedAt + 300, service.getCurrentPosition());

        send(service.getStopAction());
        assertEquals("STATE_CHANGED Stopped", lastBroadcast());
        // Stop both changes state and clears the current item.
        assertTrue(service.isStopped() && service.getCurrentItem() == null);
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void nextAndCompletionFollowRepeatAndShuffle() {
        play(0);
        send(service.getNextAction());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Track two", service.getNowPlayingText());
        idleFor(0);
        // Track 1 is streamed, unlike the asset at index 0.
        assertTrue(service.isStreaming());

        // ONE_TRACK replays the track, ALL_TRACKS goes on to the next.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // 2000 ms is one whole track, so this idle ends exactly one playback and triggers
        // completion.
        idleFor(2000);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idleFor(2000);
        assertEquals(2, playlist.getCurrentIndex());

        // Shuffled from the stream, OFF plays the other three tracks, then stops.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> played = new ArrayList<Integer>();
        // One completion per pass; the loop quits early if the service stops, so a size of 4 means
        // it was still playing before the fourth idle.
        for (int i = 0; i < 4 && service.isPlaying(); i++) {
            idleFor(2000);
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(4, played.size());
        // From index 2 the first three completions must cover the other three tracks; the fourth
        // reading follows the stop.
        assertTrue(played.subList(0, 3).containsAll(Arrays.asList(0, 1, 3)));
        assertEquals("STATE_CHANGED Stopped", lastBroadcast());
    }

    @Test
    public void failingUrlBroadcastsError() {
        playlist.getItem(1).uri = MISSING;
        play(1);
        // The server answers 404: the device's player reports an I/O error while preparing.
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        idleFor(0);
        // The error ends in Stopped before the ERROR broadcast, whose message names the failing
        // track's title.
        assertEquals("[STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED Track two, STATE_CHANGED Stopped,"
                + " ERROR Unable to play Track two]", broadcasts.toString());

        // Autoplay of a list the service does not hold and whose file is missing: the manager's
        // PLAYLIST_NOT_LOADED ends the wait, and a later LOAD of that list starts nothing.
        service.setPlaylist(null);
        String file = "Audio619006_playlist.json";
        // Deleting the file makes the manager's load fail with PLAYLIST_NOT_LOADED.
        context.deleteFile(file);
        Intent load = Audio619006_PlaylistManager.createLoadIntent(context, file);
        send(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(APP + "extra.TRACK_INDEX", 0)
                .putExtra(APP + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(APP + "extra.PLAYLIST_MANAGER_PREFIX", Audio619006_PlaylistManager.getActionPrefix())
                .putExtra(APP + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0)));
        // The service starts the load PendingIntent; the intent it started is taken from the
        // shadow and run through a manager here.
        runManager(Shadows.shadowOf(context).getNextStartedService());
        assertEquals("ERROR No playlist", lastBroadcast());
        Audio619006_PlaylistManager.setCurrentPlaylist(playlist);
        // SAVE writes the manager's current list to the file, so the next LOAD does find it.
        runManager(new Intent(Audio619006_PlaylistManager.getActionPrefix() + "action.SAVE")
                .putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", file));
        runManager(load);
        assertEquals("ERROR No playlist", lastBroadcast());
        // Once the error has ended the wait, a successful load gives the service no list and does
        // not start playback.
        assertTrue(service.getPlaylist() == null && service.isStopped());
    }

    @Test
    public void expandedListReachesThePlayingService() throws Exception {
        play(0);
        // The stub server serves the remote list that expandIntent's template points at; it is
        // stopped even if the manager throws.
        AudioServer server = AudioServer.start(new File("stubs/audio-server"));
        try {
            runManager(PlaylistManagerTest.expandIntent());
        } finally {
            server.stop();
        }
        idleFor(0);
        // The expanded five-track list replaces the service's list, while the track already
        // playing keeps its title.
        assertEquals(5, service.getPlaylist().size());
        assertEquals("Track one", service.getNowPlayingText());
    }

    /** Runs one intent through a new playlist manager, as the system would. */
    private void runManager(Intent intent) {
        // A new manager is built per intent, and onHandleIntent runs on the test thread, so its
        // result is complete on return.
        Robolectric.buildService(Audio619006_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void setRingtoneService() throws Exception {
        // Item 0 is an asset, found in the playlist's folder passed below.
        AudioItem asset = playlist.getItem(0);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(APP + "SetRingtoneService.AUDIO_ITEM", asset)
                .putExtra(APP + "SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                .putExtra(APP + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        // A successful set broadcasts RINGTONE_SET with none of the three extras, hence "null".
        assertEquals("RINGTONE_SET null", lastBroadcast());
        InputStream copy = context.getContentResolver().openInputStream(ringtone);
        // The default ringtone now points at readable content of more than 1000 bytes.
        assertTrue(copy.available() > 1000);
        copy.close();

        // With an asset name that does not exist the copy fails.
        asset.uri = "missing.mp3";
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        assertEquals("ERROR Unable to set Track one as the ringtone", lastBroadcast());
        // A failed set leaves the earlier default ringtone unchanged.
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
