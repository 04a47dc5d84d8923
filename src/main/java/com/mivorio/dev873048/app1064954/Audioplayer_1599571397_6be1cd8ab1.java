/*
 * Runs a player screen for a fixed list of audio tracks that are defined in string-array
 * resources. It binds to AudioService for playback and to AudioCacheService for downloads. It
 * keeps the on-screen controls (play/pause, seek bar, times, title, shuffle and repeat icons) in
 * step with the service through local broadcasts. The track list is either built at once from the
 * resources or, when it is expandable, loaded, expanded and saved by a separate playlist manager
 * service whose broadcasts PlaylistManagerReceiver handles. Because the list and the bound service
 * arrive in either order, autoPlayTrack and needsRefresh hold pending playback until both exist.
 * Context-menu actions set ringtones through a chain of permission steps, share tracks, fetch
 * track info in background tasks shown in dialogs 3 and 2, and drive cache downloads. onStart
 * binds and registers receivers, and onStop undoes each of those steps.
 */
package com.mivorio.dev873048.app1064954;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1599571397_6be1cd8ab1
        extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * One static helper serves every instance of this screen; it is used only by isParentReachable
     * with the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    private View trackInfoView;
    /**
     * The trackInfo* strings below are what dialog 2 shows. They are written to and read back from
     * instance state so the dialog can be rebuilt after recreation, and onPrepareDialog reapplies
     * trackInfoScrollY to the description scroll view.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set while a track-info fetch is pending for dialog 3 and cleared when the result is shown or
     * the fetch is cancelled. When it is non-null, onSaveInstanceState stores it under
     * "GettingTrackInfo", and onCreate then treats a dialog as showing.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch. It is cancelled with interruption in onDestroy and when the user cancels
     * the progress dialog.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the uri of the last live stream whose info fetch reported onError. It is volatile
     * because that callback writes it, and isNewHtml compares new uris against it so the same
     * failing uri is not fetched again.
     */
    volatile String lastBadHtml;
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * The list this screen shows and edits. PlaylistManagerReceiver replaces it after a load or
     * expand, and audioConnection may swap it for the service's own instance when the two match.
     */
    private Playlist           playlist;
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing, so it
     * can be saved and restored with instance state.
     */
    private String             statusText;
    private PlayerType         playerType = PlayerType.STREAM;

    private ImageButton                playButton;
    private ImageButton                pauseButton;
    private CacheBinding               cacheListener;


    protected RecyclerView      trackList;
    protected LinearLayoutManager listLayoutManager;

    /**
     * Null until the options menu is built, or when the refresh item was removed;
     * startRefreshAnimation falls back to progressActive in that case.
     */
    private MenuItem         refreshMenuItem;

    private LocalBroadcastManager broadcastManager;

    private TextView      currentTimeView;
    private TextView      totalTimeView;
    private TextView      trackTitleView;
    private SeekBar       seekBar;
    private Toast         toast            = null;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Default icon and text tints. applyToolbarColors overwrites both, and the shuffle and repeat
     * icon updates read them, so the colors must be applied before those icons are refreshed to
     * get matching tints.
     */
    private int           primaryColor     = 0xDFFFFFFF;
    private int           secondaryColor   = 0xDFFFFFFF;
    private boolean playlistExpandable;

    /**
     * serviceBound becomes true only in onServiceConnected. bindPending marks a bindService call
     * still waiting for its connection. Together they keep onStart from binding twice and let
     * onStop unbind even before the connection arrives.
     */
    private boolean serviceBound         = false;
    private boolean cacheBound;
    private boolean bindPending          = false;
    /**
     * Set when the framework asks to retain a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that the refresh animation was requested while no refresh menu item existed yet.
     * onCreateOptionsMenu replays it, and it survives recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean progressActive;
    /**
     * When true and no autoPlayTrack is pending, the first moment both the list and the service
     * exist starts track 0 (see audioConnection and refreshList).
     */
    private boolean needsRefresh;
    /**
     * Decides whether the refresh menu item is kept. It is true for expandable lists and is saved
     * with instance state.
     */
    private boolean needsRefreshAction;
    boolean        showingTrackInfo;

    /**
     * These flags gate the matching context-menu entries and are checked again when an entry is
     * chosen.
     */
    private boolean ringtoneAllowed      = true;
    private boolean notificationAllowed  = true;
    private boolean alarmAllowed         = true;

    private boolean shareAllowed         = true;
    private boolean shareActionEnabled   = true;
    private boolean titleBlinkVisible    = false;
    /**
     * A value of -1 means not yet set; onCreate fills it from AppInfo.getAppId, and it is passed
     * to AppInfo.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;
    /**
     * On each tick the runnable flips the current-time view between visible and invisible, so the
     * time blinks while playback is paused. The null check covers ticks that arrive before the
     * view has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Created on the thread that builds the activity, so every runnable posted to it runs there.
     */
    private final android.os.Handler handler = new android.os.Handler();
    private       int                toolbarColor;
    private       int                displayRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * used once by audioConnection or refreshList and then reset to -1.
     */
    private       int                autoPlayTrack   = -1;

    private       SetRingtoneReceiver ringtoneReceiver;
    private       PlaylistManagerReceiver playlistReceiver;

    /**
     * On connect it takes the service from the binder's serviceRef, selects the current cache file
     * and merges this screen's own cache file into it. Disconnecting clears cacheBound and
     * cacheListener.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // get the service object
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through serviceRef, so get() yields the live instance
            // while the service runs.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audioplayer_1599571397_6be1cd8ab1_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheListener = null;
        }
    };
    /**
     * Once the audio service connects, this callback refreshes the controls, aligns the service's
     * list with this screen's list, and then runs any pending playback request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // get the service object
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs first so the seek bar, times, title and buttons show the service's current
            // state before anything is started.
            updateSeekBar();

            // Restores the paused-state blink when the service is paused on this list.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // A service with no tracks receives this screen's list, starting from position 0
                // and without resuming.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                } else {
                    // When the service already holds an equivalent list, this screen adopts the
                    // service's instance, so cursor moves made by the service show in the adapter,
                    // which is switched to the same list.
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // A pending autoPlayTrack takes priority over needsRefresh. Both flags are cleared
                // here so refreshList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsRefresh = false;
                } else if (needsRefresh) {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }
            // The icons are updated after binding because getShuffleMode and getRepeatMode can
            // fall back to the service when no preference or playlist supplies the mode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Reads the service position, shows it on the seek bar and as text, and posts itself again
     * after 1000 ms while the service is playing. The loop ends once playback stops or once
     * seekBar is null; onStop sets it to null. A position of -1 shows as "0:00".
     */
    private Runnable  progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService == null || seekBar == null) {
                return;
            }
            int pos = audioService.getCurrentPosition();

            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // Update progress every second
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds share text as "title (artist, album, year)", leaving out missing parts and brackets,
     * then appends the uri when the item reports a shareable one. For example, title "Song",
     * artist "A" and year "1999" give "Song (A, 1999)". An item without a title falls back to its
     * bare uri. The text is wrapped in the listening_to string, and an empty result returns "" so
     * callers can use their own fallback.
     */
    private String describeTrack(AudioItem trackItem) {
        String trackText = "";

        if (trackItem != null) {
            String trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist    = trackItem.artist;
                String album    = trackItem.album;
                String year     = trackItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum  = album  != null && album.length() > 0;
                boolean hasYear   = year   != null && year.length() > 0;

                trackText = trackTitle;

                if (hasArtist || hasAlbum || hasYear) {
                    trackText += " (";

                    if (hasArtist) {
                        trackText += artist;
                        if (hasAlbum) {
                            trackText += ", " + album;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackText += album;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }

                if (trackItem.hasShareableUri()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += trackItem.uri;
                }
            } else {
                String uri = trackItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = trackItem.uri;
                }
            }
        }

        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }

    /**
     * The request being carried across the permission dialog or the system settings screen. The
     * code is 1, 2 or 3 (ringtone, notification, alarm), and -1 in both fields means nothing is
     * pending.
     */
    private int     pendingRequestCode = -1;
    private int     pendingTrackIndex = -1;

    /**
     * Runs only once storage write permission is held. Without it, the method shows a rationale
     * dialog or requests the permission directly and returns. The type doubles as the permission
     * request code, so onRequestPermissionsResult can map the answer back to the ringtone kind and
     * reuse pendingTrackIndex.
     */
    private void setRingtoneWithPermission(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still equals the type here, so the request
                                // code matches the direct request in the else branch.
                                ActivityCompat.requestPermissions(Audioplayer_1599571397_6be1cd8ab1.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        }
        // Codes 1, 2 and 3 select the RingtoneManager type, and any other code does nothing.
        switch (type) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The request is complete, so the pending state is cleared; otherwise a later
        // onActivityResult could replay it.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the playlist manager service to load this screen's JSON playlist file. The age limit
     * travels in the MAX_AGE_MILLISECS extra, and the outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599571397_6be1cd8ab1.PlaylistManager.action.LOAD", null, this, Audioplayer_1599571397_6be1cd8ab1_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audioplayer_1599571397_6be1cd8ab1_playlist.json");
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Track info callbacks may arrive from a task. Posting to the handler keeps all dialog and
     * field work on the thread that created the activity.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Cleared on the calling thread before posting, so the fetch is no longer recorded as
        // pending if state is saved before the runnable runs.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops the progress dialog so the next fetch builds a fresh one.
                    removeDialog(3);
                    String builder;
                    // empty() is compared by reference, so only that shared empty instance counts
                    // as "no stream info".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        // When the stream reports a title, it follows the track title after a
                        // blank line; otherwise only the track title is shown.
                        trackInfoTitle = info.getStreamTitle().length() > 0
                                ? item.title + eol + eol + info.getStreamTitle()
                                : item.title;
                        // Builds one line each for online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, joined with the platform line
                        // separator.
                        builder = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + eol
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        builder = "";
                    }
                    trackInfoShoutcast = builder;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for every fetch result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts the description at the top; restoring a saved offset
                    // happens only through onCreate.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Installs a freshly loaded list into the service while keeping the service on the track it is
     * already on. If the service holds a different list that does not match, the method returns
     * without changes. Example: the service is on uri X, which is index 5 in the new list, so the
     * new list's cursor moves to 5 before the swap. With no service list, the new list is
     * installed as is.
     */
    private void applyPlaylistFromService(final Playlist filteredList) {
        if (audioService == null || filteredList == null) {
            return;
        }
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.checkState();
            if (!serviceList.isEqualTo(playlist)) {
                if (!serviceList.matches(filteredList)) {
                    return;
                }
                // Move the loaded list's cursor to the track the service is on
                int currentIndex = serviceList.getCurrentIndex();
                // The service list's own cursor is trusted only if it points at the item the
                // service reports as current. Otherwise the item is looked up in the new list,
                // first as an item and then by its uri.
                if (currentIndex == -1 || !AudioItem.same(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        currentIndex = filteredList.indexOf(current);
                        if (currentIndex == -1) {
                            currentIndex = filteredList.indexOf(current.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                // A failed lookup (-1) leaves the new list's cursor unchanged.
                if (filteredList.isValidIndex(currentIndex)) {
                    filteredList.setCurrentIndex(currentIndex);
                }
            }
            // The playback state is copied even when the lists are equal, so saveListPosition
            // stores the live state.
            filteredList.playerState = audioService.getState();
        }
        audioService.setPlaylist(filteredList);
        audioService.startPosition = 0;
    }

    /**
     * Reuses one Toast, updating its text before each show. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Passing -1 takes the primary tint from the icon color of the theme's toolbar style; any
     * other value is used as the primary tint directly. If that attribute is missing, the primary
     * tint keeps its previous value. The secondary tint is derived from the theme and the primary
     * tint, or equals the primary when the attribute is missing. Transport buttons, title and
     * times get the primary tint, and the shuffle and repeat indicators get the secondary tint.
     */
    private void applyToolbarColors(final int color) {
        if (color == -1) {
            int primaryId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (primaryId != 0) {
                primaryColor = ThemeUtils.getIconColor(ThemeUtils.resolveStyle(this, primaryId));
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int secondaryId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (secondaryId != 0) {
            secondaryColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.resolveStyle(this, secondaryId), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView fadeView = (ImageView) findViewById(R.id.indicator_repeat);
        if (fadeView != null) {
            fadeView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order: storage mounted, a playlist present, a valid index, not a live stream, and
     * for the ringtone type a phone present. Each failure shows a long toast and starts nothing.
     * On success, SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtone(int index, int mode) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(mode)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhone() && mode == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_TYPE", mode);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(mode)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and caches it; nothing is shown if the layout lacks it.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Moves the list cursor first, so the position is kept even when playback cannot start. It
     * returns if the adapter has no item at that position or the service is not bound yet.
     * Otherwise it pushes the list into the service and sends the play action with TRACK_INDEX.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
        AudioItem        item    = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setResumeOnStart(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", position);
        startService(intent);

        // Dropping the cached title view makes updateSeekBar treat the title as stale and reload
        // it from the service's now-playing text.
        trackTitleView = null;

        // If not bound yet, it binds with the same play intent; bindPending makes onStop unbind
        // even if the connection never arrives.
        if (!serviceBound) {
            bindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Looks the view up lazily and caches it; stopTitleBlink depends on this cached reference.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private static String getEventName() {
        // Lower-casing "Audio" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts. Any other mode
     * throws IllegalArgumentException; the callers pass only these three types.
     */
    private String getRingtoneTypeName(int mode) {
        int nameId;

        switch (mode) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + mode);
        }
        return getString(nameId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text survives for saving
     * and for later comparisons against the no_track placeholder.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The SAVE intent carries only the file name, so the list is placed in the manager's static
     * current-playlist slot before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599571397_6be1cd8ab1.PlaylistManager.action.SAVE", null, this, Audioplayer_1599571397_6be1cd8ab1_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audioplayer_1599571397_6be1cd8ab1_playlist.json");
        Audioplayer_1599571397_6be1cd8ab1_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an expander carrying this screen's name, current modes and class
     * name, then sends the four resource array ids so the manager can rebuild the list and save it
     * afterwards. The result arrives as PLAYLIST_EXPANDED. The refresh animation started here
     * stops on that broadcast or on an ERROR_EXPANDING error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599571397_6be1cd8ab1.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1599571397_6be1cd8ab1_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audioplayer_1599571397_6be1cd8ab1/playlist_22";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Audioplayer_1599571397_6be1cd8ab1_PlaylistManager.setCurrentPlaylist(builder.build());
        // Set up the parameters for expanding the playlist
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1599571397_6be1cd8ab1_track_files);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1599571397_6be1cd8ab1_track_titles);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1599571397_6be1cd8ab1_track_descriptions);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1599571397_6be1cd8ab1_track_types);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audioplayer_1599571397_6be1cd8ab1_playlist.json");
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise only swaps in the current list, then restores
     * the saved scroll position. After that it runs any pending playback. Playback starts only if
     * the service is stopped, or is paused on a different list, so a track already playing from
     * this list is not restarted. autoPlayTrack is cleared whether or not playback started.
     */
    private void refreshList() {
        if (trackList == null) {
            return;
        }
        RecyclerView.Adapter trackAdapter = trackList.getAdapter();
        if (trackAdapter == null) {
            trackList.setAdapter(
                    new TrackListAdapter(
                            this, this, this, playlist,
                            R.layout.audio_list_row_audioplayer_1599571397_6be1cd8ab1));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) trackAdapter;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean bSame = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !bSame)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (!needsRefresh) {
            return;
        } else {
            boolean bSame = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !bSame)) {
                playTrackAt(0);
            }
        }
        needsRefresh = false;
    }

    /**
     * A named preferences file holds the shuffle and repeat modes. It is separate from the
     * activity-private preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev873048.app1064954.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of precedence: the saved preference (which defaults to OFF when unset), then the
     * playlist, then the service, then OFF. Because the saved value is non-null whenever the
     * preferences object exists, the later branches matter only when it is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode    mode  = getSavedRepeatMode();
        if (mode != null) {
            return mode;
        }
        if (playlist != null) {
            mode = playlist.repeatMode;
        } else if (audioService != null) {
            mode = audioService.getRepeatMode();
        } else {
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as both the preference default and the
     * final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode   mode = getSavedShuffleMode();
        if (mode != null) {
            return mode;
        }
        if (playlist != null) {
            mode = playlist.shuffleMode;
        } else if (audioService != null) {
            mode = audioService.getShuffleMode();
        } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Enum.valueOf throws if the stored string is not a constant name. setRepeatMode writes
     * name(), so values it writes always parse.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences    prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()))
                : null;

        return repeatMode;
    }

    /**
     * Reads "PLAYLIST_MODE", which setShuffleMode writes with name().
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences    prefs = getPrefs();
        Playlist.ShuffleMode mode = prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;

        return mode;
    }

    /**
     * Scrolls to the first index stored by saveListPosition, or 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0) and, when a list exists, its
     * player state and current index. commit() writes synchronously, so the values are on disk
     * before onPause returns.
     */
    private void saveListPosition() {
        if (listLayoutManager != null) {
            int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Most UI updates depend on this check; broadcasts and controls meant for another list's
        // playback are ignored or handled locally.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below Android M, writing system settings needs no runtime grant, so the result is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }
        return canWrite;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as having
     * one.
     */
    private boolean hasPhone() {
        boolean         hasPhone = true;
        TelephonyManager manager  = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }

    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * With a menu item present, the progress layout is shown as its action view and the pending
     * flag is cleared. Otherwise progressActive is set so onCreateOptionsMenu starts the animation
     * once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Clears the action view and the pending flag, so a recreated menu does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressActive = false;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing this
     * screen's list, so playback of another list still offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A null uri never counts as new; any other uri is new unless it equals the last failed one.
     */
    private boolean isNewHtml(final String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Stores the pending request, then asks the user. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult picks the request up there. Any
     * other button or a cancel clears the pending state.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev873048.app1064954"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the button id it
        // receives.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Both the activity list and the service list get the mode. The service list is reshuffled
     * only when isSameInstance says it does not match the activity list.
     */
    private void setShuffleMode(final Playlist.ShuffleMode newMode, final String msg) {
        // Shuffling happens only when switching to SHUFFLE; going back to SEQUENTIAL just changes
        // the mode field.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.isSameInstance(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        // The mode is stored under "PLAYLIST_MODE" for getSavedShuffleMode. A toast follows only
        // for a non-empty message; the menu path passes null.
        updateShuffleIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", newMode.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and dims the icon with the secondary tint. SHUFFLE keeps the
     * drawable and highlights it with the primary tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode newMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int     color;
            switch (newMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, and stores the name
     * under "REPEAT_MODE" for getSavedRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, final String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", newMode.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the plain repeat drawable in the secondary tint. ONE_TRACK shows the repeat-one
     * drawable in the primary tint. ALL_TRACKS shows the plain repeat drawable, and the filter set
     * after the switch leaves it in the primary tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode newMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int     color;
            switch (newMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R
                            .attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1599571397_6be1cd8ab1_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Cancels the running info fetch with interruption, stops the blink timer and drops the
     * service reference before the base teardown runs.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(final int index, final int swatch) {
        // An index of -1 leaves the controls' background as it is; any other index is used
        // directly as the background color.
        if (index != -1) {
            toolbarColor = index;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

        }
        // The swatch goes through applyToolbarColors, where -1 means the theme-derived tint.
        applyToolbarColors(swatch);
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the cache service gives for that name.
     */
    private boolean isCachedFile(String filename) {
        boolean isCached;

        isCached = cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getItemPath(filename)).exists();

        return isCached;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);

    }

    /**
     * Sets up the toolbar, the controls and the list, restores dialog and title state, and then
     * decides how the playlist is obtained.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1599571397_6be1cd8ab1_activity_title);

        // The stub is given the controls layout before inflation; with NO_ID the inflated root
        // keeps the id from its own layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();

            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Every transport and indicator button routes to onClick, which tells them apart by view
        // id.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        View buttonView = (ImageButton) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        buttonView = (ImageButton) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        buttonView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout when the adapter contents change.
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppId(this);
        }

        boolean showingDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // showingDialog becomes true if the info dialog was open or a fetch was pending; in
            // that case the playlist load below uses a maximum age of 0 instead of 86400000 ms (24
            // hours).
            showingDialog = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on first creation, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsRefresh = false;
        // When the manager is idle, an expandable list is loaded from its JSON file through the
        // manager. A non-expandable list is built right away from the four resource arrays and
        // shown.
        if (!Audioplayer_1599571397_6be1cd8ab1_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable
                    (this,
                            R.array.Audioplayer_1599571397_6be1cd8ab1_track_types,
                            R.array.Audioplayer_1599571397_6be1cd8ab1_track_files
                    );
            if (playlistExpandable) {
                needsRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !showingDialog ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audioplayer_1599571397_6be1cd8ab1/playlist_22";
                builder = builder
                        .loadTracks
                                (this,
                                        R.array.Audioplayer_1599571397_6be1cd8ab1_track_files,
                                        R.array.Audioplayer_1599571397_6be1cd8ab1_track_titles,
                                        R.array.Audioplayer_1599571397_6be1cd8ab1_track_descriptions,
                                        R.array.Audioplayer_1599571397_6be1cd8ab1_track_types
                                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // A load is already running, so no second one is started. On a fresh start the
            // expandable flags are computed here, and a running expansion gets its refresh
            // animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1599571397_6be1cd8ab1_track_types,
                        R.array.Audioplayer_1599571397_6be1cd8ab1_track_files
                );
                needsRefreshAction = playlistExpandable;
            }

            if (Audioplayer_1599571397_6be1cd8ab1_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Theme-derived tints are applied until onToolbarSwatchReady supplies a color.
        applyToolbarColors(-1);

    }

    /**
     * Dialog 2 shows track info and keeps its inflated view in trackInfoView for onPrepareDialog;
     * OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog.
     * Cancelling it cancels the fetch and removes the dialog, so the next request builds a fresh
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            break;

            case 3: {
                ProgressDialog prog = new ProgressDialog(this);
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = prog;
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each of the artist, album, year, stream and description sections shows its
                // heading, divider and text only when its string is non-empty; otherwise all three
                // views are hidden. The title falls back to the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out; an earlier scrollTo could be clamped to the
                                // old height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                // Preparing dialog 3 starts the fetch for trackInfoItem. Every path ends in
                // showTrackInfo, which removes this dialog and opens dialog 2.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live item whose uri equals the last one recorded through onError is
                        // not fetched again; the info dialog opens with empty stream info.
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            RemoteInfoTask infoTask = new RemoteInfoTask(new Downloader.ResultListener() {
                                @Override
                                public void onResult(final ShoutcastInfo metadata) {
                                    Audioplayer_1599571397_6be1cd8ab1.this.showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // Records the failing uri so the next request for this stream
                                    // skips the network and shows empty stream info.
                                    lastBadHtml = item.uri;
                                    Audioplayer_1599571397_6be1cd8ab1.this.showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoTask.TrackInfoListener presenter =
                                new TrackInfoTask.TrackInfoListener() {
                                    @Override
                                    public void onTaskComplete(final String html, final ShoutcastInfo metadata,
                                                              boolean success, boolean cancelled) {
                                        Audioplayer_1599571397_6be1cd8ab1.this.showTrackInfo(item, metadata);
                                    }
                                };

                        // Asset items are read through a file descriptor from the APK assets. Any
                        // other item is fetched remotely by its uri.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(presenter);
                            trackInfoTask = assetTask;
                            try {
                                String file = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder gives "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask metadataTask = new RemoteMetadataTask(presenter);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the dialog is removed through a post, after the
                    // current prepare call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * Saves an expandable list unless a save is already running, then cancels the sync task,
     * unbinds if bound or pending, and unregisters the three receivers. Nulling seekBar ends the
     * progressUpdater loop, and nulling trackTitleView forces the title to be looked up again on
     * the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1599571397_6be1cd8ab1_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Mirrors onStop: it reads the player type, binds with the START action unless already bound
     * or pending, registers receivers for service, ringtone and playlist-manager broadcasts, and
     * refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev873048.app1064954.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev873048.app1064954.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev873048.app1064954.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev873048.app1064954.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev873048.app1064954.Audioplayer_1599571397_6be1cd8ab1.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571397_6be1cd8ab1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571397_6be1cd8ab1.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571397_6be1cd8ab1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571397_6be1cd8ab1.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share item is pinned to the toolbar with its own icon;
        // otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists, and a pending animation request is
        // replayed now that the item exists.
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes; any repeat
        // mode other than ONE_TRACK or ALL_TRACKS checks "off".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                item = sub.findItem(getShuffleMode()
                                == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on
                );
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that set done are consumed here. The shuffle items leave it false, so the base
        // class also receives them, and the repeat items count as handled only when a playlist
        // exists.
        boolean done    = false;

        switch (item.getItemId()) {

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                done = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                done = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // once the expanded list arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();

                getActivityTitleForAnalytics();
                done = true;
                break;

            // Share text precedence: when the service is prepared, its now-playing text (unless it
            // is the no_track placeholder) plus the current item's shareable uri; otherwise the
            // playlist's current item through describeTrack; and if both are empty, the app name.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.uri;

                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                done = true;
            }
            break;

            default:
                break;
        }
        return done || super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending fetch item is saved only while a fetch runs; onCreate uses its presence to
        // shorten the playlist load age.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, because trackInfoScrollY is only
        // updated at save time.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from setRingtoneWithPermission and reuse the track index stored when
        // the request was made.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending state is cleared for every request code, including ones passed to the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write-settings screen. If the grant is now present, the stored
        // request continues into the storage-permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists, an EXPANDED manager status triggers a fresh expansion, and a SAVED
        // status reloads the file with a 24-hour (86400000 ms) age limit.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audioplayer_1599571397_6be1cd8ab1_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here means the scroll position, player state and current track are stored
        // whenever the screen leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is retaining an instance across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same container used in onCreate.
        AdHelper.loadBanner(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void startTitleBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Looks the seek bar up again on every call, since onStop drops it. While the service plays
     * this list, the bar is enabled; when the service is prepared, the maximum is set to the
     * duration, the position and total time are shown, and the one-second updater starts if
     * playing. In every other case the controls are reset to "0:00", the no_track title and the
     * play button, the blink stops and the list is redrawn.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is reloaded from the service only when the view was dropped,
                    // nothing has been shown yet, or the placeholder is showing, so error text
                    // from broadcasts is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {

                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {

                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = audioService.getDuration();
                    setTotalTimeText(dur != -1 ? TimeFormatter.format(dur) : "0:00");
                    if (audioService.isPlaying()) {
                        // Update progress every second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service is playing this
                        // list; the time text still follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs only once the time view has been looked up, and leaves it visible so a paused blink
     * never ends with the time hidden.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, int position) {
        // Entries use the action as the group id and the track position as the item id. Track info
        // is offered only for a non-null item, and the ringtone entry also requires a phone.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play pushes this screen's list into the service and starts at the list cursor, or at 0
        // without a list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service when it plays this list. Otherwise they
            // only move the local cursor and redraw the rows, without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items use the group id as the action and the item id as the track position.
        // Group 6 opens track info, 1 to 4 match onCreateTrackContextMenu, and 11 to 19 are
        // cache and playback actions.
        int itemId = item.getItemId();
        // An item id of -1 carries no track position, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Storing the item and showing dialog 3 starts the fetch in onPrepareDialog.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    trackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // The write-settings grant is checked first, then setRingtoneWithPermission checks the
            // storage permission; either step may leave the request pending until a result
            // callback arrives.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    // The selected track is shared with describeTrack text, falling back to the
                    // app name when that text is empty; a missing item or list shows an error
                    // toast instead.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = describeTrack(selected);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor))
                                    : text;
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads a track and then plays it. The play intent carries the track index,
            // playlist id, manager prefix, title and a PendingIntent that reloads the playlist
            // file. Each PendingIntent gets a fresh request code because PendingIntents that
            // differ only in extras would otherwise be treated as the same one. The bound cache
            // service receives the play intent directly; without it, a DOWNLOAD intent with
            // AUTOPLAY is sent.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentList = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev873048.app1064954.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1599571397_6be1cd8ab1_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1599571397_6be1cd8ab1_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1599571397_6be1cd8ab1_playlist.json");
                        playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPending != null) {
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true, playPending);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY_INTENT", playPending);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            // This break skips the error toast; the toast is reached only when
                            // PendingIntent.getService returns null.
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Downloads a track without playing it; this applies only to downloadable items that
            // are not live streams.
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            // Both actions start playback at the chosen position.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service is playing this list and the chosen row is
            // its current track.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // On the current track of this list it rewinds to 0 and resets the cached size. On any
            // other track only the cached size is reset, which needs the cache service. The rows
            // are redrawn when either change happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or with a DELETE intent when the
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteItem(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Brings cache entries in line with files on disk and with playback state, in the background.
     * It returns true when any entry changed, so onPostExecute redraws the list; it stops between
     * items once cancelled.
     */
    private class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        private Audioplayer_1599571397_6be1cd8ab1 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;

            // Without a playlist or a cache service there is nothing to compare, so the task
            // reports no change.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }

                return changed;
            }
            boolean wifiOnly = NetworkState.isAvailable();
            boolean connected = NetworkState.canDownload();
            String workUri;
            CacheItem item;

            // With no audio service only the cached flags are reconciled. A flagged entry is
            // unflagged when NetworkState.isAvailable() is false or its file is missing. A
            // DOWNLOADED, unflagged entry is flagged when that value is true and its file exists,
            // and is otherwise reset to NONE.
            if (activity.audioService == null) {
                int count = activity.playlist.size();
                for (int i = 0; i < count; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    workUri = audioItem.uri;
                    if (activity.cacheService.hasItem(workUri)) {
                        item = activity.cacheService.getItem(workUri);
                        if (item.cached) {
                            boolean clearFlag = !wifiOnly || !activity.isCachedFile(item.fileName);
                            if (clearFlag) {
                                activity.cacheService.setItemFlag(workUri, false);
                                changed = true;
                            }
                        } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean setFlag = wifiOnly && activity.isCachedFile(item.fileName);
                            if (setFlag) {
                                activity.cacheService.setItemFlag(workUri, true);
                            } else {
                                activity.cacheService.setItemStatus(workUri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            } else {
                boolean serviceIsActive = activity.playlist.matches(activity.audioService.getPlaylist());
                // When the service plays another list, AudioItem.none() stands in for the current
                // item so no row counts as current.
                AudioItem audioItem = serviceIsActive
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.none();
                int count = activity.playlist.size();
                for (int i = 0; i < count; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem workItem = activity.playlist.getItem(i);
                    if (workItem == null) {
                        continue;
                    }
                    workUri = workItem.uri;
                    boolean isCurrent = workItem.sameAs(audioItem);
                    if (activity.cacheService.hasItem(workUri)) {
                        item = activity.cacheService.getItem(workUri);
                        if (item.cached) {
                            boolean clearFlag = !wifiOnly || !activity.isCachedFile(item.fileName);
                            if (clearFlag) {
                                activity.cacheService.setItemFlag(workUri, false);
                                changed = true;
                            }
                        } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean setFlag = wifiOnly && activity.isCachedFile(item.fileName);
                            if (setFlag) {
                                activity.cacheService.setItemFlag(workUri, true);
                            } else {
                                activity.cacheService.setItemStatus(workUri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        CacheItem.CacheState state = item.state;
                        // QUEUED entries start downloading when NetworkState.canDownload() is true
                        // and the item is a downloadable non-live track. PLAYING or STREAMING
                        // entries that are not the service's current track become STOPPED.
                        if (connected && state == CacheItem.CacheState.QUEUED) {
                            if (workItem.isDownloadable()) {
                                if (!workItem.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(workItem.uri);
                                }
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING
                                || state == CacheItem.CacheState.STREAMING)
                                && (!serviceIsActive || !isCurrent)) {
                            activity.cacheService.setItemStatus(workUri, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // The current track's entry takes the service state: STREAMING or PLAYING
                    // while playing, PAUSED while paused, and unchanged otherwise.
                    if (serviceIsActive && isCurrent) {
                        CacheItem.CacheState newState;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                newState = CacheItem.CacheState.STREAMING;
                            } else {
                                newState = CacheItem.CacheState.PLAYING;
                            }
                            activity.cacheService.setItemStatus(workUri, newState);
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            newState = CacheItem.CacheState.PAUSED;
                            activity.cacheService.setItemStatus(workUri, newState);
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Skips the redraw after cancellation or when nothing changed.
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {}
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service plays this screen's
     * list. For STATE_CHANGED the STATE extra must be a PlaybackState name, because Enum.valueOf
     * throws on null or unknown names.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.STATE");
                intent.getIntExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Stopped resets the bar, time and buttons and stops the blink. A real title
                    // is cleared to empty, while the no_track placeholder stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        boolean blank = statusText != null && !statusText.equals(getString(R.string.no_track));
                        if (blank) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button and the new now-playing text, with
                    // the time at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing calls updateSeekBar, which sets the duration and restarts the
                    // one-second updater.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and starts the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the row for the current track
                // reflects the new state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int pos = intent.getIntExtra("com.mivorio.dev873048.app1064954.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track placeholder. A stopped service that already
                // shows a real title gets a blank title instead of new text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev873048.app1064954.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev873048.app1064954.broadcast.ERROR".equals(action)) {
                // Error messages replace the title until the next title update.
                String error = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev873048.app1064954.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED adopt the manager's current
     * list, NOT_LOADED falls back to expanding from resources, and an ERROR with ERROR_EXPANDING
     * status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571397_6be1cd8ab1.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service has no list or its
                // list matched the old one, so the new list is then pushed into the service.
                boolean bSame = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // The modes are read before the swap, because the getters can fall back to the
                // current playlist; the new list inherits them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist filteredList = Audioplayer_1599571397_6be1cd8ab1_PlaylistManager.getCurrentPlaylist();
                if (filteredList != null) {
                    playlist = filteredList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistFromService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The adopted list is saved back through the manager right away.
                    savePlaylist();
                    if (bSame) {
                        // bSame can be true only when audioService is non-null, so this call is
                        // guarded.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The controls and the paused blink are refreshed against the new list, since
                    // isPlayingThisPlaylist now compares a different instance.
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTitleBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571397_6be1cd8ab1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571397_6be1cd8ab1.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same sequence as PLAYLIST_LOADED, except that the expanded list is not saved
                // here and the seek bar is not refreshed; the refresh animation is stopped at the
                // end.
                boolean bSame = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist filteredList = Audioplayer_1599571397_6be1cd8ab1_PlaylistManager.getCurrentPlaylist();
                if (filteredList != null) {
                    playlist = filteredList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistFromService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (bSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev873048.app1064954.Audioplayer_1599571397_6be1cd8ab1.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev873048.app1064954.Audioplayer_1599571397_6be1cd8ab1.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name for valueOf; a missing extra
                // skips the switch.
                String status = intent.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
