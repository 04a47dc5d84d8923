package com.mivorio.dev873048.app1064954;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Manager-specific prefix for actions and broadcasts.
     */
    static final String PREFIX = "com.mivorio.dev873048.app1064954.Audio619006.PlaylistManager.";
    /**
     * Extra names carry no page part, unlike PREFIX, and are shared across managers.
     */
    static final String EXTRA = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.";
    /**
     * Same file name the audio service test saves and loads.
     */
    static final String FILE = "Audio619006_playlist.json";

    /**
     * Whole intents are kept so tests can read the STATUS extra, not only the action.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private AudioServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    private Audio619006_PlaylistManager manager(Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent received) {
                broadcasts.add(received);
            }
        }, filter);
        // Only creates the service; the caller decides how and on which thread onHandleIntent
        // runs.
        return Robolectric.buildService(Audio619006_PlaylistManager.class, intent).create().get();
    }

    /** Runs one intent through a new manager, as the page sends it, and returns the broadcast. */
    private Intent run(Intent intent) {
        manager(intent).onHandleIntent(intent);
        return lastBroadcast();
    }

    private Intent lastBroadcast() {
        // Runs everything already queued on the main looper without moving its clock, which
        // delivers pending local broadcasts.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static Intent action(String name) {
        Intent intent = new Intent(PREFIX + "action." + name);
        // Every action built here names FILE, so tests share one saved list.
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return intent;
    }

    /** The page's EXPAND: its header-only list in the manager's slot, its four arrays as extras. */
    static Intent expandIntent() {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        template.name = "Audio619006/playlist_1";
        Audio619006_PlaylistManager.setCurrentPlaylist(template.build());
        Intent intent = action("EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio619006_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio619006_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio619006_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio619006_track_types);
        return intent;
    }

    /**
     * Builds the page's list locally from the same four resource arrays, without the network;
     * nextAndPreviousFollowRepeatAndShuffle shows its last index is 3.
     */
    private static Playlist pageList() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.name = "Audio619006/playlist_1";
        return expander.loadTracks(RuntimeEnvironment.getApplication(), R.array.Audio619006_track_files,
                R.array.Audio619006_track_titles, R.array.Audio619006_track_descriptions,
                R.array.Audio619006_track_types).build();
    }

    @Test
    public void loadOfMissingFileIsNotFound() {
        Intent result = run(Audio619006_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), "missing.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        // A file that does not exist gives PLAYLIST_NOT_LOADED with status NOT_FOUND.
        assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandReplacesRemoteListWithItsTracks() throws Exception {
        server = AudioServer.start(new File("stubs/audio-server"));
        Intent result = run(expandIntent());
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", result.getAction());
        Playlist expanded = Audio619006_PlaylistManager.getCurrentPlaylist();
        // Expansion yields five items: the asset first, a downloadable URL at index 3 titled
        // "Track two again", and a live stream at index 4.
        assertEquals(5, expanded.size());
        assertEquals("Audio619006", expanded.folder);
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals("http://127.0.0.1:8765/track2.mp3", expanded.getItemUri(3));
        assertEquals("Track two again", expanded.getItem(3).title);
        assertTrue(expanded.getItem(3).isDownloadable());
        assertEquals("http://127.0.0.1:8765/stream", expanded.getItemUri(4));
        assertTrue(expanded.getItem(4).type.isLiveStream());
    }

    @Test
    public void savedListLoadsFreshUntilItIsOlderThanMaxAge() {
        Playlist saved = pageList();
        Audio619006_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", run(action("SAVE")).getAction());

        // A list saved moments ago loads, and readStatus reports FRESH.
        Intent loaded = run(Audio619006_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), FILE));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(PlaylistStatus.FRESH, Audio619006_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        Playlist back = Audio619006_PlaylistManager.getCurrentPlaylist();
        // The loaded list is a new object whose contents equal the saved one.
        assertTrue(back != saved && back.isEqualTo(saved));
        assertEquals("Audio619006", back.folder);

        // A list built two days ago, saved again, is older than LOAD's default maximum of one day.
        saved.created = System.currentTimeMillis() - 2 * 86400000L;
        Audio619006_PlaylistManager.setCurrentPlaylist(saved);
        run(action("SAVE"));
        // action("LOAD") sets no maximum age, so the default applies and the list comes back
        // STALE.
        Intent stale = run(action("LOAD"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsRunningExpansion() throws Exception {
        // A server that takes the list request and never answers, so the expansion keeps running.
        ServerSocket silent = new ServerSocket(8765, 50, InetAddress.getByName("127.0.0.1"));
        try {
            final Intent expand = expandIntent();
            final Audio619006_PlaylistManager manager = manager(expand);
            // onHandleIntent blocks waiting for a reply, so it runs on a worker while the test
            // thread accepts and cancels.
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    manager.onHandleIntent(expand);
                }
            });
            worker.start();
            Socket request = silent.accept();
            // Once the request line is read, the client holds its connection and disconnect() closes it.
            new BufferedReader(new InputStreamReader(request.getInputStream(), "US-ASCII")).readLine();
            // CANCEL arrives through onStartCommand on the test thread while the worker is still
            // blocked in its read.
            manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
            worker.join(10000);
            request.close();
            // The join waits up to 10 s; a worker still alive means the cancel did not end the
            // expansion.
            assertFalse(worker.isAlive());
            assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

            // An expansion queued behind the cancel is reported once, as cancelled.
            broadcasts.clear();
            // Handled on the same manager after the cancel; a single broadcast follows, and the
            // stored status stays CANCELLED_EXPANDING.
            manager.onHandleIntent(expandIntent());
            lastBroadcast();
            assertEquals(1, broadcasts.size());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio619006_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        } finally {
            silent.close();
        }
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist list = pageList();
        list.setCurrentIndex(3);
        // With the list's initial modes, an automatic next at the last index returns false and
        // does not move.
        assertFalse(list.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(3, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());

        // ONE_TRACK repeats only on AUTOMATIC advance; a MANUAL next still moves from 2 to 3.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, list.getCurrentIndex());

        // ALL_TRACKS wraps both ways: next from 3 to 0, previous from 0 back to 3.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(3, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.OFF;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling from index 3 with repeat off: every automatic next must reach a new index, and
        // next returns false after all four.
        list.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(list.getCurrentIndex());
        while (list.next(Playlist.AdvanceReason.AUTOMATIC)) {
            assertTrue(played.add(list.getCurrentIndex()));
        }
        assertEquals(4, played.size());
    }
}
