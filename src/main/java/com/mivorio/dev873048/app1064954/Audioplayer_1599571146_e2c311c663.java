/*
 * Shows a playlist as a scrolling track list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The playlist comes from one of two
 * routes. In the first, the PlaylistManager service loads a saved file and replies by local
 * broadcast; if nothing is loaded, the activity asks it to expand the resource arrays. In the
 * second, onCreate builds the playlist directly from those arrays. onStart binds the playback
 * service and registers the broadcast receivers, and onStop undoes both. The binding callback and
 * the receivers reconcile the activity's playlist with the service's playlist and start any
 * requested auto-play track. The track context menu can set a system sound through a chain of
 * permission checks, share a track, fetch track info in a background task for a dialog, or act on
 * the audio cache.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

public class Audioplayer_1599571146_e2c311c663 extends MivorioActivity
        implements View.OnClickListener,
        TrackListAdapter.ItemClickListener,
        TrackListAdapter.ContextMenuListener {

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1599571146_e2c311c663_activity_title);
    }
    /**
     * Lower-cases "Audio" and appends "_event", so the result is "audio_event".
     */
    private static String getAnalyticsEventName() {
        String text = "Audio".toLowerCase();
        text += "_event";
        return text;
    }

    /**
     * Intent extra holding the index of a track to start once both the playlist and the service
     * are ready. It is read only on a fresh launch; -1 means no auto-play.
     */
    public static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track-info
     * dialog, status text and refresh state survive recreation.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_START_REFRESH_WHEN_ACTIONS_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    /**
     * File name handed to the playlist manager for load, save and expand, and used for the reload
     * intent attached to cache-and-play.
     */
    private static final String PLAYLIST_FILE_NAME = "Audioplayer_1599571146_e2c311c663_playlist.json";
    /**
     * Each code serves both as the pending sound type and as the requestPermissions request code.
     * onRequestPermissionsResult maps each one back to a RingtoneManager type.
     */
    private static final int REQUEST_WRITE_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_PERMISSION_FOR_ALARM = 3;
    /**
     * Starting value for the five feature flags that decide which context-menu and options-menu
     * entries appear.
     */
    private static final boolean defaultEnabled = true;
    /**
     * Shuffle and repeat modes are stored in the shared player preferences file. The list index,
     * player state and current track go to this activity's own getPreferences file.
     */
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_LIST_INDEX = "listIndex";
    private static final String PREF_KEY_PLAY_STATE = "playerState";
    private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Shared by every instance; used only to answer isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    private int toolbarColor;
    /**
     * -1 means not yet set. onCreate replaces it with AppInfo.getAppId, and the value is later
     * passed to AppInfo.getAppName for the fallback share text.
     */
    int accentColor = -1;
    /**
     * Last text given to setTrackTitleText, even when the view was missing. Several paths compare
     * it with the no_track string to decide whether the title may be overwritten or blanked.
     */
    private String statusText;
    /**
     * Taken from the binder in playbackConnection and cleared in onDestroy. Nearly every control
     * path checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver stateReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Content of the track-info dialog. setTrackInfo and the metadata listener fill it,
     * onPrepareDialog reads it, and it is saved and restored across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before the progress dialog is shown, read by
     * onPrepareDialog to start the fetch, cleared when the result arrives, and saved as a
     * Parcelable.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch. It is cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask infoTask;
    /**
     * Written from the fetch callback and read on the main thread. It holds the URI of the last
     * live stream whose info fetch failed, so that stream is not queried again.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist must be built by the manager service rather than directly from
     * resources. It controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once the service and playlist are both ready. onCreate sets it
     * false, so only autoPlayTrack triggers playback from this class.
     */
    private boolean needsInitialPlay;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once the item is available, and the flag is saved
     * across recreation.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Sound type and track position carried across the permission dialogs and the system settings
     * screen. -1 in either field means no request is pending.
     */
    private int pendingPermRequest = -1;
    private int pendingPermResult = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the controls, with a translucent white default until applyControlColors runs.
     * shuffleColor marks active indicators and the main controls; repeatColor marks inactive
     * indicators.
     */
    private int shuffleColor = 0xdfffffff;
    private int repeatColor = 0xdfffffff;
    /**
     * bindRequested is set when bindService is called, and playbackBound is set when the
     * connection arrives. onStop unbinds if either is set, so a bind still waiting for its
     * connection is also released.
     */
    private boolean playbackBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationEnabled = defaultEnabled;
    private boolean alarmEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    private boolean shareMenuEnabled = defaultEnabled;
    private boolean statusVisible = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from EXTRA_AUTOPLAY_TRACK. It is consumed (reset to -1) by whichever of
     * onServiceConnected or refreshTrackList handles it first while a playlist exists.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService. Playback control becomes possible only after
     * onServiceConnected stores the service reference.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; later steps check audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playbackBound = true;
            // Refreshes the controls first, using whether the service is already on this playlist,
            // before the playlists are reconciled below.
            updateControls();
            // A service paused on this playlist resumes the blinking of the current-time text that
            // the Paused broadcast would otherwise have started.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // If the service holds a non-empty playlist that matches ours, the activity adopts the
            // service's instance so both share the current index and state. If the service's
            // playlist is empty or null, ours is pushed to the service. A non-empty service
            // playlist that does not match is left untouched.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        // A zero start position and resume off make the next play start the track
                        // from its beginning.
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                }
                // An auto-play request wins over needsInitialPlay, and both are cleared so
                // playback starts once. Both checks sit inside the playlist-present branch, so if
                // the playlist is not loaded yet, autoPlayTrack stays set for refreshTrackList to
                // use.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsInitialPlay = false;
                }
                else if (needsInitialPlay) {
                    playTrackAt(0);
                    needsInitialPlay = false;
                }
            }
            // Indicators are redrawn after binding because getShuffleMode and getRepeatMode can
            // fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            playbackBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service. On connect, the cache service is pointed at a
     * shared cache file and this activity's own cache data is merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // setCurrentFile runs before loadAndMerge, so the merge target is the shared file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1599571146_e2c311c663_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible. statusVisible starts
     * false, so the first tick hides the view and the second shows it. stopBlinking restores full
     * visibility.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                    statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms while the service reports playing. It stops once playback
     * stops or once seekBar is nulled in onStop. A position of -1 shows "0:00" instead of a
     * formatted time.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 from getCurrentPosition means no known position.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // The repost happens only while playing, so a paused player leaves the bar where
                // it was.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Receives playback broadcasts from AudioService through the local broadcast manager and
     * updates the controls. Broadcasts are ignored while the service is on a different playlist or
     * is unbound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = i.getStringExtra("com.mivorio.dev873048.app1064954.extra.STATE");
                i.getIntExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws when the extra is missing or names an unknown state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While preparing, the pause button already shows and progress resets to zero,
                    // so the UI reflects the coming playback before the first position update
                    // arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // onStop nulls seekBar, so the Stopped case looks it up again before resetting
                    // it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked after a stop unless it is already the no_track
                        // placeholder, which stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change rebinds the list so rows can redraw their playing and paused
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED".equals(action)) {
                // The position from the broadcast drives both the bar and the time text; a missing
                // extra reads as 0.
                if (seekBar != null) {
                    final int position = i.getIntExtra("com.mivorio.dev873048.app1064954.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. While stopped, any other text is
                // blanked to match the Stopped case, unless the current title is already the
                // placeholder.
                String text = i.getStringExtra("com.mivorio.dev873048.app1064954.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitleText(text);
            }
            else if (!"com.mivorio.dev873048.app1064954.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev873048.app1064954.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED fails the first test, so this branch runs only for ERROR
                // broadcasts and shows their message in the title. A null message leaves the title
                // unchanged.
                String text = i.getStringExtra("com.mivorio.dev873048.app1064954.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitleText(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            if ("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.mivorio.dev873048.app1064954.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Negative positions such as -1 are ignored. Any other position is played at once.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id encodes the track position;
     * onContextItemSelected decodes both. The track-info entry is added only when the item exists,
     * and the ringtone entry only on devices with telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Second step of the set-sound chain. It records the type and position, then either applies
     * the sound immediately when storage write access is granted or requests it. A rationale
     * dialog comes first when the system asks for one. The request code equals the type, so the
     * result can be mapped back.
     */
    private void checkStoragePermissionForSound(int type, int position) {
        pendingPermRequest = type;
        pendingPermResult = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingPermRequest still equals the type passed in, because
                                    // only this dialog's own handlers could have changed it.
                                    ActivityCompat.requestPermissions(Audioplayer_1599571146_e2c311c663.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Declining clears the pending request, so a stale type or
                                    // position cannot be applied by a later permission result.
                                    pendingPermRequest = -1;
                                    pendingPermResult = -1;
                                    break;
                                default:
                                    pendingPermRequest = -1;
                                    pendingPermResult = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermRequest = -1;
                            pendingPermResult = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
        }
        else {
            // Types other than the three request codes reach no case, but the pending values are
            // still cleared.
            switch (type) {
                case REQUEST_WRITE_PERMISSION_FOR_RINGTONE:
                    setAsSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION:
                    setAsSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_PERMISSION_FOR_ALARM:
                    setAsSystemSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermRequest = -1;
            pendingPermResult = -1;
        }
    }

    /**
     * Dispatches the context-menu actions by group id and treats the item id as the track index.
     * An item id of -1 goes straight to the superclass, as does any group not listed. Every
     * handled group returns true, even when its preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // Sound entries go through two permissions in order: system settings write
                    // access first (handled by requestWriteSettingsPermission and
                    // onActivityResult), then storage write access (handled by
                    // checkStoragePermissionForSound).
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionForSound(REQUEST_WRITE_PERMISSION_FOR_RINGTONE, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_FOR_RINGTONE, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionForSound(REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionForSound(REQUEST_WRITE_PERMISSION_FOR_ALARM, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_FOR_ALARM, itemId);
                        }
                    }
                    break;
                }
                // Shares a plain-text line about the track. A missing playlist or item shows a
                // toast instead and launches no chooser.
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String playing = getListeningToText(audioItem);
                                // An empty listening text, such as an item with neither title nor
                                // URI, falls back to the listening_to string filled with the app
                                // name.
                                if (playing.length() == 0) {
                                    playing = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, playing);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // actual fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;
                }
                // Applies only to downloadable, non-live items. Builds a PLAY intent for
                // AudioService carrying the track index, the playlist id, the manager action
                // prefix, the title, and a PendingIntent that reloads the playlist file. It is
                // wrapped in a PendingIntent so the cache service can start playback when the
                // download finishes.
                case 11: { // Cache and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), so the play intent and the load intent are
                            // never matched to one another.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev873048.app1064954.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1599571146_e2c311c663_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TITLE", title);
                            }
                            Intent loadIntent = Audioplayer_1599571146_e2c311c663_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILE_NAME);
                            playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // With flags 0, getService returns an existing matching PendingIntent
                            // without replacing its extras.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly. Otherwise the service
                                // is started with a DOWNLOAD intent carrying the autoplay flag and
                                // the PendingIntent, so the request is not lost.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download without playback, with the same eligibility test as cache-and-play. It
                // goes through the cache service directly when it is bound, or through a start
                // intent otherwise.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent intent = null;
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", false);
                            }
                            else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                            if (intent != null) {
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the selection has no
                // effect.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the chosen track.
                case 14: // Play
                case 15: // Pause
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause is sent only when the service is playing this playlist and the chosen row
                // is its current track, so pausing another row does nothing.
                case 16: { // Pause
                    if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: { // Stop
                    if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Rewind seeks to 0 only for the current track of the playlist the service is
                // playing. In both branches, the cache entry's recorded size is reset to 0 when
                // the cache service is bound, and the list is redrawn whenever something changed.
                case 18: { // Rewind
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setResumeOnStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                            }
                            refresh = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deleting the cache entry works with or without a bound cache service; without
                // one, a DELETE intent starts the service.
                case 19: { // Cache: Delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            Intent intent = null;
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", audioItem.uri);
                            }
                            else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            if (intent != null) {
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Unlisted groups fall through to the superclass, which decides the return value.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Before API 23 there is no runtime switch for system settings writes, so access is assumed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Records the pending type and position, then explains the need. OK opens the system screen
     * that grants system settings write access to this package, using request code 50;
     * onActivityResult continues the chain from there.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermRequest = type;
        pendingPermResult = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings
                                .ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI makes the settings screen open directly on this
                            // app's entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev873048.app1064954"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermRequest = -1;
                            pendingPermResult = -1;
                            break;
                        default:
                            pendingPermRequest = -1;
                            pendingPermResult = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermRequest = -1;
                    pendingPermResult = -1;
                }
            }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        // 50 is the code used by requestWriteSettingsPermission. resultCode is not consulted; the
        // permission is checked again instead. If it was granted and a request is still pending,
        // the chain moves on to the storage check; otherwise the pending values are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPermResult != -1) {
                    checkStoragePermissionForSound(pendingPermRequest, pendingPermResult);
                }
            }
            else {
                pendingPermRequest = -1;
                pendingPermResult = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    /**
     * Completes a storage request started by checkStoragePermissionForSound, using the position
     * saved in pendingPermResult. The pending values are cleared whatever the outcome, including
     * for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_PERMISSION_FOR_RINGTONE:
                // An empty grantResults array, which the platform delivers when the request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingPermResult, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingPermResult, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_PERMISSION_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingPermResult, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermRequest = -1;
        pendingPermResult = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button argument. Back or an
     * outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener buttonListener,
        DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as
     * lacking it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks, in this order: external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and telephony exists when setting a ringtone. Each failed
     * check shows a toast. When all pass, SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsSystemSound(int position, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Without telephony, only the ringtone type is refused; notification and alarm
                    // sounds proceed.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
            Toast.LENGTH_LONG).show();
    }

    /**
     * A color of -1 means the tint is taken from the toolbar theme. If that theme attribute is
     * missing, shuffleColor keeps its earlier value. repeatColor is then derived as the theme's
     * secondary icon color for shuffleColor. The main controls and time texts take shuffleColor,
     * and both indicators take repeatColor until updateShuffleIndicator or updateRepeatIndicator
     * re-tints an active mode.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int accentThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (accentThemeResId != 0) {
                color = ThemeUtils.getIconColor(ThemeUtils.resolveStyle(
                    Audioplayer_1599571146_e2c311c663.this, accentThemeResId));
                shuffleColor = color;
            }
        }
        else {
            shuffleColor = color;
        }
        // Without a toolbar theme, repeatColor simply equals shuffleColor.
        repeatColor = shuffleColor;
        int accentThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (accentThemeResId != 0) {
            repeatColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.resolveStyle(
                Audioplayer_1599571146_e2c311c663.this, accentThemeResId), shuffleColor);
        }

        int sound_theme = shuffleColor;
        ImageView button;
        button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(sound_theme, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(sound_theme, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(sound_theme);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(sound_theme);
        }
        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(sound_theme, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(sound_theme, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(sound_theme);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws for any other value. Callers pass
     * only the three types.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    /**
     * Looks the view up lazily and caches it. When the layout has no such view, the call does
     * nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Builds "<title> (artist, album, year)" from whichever parts are present. For example, title
     * "Song", artist "A" and year "1999" give "Song (A, 1999)". Remote items append their URI, and
     * an item without a title falls back to its URI alone. A non-empty result is wrapped in the
     * listening_to string.
     */
    private String getListeningToText(AudioItem item) {
        String listening = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // "<title> (artist, album, year)"
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    // Artist comes first. Without an artist, album precedes year; for example
                    // album "B" and year "2000" give " (B, 2000)".
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                listening = title;
                if (item.hasShareableUri()) {
                    if (listening.length() > 0) {
                        listening += " ";
                    }
                    listening += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listening = item.uri;
                }
            }
        }
        return listening.length() > 0 ? getString(R.string.listening_to, listening) : "";
    }

    /**
     * Looks the seek bar up again on every call, since onStop nulls it. With no service, or with
     * the service on another playlist, all controls reset to zero and show the no_track title.
     * Otherwise the bar is enabled, takes the duration as its maximum when the player is prepared,
     * shows position and total, and starts progressUpdater while playing.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || isPlayingCurrentPlaylist() == false) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null trackTitleView forces the title to be re-read from the service;
                    // playTrackAt nulls it for this reason. A title that is null or the
                    // placeholder is also replaced.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    String timeText;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only when it is on this playlist, but the time text
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up. Visibility is restored because the
     * blinker may have stopped on an invisible phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service is bound and its playlist matches the activity's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    /**
     * Sets the playlist's current index first, then reads the item from the adapter. Without an
     * adapter, item or service, no command is sent. Otherwise the playlist is pushed to the
     * service and a PLAY intent with the index is started. The same intent is used to bind when no
     * connection exists yet, and the controls are refreshed otherwise.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumeOnStart(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", index);
                startService(intent);

                // Forces updateControls to refresh the title for the new track.
                trackTitleView = null;

                // bindRequested is set here as well, so onStop releases a bind that has not
                // connected yet.
                if (!playbackBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Creates the adapter once, with this activity as all three listeners, and later only swaps
     * the playlist. The saved scroll position is then restored. Auto-play needs both a playlist
     * and a service, and runs only if the service is stopped, or paused on a different playlist.
     * For example, a service paused on this same playlist keeps its paused track.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audioplayer_1599571146_e2c311c663));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        boolean shouldStartPlaying;

        boolean playCurrentPlaylist;
        // autoPlayTrack is consumed even when playback is not started, so a later reload does not
        // replay it.
        if (autoPlayTrack >= 0) {
            playCurrentPlaylist = playlist.matches(audioService.getPlaylist());
            shouldStartPlaying = audioService.isStopped() ||
                audioService.isPaused() && ! playCurrentPlaylist;
            if (shouldStartPlaying) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (needsInitialPlay) {
            playCurrentPlaylist = playlist.matches(audioService.getPlaylist());
            shouldStartPlaying = audioService.isStopped() ||
                audioService.isPaused() && ! playCurrentPlaylist;
            if (shouldStartPlaying) {
                playTrackAt(0);
            }
        }
        else {
            return;
        }
        needsInitialPlay = false;
    }

    /**
     * Playing counts only for the current playlist. Exactly one of play and pause is visible
     * whenever both buttons exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with shuffleColor. Every other mode resets
     * the shuffle icon and tints it with repeatColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(repeatColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(shuffleColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(repeatColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end tinted with
     * shuffleColor. OFF and any other mode use the plain repeat icon tinted with repeatColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(repeatColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(shuffleColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(
                        ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(shuffleColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(repeatColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The lookup supplies SEQUENTIAL as default, so the result is null only when
     * getPlayerPreferences returns null. An unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            String modeName = settings.getString(PREF_KEY_SHUFFLE_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            String modeName = settings.getString(PREF_KEY_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * The playlist and service fallbacks are reached only when the saved mode is null. The
     * preference value therefore wins over both.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Opens a named, private (mode 0) preferences file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev873048.app1064954.AudioActivity", 0);
    }

    /**
     * Reads the index from this activity's own preferences, defaulting to 0, and scrolls there
     * without animation.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(0);
        int index = 0;
        if (settings != null) {
            index = settings.getInt(PREF_KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The first completely visible row is -1 when no row fits entirely, for example when the list
     * is empty; 0 is stored then. The playlist's player state and current index go along with it,
     * and commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREF_KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREF_KEY_PLAY_STATE, playlist.playerState.name());
                        editor.putInt(PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, reshuffling it for SHUFFLE, then to the
     * service's playlist. The mode is then drawn, persisted, and announced when a message is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // playback state
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (currentPlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same playlist instance, it was already shuffled
                // above, so a second shuffle is skipped.
                if (playlist == null || ! currentPlaylist.isSameInstance(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        // Toast
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and the playlist, redraws the indicator, persists the mode,
     * and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // playback state
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        // Toast
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast, so quick repeated taps replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text can be saved and re-applied
     * after recreation.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * With the menu item present, a progress view replaces its icon and progressRunning is false.
     * Without it, progressRunning is set so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean justStarted = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            justStarted = false;
        }
        progressRunning = justStarted;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressRunning = false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the cache service's
     * path for it exists on disk.
     */
    private boolean isCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Registers an empty playlist descriptor (name, modes, class name) with the manager, then asks
     * it to fill that descriptor from the four resource arrays and save the result. The reply
     * comes as PLAYLIST_EXPANDED or as ERROR, and either one stops the refresh animation started
     * here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599571146_e2c311c663.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audioplayer_1599571146_e2c311c663_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audioplayer_1599571146_e2c311c663/playlist_15";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audioplayer_1599571146_e2c311c663_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audioplayer_1599571146_e2c311c663_track_files);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audioplayer_1599571146_e2c311c663_track_titles);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audioplayer_1599571146_e2c311c663_track_descriptions);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audioplayer_1599571146_e2c311c663_track_types);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
     * receiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599571146_e2c311c663.PlaylistManager.action.LOAD", null,
            this, Audioplayer_1599571146_e2c311c663_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The playlist travels to the manager through its static current-playlist slot, which must be
     * set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599571146_e2c311c663.PlaylistManager.action.SAVE", null, this,
            Audioplayer_1599571146_e2c311c663_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audioplayer_1599571146_e2c311c663_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True when the value is non-null and differs from the last failed stream URI. For example,
     * after a failure on URI u, asking again for u gives false.
     */
    private boolean isNewBadHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * For non-empty Shoutcast info, the stream title follows the item title after two line breaks,
     * and the status, listener, peak, maximum and bitrate lines fill the Shoutcast section. The
     * comparison with ShoutcastInfo.empty() is by identity. Artist, album and year are cleared,
     * and callers may overwrite them.
     */
    void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String cc;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineBreaks = System.getProperty("line.separator");
            trackInfoTitle = (info.getStreamTitle().length() > 0 ? (item.title + lineBreaks + lineBreaks + info.getStreamTitle()) : item.title);
            cc = getString(info.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + lineBreaks +
                    getString(R.string.metadata_current_listeners, info.currentListeners,
                            info.uniqueListeners) + lineBreaks +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreaks +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreaks +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            cc = "";
        }
        trackInfoShoutcast = cc;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a task's completion, so the dialog work is posted to the main-thread
     * handler. The progress dialog is removed before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Moves the service to a newly loaded playlist while keeping its current track. A service
     * playlist that differs from the activity's playlist and does not match the new one stays as
     * it is. Otherwise the service's index is reused if it still points at the playing item, or
     * the item is searched for by identity and then by URI. The service state is copied and the
     * new playlist is installed.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.checkState();
                if (! svcPlaylist.isEqualTo((Object) playlist)) {
                    // A service playing an unrelated playlist is left alone.
                    if (! svcPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused only if it is valid and still points at the
                    // item the service is playing.
                    int currentIndex = svcPlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                        ! AudioItem.same(svcPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(item.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // When the service has no playlist, this step is skipped, but the new playlist is
                // still installed below.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels the info fetch, stops the blinker and drops the service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds, unregisters all three receivers and drops the cached views,
     * which onStart and updateControls look up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && ! Audioplayer_1599571146_e2c311c663_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding when only bindRequested is set also releases a bind whose connection never
        // arrived.
        if (playbackBound || bindRequested) {
            unbindService(playbackConnection);
            playbackBound = false;
            bindRequested = false;
        }
        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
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
     * A color of -1 leaves the control background unchanged. The text color goes to
     * applyControlColors, where -1 again means the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)findViewById(
                R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(textColor);
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with the current playback state, then refreshes the list if any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground dereferences it without a check.
         */
        Audioplayer_1599571146_e2c311c663 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cache = activity.audioCacheService;
                }
            }
            else {
                // When the network is unavailable, cached flags are cleared below even if the file
                // exists. Queued items download only when downloading is allowed.
                boolean cachingAllowed = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.canDownload();
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.none() is compared
                    // against each item, so the current-item branches below do not run.
                    AudioItem currentItem = playingCurrentPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.none();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.sameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached entry whose file is gone, or checked while caching is
                                // not allowed, loses its cached flag.
                                if (cacheItem.cached) {
                                    boolean cached = cachingAllowed && activity.isCachedFile(cacheItem.fileName);
                                    if (! cached) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry becomes cached when its file exists, and
                                    // is reset to NONE otherwise.
                                    boolean cached = cachingAllowed && activity.isCachedFile(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when allowed, but only for
                                // downloadable, non-live items.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any entry other than the
                                    // service's current item is reset to STOPPED.
                                    if (! playingCurrentPlaylist ||
                                        ! isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (playingCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState state;
                                AudioCacheService cache;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache = activity.audioCacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cache = activity.audioCacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    cache.setItemStatus(uri, state);
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    cache = activity.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                    cache.setItemStatus(uri, state);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service, only the file checks run.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean cached = cachingAllowed && activity.isCachedFile(cacheItem.fileName);
                                    if (! cached) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = cachingAllowed && activity.isCachedFile(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The list redraws only when the task finished uncancelled and reported a change.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            if (! isCancelled()) {
                if (updated && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the playlist manager: install a loaded or expanded playlist, expand
     * when nothing was loaded, and stop the refresh animation after expansion or an expansion
     * error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571146_e2c311c663.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service with
                // the old playlist. A service with no playlist also counts as current.
                final boolean serviceCurrent = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes are read before the swap, so the saved (or old) shuffle and repeat
                // modes carry over onto the new playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audioplayer_1599571146_e2c311c663_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audioplayer_1599571146_e2c311c663.this.playlist = playlist;
                    Audioplayer_1599571146_e2c311c663.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1599571146_e2c311c663.this.playlist.shuffleMode = shuffleMode;
                    // The order matters: the service is moved first, so refreshTrackList's
                    // auto-play check sees the new playlist; the indicators, save and controls
                    // follow.
                    syncServicePlaylist(Audioplayer_1599571146_e2c311c663.this.playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved back here, while the expanded branch skips this
                    // because expansion was requested with save-after-expanding.
                    savePlaylist();
                    if (serviceCurrent) {
                        audioService.setPlaylist(Audioplayer_1599571146_e2c311c663.this.playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571146_e2c311c663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is built again from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571146_e2c311c663.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean serviceCurrent = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audioplayer_1599571146_e2c311c663_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audioplayer_1599571146_e2c311c663.this.playlist = playlist;
                    Audioplayer_1599571146_e2c311c663.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1599571146_e2c311c663.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audioplayer_1599571146_e2c311c663.this.playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceCurrent) {
                        audioService.setPlaylist(Audioplayer_1599571146_e2c311c663.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager returned no playlist, so the spinner cannot stay
                // stuck.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571146_e2c311c663.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571146_e2c311c663.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for an unknown status name; only ERROR_EXPANDING has an effect.
                String statusName = i.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    /**
     * Refreshes an expandable playlist when returning from the stopped state: EXPANDED re-expands,
     * SAVED reloads with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audioplayer_1599571146_e2c311c663_PlaylistManager.getSavedStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
                long cutoff = 86400000L;
                loadPlaylist(cutoff);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds to AudioService with a START intent unless a bind is bound or pending. Each receiver
     * is registered once with the local broadcast manager. The controls are refreshed immediately
     * and again when the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Guards against a second bind on a repeated onStart before onStop runs.
        if (!playbackBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev873048.app1064954.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Registering through LocalBroadcastManager limits delivery to broadcasts sent inside this
        // process.
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev873048.app1064954.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev873048.app1064954.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                broadcastManager.registerReceiver(stateReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev873048.app1064954.Audioplayer_1599571146_e2c311c663.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571146_e2c311c663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571146_e2c311c663.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571146_e2c311c663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571146_e2c311c663.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved on every pause, so restoreListPosition can return to it after a
     * reload or relaunch.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info state, refresh state, expandable flag and title text. The dialog's
     * scroll offset is read from the live view only while it is showing; otherwise the last stored
     * value is left out.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // trackInfoView exists only after DIALOG_TRACK_INFO has been created at least once.
        if (showingTrackInfo && trackInfoView != null) {
            View root = trackInfoView.findViewById(R.id.scrollview);
            if (root != null) {
                trackInfoScrollY = root.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_REFRESH_WHEN_ACTIONS_READY, progressRunning);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up the views and restores saved state, then obtains a playlist. If the manager is idle,
     * an expandable playlist is loaded through it, and any other playlist is built directly from
     * the resource arrays and shown. If the manager is busy, only the flags are set and the reply
     * arrives later through the receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here because onStart and onStop use it for every receiver.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1599571146_e2c311c663_activity_title);

        // The controls layout is inflated from a stub; if inflation yields nothing, the stub is
        // hidden.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View layout = controls.inflate();
            if (layout == null) {
                controls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain the recycler view; it is used without a null check here and in
        // several methods.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fills the accent color only when nothing has set it yet.
        if (accentColor == -1) {
            accentColor = AppInfo.getAppId(this);
        }

        boolean trackInfoShowing = false;
        // Restores the track-info dialog state and refresh flags after recreation.
        if (savedInstanceState != null) {
            trackInfoShowing = showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A pending item means an info fetch was in flight, which counts as showing track info
            // for the cutoff below.
            if (pendingItem != null) {
                trackInfoShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressRunning = savedInstanceState.getBoolean(KEY_START_REFRESH_WHEN_ACTIONS_READY);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh launch, so a rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(
                    Audioplayer_1599571146_e2c311c663.EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // The initial-play path stays off; only an explicit auto-play index starts playback.
        needsInitialPlay = false;

        // While the manager is loading or expanding, a new request is not issued.
        if (! Audioplayer_1599571146_e2c311c663_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audioplayer_1599571146_e2c311c663_track_types,
                R.array.Audioplayer_1599571146_e2c311c663_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Uses 0 instead of a one-day maximum age when the track-info dialog is being
                // restored.
                long cutoff = !showingTrackInfo && !trackInfoShowing ? 86400000L : 0L;
                loadPlaylist(cutoff);
            }
            else {
                // Non-expandable tracks are built synchronously from the four resource arrays with
                // the saved modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audioplayer_1599571146_e2c311c663/playlist_15";
                Playlist.PlaylistExpander resourceExpander = expander.loadTracks(this,
                    R.array.Audioplayer_1599571146_e2c311c663_track_files,
                    R.array.Audioplayer_1599571146_e2c311c663_track_titles,
                    R.array.Audioplayer_1599571146_e2c311c663_track_descriptions,
                    R.array.Audioplayer_1599571146_e2c311c663_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        }
        else {
            // After recreation the restored flags are kept; only a fresh launch recomputes them.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1599571146_e2c311c663_track_types,
                    R.array.Audioplayer_1599571146_e2c311c663_track_files);
            }
            // Shows the spinner when an expansion is already running; its reply stops it.
            boolean loading = Audioplayer_1599571146_e2c311c663_PlaylistManager.isExpanding(this);
            if (loading) {
                startRefreshAnimation();
            }
        }

        // Routes the volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The rotation at creation time is recorded in lastRotation.
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes the controls take their tint from the toolbar theme until onToolbarSwatchReady
        // supplies a color.
        applyControlColors(-1);
    }

    /**
     * Loads the banner again when the delayed ad load fires, into the same content ad layout used
     * in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Creates each dialog once; removeDialog discards it, so the next showDialog builds it again.
     * The info view is kept in trackInfoView for onPrepareDialog and for saving the scroll offset.
     * Cancelling the progress dialog cancels a running fetch and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Audioplayer_1599571146_e2c311c663.this);
                // Inflated without a parent because AlertDialog.Builder.setView attaches it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Only acts while a task exists; after the task finishes, infoTask is already
                // null.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every showing of a dialog. For the info dialog it fills five sections, hiding
     * each heading, line and text when its value is empty. For the progress dialog it starts the
     * fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String s;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skipped unless the info is marked as showing and the view exists, so an earlier
                // dismissal leaves the old content untouched.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // A null or empty title shows the track_has_no_title string.
                        s = trackInfoTitle != null ? trackInfoTitle : "";
                        if (s.length() == 0) {
                            s = getString(R.string.track_has_no_title);
                        }
                        text.setText(s);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView info = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // The same three-part show-or-hide pattern repeats for album, year, Shoutcast
                    // and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackInfoArtist);
                            info.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    info = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackInfoAlbum);
                            info.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    info = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackInfoYear);
                            info.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    info = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackInfoShoutcast);
                            info.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    info = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackInfoDescription);
                            info.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                                R.id.scrollview);
                            // The scroll is posted so it runs after layout; an immediate scrollTo
                            // on unmeasured content would have no effect.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the info fetch for pendingItem; each path ends in showTrackInfo or in a
            // posted runnable that shows the info dialog. Without a pending item, for example
            // after the fetch finished during recreation, the progress dialog is simply removed.
            case TRACK_INFO_PROGRESS_DIALOG: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams query Shoutcast metadata unless the last failed query was for
                    // the same URI, in which case empty info is shown right away.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new TrackInfoTask.TrackInfoListener() {
                                @Override
                                public void onTaskComplete(String html, ShoutcastInfo info, boolean success, boolean cancelled) {
                                    // Success clears the failure marker; a failure records this
                                    // URI so the next request for it skips the network.
                                    lastBadHtml = success ? "" : item.uri; // the marker of a stream that failed
                                    showTrackInfo(item, info);
                                }
                            });
                            infoTask = remoteInfoTask;
                            remoteInfoTask.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        // Shared by the asset and remote metadata tasks. A null TrackInfo leaves
                        // all four values null.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                final String title = trackInfo != null ? trackInfo.title : null;
                                final String artist = trackInfo != null ? trackInfo.artist : null;
                                final String album = trackInfo != null ? trackInfo.album : null;
                                final String year = trackInfo != null ? trackInfo.year : null;
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                            setTrackInfo(item, null);
                                            // Only a non-empty title overrides the item's title.
                                            // Artist, album and year are replaced even with null,
                                            // which hides those sections.
                                            if (title != null && title.length() > 0) {
                                                trackInfoTitle = title;
                                            }
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset items are read through a file descriptor from the app's assets;
                        // other items are fetched by URI.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            infoTask = assetInfoTask;
                            try {
                                String assetPath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // For example, folder "music" and URI "a.mp3" give "music/a.mp3";
                                // a null or empty folder leaves the URI unchanged.
                                String fullPath = folder != null && !"".equals(folder) ?
                                    folder + "/" + assetPath : assetPath;
                                assetInfoTask.execute(getAssets().openFd(fullPath));
                            }
                            catch (IOException ioe) {
                                // When the asset cannot be opened, the dialog still appears with
                                // the item's own title and description.
                                ioe.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                            setTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(listener);
                            infoTask = remoteMetadataTask;
                            remoteMetadataTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // Posting ensures removal happens after the current showDialog has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Pins the share item to the action bar with its icon, or removes it when sharing is off. The
     * refresh item is kept only when needRefresh is set, and a pending animation starts now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is nulled when the item is removed, so startRefreshAnimation falls back
        // to setting progressRunning.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries that match the current modes before the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        MenuItem item;
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id;
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry. Any repeat mode
                // other than the two named ones checks "off".
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                else {
                    id = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The result is true when a case marks the item handled; otherwise the superclass decides. The
     * shuffle cases do not set handled, so they also reach the superclass. The repeat cases count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Shuffle from the menu passes no message, so no toast is shown.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Stop is marked handled even without a bound service.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Prefers the service's now-playing text when it is prepared and the text is not the
            // placeholder, followed by the current item's URI if shareable. Otherwise it describes
            // the playlist's current item, and as a last resort the app name.
            case R.id.share: {
                String playing = "";
                // A prepared service is used even when it plays another playlist.
                if (audioService != null && audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                            ! text.equals(getString(R.string.no_track))) {
                        playing = getString(R.string.listening_to, text);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (playing.length() > 0) {
                            playing += " ";
                        }
                        playing += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached only when the service is not prepared; -1 means the playlist has no
                    // current track.
                    AudioItem item1 = playlist.getCurrentItem();
                    playing = getListeningToText(item1);
                }
                if (playing.length() == 0) {
                    playing = getString(R.string.listening_to,
                        AppInfo.getAppName(Audioplayer_1599571146_e2c311c663.this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playing);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(Audioplayer_1599571146_e2c311c663.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service as intents. Previous and
     * next use the service only when it plays this playlist; otherwise they move the playlist's
     * index and redraw the list. The indicators switch modes with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            // Play pushes the activity's playlist to the service first, then starts its current
            // index, or 0 without a playlist.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Without service playback of this playlist, only the highlighted index moves and
            // nothing starts playing.
            case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(Audioplayer_1599571146_e2c311c663.this, R.string.error_no_playlist, duration).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(Audioplayer_1599571146_e2c311c663.this, R.string.error_no_playlist, duration).show();
                }
                break;
            }
            // Toggles between SEQUENTIAL and SHUFFLE. Any non-sequential mode counts as on and
            // switches off.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, announcing each new mode; any other mode
            // is left unchanged.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }
}
