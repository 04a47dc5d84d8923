/*
 * Drives AudioCacheService end to end in Robolectric: commands go straight to its onStartCommand,
 * and each service it starts in turn is run by runNext as the system would. Every local broadcast
 * on the registered actions is recorded, and await idles the main looper until one with the wanted
 * action appears, since the transfers run on other threads. setUp starts the local audio server;
 * tearDown destroys the services still running, resets the audio_cache.dat registration and stops
 * the server. The tests cover download, the already-cached answer, an HTML reply, cancel, delete,
 * and saving a cache then loading it into a new service.
 */
package com.mivorio.dev873048.app1064954;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** AudioCacheService with FileDownloader and the cache loader and saver, against the local audio server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the app's action, extra and broadcast names.
     */
    static final String P = "com.mivorio.dev873048.app1064954.";
    static final String CACHE = P + "AudioCache.broadcast.";
    static final String FROM_URI = P + "extra.FROM_URI";
    static final String TO_PATH = P + "extra.TO_PATH";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Controllers of the services alive now, one per class, so a later intent for the same class
     * reaches the same instance and tearDown can destroy what is left.
     */
    final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are kept in arrival order and find returns the first match, so a test
            // sees the earliest of repeated broadcasts.
            broadcasts.add(intent);
        }
    };
    AudioServer server;

    @Before
    public void setUp() throws Exception {
        server = AudioServer.start(new File("stubs/audio-server"));
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        // Only these actions are recorded; a broadcast on any other action is never seen by find
        // or await.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED"}) {
            filter.addAction(CACHE + action);
        }
        filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() throws Exception {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Resets the registration for audio_cache.dat to null, so the next test's service does not
        // start with this test's items.
        AudioCacheService.registerCache("audio_cache.dat", null);
        server.stop();
    }

    static String url(String path) {
        // The port is read on every call, so the address follows the port the server got in setUp.
        return "http://127.0.0.1:" + AudioServer.port() + "/" + path;
    }

    AudioCacheService newCacheService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class, controller);
        return controller.get();
    }

    void send(AudioCacheService service, String action, String extra, String value) {
        // Calls onStartCommand directly with start id 1 instead of startService, so this request
        // itself never appears in getNextStartedService.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(extra, value), 0, 1);
    }

    /** Does what the system does with the next service the app started: creates it if needed and hands it the intent. */
    Service runNext() throws Exception {
        // Null when the app started no service, which makes the next line throw, so callers only
        // use runNext after a request that starts one.
        Intent intent = shadowOf(app).getNextStartedService();
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            running.put(type, controller);
        }
        // withIntent replaces the stored intent, so a reused controller delivers this request and
        // not the one it was built with.
        controller.withIntent(intent).startCommand(0, 1);
        // A service that stopped itself is destroyed and forgotten, so the next intent for its
        // class creates a fresh instance, as on a device.
        if (shadowOf(controller.get()).isStoppedBySelf()) {
            running.remove(type).destroy();
        }
        return controller.get();
    }

    Intent find(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                return intent;
            }
        }
        return null;
    }

    /** Lets the main looper run until a broadcast arrives (the services work on their own threads). */
    Intent await(String action) throws InterruptedException {
        // 500 rounds of 20 ms give about ten seconds of waiting before the test fails.
        for (int i = 0; i < 500; i++) {
            // Local broadcasts are delivered through the main looper, so it must be idled before
            // the recorder can see anything sent from a worker thread.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = find(action);
            if (intent != null) {
                return intent;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + action);
    }

    File download(AudioCacheService service, String uri) throws Exception {
        send(service, "DOWNLOAD", FROM_URI, uri);
        // Runs the service the DOWNLOAD request started, which performs the transfer.
        runNext();
        // The DOWNLOADED broadcast carries the local file's path in TO_PATH.
        return new File(await(CACHE + "DOWNLOADED").getStringExtra(TO_PATH));
    }

    @Test
    public void downloadFetchesIntoCacheThenAnswersAlreadyInCache() throws Exception {
        AudioCacheService service = newCacheService();
        String uri = url("track2.mp3");
        File file = download(service, uri);
        // The cached copy must equal the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/audio-server/track2.mp3").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), find(CACHE + "DOWNLOADING").getStringExtra(TO_PATH));
        Intent progress = find(P + "FileDownloader.broadcast.PROGRESS");
        // find returns the first PROGRESS broadcast, so even the earliest one must already carry
        // the file's full size.
        assertEquals(file.length(), progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertTrue(progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0) > 0);
        assertTrue(service.getItem(uri).cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);

        // No runNext this time: the answer has to come from the cache service alone.
        send(service, "DOWNLOAD", FROM_URI, uri);
        assertEquals(file.getPath(), await(CACHE + "ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertNull(shadowOf(app).getNextStartedService());
        // No transfer, so no reply: the service leaves the foreground at once.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsInErrorWithItsMessage() throws Exception {
        AudioCacheService service = newCacheService();
        String uri = url("notaudio.html");
        send(service, "DOWNLOAD", FROM_URI, uri);
        runNext();
        Intent error = await(CACHE + "ERROR");
        assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        // The message is expected to name the reply's content type, text/html for this page.
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        // No partial file may be left at the path the item would have used.
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void cancelDuringSlowDownloadLeavesNoFile() throws Exception {
        AudioCacheService service = newCacheService();
        // With the rate query the transfer is slow, so it is still running when the first PROGRESS
        // broadcast arrives and the cancel is sent.
        String uri = url("track2.mp3?rate=2000");
        send(service, "DOWNLOAD", FROM_URI, uri);
        runNext();
        await(P + "FileDownloader.broadcast.PROGRESS");
        service.cancelDownload(uri);
        // cancelDownload starts a service as well; runNext delivers that request.
        runNext();
        File folder = new File(service.getCacheDirectory());
        // The partial file is removed on another thread, so the folder is polled for up to 250 ×
        // 20 ms, about five seconds, before it is checked.
        for (int i = 0; i < 250 && folder.list().length > 0; i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, folder.list().length);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        // No DOWNLOADED broadcast may have been sent, not even a late one.
        assertNull(find(CACHE + "DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        AudioCacheService service = newCacheService();
        String uri = url("track2.mp3");
        File file = download(service, uri);
        send(service, "DELETE", FROM_URI, uri);
        assertEquals(file.getPath(), await(CACHE + "DELETED").getStringExtra(TO_PATH));
        assertFalse(file.exists());
        assertFalse(service.getItem(uri).cached);
    }

    @Test
    public void savedCacheLoadsIntoNewService() throws Exception {
        AudioCacheService first = newCacheService();
        String uri = url("track2.mp3");
        File file = download(first, uri);
        send(first, "SAVE_CACHE", AudioCacheService.EXTRA_FILENAME, "audio_cache.dat");
        runNext();
        await(CACHE + "SAVED");
        // With the first service destroyed and the registration reset, only the saved file is
        // left, so the second service's item must come from loading it.
        running.remove(AudioCacheService.class).destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);

        AudioCacheService second = newCacheService();
        send(second, "LOAD_CACHE", AudioCacheService.EXTRA_FILENAME, "audio_cache.dat");
        runNext();
        await(P + "AudioCacheLoader.broadcast.LOADED");
        second.setCurrentFile("audio_cache.dat");
        CacheItem item = second.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        // The loaded item keeps the path the first service downloaded to.
        assertEquals(file.getPath(), second.getItemPath(uri));
    }
}
