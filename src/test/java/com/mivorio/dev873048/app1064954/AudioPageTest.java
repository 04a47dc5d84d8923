/*
 * Runs the same checks on each audio page listed in pages(): the page is opened from its root
 * entry with one AudioService bound and the local audio server running. settle plays the system's
 * part, delivering each started intent to the shared AudioService's onStartCommand or to a new
 * playlist manager's onHandleIntent on this thread, and idling the main looper over 20 rounds.
 * ShadowMediaPlayer is told every source is a 2000 ms track, so playback works without a media
 * player. Pages differ in what their info dialogs and toasts show, and the static tables name
 * those differences page by page. The tests cover the list and transport buttons, shuffle and
 * repeat, stream status, share, track info, recreation, ringtone and refresh.
 */
package com.mivorio.dev873048.app1064954;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;

/**
 * The jobs of an audio page, each started from the page's entry on the root page, with the page's
 * playlist manager, AudioService and the local audio server behind it. The host has no media
 * player: ShadowMediaPlayer is told what a device's would find, a 2 s track for every source.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioPageTest {

    /**
     * {0} labels each run with its page name, the first element of its row.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> pages() {
        // Each row is a page name, used for file names and the tables below, and the string
        // resource of its entry on the root page.
        return Arrays.asList(new Object[][] {
            { "Audio619006", R.string.Audio619006_activity_title },
            { "Audio619009", R.string.Audio619009_activity_title },
            { "Audio619657", R.string.Audio619657_activity_title },
            { "Audio619659", R.string.Audio619659_activity_title },
            { "Audio619664", R.string.Audio619664_activity_title },
            { "Audio619665", R.string.Audio619665_activity_title },
            { "Audioplayer_1599570907_538977084b", R.string.Audioplayer_1599570907_538977084b_activity_title },
            { "Audioplayer_1599570948_c430fb4d32", R.string.Audioplayer_1599570948_c430fb4d32_activity_title },
            { "Audioplayer_1599571036_332f748413", R.string.Audioplayer_1599571036_332f748413_activity_title },
            { "Audioplayer_1599571146_e2c311c663", R.string.Audioplayer_1599571146_e2c311c663_activity_title },
            { "Audioplayer_1599571215_62d0a9faf0", R.string.Audioplayer_1599571215_62d0a9faf0_activity_title },
            { "Audioplayer_1599571336_6288967208", R.string.Audioplayer_1599571336_6288967208_activity_title },
            { "Audioplayer_1599571368_54759a08b0", R.string.Audioplayer_1599571368_54759a08b0_activity_title },
            { "Audioplayer_1599571397_6be1cd8ab1", R.string.Audioplayer_1599571397_6be1cd8ab1_activity_title },
            { "Audioplayer_1599571426_848964d280", R.string.Audioplayer_1599571426_848964d280_activity_title },
            { "Audioplayer_1599571563_37dff7f597", R.string.Audioplayer_1599571563_37dff7f597_activity_title },
            { "Audioplayer_1599571599_595538f06a", R.string.Audioplayer_1599571599_595538f06a_activity_title },
        });
    }

    /** The page's tracks once expanded: an asset, a remote file, the stream, then the remote list's two tracks. */
    static final int ASSET = 0, STREAM = 2, TRACKS = 5;

    /**
     * Pages that answer track info on an asset without readable tags with a toast (its text), or
     * (0) only close the progress dialog, not the title-only dialog.
     */
    static final java.util.Map<String, Integer> ASSET_INFO_TOAST = new java.util.HashMap<String, Integer>();
    static {
        // Pages missing from this map are expected to open the info dialog instead.
        ASSET_INFO_TOAST.put("Audioplayer_1599571336_6288967208", R.string.error_audio_information_not_available);
        ASSET_INFO_TOAST.put("Audio619659", R.string.unable_to_get_track_info);
        ASSET_INFO_TOAST.put("Audioplayer_1599570907_538977084b", R.string.error_unable_to_obtain_track_information);
        ASSET_INFO_TOAST.put("Audioplayer_1599571036_332f748413", 0);
    }

    /** Pages whose info dialog for an asset's tags leaves the description out. */
    static final java.util.Set<String> ASSET_INFO_WITHOUT_DESCRIPTION = java.util.Collections.singleton("Audioplayer_1599571426_848964d280");

    /** Pages whose info dialog for a file shows only the item, not the file's tags. */
    static final java.util.Set<String> FILE_INFO_WITHOUT_TAGS = new java.util.HashSet<String>(Arrays.asList(
        "Audio619006", "Audio619657", "Audioplayer_1599570907_538977084b", "Audioplayer_1599571036_332f748413",
        "Audioplayer_1599571368_54759a08b0", "Audioplayer_1599571397_6be1cd8ab1"));

    private final String page;
    private final int titleRes;
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioServer server;
    /**
     * The single AudioService of the test: bindService is routed to it and settle hands it every
     * start intent, so the page and the test read the same playlist and state.
     */
    private AudioService service;
    /**
     * Replaced whenever a test opens the page again or recreates it.
     */
    private MivorioActivity activity;

    public AudioPageTest(String page, int titleRes) {
        this.page = page;
        this.titleRes = titleRes;
    }

    @Before
    public void setUp() throws Exception {
        server = AudioServer.start(new File("stubs/audio-server"));
        // Every source reports a 2000 ms duration and no preparation delay, so prepare succeeds
        // for assets, files and the stream alike.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        service = Robolectric.buildService(AudioService.class).create().get();
        // Binding to AudioService from the page returns this instance's binder instead of creating
        // another service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        // The page is opened through its root entry, so it receives the intent that entry builds.
        Intent open = Activity000Test.openEntry(Activity000Test.startRoot(), titleRes);
        activity = Activity000Test.startPage(open);
        // Runs the services the page started on creation and the main looper, so the list is
        // loaded before a test begins.
        settle();
    }

    @After
    public void tearDown() throws Exception {
        service.onDestroy();
        server.stop();
    }

    /**
     * Does the system's part until nothing is left to do: hands each started service its intent
     * (a playlist manager works on it at once) and runs the main looper.
     */
    private Intent settle() throws Exception {
        Intent other = null;
        // All 20 rounds always run; a round that found no service intent sleeps 20 ms so work on
        // other threads can post its results.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            boolean worked = false;
            // getNextStartedService removes each intent it returns, so every request is handled
            // once.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                worked = true;
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (type == AudioService.class) {
                    // Delivered to the shared instance, so playback state stays in the service the
                    // page is bound to.
                    service.onStartCommand(intent, 0, 1);
                } else if (type.getSimpleName().endsWith("_PlaylistManager")) {
                    // A new manager for each intent; onHandleIntent is protected, so it is called
                    // by reflection on this thread instead of on the IntentService's worker.
                    IntentService manager = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
                    Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    work.setAccessible(true);
                    work.invoke(manager, intent);
                } else {
                    // Any other service is not run; the last such intent is returned so a test can
                    // check what the page asked for.
                    other = intent;
                }
            }
            if (!worked) {
                Thread.sleep(20);
            }
        }
        return other;
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // EXACTLY specs fix the list at 1080x4000, so every row is laid out as a child view.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    private Intent contextItem(int group, int position) throws Exception {
        // The item id is the track position and the group id picks the context action; the tests
        // below pass 6 for track info and 1 for setting a ringtone.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        // The returned intent is the last started service settle did not run, or null.
        return settle();
    }

    private String title(int position) {
        return service.getPlaylist().getItem(position).title;
    }

    /** Settles until the info dialog (an AlertDialog, not the progress dialog) is the latest one. */
    private Dialog infoDialog() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The progress dialog comes first, so settle repeats until an AlertDialog is the latest,
        // or gives up after 100 tries and returns whatever dialog is latest.
        for (int i = 0; i < 100 && !(dialog instanceof android.support.v7.app.AlertDialog); i++) {
            settle();
            dialog = ShadowDialog.getLatestDialog();
        }
        return dialog;
    }

    @Test
    public void listsTracksAndPlaysPausesStepsAndStops() throws Exception {
        RecyclerView list = list();
        assertEquals(TRACKS, list.getAdapter().getItemCount());
        // Every row must exist as a laid-out child, not only be counted by the adapter.
        assertEquals(TRACKS, list.getChildCount());

        // Row 1 is the remote file; tapping it starts playback through the bound service.
        list.getChildAt(1).performClick();
        settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(shown(R.id.pause));
        assertEquals(title(1), text(R.id.track_title));
        assertNotificationReopensPage();

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(shown(R.id.play));

        // From paused, next moves to index 2, the stream, and the title view follows it.
        click(R.id.next);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(title(2), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        // Stop is a menu item, not a button, so it is clicked through the shadow activity.
        shadowOf(activity).clickMenuItem(R.id.stop);
        settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shown(R.id.play));

        // A new page loads the list saved from the expansion; its notification reopens it too.
        activity = Activity000Test.startPage(activity.getIntent());
        settle();
        // Playback on the new page works only if the list saved from the first page's expansion
        // was loaded.
        list().getChildAt(1).performClick();
        settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertNotificationReopensPage();
    }

    private void assertNotificationReopensPage() {
        // The foreground notification's contentIntent is a PendingIntent; its saved intent shows
        // which activity a tap would open.
        Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(activity.getClass().getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void shuffleAndRepeatToggleWithToastsAndPersist() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // The modes are stored in the preferences file named after AudioActivity whatever page is
        // tested, so all pages share them.
        android.content.SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev873048.app1064954.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoShowsTheStreamServersStatus() throws Exception {
        // A listener on the stream, as a device playing it would be.
        InputStream listener = new URL("http://127.0.0.1:" + AudioServer.port() + "/stream").openStream();
        try {
            // Group 6 at STREAM asks for track info on the stream, which reads the stream server's
            // status.
            contextItem(6, STREAM);
            Dialog dialog = infoDialog();
            String titleText = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
            assertTrue(titleText, titleText.startsWith(title(STREAM)) && titleText.contains("stream"));
            String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
            assertTrue(status, status.contains(activity.getString(R.string.metadata_status_online)));
            // The listener count of 1 is the single connection this test holds open.
            assertTrue(status, status.contains(activity.getString(R.string.metadata_current_listeners, 1, 1)));
        } finally {
            listener.close();
        }
    }

    @Test
    public void shareSendsListeningToText() throws Exception {
        list().getChildAt(ASSET).performClick();
        settle();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // A page may start the send intent wrapped in a chooser or directly; both are accepted.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT) != null ? (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // trim drops whitespace the page may put around the text.
        assertEquals(activity.getString(R.string.listening_to, title(ASSET)), send.getStringExtra(Intent.EXTRA_TEXT).trim());
    }

    @Test
    public void trackInfoOnAnAssetShowsItsTitleAndDescription() throws Exception {
        contextItem(6, ASSET);
        // Pages mapped to 0 only close progress dialog 3; the loop waits for it to go, then checks
        // no AlertDialog followed.
        if (Integer.valueOf(0).equals(ASSET_INFO_TOAST.get(page))) {
            for (int i = 0; i < 100 && shadowOf(activity).getDialogById(3) != null; i++) {
                settle();
            }
            assertTrue(shadowOf(activity).getDialogById(3) == null && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog));
            return;
        }
        if (ASSET_INFO_TOAST.containsKey(page)) {
            // Waits up to 100 settles for the toast the page's lookup posts.
            for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
                settle();
            }
            assertEquals(activity.getString(ASSET_INFO_TOAST.get(page)), ShadowToast.getTextOfLatestToast());
            return;
        }
        Dialog dialog = infoDialog();
        AudioItem asset = service.getPlaylist().getItem(ASSET);
        assertEquals(asset.title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        // Pages in ASSET_INFO_WITHOUT_DESCRIPTION must show an empty description.
        String description = ASSET_INFO_WITHOUT_DESCRIPTION.contains(page) ? "" : asset.description;
        assertEquals(description, ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void trackInfoOnARemoteFileShowsItsTags() throws Exception {
        String uri = service.getPlaylist().getItemUri(1);
        // TrackInfoTask.readTags gives up when no duration is found, so a duration is registered
        // along with the tags for this exact URI.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged Artist");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tagged Album");
        contextItem(6, 1);
        Dialog dialog = infoDialog();
        assertTrue(dialog instanceof android.support.v7.app.AlertDialog);
        // For these pages only the dialog's type is checked.
        if (FILE_INFO_WITHOUT_TAGS.contains(page)) {
            return;
        }
        assertEquals("Tagged Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Tagged Album", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
    }

    @Test
    public void trackInfoOnAnAssetSurvivesRecreationBeforeTheListLoads() throws Exception {
        RoboMenuItem info = new RoboMenuItem(ASSET);
        info.setGroupId(6);
        // The lookup is started, then the page is saved and rebuilt before settle runs, so the old
        // page never gets the result.
        activity.onContextItemSelected(info);
        // Rotated while the lookup runs: the new page restores the progress dialog before the
        // playlist manager hands it its list (the host keeps no managed dialogs, so it is shown).
        Bundle state = new Bundle();
        new Instrumentation().callActivityOnSaveInstanceState(activity, state);
        activity = Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(state).get();
        activity.showDialog(3);
        settle();
        // The rebuilt page must still get its full list once the pending lookup and the playlist
        // manager have run.
        assertEquals(TRACKS, list().getAdapter().getItemCount());
    }

    @Test
    public void ringtoneOnAssetReachesSetRingtoneServiceAndOnStreamIsRefused() throws Exception {
        // Permissions, mounted storage and a GSM phone type are set up first, so the ringtone
        // request is expected to get through the page's checks.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // settle returns the SetRingtoneService intent unrun, as it is neither AudioService nor a
        // playlist manager.
        Intent set = contextItem(1, ASSET);
        assertNotNull(set);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_TYPE", -1));
        AudioItem item = set.getParcelableExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_ITEM");
        assertEquals(title(ASSET), item.title);

        contextItem(1, STREAM);
        // A live stream is refused, and the toast names the kind of sound, here a ringtone.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheRemoteList() throws Exception {
        // Deletes the list saved when the page started, so the file checked below can only come
        // from this refresh.
        app.deleteFile(page + "_playlist.json");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // peek leaves the intent queued, so settle still runs it.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertTrue(expand.getAction().endsWith("PlaylistManager.action.EXPAND"));
        settle();
        assertTrue(app.getFileStreamPath(page + "_playlist.json").exists());
        assertEquals(TRACKS, list().getAdapter().getItemCount());
        // Index 3 is the first of the remote list's two tracks, served by the local server.
        assertEquals("http://127.0.0.1:" + AudioServer.port() + "/track2.mp3", service.getPlaylist() == null ? null : service.getPlaylist().getItemUri(3));
    }
}
