/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause, previous, next, a seek bar and shuffle and repeat indicators.
 * The playlist is either built at once from resource arrays or loaded and expanded by the
 * PlaylistManager service, which hands results back through a static setLoadedPlaylist and
 * getLoadedPlaylist pair and announces them with local broadcasts. Service state changes also come
 * back as local broadcasts, and AudioServiceReceiver turns them into title, seek bar and button
 * updates. Context-menu actions share a track, show a track-info dialog filled by background
 * tasks, manage cached downloads through AudioCacheService, or set a track as a system sound after
 * the write-settings and storage permission steps. Shuffle and repeat modes are stored in
 * SharedPreferences and read from there before the playlist or the service, and binding and
 * receiver registration happen in onStart and are undone in onStop.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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

/**
 * Main activity for selecting and playing the tracks of an audio playlist.
 */
public class Audioplayer_1599571563_37dff7f597 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.ItemClickListener,
        TrackListAdapter.ContextMenuListener {

    private static boolean sFirstRun = true;

    /**
     * One helper shared by every instance; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Last toolbar swatch color, applied to the music_controls background in onToolbarSwatchReady;
     * -1 swatches leave it unchanged.
     */
    private int controlsBackgroundColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is not found. Several
     * checks compare it with the no_track string to decide whether the title may be replaced, and
     * it is saved as StatusText.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and cleared in onDestroy; nearly every control path
     * checks it for null before using the service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared only by cacheConnection's callbacks.
     */
    private boolean cacheServiceBound;
    /**
     * When this is null, the download and delete context actions fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache entries; cancelled and cleared in onStop so it stops
     * touching the activity after it leaves the screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Layout of dialog 2, created in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info scroll view, saved across recreation and set back to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of dialog 2; onPrepareDialog hides any section whose
     * string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching. It is saved under GettingTrackInfo, so a recreated
     * activity reopens the fetch, and cleared once results arrive or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the uri of the last live stream whose RemoteInfoTask reported failure, or an empty
     * string after a success. It is volatile because the task callback writes it and isNewHtml
     * reads it, and the two need not run on one thread.
     */
    volatile String lastBad7Html;
    /**
     * True when the resource arrays call for the PlaylistManager path; it decides whether onStop
     * saves the playlist and onRestart reloads it.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, track 0 plays once both the service and the playlist are available; refreshAdapter
     * and the service connection consume it.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options-menu refresh item, or null before the menu exists or when the refresh entry was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
     * shows the spinner once the item is found. Saved as StartProgressWhenActionReady.
     */
    private boolean refreshing;
    /**
     * Whether the refresh entry is kept in the options menu at all.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen; its OK button and cancel clear it, and it is
     * saved so the dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. When it matches the service's playlist the activity may adopt the
     * service's instance, so both then share one current index and mode.
     */
    private Playlist playlist;
    private CacheBinding cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate resolves it with AppInfo.getAppId; share text uses it to look up the
     * app name.
     */
    int themeId = -1;
    /**
     * Together with pendingItemIndex, remembers a sound request across permission dialogs, the
     * settings screen and permission results. -1 means no request; types 1, 2 and 3 become sound
     * types 1, 2 and 4 in setAsSound.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the visible one instead of queueing
     * behind it.
     */
    private Toast statusToast = null;
    /**
     * Default until applyTheme computes the accent color from the toolbar theme or a swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Default until applyTheme computes it; shuffle and repeat indicators use it for their
     * inactive state.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound follows the connection callbacks, while serviceBindRequested stops onStart and
     * playTrack from calling bindService twice before the connection arrives. onStop unbinds when
     * either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * The allow flags gate the context-menu and options-menu sound and share entries; all start
     * true and nothing shown here changes them.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean allowShareMenu = true;
    /**
     * Toggled on each blink tick; it drives the visibility of the current-time view.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted to it from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh launch, or -1; it is consumed once by
     * the service connection or refreshAdapter.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callback for AudioService. On connection it reconciles the activity's playlist with
     * the service's, refreshes the controls and performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceRef read; the null checks below
            // cover a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The seek bar is refreshed first so title, times and buttons match the service before
            // the playlists are reconciled.
            updateSeekBar();
            // A paused service on this playlist makes the current time blink, as the Paused
            // broadcast would.
            if (audioService != null && isCurrentTrackPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // A non-empty service playlist that matches ours replaces ours, so both share one
            // instance and current index; an empty or absent service playlist is replaced by ours
            // instead. A non-empty service playlist that does not match is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // A zero start position and no resume make the next play start its track
                        // at the beginning.
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                }
                // An explicit track from the launch intent wins over the pending flag; each is
                // cleared after use so a later reconnection does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are refreshed last because getShuffleMode and getRepeatMode can fall back
            // to the service, which has just become available.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService; on connection it points the service at its cache
     * file and merges in the entries stored for this activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The current file is set before loadAndMerge so the merged entries go into that
            // file's data.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1599571563_37dff7f597_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The listener is dropped together with the connection.
            cacheListener = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, producing the blink
     * used while paused; showTrackTimeText and onDestroy stop it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time from the service, then reposts itself every 1000 ms
     * while the service reports playing, so it ends on its own when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position; the text then shows "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // updateSeekBar posts this runnable too, on the seek bar's own queue.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. With title "Song", artist "Band", album "LP" and year
     * "1999" the details read "Song (Band, LP, 1999)". Album and year alone give "Song (LP,
     * 1999)", and year alone gives "Song (1999)". A location, when present, is appended after one
     * space. An item without a title falls back to its location, and a null item gives empty
     * details. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one detail is present, so a bare title
                // stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The location is appended only for items that report a shareable uri, so local
                // files share their title alone.
                if (item.hasShareableUri()) {
                    itemText = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    itemText = title;
                }
            } else {
                // An untitled item falls back to its location; with neither, the result stays
                // empty and the method returns an empty string.
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    itemText = item.uri;
                }
            }
        }
        return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : "";
    }

    /**
     * Handles a sound request once WRITE_SETTINGS is available. The request is stored first;
     * without storage permission the method either explains and asks, or asks directly, and
     * returns, leaving onRequestPermissionsResult to finish. With permission it calls setAsSound
     * at once and clears the stored request.
     */
    private void requestRingtoneSave(int type, int index) {
        pendingRequestType = type;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says an explanation should be shown, a confirm dialog comes first
            // and the permission request waits for its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining drops the stored request so a later permission result
                                // does not act on it.
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the sound request type, which lets
                                // onRequestPermissionsResult map the answer back to the same
                                // action.
                                ActivityCompat.requestPermissions(Audioplayer_1599571563_37dff7f597.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog with back or a tap outside also drops the request.
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            // No explanation needed, request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            // The request stays stored; the permission callback reads pendingItemIndex when the
            // user answers.
            return;
        }
        // Types 1 and 2 pass through and type 3 becomes 4, the alarm sound in getSoundTypeName.
        switch (type) {
            case 1:
                setAsSound(index, 1);
                break;
            case 2:
                setAsSound(index, 2);
                break;
            case 3:
                setAsSound(index, 4);
                break;
            default:
                break;
        }
        // Cleared here because this path completed without any callback.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist, accepting it only within
     * the given age in milliseconds. The result arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second one makes PlaylistManagerReceiver expand the
     * playlist from resources. Callers pass 0 or 86400000, which is 24 hours.
     */
    private void loadPlaylist(long freshnessWindowMillis) {
        Intent intent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599571563_37dff7f597.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1599571563_37dff7f597_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME",
                "Audioplayer_1599571563_37dff7f597_playlist.json");
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessWindowMillis);
        startService(intent);
    }

    /**
     * Called from info-task callbacks, which may run off the UI thread. The task state is cleared
     * at once, and the dialog work is posted to the handler: close progress dialog 3, fill the
     * fields, reset the scroll and show dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Its result is not used.
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the track-info fields for a live stream. Stream metadata, when present, goes into the
     * title and the shoutcast text, and artist, album and year are blanked so the dialog hides
     * those sections.
     */
    private void setStreamTrackInfo(AudioItem item, ShoutcastInfo info) {
        String infoStr;
        // The comparison is by identity, so only the shared empty instance counts as no info.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            // A stream title is added below the item title after a blank line: item "Radio" with
            // stream title "News" gives "Radio", an empty line, then "News".
            trackInfoTitle = (info.getStreamTitle().length() > 0)
                    ? item.title + lineSep + lineSep + info.getStreamTitle()
                    : item.title;
            // A non-zero status reads as online; the listener counts and bitrate follow, one per
            // line.
            infoStr = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    lineSep + getString(R.string.metadata_max_listeners, info.maxListeners) +
                    lineSep + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            infoStr = "";
        }
        trackInfoShoutcast = infoStr;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary color, and SHUFFLE keeps the current icon
     * and uses the accent color. Any other value gets the shuffle icon in the secondary color and
     * returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local list is shuffled first. The service's list is shuffled only when isSameInstance says it
     * differs from ours, so one list is not shuffled twice. The mode is stored under PLAYLIST_MODE
     * with commit, which writes synchronously. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list is only read here, and the shuffle flag is copied to it even when it
        // is our own instance.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Stored with mode.name(), which loadShufflePref turns back into the enum with valueOf.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * accent color, and ALL_TRACKS the repeat icon in the accent color. Any other value gets the
     * repeat icon in the secondary color and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service through its setter and on the local playlist, updates the
     * indicator, stores the mode name under REPEAT_MODE with a synchronous commit and shows the
     * message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; the cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener canceler) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(canceler).create().show();
    }

    /**
     * Swaps play and pause buttons. The pause button shows only when the argument is true and this
     * playlist matches the service's; otherwise the play button shows. The views are looked up
     * once and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean paused = playing && isCurrentTrackPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (paused) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (paused) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    // True when the cache service knows the file for this path and it exists on disk.
    private static boolean hasCachedFile(Audioplayer_1599571563_37dff7f597 activity, String path) {
        // Static so CacheSyncTask can call it with its activity field; any null or empty path
        // gives false before the file system is touched.
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(activity.audioCacheService.getItemPath(path)).exists();
    }

    /**
     * True for any non-null location other than the one stored after the last failed stream fetch,
     * so dialog 3 does not fetch that stream again and shows empty info instead.
     */
    private boolean isNewHtml(String location) {
        return location != null && !location.equals(lastBad7Html);
    }

    /**
     * Asks the user, in a confirm dialog, to grant WRITE_SETTINGS. OK opens the system settings
     * screen for this package with request code 50, and onActivityResult rechecks the permission
     * and goes on to requestRingtoneSave. Cancel or dismissal drops the stored request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestType = type;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev873048.app1064954"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track where possible.
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the index is merged.
                Playlist.checkState();
                // When the service still holds a list equal to the activity's old one, the index
                // step is skipped. Otherwise a new list that does not match the service's returns
                // early, and the service keeps its own unrelated list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused only while it still points at the service's
                    // current item. Otherwise the item is looked up in the new list, first with
                    // indexOf and then by location, giving -1 when it is not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so later saves and checks see
                // it.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service has no playlist at all, so the new list is handed over
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String statusText) {
        if (statusText != null && statusText.length() > 0) {
            // Built once with empty text and reused afterwards.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(statusText);
                statusToast.show();
            }
        }
    }

    /**
     * Applies theme colors to the music controls. -1 derives the accent from the toolbar theme's
     * icon color; if the theme attribute is absent, the accent keeps its previous value. The
     * secondary color defaults to the accent and is refined from the toolbar theme when present.
     */
    private void applyTheme(int newColor) {
        if (newColor == -1) {
            int colorAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (colorAttr != 0) {
                newColor = ThemeUtils.getIconColor(ThemeUtils.resolveStyle(this, colorAttr));
                accentColor = newColor;
            }
        } else {
            accentColor = newColor;
        }

        // The secondary color starts equal to the accent so it has a value when the toolbar theme
        // attribute is absent.
        secondaryColor = accentColor;
        int colorAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (colorAttr != 0) {
            secondaryColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.resolveStyle(this, colorAttr), accentColor);
        }

        // Play, pause, prev, next, title and both time texts take the accent color; the shuffle
        // and repeat indicators take the secondary color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Sets a playlist item as ringtone (1), notification sound (2) or alarm sound (4). The checks
     * run in order: external storage mounted, a playlist, a valid index and item, not a live
     * stream, and for ringtones a phone radio. Each failure shows a long toast and stops; success
     * starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves the item null and leads to the could-not-get-item toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // set on any device.
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // getSoundTypeName throws for types other than 1, 2 and 4; every caller shown passes one
        // of these.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the total-time view once and caches it; the text is dropped when the view is
     * absent.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Plays a track by index. The local current index moves first; the item is taken from the
     * adapter, and without both an item and a service nothing else happens. Otherwise the playlist
     * goes to the service with a zero start position and a play intent carrying TRACK_INDEX starts
     * it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar reload the title from
            // the service.
            titleView = null;
            // When not yet bound, the same intent is used to bind, and the connection callback
            // refreshes the seek bar once the service arrives.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Records the text in statusText before touching the view, so it is saved even when the title
     * view cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The expander's result is handed over through setLoadedPlaylist, not the intent, and must be
     * set before startService. Modes come from the stored preferences. The refresh indicator stays
     * on until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599571563_37dff7f597.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1599571563_37dff7f597_PlaylistManager.class);
        // The expander only carries the playlist's name, source, stored modes and activity class;
        // the PlaylistManager reads the tracks from the resource arrays passed as extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audioplayer_1599571563_37dff7f597/playlist_25";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audioplayer_1599571563_37dff7f597_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1599571563_37dff7f597_track_files);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1599571563_37dff7f597_track_titles);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1599571563_37dff7f597_track_descriptions);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1599571563_37dff7f597_track_types);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME",
                "Audioplayer_1599571563_37dff7f597_playlist.json");
        // The manager saves the result itself, so PLAYLIST_EXPANDED handling does not save it
        // again.
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Connects the playlist to the list and handles auto-play. The adapter is created once with
     * this activity as click and context-menu listener, and later calls only swap its playlist.
     * The saved scroll position is restored, then a pending auto-play runs if a service is
     * present.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1599571563_37dff7f597));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // An explicit track plays only when the service is stopped, or paused on a different
            // playlist. Example: track 2 with the service paused on this same playlist plays
            // nothing, yet the index is still cleared.
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an explicit track or the pending flag nothing more is done, and the flag
                // stays false.
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
            }
            // Both auto-play branches end here, so the flag never outlives one pass with a service
            // and playlist present.
            autoPlayPending = false;
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE. This shared file holds PLAYLIST_MODE and REPEAT_MODE, apart from the
     * activity-private preferences used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev873048.app1064954.AudioActivity", 0);
    }

    /**
     * The stored preference wins. loadRepeatPref defaults to OFF when the key is absent, so the
     * playlist and service fallbacks only apply when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored preference, which defaults to SEQUENTIAL, then the
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode constant;
     * setRepeatMode writes mode.name(), which always parses.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
     * constant; setShuffleMode writes mode.name().
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row stored under listIndex in the activity-private preferences, or to row 0
     * when nothing is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row, with -1 (no fully visible row) stored as 0, and
     * with a playlist also its player state and current index. commit writes synchronously, so the
     * values are on disk before onPause returns.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Finds and caches the seek bar if needed, moves it to 0 and shows "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True when the service is connected and this playlist matches the service's playlist; it does
     * not look at whether anything is playing.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23 the user must grant WRITE_SETTINGS in system settings; earlier versions
        // count as granted.
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null telephony manager counts as having telephony; only PHONE_TYPE_NONE means no phone
        // radio.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present the spinner layout is shown and nothing stays pending; without
     * it, refreshing records the request so onCreateOptionsMenu can show the spinner later.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        refreshing = pending;
    }

    /**
     * Removes the spinner if the item exists and clears any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshing = false;
    }

    /**
     * Rebuilds the playback controls from the service. When this playlist is the service's, the
     * bar is enabled, sized to the duration once prepared, the title, position and total time
     * refreshed, the progress updater scheduled while playing, and a seek listener attached.
     * Otherwise the bar is disabled and reset, the title shows no_track, blinking stops and the
     * list redraws.
     */
    private void updateSeekBar() {
        // Looked up on every call because onStop clears the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentTrackPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is reloaded from the service only when the cached title view was
                    // cleared, no status text exists, or it still shows no_track, so a title set
                    // by broadcasts is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String position;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        position = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        position = "0:00";
                    }
                    setCurrentTimeText(position);
                    int duration = audioService.getDuration();
                    // -1 means the duration is unknown and shows as "0:00".
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service; programmatic setProgress calls do not
                        // loop back into seekTo. The time text follows the drag even when this
                        // playlist is not playing.
                        if (fromUser && audioService != null) {
                            if (isCurrentTrackPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // No service, or a different playlist playing: every control returns to its idle
            // state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showTrackTimeText();
            // The list redraws so any row marked as playing is shown idle.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist goes to the manager through setLoadedPlaylist before the SAVE intent is
     * started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599571563_37dff7f597.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1599571563_37dff7f597_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME",
                "Audioplayer_1599571563_37dff7f597_playlist.json");
        Audioplayer_1599571563_37dff7f597_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        // Both modes come from the same resolution order as the menus and click handlers,
        // preferences first.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stops blinking and forces the current time visible, since a blink can stop while the view is
     * invisible.
     */
    private void showTrackTimeText() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTrackSelected(int index) {
        // Negative indexes, which the adapter may report for no row, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a track. Each entry's item id is the track index and its
     * group id picks the action in onContextItemSelected: 6 track info, 1 ringtone, 2 notification
     * sound, 3 alarm sound, 4 share. The ringtone entry also needs telephony, and an invalid index
     * adds no entries.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets the sound and share entries, under a generic header, but
                // no info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1599571563_37dff7f597_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The check is delegated to the shared helper with the "material" key.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. The permission is re-read
        // with canWriteSettings; the result code is not consulted.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Prompt for action only if permission is granted
                    if (pendingRequestType != -1 && pendingItemIndex != -1) {
                        // The stored request continues into the storage permission step, which may
                        // raise its own dialog.
                        requestRingtoneSave(pendingRequestType, pendingItemIndex);
                    }
                } else {
                    // Action can't be completed with missing permission
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the playlist to the service and starts the current
     * index, or 0 without a playlist; pause and stop send the service's actions. Prev and next go
     * through the service only when this playlist is the one it plays, and otherwise move the
     * local index and redraw. Shuffle toggles between two modes and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over before the play intent so the TRACK_INDEX refers
                    // to this list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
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
                // When this playlist is not the service's, prev and next only move the highlighted
                // index and play nothing.
                if (isCurrentTrackPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentTrackPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the click turns shuffle off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index set when the menu was built; -1 goes straight to
        // super.
        int index = menuItem.getItemId();
        if (index != -1) {
            int groupId = menuItem.getGroupId();
            // Group 6 opens progress dialog 3 with the chosen item, and onPrepareDialog starts the
            // fetch; the other groups are dispatched below.
            if (groupId != 6) {
                switch (groupId) {
                    // Sound groups 1 to 3 ask for WRITE_SETTINGS first when it is absent;
                    // requestRingtoneSave then handles storage permission and the actual setting.
                    case 1:
                        if (allowRingtone) {
                            if (canWriteSettings()) {
                                requestRingtoneSave(1, index);
                            } else {
                                requestWriteSettingsPermission(1, index);
                            }
                        }
                        break;
                    case 2:
                        if (allowNotificationSound) {
                            if (canWriteSettings()) {
                                requestRingtoneSave(2, index);
                            } else {
                                requestWriteSettingsPermission(2, index);
                            }
                        }
                        break;
                    case 3:
                        if (allowAlarmSound) {
                            if (canWriteSettings()) {
                                requestRingtoneSave(3, index);
                            } else {
                                requestWriteSettingsPermission(3, index);
                            }
                        }
                        break;
                    // Sharing uses buildNowPlayingText and falls back to a listening_to line
                    // naming the app when that text is empty.
                    case 4:
                        if (allowShare) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem current = playlist.getItem(index);
                                if (current != null) {
                                    String shareSong = buildNowPlayingText(current);
                                    String shareText = shareSong.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, themeId))
                                            : shareSong;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    // Group 11 downloads a track and plays it afterwards. A PendingIntent for the
                    // service's PLAY action carries the index, playlist id, manager prefix, title
                    // and a PendingIntent that reloads the playlist, and the cache service fires
                    // it when the download completes.
                    case 11:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next; equal intents with equal request codes would
                                // resolve to one PendingIntent and share its extras.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = item.title;
                                Intent playIntent = new Intent("com.mivorio.dev873048.app1064954.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audioplayer_1599571563_37dff7f597_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TITLE", title);
                                }
                                Intent loadIntent = Audioplayer_1599571563_37dff7f597_PlaylistManager.createLoadIntent(this,
                                        "Audioplayer_1599571563_37dff7f597_playlist.json");
                                playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null) {
                                    // With the cache service bound it is called directly;
                                    // otherwise a DOWNLOAD intent carries the same uri and
                                    // auto-play PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item.uri, false, true, service);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY_INTENT", service);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Group 12 downloads without playing, either directly or through a DOWNLOAD
                    // intent with AUTOPLAY false; live streams and items that are not downloadable
                    // are skipped.
                    case 12:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.downloadFile(item.uri);
                                }
                            }
                        }
                        break;
                    // Group 13 cancels a download, which needs the bound cache service.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                audioCacheService.cancelDownload(item.uri);
                            }
                        }
                        break;
                    // Groups 14 and 15 both play the chosen track.
                    case 14:
                    case 15:
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    // Group 16 pauses only when the chosen index is the current track of the
                    // playlist the service is playing.
                    case 16:
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResumeOnStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    // Group 17 stops under the same condition as group 16.
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResumeOnStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    // Group 18 resets the chosen track. For the current track of the playing
                    // playlist it seeks to 0 and, with a cache service, zeroes the cached size;
                    // for other tracks only the size is zeroed. The list redraws when either
                    // happened.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setResumeOnStart(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Group 19 deletes the cached copy, directly or through a DELETE intent.
                    case 19:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", item.uri);
                                    startService(intent);
                                } else {
                                    audioCacheService.deleteItem(item.uri);
                                }
                            }
                        }
                        break;
                    default:
                        // Unknown groups are left to super, and its result is returned.
                        return super.onContextItemSelected(menuItem);
                }
            } else if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    pendingTrackItem = item;
                    showDialog(3);
                }
            }
            // Every known group reports the item as handled, even when its guards skipped the
            // action.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the screen: inflates the controls, wires the buttons and list, restores saved dialog
     * and refresh state, reads the auto-play extra, and obtains a playlist either from the
     * PlaylistManager or directly from resources. It then binds volume keys to music, loads the
     * banner, records the rotation and applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1599571563_37dff7f597_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id given in the inflated layout, which onToolbarSwatchReady later
            // looks up.
            viewStub.setInflatedId(View.NO_ID);

            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The recycler view is required; the rest of the activity uses it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // improves performance if the layout size of the RecyclerView will not change
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getAppId(this);
        }
        boolean fromState = false;
        // Restores track-info dialog state, the title and refresh flags; a pending info item means
        // a fetch was running and is reopened through dialog 3.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            fromState = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            String text = savedInstanceState.getString("StatusText");
            if (text != null) {
                setTrackTitle(text);
            }
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreation after rotation does
        // not play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // With the manager idle, an expandable playlist is loaded from its saved JSON, using a
        // freshness window of 0 when track info is being restored and 86400000 (24 hours)
        // otherwise. A playlist that cannot be expanded is built from the resource arrays right
        // here and shown at once.
        if (!Audioplayer_1599571563_37dff7f597_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1599571563_37dff7f597_track_types, R.array.Audioplayer_1599571563_37dff7f597_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                long freshnessWindow = (showingTrackInfo || fromState) ? 0L : 86400000L;
                loadPlaylist(freshnessWindow);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audioplayer_1599571563_37dff7f597/playlist_25";
                Playlist.PlaylistExpander expander2 = expander.loadTracks(this,
                        R.array.Audioplayer_1599571563_37dff7f597_track_files,
                        R.array.Audioplayer_1599571563_37dff7f597_track_titles,
                        R.array.Audioplayer_1599571563_37dff7f597_track_descriptions,
                        R.array.Audioplayer_1599571563_37dff7f597_track_types);
                expander2.source = Playlist.PlaylistSource.AUTOMATIC;
                // Stored modes are applied to the directly built playlist, so it starts with the
                // user's last shuffle and repeat choices.
                expander2.shuffleMode = getShuffleMode();
                expander2.repeatMode = getRepeatMode();
                expander2.className = getClass().getName();
                playlist = expander2.build();
                refreshAdapter();
            }
        } else {
            // The manager is busy, so its result will arrive by broadcast; a fresh start only
            // works out whether the refresh action is needed, and a running expansion shows the
            // spinner.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1599571563_37dff7f597_track_types, R.array.Audioplayer_1599571563_37dff7f597_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audioplayer_1599571563_37dff7f597_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // update colors
        applyTheme(-1);
    }

    /**
     * Dialog 2 is the track-info AlertDialog whose view is kept in trackInfoView; its OK button
     * and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel
     * stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // removeDialog discards the managed dialog, so the next showDialog(3)
                            // builds it again and onPrepareDialog starts a new fetch.
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // hide the share option if sharing is not allowed
        if (allowShareMenu) {
            // When sharing is allowed the share item is always shown as an action with the share
            // icon; otherwise it is removed.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed, and a spinner asked for before the menu
        // existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument super variant is passed the inflater, the menu and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same content layout once the delayed load fires.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch, stops blinking and drops the service reference before the activity
     * is destroyed.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the scroll position and expands the playlist from
     * resources; the repeat entries need a playlist; share builds text from the service or the
     * playlist; stop sends the service's stop action. The shuffle entries report false, so super
     * also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String shareSong = "";
                // A prepared service gives listening_to with its now-playing text, unless that is
                // empty or no_track, followed by a space and the current item's uri when it is
                // shareable. Without a prepared service, the playlist's current item is described
                // by buildNowPlayingText.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareSong = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (shareSong.length() > 0) {
                            shareSong = shareSong + " ";
                        }
                        shareSong = shareSong + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareSong = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Empty text falls back to a listening_to line naming the app.
                String shareText = shareSong.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, themeId))
                        : shareSong;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position whenever the activity leaves the foreground and resets
     * retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the stored trackInfo fields; dialog 3 starts the background fetch
     * for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section (artist, album, year, shoutcast, description) shows heading,
                // divider and text only for a non-empty value and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title shows the track_has_no_title string.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the new text; only the description branch restores the scroll
                                // offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Live streams query the stream itself unless that uri failed last time, in which
                // case empty info is shown at once. Other items read metadata from a packaged
                // asset or a remote file. Each branch returns, so the closing removal below runs
                // only when no item is pending.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            RemoteInfoTask task = new RemoteInfoTask(new TrackInfoTask.TrackInfoListener() {
                                @Override
                                public void onTaskComplete(String html, ShoutcastInfo info, boolean success, boolean cancelled) {
                                    // A failed fetch stores the uri so isNewHtml skips it next
                                    // time, and a success stores an empty string.
                                    lastBad7Html = success ? "" : item.uri;
                                    showTrackInfo(item, info);
                                }
                            });
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }
                    pendingTrackItem = item;
                    // The callback may arrive off the UI thread, so it clears task state at once
                    // and posts the dialog switch to the handler. A null result falls back to the
                    // item title with empty artist, album and year.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        if (info != null) {
                                            trackInfoTitle = info.title;
                                            trackInfoAlbum = info.album;
                                            trackInfoArtist = info.artist;
                                            trackInfoYear = info.year;
                                        } else {
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String location = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets are opened relative to the playlist folder: folder "music"
                            // and uri "a.mp3" give "music/a.mp3"; an empty or null folder uses the
                            // uri as is.
                            String path = (folder != null && !"".equals(folder))
                                    ? folder + "/" + location
                                    : location;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteMetadataTask task = new RemoteMetadataTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                // No pending item, for instance after a cancel: the progress dialog is removed on
                // a later turn of the UI thread rather than during its own preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the resolved shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(menuItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from requestRingtoneSave and map to sound types 1, 2 and 4. An
     * empty grantResults, as on an interrupted request, counts as denied. The stored request is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * For expandable playlists, on returning to the activity: an EXPANDED status expands again,
     * and a SAVED status reloads the JSON within 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audioplayer_1599571563_37dff7f597_PlaylistManager.loadStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match the ones onCreate reads. The scroll offset is read from the dialog only while it
     * shows; otherwise the key is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService once per start, unless a bind is already pending, then registers the
     * service, ringtone and playlist receivers with the local broadcast manager. Each receiver
     * field is null-checked, so a start without a matching stop does not register a second
     * receiver.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind uses the START action with player type 0, and BIND_AUTO_CREATE creates the
            // service if needed.
            Intent intent = new Intent("com.mivorio.dev873048.app1064954.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev873048.app1064954.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev873048.app1064954.Audioplayer_1599571563_37dff7f597.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571563_37dff7f597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571563_37dff7f597.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571563_37dff7f597.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571563_37dff7f597.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The controls are refreshed at once from any existing connection; a new connection
        // refreshes them again when it arrives.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters every receiver and clears cached views so the next start
     * looks them up again. The spinner is hidden because no broadcast can turn it off while
     * unregistered.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audioplayer_1599571563_37dff7f597_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int colorScope) {
        // -1 means no swatch color; theme colors are still reapplied, with colorScope, where -1
        // derives the accent from the toolbar theme.
        if (color != -1) {
            controlsBackgroundColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyTheme(colorScope);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts registered in onStart.
     */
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
     * Applies PlaylistManager results. LOADED and EXPANDED replace the playlist with the manager's
     * handed-over list, keep the stored modes, merge it with the service and redraw; NOT_LOADED
     * starts an expansion from resources; an ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571563_37dff7f597.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out against the old playlist before it is replaced: the service is synced
                // afterwards only when it had no playlist or was playing the one being replaced.
                boolean syncService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Modes are read before the replacement, so they come from preferences or the old
                // list, not from the loaded one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pendingPlaylist = Audioplayer_1599571563_37dff7f597_PlaylistManager.getLoadedPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // A loaded list is saved back; the expanded path skips this because the
                    // manager saves after expanding.
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A paused service on the new list resumes the blinking current time.
                    if (audioService != null && isCurrentTrackPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571563_37dff7f597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571563_37dff7f597.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean syncService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pendingPlaylist = Audioplayer_1599571563_37dff7f597_PlaylistManager.getLoadedPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when no playlist was handed over.
                hideRefreshAction();
                return;
            }
            if (!"com.mivorio.dev873048.app1064954.Audioplayer_1599571563_37dff7f597.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev873048.app1064954.Audioplayer_1599571563_37dff7f597.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; valueOf throws for any
                // other text.
                String status = intent.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, ignoring them whenever this playlist is not
     * the one the service plays.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentTrackPlaying()) {
                return;
            }
            if ("com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.STATE");
                intent.getIntExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant. Preparing shows the new
                // title and the pause button and zeroes the time; Stopped resets the bar and
                // clears the title unless it shows no_track; Playing runs the full updateSeekBar;
                // Paused shows play and starts blinking.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTrackTimeText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showTrackTimeText();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        showTrackTimeText();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change so the playing marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is absent.
                    int pos = intent.getIntExtra("com.mivorio.dev873048.app1064954.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                return;
            }
            if ("com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty one while stopped becomes empty when
                // the title does not already show no_track.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
                return;
            }
            if (!"com.mivorio.dev873048.app1064954.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev873048.app1064954.broadcast.ERROR".equals(action)) {
                // An ERROR message replaces the title; without a message the title is left alone.
                String error = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles cache entries for every playlist item with the files on disk, the network and the
     * service's playback, in the background. It returns whether any entry changed, and
     * onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist, services and list the task reads and updates.
         */
        Audioplayer_1599571563_37dff7f597 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // isAvailable and canDownload from NetworkState decide whether cached flags may
                // stay set and whether queued items start downloading.
                boolean wifi = NetworkState.isAvailable();
                boolean includeCellular = NetworkState.canDownload();
                if (activity.audioService != null) {
                    // playing means this playlist is the service's; AudioItem.none() then stands
                    // for no playing item, so no row matches.
                    boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playingItem = playing ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            boolean isPlayingItem = item.sameAs(playingItem);
                            if (activity.audioCacheService.hasItem(location)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(location);
                                if (cacheItem.cached) {
                                    // A cached flag is cleared unless isAvailable is true and the
                                    // file exists; a DOWNLOADED entry gains the flag under the
                                    // same test and otherwise falls back to NONE.
                                    if (!(wifi && hasCachedFile(activity, cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(location, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && hasCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(location, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items start downloading when canDownload is true, and
                                // only if downloadable and not live. PLAYING or STREAMING states
                                // left on items that are not currently playing become STOPPED.
                                if (includeCellular && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playing || !isPlayingItem)) {
                                    activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item's entry tracks the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playing && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState toState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setItemStatus(location, toState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached-flag and DOWNLOADED checks run, and every
                    // entry that reaches the end of the body counts as changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            if (activity.audioCacheService.hasItem(location)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(location);
                                if (cacheItem.cached) {
                                    if (wifi && hasCachedFile(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(location, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && hasCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(location, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds; a cancelled task redraws
            // nothing.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
