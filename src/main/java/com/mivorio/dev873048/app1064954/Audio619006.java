/*
 * Shows one playlist as a track list and drives playback through a bound AudioService, sending it
 * play, pause, stop, previous and next intents and showing its state in a seek bar, time labels, a
 * title line and play/pause buttons. Per-track context menus set ringtones, notification or alarm
 * sounds, share, show track info, and download, queue or delete cached copies through
 * AudioCacheService. The playlist is either built right away from resource arrays or loaded and
 * expanded by Audio619006_PlaylistManager, which reports back through local broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio service and registers three receivers, and
 * onStop undoes this. When the connection arrives, the playlists are reconciled: the service's
 * matching list is adopted, or ours is handed to it, and any track requested by the launching
 * intent is then played. Shuffle and repeat modes are stored in SharedPreferences, and those
 * stored values win over the playlist's and the service's own values.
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

public class Audio619006 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.ItemClickListener,
            TrackListAdapter.ContextMenuListener
{
    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();

    /**
     * Application ID used to look up the app name when the user shares.
     */
    private int appId = -1;

    /**
     * View to display audio playback status.
     */
    private TextView trackTitleView;

    /**
     * The status message to display when it is not overridden by streaming info.
     */
    private String statusText;

    /**
     * Seek bar to scrub the track position.
     */
    private SeekBar seekBar;

    /**
     * View to display the current track's playback time.
     */
    private TextView currentTimeView;

    /**
     * View to display the current track's total time.
     */
    private TextView totalTimeView;

    /**
     * Button to start playback.
     */
    private ImageButton playButton;

    /**
     * Button to pause playback.
     */
    private ImageButton pauseButton;

    /**
     * Reuse the toast when it's the same.
     */
    private Toast toast = null;

    /**
     * Track index waiting for a sound to be set, or -1.
     */
    private int pendingRingtoneType = -1;

    /**
     * Requested sound kind (1 ringtone, 2 notification, 3 alarm) waiting for permission, or -1.
     */
    private int pendingPermissionType = -1;

    /**
     * Menu item from the action bar that announces the refresh status.
     */
    private MenuItem refreshMenuItem;

    /**
     * Color from the theme for the play and pause buttons.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Set from the title color in onToolbarSwatchReady and used there as the background of the
     * music controls.
     */
    private int toolbarColor;

    /**
     * Color from the theme for the secondary color.
     */
    private int secondaryColor = 0xdfffffff;

    /**
     * True if the audioService has been bound.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind a second time while a bind is still pending. onStop unbinds when either this or
     * serviceBound is set, so a bind that never connected is still released.
     */
    private boolean bindRequested = false;

    /**
     * Feature switches. Each one gates the matching entry added in onCreateTrackContextMenu and
     * the matching branch in onContextItemSelected. A disabled group is still reported as handled
     * there, with no action taken.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is kept in the action bar or removed
     * from the menu.
     */
    private boolean showShareAction = true;

    /**
     * True if the track-info is being shown.
     */
    boolean showingTrackInfo;

    /**
     * Scroll position of the track-info ScrollView.
     */
    int trackInfoScrollY;

    /**
     * The View currently used by the dialogs.
     */
    private View trackInfoView;

    /**
     * Keep the track title in the metadata so the dialog can be re-created on rotation.
     */
    String trackInfoTitle;

    /**
     * Null or empty values make onPrepareDialog hide the whole section, meaning its heading, its
     * divider line and its text, instead of showing a blank field.
     */
    String trackInfoArtist;
    String trackInfoAlbum;

    /**
     * setTrackInfo always sets this to "", so in the code shown the year section of the dialog
     * stays hidden.
     */
    String trackInfoYear;

    // Shoutcast info or empty string.
    String trackInfoShoutcast;

    /**
     * Copied from AudioItem.description. When it is non-empty, onPrepareDialog also restores the
     * ScrollView to trackInfoScrollY.
     */
    String trackInfoDescription;


    /**
     * The AudioItem being used when the track-info dialog is loading.
     */
    AudioItem pendingInfoItem;

    /**
     * The Task being used to load track info.
     */
    TrackInfoTask infoTask;

    /**
     * Marker for the last stream whose info could not be read.
     * Info is not requested again for a URL that matches it.
     */
    volatile String lastBadHtml;

    /**
     * Timer that makes the current-time view blink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // currentTimeView is looked up lazily by setCurrentTime, so a tick can come before the
            // view exists. The tick is then skipped without flipping the flag.
            if (currentTimeView != null)
            {
                // titleBlinkVisible starts false, so the first tick hides the time and the second
                // shows it again. hideBlinkingTitle stops the timer and forces the view visible,
                // so the view never stays hidden.
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * True if the next blink makes the current-time view visible.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Handler for posting dialog updates.
     */
    private final Handler handler = new Handler();

    /**
     * Zero-based track index for it to be activated automatically.
     */
    private int autoPlayIndex = -1;

    /**
     * Display rotation at creation time.
     */
    private int lastRotation = -1;

    /**
     * Set up in onCreate. Many handlers call recyclerView.getAdapter() directly, so they depend on
     * onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Playlist that will be shared with the audio service.
     */
    private Playlist playlist;

    private CacheBinding cacheLoader;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Receiver for broadcasts from the AudioService.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Receiver for playlist broadcasts from this activity.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Receiver for notifications from SetRingtoneService.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * True if the playlist may be expanded or expanded and saved.
     */
    private boolean playlistExpandable;

    /**
     * True if the first track should start once the playlist and the service are ready.
     */
    private boolean refreshPending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * onStop cancels the task and drops the reference, so the task's result is not applied after
     * the activity leaves the foreground.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // ServiceBinder carries the service through serviceRef. get() can give null, which is
            // why every later step here tests audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled. The seek bar, the times and
            // the buttons then show the service's current state even when no track is started
            // below.
            refreshPlaybackUi();
            // A service that is already paused on this playlist sends no new STATE_CHANGED
            // broadcast, so the blinking paused-time display is started here instead of in
            // AudioServiceReceiver.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                // Copy changes (state etc) from the service's playlist.
                Playlist serviceList = audioService.getPlaylist();
                // A service with a non-empty list keeps its own list unless that list matches
                // ours. A null or empty list means the service has nothing to play yet, so it gets
                // the activity's list.
                if (serviceList != null && serviceList.size() != 0)
                {
                    // When the lists match, the activity takes the service's instance, and the
                    // adapter is switched to it as well. The current index and the state changes
                    // made by the service then show up in the list without copying.
                    if (playlist.matches(serviceList))
                    {
                        playlist = serviceList;
                        // The same pair of resets, startPosition = 0 and resume-on-start off,
                        // follows every hand-over of a playlist to the service in this class.
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    // The service has no tracks yet.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                }

                // A track index from the launching intent wins over refreshPending. Both are
                // cleared after one start, so a later reconnect, for example after onStop and
                // onStart, does not start the track again.
                if (autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // These read the modes through getShuffleMode and getRepeatMode, so a stored
            // preference wins over the values carried by the adopted service playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared. The audioService reference itself stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The current file is set before loadAndMerge is asked to merge the activity-specific
            // cache file, and this order is kept as written.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio619006_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // The context-menu handlers test cacheService rather than cacheBound. After a
            // disconnect they may therefore still call the old service reference.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * The audio service.
     */
    private AudioService audioService;

    /**
     * The audio cache service.
     */
    private boolean cacheBound;
    /**
     * When this is null, download, queue and delete requests fall back to startService intents
     * sent to AudioCacheService.
     */
    private AudioCacheService cacheService;

    /**
     * Tells onCreateOptionsMenu whether to keep the refresh item. It is saved and restored across
     * recreation.
     */
    protected boolean needRefreshAction;
    /**
     * Records a request to show refresh progress that came before the refresh menu item existed.
     * onCreateOptionsMenu honors it once the item is found.
     */
    private boolean startProgressWhenReady;

    /**
     * Task that updates the timebar if the mediaplayer is playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Refresh the track time.
            if (audioService != null && seekBar != null)
            {
                // A value of -1 means the service has no position to report, and the display then
                // falls back to "0:00".
                int ms = audioService.getCurrentPosition();
                if (ms != -1)
                {
                    seekBar.setProgress(ms);
                    setCurrentTime(TimeFormatter.format(ms));
                }
                else
                {
                    seekBar.setProgress(ms);
                    setCurrentTime("0:00");
                }

                // The task re-posts itself every 1000 ms only while the service is playing, so
                // pausing or stopping ends the loop. refreshPlaybackUi starts it again. Once
                // onStop has set seekBar to null, the next tick also ends the loop.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Creates the text that tells the user what audio this app is playing.
     * @param item The track to describe.
     * @return The "listening to" text for the track.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // The result stays "" when item is null, or when the item has neither a title nor a uri,
        // and then it skips the listening_to format. Callers test for "" to use the app name
        // instead.
        String title = "";
        if (item != null)
        {
            String detail = item.title;
            // Metadata in parentheses is added only when there is a title. Items without a title
            // fall through to the bare uri below.
            if (detail != null && detail.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean validAlbum = album != null && album.length() > 0;
                boolean validArtist = artist != null && artist.length() > 0;
                boolean validYear = year != null && year.length() > 0;
                // For example, title "Song" with artist "Ann" and year "1999" but no album gives
                // "Song (Ann, 1999)". Title "Song" with only an album "Live" gives "Song (Live)".
                if (validAlbum || validArtist || validYear)
                {
                    detail += " (";
                    // The fields keep a fixed order, album then artist then year, each separated
                    // by ", ". The album and artist branches each add what follows them, so no
                    // leading comma can appear.
                    if (validAlbum)
                    {
                        detail += album;
                        if (validArtist)
                        {
                            detail += ", " + artist;
                        }
                        if (validYear)
                        {
                            detail += ", " + year;
                        }
                    }
                    else if (validArtist)
                    {
                        detail += artist;
                        if (validYear)
                        {
                            detail += ", " + year;
                        }
                    }
                    else if (validYear)
                    {
                        detail += year;
                    }
                    detail += ")";
                }
                // For a shareable item the uri follows the detail after one space, for example
                // "Song (Ann) " followed by the uri.
                if (item.hasShareableUri())
                {
                    title = (detail.length() > 0 ? detail + " " : detail) + item.uri;
                }
                else
                {
                    title = detail;
                }
            }
            else
            {
                // Without a title only the uri is used, even when album, artist or year are
                // present.
                detail = item.uri;
                if (detail != null && detail.length() > 0)
                {
                    title = item.uri;
                }
            }
        }

        // A non-empty title goes through the listening_to format; an empty one stays empty.
        title = title.length() > 0 ? getString(R.string.listening_to, title) : "";

        return title;
    }

    @Override
    public void onActivityResult(int requestCode, int result, Intent data)
    {
        // Request code 50 comes from the write-settings screen opened by
        // requestWriteSettingsPermission. That screen gives no meaningful result code, so the
        // permission is checked again directly and the result code is ignored.
        switch (requestCode)
        {
        case 50:
            if (canWriteSettings())
            {
                // Only a request that is still fully pending is resumed. It then goes on to the
                // storage-permission step in setSoundWithPermission.
                if (pendingPermissionType != -1 && pendingRingtoneType != -1)
                {
                    setSoundWithPermission(pendingPermissionType, pendingRingtoneType);
                }
            }
            else
            {
                // Write settings stayed denied, so the pending request is dropped and the user has
                // to start again from the context menu.
                pendingPermissionType = -1;
                pendingRingtoneType = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, result, data);
    }

    /**
     * Sets the sound once the storage permission is granted, asking for it first if needed.
     */
    private void setSoundWithPermission(final int permissionType, final int ringtoneType)
    {
        // The request is stored before any dialog or permission prompt, so the rationale dialog
        // and onRequestPermissionsResult can finish or drop it later.
        pendingPermissionType = permissionType;
        pendingRingtoneType = ringtoneType;
        // This is the second permission gate. The caller has already made sure the app can write
        // system settings.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The system asks for a rationale only after an earlier refusal. The explanation
            // dialog then comes first, and the prompt is shown only when the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The sound kind (1, 2 or 3) is used as the request code, so
                                    // onRequestPermissionsResult can map the answer back to
                                    // RINGTONE, NOTIFICATION or ALARM. The track index stays in
                                    // pendingRingtoneType.
                                    ActivityCompat.requestPermissions(Audio619006.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else
            {
                // The request code is the sound kind here as well, and the stored pending values
                // carry the track index to the result callback.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
            }
        }
        else
        {
            // We have permission, do the thing!
            switch (permissionType)
            {
            // The kinds map to RingtoneManager types: 1 is a ringtone, 2 a notification sound and
            // 3 an alarm sound. Any other value does nothing.
            case 1:
                setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;
            }
            // With the permission already granted, the request is finished synchronously, so the
            // pending values are cleared right away.
            pendingPermissionType = -1;
            pendingRingtoneType = -1;
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles clicks to the audio service buttons.
     *
     * @param v The View that was clicked.
     */
    @Override
    public void onClick(View v)
    {
        // All playback buttons, and the shuffle and repeat indicators, share this handler. Each is
        // told apart by its view id.
        if (v == null)
        {
            return;
        }

        switch (v.getId())
        {
        case R.id.play:
            if (audioService != null)
            {
                // The activity's playlist is handed over first, so the TRACK_INDEX extra below
                // refers to this list and not to whatever list the service held before.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // The track to start is the playlist's current index, which may have been moved by
                // prev or next while nothing was playing. Without a playlist it is 0.
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", index);
                // The player type sent with the play intent is fixed at 0 here and does not use
                // the playerType field.
                intent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAudioEventName();
                getActivityTitleForAnalytics();
            }
            break;

        case R.id.pause:
            if (audioService != null)
            {
                // The pause and stop intents carry only their action, and the service acts on its
                // own current track.
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.prev:
            // When the service is on this playlist, the service moves to the previous track
            // itself. Otherwise only the local current index moves and the list is redrawn,
            // without starting playback.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

        case R.id.next:
            // The same split applies as for prev. The local move is marked MANUAL, the reason
            // passed to the playlist for a user-driven skip.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if(playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

        case R.id.indicator_shuffle:
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so one tap always switches between
                // sequential and shuffle, and a toast says which one is now active.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(mode, message);
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(mode, message);
                }
            }
            break;

        case R.id.indicator_repeat:
            {
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF, with a toast for each new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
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
                }
            }
            break;
        }
    }

    private void setRingtone(int index, int type)
    {
        // External storage must be mounted, and every failure is reported through a toast that
        // names the kind of sound, taken from getRingtoneTypeLabel.
        if (isExternalStorageMounted())
        {
            // Create the ringtone.
            if (playlist != null)
            {
                // An invalid track index gives a null item, which leads to the "could not get
                // selected item" toast instead of an exception.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    // Live streams have no fixed file, so they are refused for every kind of
                    // sound.
                    if (item.type.isLiveStream())
                    {
                        String audioTypeName = getRingtoneTypeLabel(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, audioTypeName), Toast.LENGTH_LONG).show();
                    }
                    else if (!isNotVoicePhone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // This branch runs only when isNotVoicePhone() is false, meaning the
                        // TelephonyManager reports PHONE_TYPE_NONE. Only the ringtone kind is
                        // refused. Notification and alarm sounds still go through.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The actual copying and registering is done by SetRingtoneService, which
                        // gets the item, the playlist folder and the RingtoneManager type. Its
                        // result comes back as a broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);

                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onCreateTrackContextMenu uses the track position as the item id and the action as the
        // group id, so here id is a playlist index and the group selects what to do.
        int id = item.getItemId();
        // Items without an ID are left to the superclass.
        if (id != -1)
        {
            // onCreateTrackContextMenu adds groups 1, 2, 3, 4 and 6. The other group numbers
            // handled below are handled the same way, with the id taken as a track index.
            switch (item.getGroupId())
            {
            case 1: // Set ringtone
                // Setting a sound needs two permissions in turn. First comes WRITE_SETTINGS,
                // through the settings screen, resumed in onActivityResult. Then comes
                // external-storage write, handled in setSoundWithPermission.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case 2: // Set notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case 3: // Set alarm sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            case 4: // Share track
                if (shareEnabled)
                {
                    Intent send = null;
                    if (playlist != null)
                    {
                        // A null item leads to an error toast, and send stays null, so no share
                        // chooser is started.
                        AudioItem currentItem = playlist.getItem(id);
                        if (currentItem != null)
                        {
                            String text = buildNowPlayingText(currentItem);
                            // The text is empty only when the item has neither a title nor a uri.
                            // The app name, looked up through appId, is then used in the
                            // listening_to format instead.
                            if (text.length() == 0)
                            {
                                String s = AppInfo.getAppName(this, appId);
                                text = getString(R.string.listening_to, s);
                            }
                            send = new Intent(Intent.ACTION_SEND);
                            send.setType("text/plain");
                            send.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (send != null)
                    {
                        startActivity(send);
                    }
                }
                break;
            case 6: // Show track info
                if (playlist != null)
                {
                    AudioItem mp = playlist.getItem(id);
                    if (mp != null)
                    {
                        // The item is stored before showDialog(3), because onPrepareDialog for the
                        // progress dialog reads pendingInfoItem to decide which loading task to
                        // start.
                        pendingInfoItem = mp;
                        showDialog(3);
                    }
                }
                break;
            case 11: // Download from context menu
                if (playlist != null)
                {
                    AudioItem mp = playlist.getItem(id);
                    // Downloads are offered only for items that report themselves downloadable and
                    // are not live streams. Anything else falls through silently.
                    if (mp != null && mp.isDownloadable())
                    {
                        if (!mp.type.isLiveStream())
                        {
                            PendingIntent disruptor = null;
                            // RequestCodes.next() gives each PendingIntent its own request code.
                            // With flags 0, two PendingIntents with equal intents and the same
                            // code would otherwise be the same object, and a later download would
                            // replace an earlier one's extras.
                            int index = RequestCodes.next();
                            int type = 0;
                            Playlist list = playlist;
                            String audioName = mp.title;
                            // The play intent is what gets fired for this download. It names the
                            // track by index, the playlist id and manager prefix, the optional
                            // title, and a PendingIntent that starts the manager's load of the
                            // same JSON playlist file.
                            Intent play = new Intent("com.mivorio.dev873048.app1064954.audio.action.PLAY", null,
                                    this, AudioService.class);
                            play.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", id);
                            play.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", type);
                            if (list != null)
                            {
                                play.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_ID", list.id);
                            }
                            play.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio619006_PlaylistManager.getActionPrefix());
                            if (audioName != null && !audioName.isEmpty())
                            {
                                play.putExtra("com.mivorio.dev873048.app1064954.extra.TITLE", audioName);
                            }
                            // The file name must match the one used by loadPlaylist, savePlaylist
                            // and expandPlaylist, so the loaded list is the one this activity
                            // saved.
                            String playlistFileName = "Audio619006_playlist.json";
                            Intent load = Audio619006_PlaylistManager.createLoadIntent(this, playlistFileName);
                            play.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), load, 0));
                            disruptor = PendingIntent.getService(this, index, play, 0);
                            // If no PendingIntent comes back, a toast is shown and break leaves
                            // the switch. The method still returns true, so the menu item counts
                            // as handled.
                            if (disruptor == null)
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD intent whose AUTOPLAY extra is true and whose
                            // AUTOPLAY_INTENT extra is the play PendingIntent.
                            if (cacheService != null)
                            {
                                cacheService.download(mp.uri,  false, true, disruptor);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", mp.uri);
                                intent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY_INTENT", disruptor);
                                startService(intent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            case 12: // Queue for download from context menu
                if (playlist != null)
                {
                    AudioItem mp = playlist.getItem(id);
                    if (mp != null && mp.isDownloadable())
                    {
                        if (!mp.type.isLiveStream())
                        {
                            // Queuing is the same as downloading but without autoplay. The
                            // fallback intent sends AUTOPLAY false and no play intent.
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(mp.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", mp.uri);
                                intent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 13: // Re-download from context menu
                if (playlist != null && cacheService != null)
                {
                    AudioItem mp = playlist.getItem(id);
                    if (mp != null)
                    {
                        // The call made is cancelDownload for the item's uri. Nothing happens when
                        // no cache service is bound, since this group has no intent fallback.
                        cacheService.cancelDownload(mp.uri);
                    }
                }
                break;
            case 19: // Delete from cache from context menu
                if (playlist != null)
                {
                    // Deletion goes to the bound cache service, or else a DELETE intent with the
                    // uri starts AudioCacheService.
                    AudioItem mp = playlist.getItem(id);
                    if (mp != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(mp.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", mp.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case 14: // Play from context menu
            case 15: // Play again from context menu
                // Groups 14 and 15 share this path, and the track starts exactly as when it is
                // tapped in the list.
                playTrack(id);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Service Pause from context menu, only for current playlist
                // Pause and stop apply only when the service is on this playlist and the chosen
                // row is its current track. A menu opened on any other row does nothing.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id))
                {
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // Service Stop from context menu, only for current playlist
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id))
                {
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: // Stop caching from context menu
                // Without a bound audio service, nothing happens in this case, and that includes
                // the size reset.
                if (audioService != null && playlist != null)
                {
                    boolean refresh = false;
                    // For the track that is currently playing, playback is also moved back to 0
                    // before the cached size is reset. For any other track only the size is reset,
                    // and only when a cache service is bound.
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id))
                    {
                        // Also stop playing, not just caching.
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemSize(playlist.getItemUri(id), 0);
                        }
                        refresh = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemSize(playlist.getItemUri(id), 0);
                        refresh = true;
                    }
                    // The list is redrawn only when a size was actually reset, so the row shows
                    // the new cache state.
                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                // Unknown groups are left to the superclass, which decides whether they are
                // consumed.
                return super.onContextItemSelected(item);
            }

            // Each known group counts as handled here, even when a guard above made it do nothing.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Handles system calls when the activity is initially created.
     *
     * @param savedInstanceState The Activity's previous state or null if the
     *                           system is calling onCreate() for the first time.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Local broadcasts are used both to register the receivers in onStart and to unregister
        // them in onStop, so this has to be set before onStart runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio619006_activity_title);

        ViewStub buttons = (ViewStub)findViewById(R.id.music_controls);
        if (buttons != null)
        {
            // The stub is replaced by the music controls layout. NO_ID keeps the ids given inside
            // that layout, such as play and pause, and those ids are found by the lookups below.
            buttons.setLayoutResource(R.layout.music_controls);
            buttons.setInflatedId(View.NO_ID);
            View inflated = buttons.inflate();
            if (inflated == null)
            {
                buttons.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only once here. updatePlayPauseButtons repeats the lookup if
        // they are still null.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton buttonPrev = (ImageButton)findViewById(R.id.prev);
        if (buttonPrev != null)
        {
            buttonPrev.setOnClickListener(this);
        }

        ImageButton buttonNext = (ImageButton)findViewById(R.id.next);
        if (buttonNext != null)
        {
            buttonNext.setOnClickListener(this);
        }

        ImageButton buttonShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (buttonShuffle != null)
        {
            buttonShuffle.setOnClickListener(this);
        }

        ImageButton buttonRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (buttonRepeat != null)
        {
            buttonRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
        // change, which here happens through notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet looked up. The id is used later only to find the app name for share
        // texts.
        if (appId == -1)
        {
            appId = AppInfo.getAppId(this);
        }

        boolean cameFromTrackInfo = false;

        if (savedInstanceState != null)
        {
            // These keys mirror those written in onSaveInstanceState, so a rename on one side must
            // be made on the other.
            cameFromTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = cameFromTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means the track-info progress dialog was up. That counts as coming from
            // track info, which makes the playlist load below use a maximum age of 0.
            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
            {
                cameFromTrackInfo = true;
            }

            // Keep the track-info data in case the individual dialogs are started automatically.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status line is shown at once, before the service connects and
            // refreshPlaybackUi can replace it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // This restores a progress request that came before the menu existed, so the refresh
            // spinner survives recreation.
            boolean scrolling = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            startProgressWhenReady = scrolling;

            boolean refresh = savedInstanceState.getBoolean("NeedRefreshAction");
            needRefreshAction = refresh;
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Start the requested track, if any.
        Intent activityIntent = getIntent();
        // The auto-play index is read only on a fresh start. A recreated activity would otherwise
        // start the same track again after each rotation.
        if (activityIntent != null && savedInstanceState == null)
        {
            autoPlayIndex = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }

        // refreshPending is always cleared here, so in the code shown only autoPlayIndex can start
        // a track once the service connects.
        refreshPending = false;

        // Load or build the playlist unless the playlist manager already has one.
        if (!Audio619006_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable playlist is loaded asynchronously through the playlist manager. A
            // non-expandable one is built right here from resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio619006_track_types, R.array.Audio619006_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age is in milliseconds and is passed to the manager with the load
                // request.
                long maxAge;
                // Reload right away when the track info was showing.
                if (!showingTrackInfo && !cameFromTrackInfo)
                {
                    // 86400000 ms is 24 hours (24 × 60 × 60 × 1000).
                    maxAge = 86400000L;
                }
                else
                {
                    // A maximum age of 0 is used when the track-info dialog was showing or loading
                    // before recreation.
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                // This list is built synchronously from the four parallel resource arrays of
                // files, titles, descriptions and types, and shown at once. No broadcast is
                // involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio619006/playlist_1";
                Playlist.PlaylistExpander loaded = expander.loadTracks(this,
                                R.array.Audio619006_track_files,
                                R.array.Audio619006_track_titles,
                                R.array.Audio619006_track_descriptions,
                                R.array.Audio619006_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes come from the preference-first getters, so a rebuilt list keeps the
                // user's last shuffle and repeat choice.
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                refreshList();

            }
        }
        else
        {
            // The manager is already busy, so the result will come through
            // PlaylistManagerReceiver. The flags are computed only on a fresh start, because a
            // recreated activity has already restored them from the bundle.
            if (savedInstanceState == null)
            {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio619006_track_types, R.array.Audio619006_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }

            // showRefreshItem either shows the spinner at once or sets startProgressWhenReady,
            // because the options menu may not exist yet.
            if (Audio619006_PlaylistManager.isExpanding(this))
            {
                // Start refreshing RIGHT NOW.
                showRefreshItem();
            }
        }

        // The hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);

        // Get the display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation is stored in lastRotation. The display may be null, and then lastRotation
        // stays -1.
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the icon color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Reloads the content ad.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The same banner container as in onCreate is loaded again after the superclass's
        // delayed-ad hook.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);
    }

    /**
     * Handles system call for creating a dialog, like the track info dialog.
     *
     * @param id The ID of the dialog to be shown.
     *
     * @return Dialog and it's properties.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
        // Dialog 2 is the track-info dialog. Its view is kept in trackInfoView, so onPrepareDialog
        // can fill it and onSaveInstanceState can read its scroll position.
        case 2:
            trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
            // Both the OK button and cancelling clear showingTrackInfo, so the flag saved in the
            // bundle matches whether the dialog is still open.
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        // Dialog 3 is the indeterminate progress dialog shown while track info loads.
        // onPrepareDialog starts the actual task.
        case 3:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling stops the running task and removes the dialog, instead of only
                    // dismissing it, so the next showDialog(3) builds it afresh and runs
                    // onPrepareDialog again.
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        default:
            // Any other id is left to the superclass.
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Creates the options menu.
     *
     * @param menu
     *            The Menu to create the items in.
     *
     * @return Return true to display the menu, false to suppress the call.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // The menu is inflated in full first, and items that do not apply are removed afterwards.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, share is forced into the action bar with its own icon. Otherwise it is
        // removed, so onOptionsItemSelected never sees it.
        if (showShareAction)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. Its reference is needed later to
        // swap in the progress view.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress request that came before the menu existed is applied now.
            if (startProgressWhenReady)
            {
                showRefreshItem();
            }
        }
        else
        {
            // Clearing the reference makes showRefreshItem fall back to setting
            // startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass's three-argument variant is given the inflater, the menu and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles system call for canceling background tasks and freeing up any
     * resources they may be using.
     */
    @Override
    public void onDestroy()
    {
        // The info task is cancelled and dropped together with the pending item, so the progress
        // dialog's work is not restarted for a destroyed activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        // The blink timer is stopped, so it no longer posts visibility changes to views of a
        // destroyed activity.
        blinker.stop();
        // Only the reference is dropped here. The unbind happens in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * @return True if an item was clicked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        switch (item.getItemId())
        {
        case R.id.share:
            // The share text is chosen in order. First comes the service's prepared track, then
            // the local playlist's current item, and last the app name.
            String detail = "";
            // The service text is used only when a track is prepared. The no_track placeholder
            // never ends up in the share text.
            if (audioService != null && audioService.isPrepared())
            {
                String name = audioService.getNowPlayingText();
                if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
                {
                    detail = getString(R.string.listening_to, name);
                }
                AudioItem mp = audioService.getCurrentItem();
                // A shareable uri follows the text after one space. With no usable name, the uri
                // stands alone.
                if (mp != null && mp.hasShareableUri())
                {
                    if (detail.length() > 0)
                    {
                        detail += " ";
                    }
                    detail += mp.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                // When the service is not prepared, the text describes whichever track the local
                // playlist considers current.
                detail = buildNowPlayingText(playlist.getCurrentItem());
            }

            // This fallback means the share intent always carries some text.
            if (detail.length() == 0)
            {
                String s = AppInfo.getAppName(this, appId);
                detail = getString(R.string.listening_to, s);
            }

            // Invoke the share Intent.
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, detail);

            startActivity(send);
            consumed = true;
            break;
        // The scroll position is saved before the expand, because the refreshed list is built anew
        // and refreshList restores the saved position.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getAudioEventName();
            getActivityTitleForAnalytics();
            consumed = true;
            break;
        case R.id.goto_current_track:
            // This item only shows a toast and never scrolls the list.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            consumed = true;
            break;

        // consumed stays false for the shuffle items, so they are also passed on to the superclass
        // after the mode has been set.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        // The repeat items count as consumed only when there is a playlist. Otherwise the mode is
        // not changed and the item goes to the superclass.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            break;
        }

        // Items this method did not consume go to the superclass.
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position is saved on every pause, so refreshList can return to it after a
        // reload or a new start.
        saveListPosition();

        // The flag is set only between onRetainCustomNonConfigurationInstance and this pause.
        retainingInstance = false;
    }

    /**
     * Shows the user information about the current file, like the SHOUTcast stream name.
     *
     * @param id The ID for this dialog.
     *
     * @param dialog The dialog being shown.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case 2: // Track Info dialog.
            // Each section below follows one pattern. A null or empty value hides its heading, its
            // divider line and its text. A value shows all three and sets the text.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;

                // The title is the one field that is never hidden. An empty title shows the
                // track_has_no_title text instead.
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    String text = trackInfoTitle;
                    if (text != null && text.length() > 0)
                    {
                        textView.setText(text);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View description = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0)
                {
                    if (description != null)
                    {
                        description.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted to the ScrollView, so it runs after the dialog has
                        // been laid out. Scrolling before layout would have no effect.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                // Scroll to the previous position.
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (description != null)
                    {
                        description.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case 3: // Track info Task
            // A pending item means a load is due. Without one, the progress dialog has nothing to
            // wait for and is removed.
            if (pendingInfoItem != null)
            {
                final AudioItem item = pendingInfoItem;
                // Live streams are queried for stream info unless this same URL was the last one
                // that failed.
                if (item.type.isLiveStream())
                {
                    // isDifferentFromLastBad is false for a null uri, or for a uri equal to the
                    // marker, and the stream is then not queried again.
                    if (isDifferentFromLastBad(item.uri))
                    {
                        pendingInfoItem = item;

                        final TrackInfoTask.TrackInfoListener listener = new TrackInfoTask.TrackInfoListener()
                        {
                            @Override
                            public void onTaskComplete(final String trackInfoHtml, final ShoutcastInfo shoutcast, final boolean success, boolean cancelled)
                            {
                                // The marker becomes "" after a success and the stream's URL
                                // after a failure. Later, only a URL equal to the marker is
                                // skipped.
                                if (success)
                                {
                                    lastBadHtml = "";
                                }
                                else
                                {
                                    lastBadHtml = item.uri;
                                }

                                // Success and failure both end in the info dialog. A failure
                                // simply carries whatever stream info the task returned.
                                showTrackInfo(item, shoutcast);
                            }
                        };

                        // infoTask holds the task, so cancelling the progress dialog or onDestroy
                        // can stop it.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        // For a stream that failed last time, the dialog is shown at once with
                        // empty stream info and no network request.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    // Non-stream items are read as local assets or as remote files. Both paths
                    // share one listener that clears the marker and shows no stream info.
                    pendingInfoItem = item;

                    final TrackInfoTask.TrackInfoListener listener = new TrackInfoTask.TrackInfoListener()
                    {
                        @Override
                        public void onTaskComplete(String trackInfoHtml, ShoutcastInfo shoutcast, boolean success, boolean cancelled)
                        {
                            // A non-stream load clears the marker, so the next stream request is
                            // made whatever failed before.
                            lastBadHtml = null;
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    };

                    // Asset paths are relative to the playlist folder. For example, folder "music"
                    // and uri "a.mp3" open "music/a.mp3", and an empty or null folder opens
                    // "a.mp3".
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        String fileName;

                        try
                        {
                            fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                fileName = folder + "/" + fileName;
                            }

                            // The asset's file descriptor is opened on this thread and only read
                            // by the task.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                        }
                        catch (IOException ex)
                        {
                            // If the asset cannot be opened, the dialog is still shown, with only
                            // the item's title, and every other field is cleared.
                            ex.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;

                            if (handler != null)
                            {
                                // Posting defers the dialog changes until after onPrepareDialog
                                // has returned, instead of removing and showing dialogs from
                                // inside it.
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = "";
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            // This returns early so no task is started after the failure.
                            return;
                        }
                    }
                    else
                    {
                        RemoteMetadataTask metadataTask = new RemoteMetadataTask(listener);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                    }
                }
            }
            else if (handler != null)
            {
                // The removal is posted for the same reason as above: removeDialog is not called
                // from inside the dialog's own prepare step.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
            break;
        }
    }

    /**
     * Checks the items that match the current shuffle and repeat modes.
     *
     * @param menu
     *            The Menu to create the items in.
     *
     * @return Return true to display the menu, false to suppress the call.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each submenu gets one checked item that matches the current mode. The other items are
        // not unchecked here.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffle = shuffleItem.getSubMenu();
            if (shuffle != null)
            {
                int id;
                // SEQUENTIAL checks the off item, and any other shuffle mode checks the on item.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    id = R.id.shuffle_mode_off;
                }
                else
                {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem selectedItem = shuffle.findItem(id);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        {
            if (repeatItem != null)
            {
                SubMenu repeat = repeatItem.getSubMenu();
                if (repeat != null)
                {
                    // The off item is the default, so OFF, or any mode other than ONE_TRACK and
                    // ALL_TRACKS, checks it.
                    int id = R.id.repeat_mode_off;
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode)
                    {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    MenuItem result = repeat.findItem(id);
                    if (result != null)
                    {
                        result.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request codes are the sound kinds used by setSoundWithPermission, and
        // pendingRingtoneType still holds the track index.
        switch (requestCode)
        {
        case 1: // Set ringtone
            // An empty grantResults array, which is possible when the request is interrupted,
            // counts as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2: // Set notification tone
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3: // Set alarm tone
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending values are cleared after any result, including a refusal or a code handled
        // by the superclass.
        pendingPermissionType = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // If necessary, refresh the playlist file.
        if (playlistExpandable)
        {
            // This runs only for expandable playlists, and it follows the manager's last status.
            AdHelper.refresh();
            // EXPANDED leads to a new expand right away. SAVED leads to a load that accepts a
            // saved file up to 24 hours old. Any other status changes nothing.
            PlaylistStatus status = Audio619006_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // Start refreshing RIGHT NOW.
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Get the most recent playlist.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Notes that the instance is being retained across a configuration change.
     *
     * @return The object kept by the superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is set before the superclass builds the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handles system call for saving the current activity instance so it doesn't
     * lost everything when it is stopped to run another Activity.
     *
     * @param savedInstanceState The Bundle to save the state into.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // A pending item is saved only while info is loading. onCreate treats its presence as
        // coming from track info.
        if (pendingInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        // Saving the marker keeps a stream that failed from being queried again after rotation.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it is shown. Otherwise the
        // last stored trackInfoScrollY is not written, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                int scrollY = view.getScrollY();
                trackInfoScrollY = scrollY;
                savedInstanceState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        // Hold onto the Track Info elements in case an individual dialog was created automatically.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // These flags let the refresh spinner and the menu layout come back as they were after
        // recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Get the player type from the preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service, creating it if needed.
        if (!serviceBound && !bindRequested)
        {
            // The flag is set before binding, so a second onStart before the connection arrives
            // does not bind again.
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // player type 0 are passed in the binding intent.
            Intent intent = new Intent("com.mivorio.dev873048.app1064954.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and sets
        // the field back to null, so the next onStart registers it again.
        if (audioReceiver == null)
        {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev873048.app1064954.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev873048.app1064954.broadcast.ERROR");

            // The default category is added to each filter.
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, serviceFilter);
            }
        }

        // Results from SetRingtoneService arrive here as the RINGTONE_SET and ERROR broadcasts.
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev873048.app1064954.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // All playlist-manager results come through this receiver, including load, save, expand
        // and error.
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev873048.app1064954.Audio619006.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev873048.app1064954.Audio619006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev873048.app1064954.Audio619006.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev873048.app1064954.Audio619006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev873048.app1064954.Audio619006.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // audioService is not cleared in onStop. After a restart this can show the old service's
        // state before the new connection arrives. On a first start it shows the no-track state.
        refreshPlaybackUi();
    }

    /**
     * Handles system calls for freeing up resources when an Activity is no
     * longer the foreground UI.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved on every stop unless the manager is already saving or expanding,
        // because a save started now could overlap that work.
        if (playlistExpandable && !Audio619006_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // A running cache refresh is cancelled, so its result is not applied while the activity is
        // stopped.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from the service.
        if (serviceBound || bindRequested)
        {
            // A pending bind is released as well as a connected one, and both flags are reset, so
            // the next onStart binds afresh.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister the receiver(s).
        if (audioReceiver != null)
        {
            // Local receivers are unregistered and their fields set to null, so onStart registers
            // fresh ones.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views ends the one-second progress loop at its next tick. It also makes
        // refreshPlaybackUi set the title again, since that check tests trackTitleView for null.
        trackTitleView = null;
        seekBar = null;

        // This clears the spinner and any deferred request for one.
        hideRefreshItem();
    }

    @Override
    public void onTrackSelected(int position)
    {
        // The adapter may report negative positions, and those are ignored.
        if (position < 0)
        {
            return;
        }
        // This is the same path used by the play context actions.
        playTrack(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the context menu for a track in the list.
     *
     * @param contextMenu The Menu to be filled.
     * @param position The list index of the track.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position)
    {
        // Each item is added with the action as the group and the track position as the id.
        // onContextItemSelected depends on exactly this layout.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only for a non-null item. The sound and share entries
                // below are added even when the item is null.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden when isNotVoicePhone() is false, matching the refusal
            // in setRingtone.
            if (ringtoneEnabled && isNotVoicePhone())
            {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Applies the toolbar colors to the music controls.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onToolbarSwatchReady(int titleColor, int iconColor)
    {
        // -1 means there is no title color, and the controls then keep their background.
        if (titleColor != -1)
        {
            toolbarColor = titleColor;

            LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (buttonLayout != null)
            {
                buttonLayout.setBackgroundColor(toolbarColor);
            }
        }
        // The icon color goes to applyThemeColors on every call, and -1 there means the toolbar
        // theme is used instead.
        applyThemeColors(iconColor);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio619006_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * @return True if this activity should also be considered a detail for a parent list activity.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The result is passed straight through from the shared helper.
        boolean result = themeChecker.isParentReachable(this, "material");
        return result;
    }

    /**
     * @return True if the toolbar is enabled.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Do nothing.
    }

    /**
     * Uses the audio main layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private void showConfirmDialog(String titleText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // One click listener serves both buttons, and it tells them apart by the which value,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(titleText)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button is shown only when the caller reports playing and the service is on
        // this playlist. In every other case the play button is shown, so exactly one of the two
        // is visible.
        boolean isThisPlaylist = false;
        if (playing && isPlayingThisPlaylist())
        {
            isThisPlaylist = true;
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            // GONE rather than INVISIBLE lets the visible button take the space in the controls
            // row.
            if (isThisPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isThisPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @param itemURL The URL of the stream to check.
     *
     * @return True if itemURL is not null and differs from lastBadHtml.
     */
    private boolean isDifferentFromLastBad(String itemURL)
    {
        // When lastBadHtml is null or "", any non-null URL differs from it. After a failure on URL
        // u, only u itself returns false, until a later success or a non-stream load replaces the
        // marker.
        boolean result = false;
        if (itemURL != null && !itemURL.equals(lastBadHtml))
        {
            result = true;
        }
        return result;
    }

    private void requestWriteSettingsPermission(final int request, final int type)
    {
        // The request is stored before the dialog, so onActivityResult can resume it after the
        // settings screen.
        pendingPermissionType = request;
        pendingRingtoneType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // From Android 6.0, WRITE_SETTINGS is granted on this system settings
                            // screen for the app's package and not through a runtime prompt. The
                            // answer comes back to onActivityResult with code 50.
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev873048.app1064954"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // One Toast is reused, so a new message replaces the text of the same toast instead of
            // queuing another one. Null and empty texts are ignored.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Fills the track-info fields from the item and the stream info.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcast;
        // info is compared by reference with ShoutcastInfo.empty(), the value passed whenever no
        // stream info exists.
        if (info != null && info != ShoutcastInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // With stream info, the stream title follows the item title after a blank line. For
            // example, item "Radio" and stream title "News" give "Radio", a blank line, then
            // "News". An empty stream title leaves just "Radio".
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;
            // The stream section is five lines joined by the platform line separator: online or
            // offline status (any non-zero status counts as online), current and unique listeners,
            // peak listeners, maximum listeners and bitrate.
            shoutcast = getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared, so those sections stay hidden. Only the
        // title, the stream section and the description can appear.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Closes the progress dialog and shows the track info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // The task and pending item are cleared at once, on the caller's thread, so a cancel
        // arriving later finds no task to stop.
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null)
        {
            // The dialog work is posted to the handler, so it runs on the main thread whichever
            // thread the task listener used.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    // The fields must be set before showDialog(2), because showing the dialog
                    // triggers onPrepareDialog, which reads them. The scroll position is reset, so
                    // a new dialog starts at the top.
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set just before, so onPrepareDialog fills the view and
                    // onSaveInstanceState saves the new dialog.
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            // SEQUENTIAL gets the plain icon in the secondary color. SHUFFLE keeps the current
            // drawable and uses the primary color.
            switch (mode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            case SHUFFLE:
                color = primaryColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // The local list is reshuffled each time shuffle is set, even when shuffle was already on.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist serviceList;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        else
        {
            serviceList = null;
        }
        // The service's list gets the same mode. It is shuffled only when it is a separate object,
        // because a shared instance was already shuffled above and would otherwise be shuffled
        // twice.
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !serviceList.isSameInstance(playlist)))
            {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The mode name is stored under PLAYLIST_MODE, and loadShufflePref reads it back with
        // valueOf. commit writes synchronously, so the next getShuffleMode sees the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu selections pass a null message and show no toast. Taps on the indicator pass a
        // message.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (mode)
            {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            // ONE_TRACK uses its own icon. OFF and ALL_TRACKS share the plain repeat icon and
            // differ only in color.
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The mode goes to the service, then to the local list, then to the indicator, then to the
        // preferences, in that order.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // The mode name is stored under REPEAT_MODE, the key loadRepeatPref reads.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * @param bgColor Play and pause foreground color, or -1 to take it from the theme.
     */
    private void applyThemeColors(int bgColor)
    {
        // -1 means the icon color is taken from the toolbar theme. If the theme attribute is
        // missing, primaryColor keeps its previous value, 0xdfffffff at first.
        if (bgColor == -1)
        {
            // Get the theme resource.
            int resourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resourceId != 0)
            {
                resourceId = ThemeUtils.resolveStyle(this, resourceId);

                int swatchColor = ThemeUtils.getIconColor(resourceId);
                bgColor = swatchColor;
                primaryColor = bgColor;
            }
        }
        else
        {
            primaryColor = bgColor;
        }

        // Set the buttons' color.
        secondaryColor = primaryColor;
        // Without a toolbar theme, the secondary color equals the primary color. With one, the
        // theme derives it from the primary color.
        int secondaryResourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (secondaryResourceId != 0)
        {
            secondaryResourceId = ThemeUtils.resolveStyle(this, secondaryResourceId);
            int swatchResult = ThemeUtils.getSecondaryIconColor(secondaryResourceId, primaryColor);
            secondaryColor = swatchResult;
        }

        // Play, pause, prev, next and the text views use the primary color. The shuffle and repeat
        // indicators use the secondary color until updateShuffleIndicator and
        // updateRepeatIndicator recolor them.
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null)
        {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.pause);
        if (image != null)
        {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        image = (ImageView)findViewById(R.id.prev);
        if (image != null)
        {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.next);
        if (image != null)
        {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null)
        {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Loads the playlist if it is saved, even if it needs refreshing.
     * Meant to be called as early as possible.
     */
    private void loadPlaylist(long maxAge)
    {
        // The load runs in the playlist manager service. Its answer comes back as a
        // PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which then starts an expand.
        String playlistFileName = "Audio619006_playlist.json";
        Intent intent = new Intent("com.mivorio.dev873048.app1064954.Audio619006.PlaylistManager.action.LOAD", null, this, Audio619006_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // This method only sends the request. The list on screen changes when the broadcast
        // arrives.
        startService(intent);
    }

    private void setTotalTime(String time)
    {
        // The label is looked up lazily, because it lives in the music controls layout.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * @param trackNumber Which track on the list to play.
     */
    private void playTrack(int trackNumber)
    {
        if (playlist != null)
        {
            // The current index is set before the item check. An index with no matching item still
            // moves the playlist, but nothing starts.
            playlist.setCurrentIndex(trackNumber);
        }

        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
        AudioItem item = null;
        // The item is read through the adapter, which makes sure the track exists in the list
        // being shown before the service is asked to play it.
        if (listAdapter != null)
        {
            item = (AudioItem)((TrackListAdapter)listAdapter).getItem(trackNumber);
        }
        // A missing adapter or item ends the call without contacting the service.
        if (item == null)
        {
            return;
        }

        if (audioService != null)
        {
            // The service gets this playlist, so TRACK_INDEX refers to it.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", trackNumber);
            startService(intent);

            // Clearing the title view makes the next refreshPlaybackUi set the title from the new
            // track.
            trackTitleView = null;

            // If the service is not bound, it is bound with the same play intent, and
            // onServiceConnected refreshes the UI. Otherwise the UI is refreshed right away.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
	}

    /**
     * Sets the current time's text and create the View, if necessary.
     *
     * @param currentTimeString The String to be used.
     */
    private void setCurrentTime(String currentTimeString)
    {
        // The label is looked up on first use and cached. It is also the view the blink timer
        // toggles.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTimeString);
        }
    }

    private void resetSeekBar()
    {
        // The seek bar is looked up only if onStop or startup left it null.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        // The time label is reset together with the seek bar.
        setCurrentTime("0:00");
    }

    private static String getAudioEventName()
    {
        // This always returns "audio_event".
        final String audioType = "Audio";

        String eventName = audioType.toLowerCase() + "_event";
        return eventName;
    }

    private String getRingtoneTypeLabel(int type)
    {
        int id;
        // These are the three RingtoneManager types used by setRingtone and
        // onRequestPermissionsResult.
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        default:
            // Any other type is rejected with an exception instead of a blank label.
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Sets the MediaPlayer's title string in a TextView and create the view, if necessary.
     *
     * @param title The String to be used.
     */
    private void setTrackTitle(String title)
    {
        // statusText is stored even when the view is missing. It is also what onSaveInstanceState
        // saves and what the title checks compare against.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void expandPlaylist()
    {
        // The same file name as in loadPlaylist and savePlaylist, so an expanded list replaces the
        // saved one.
        String playlistFileName = "Audio619006_playlist.json";
        Intent intent = new Intent("com.mivorio.dev873048.app1064954.Audio619006.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio619006_PlaylistManager.class);
        // An expander with name, source, modes and class but no tracks is built and registered
        // with the manager before the service starts. The intent passes the resource ids of the
        // four track arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio619006/playlist_1";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio619006_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio619006_track_files);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio619006_track_titles);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio619006_track_descriptions);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio619006_track_types);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", playlistFileName);
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist itself.
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING,
        // hides it.
        showRefreshItem();
    }

    /**
     * Sets up the list adapter and starts a pending track, if any.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once. Later calls only swap its playlist, so the list keeps its
        // adapter across reloads.
        if (recyclerView.getAdapter() == null)
        {
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio619006);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            TrackListAdapter listAdapter = (TrackListAdapter)recyclerView.getAdapter();
            if (listAdapter != null)
            {
                listAdapter.setPlaylist(playlist);
            }
        }

        // The list scrolls back to the position saved by saveListPosition, or to row 0 if none was
        // saved.
        restoreListPosition();

        // A pending start needs both a playlist and a connected service. Otherwise it stays
        // pending for onServiceConnected.
        if (playlist == null || audioService == null)
        {
            return;
        }

        if (autoPlayIndex >= 0)
        {
            int index = autoPlayIndex;
            boolean isPlaylist = playlist.matches(audioService.getPlaylist());
            // The && binds tighter than ||, so the track starts when the service is stopped, or
            // when it is paused on another playlist. A service paused on this playlist, or playing
            // anything, is left alone, but the request is still cleared.
            if (audioService.isStopped() || audioService.isPaused() && !isPlaylist)
            {
                playTrack(index);
            }
            autoPlayIndex = -1;
            refreshPending = false;
        }

        else if (refreshPending)
        {
            // This is the same rule as above, starting from track 0.
            int index = 0;
            boolean isPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isPlaylist)
            {
                playTrack(index);
            }
            refreshPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // Mode 0 is MODE_PRIVATE. The file name is fixed, so the shuffle and repeat preferences
        // are shared by every activity that uses this name.
        SharedPreferences result = getSharedPreferences("com.mivorio.dev873048.app1064954.AudioActivity", 0);
        return result;
    }

    /**
     * Obtains the repeat mode from the preferences, the playlist or the AudioService.
     *
     * @return The current value of the repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // loadRepeatPref returns null only when getSharedPreferences returns null. Otherwise it
        // returns the stored mode or OFF, so the playlist and service values are used only in that
        // rare case.
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Obtains the shuffle mode from the preferences, the playlist or the AudioService.
     *
     * @return The current value of the shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatPref()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String id = "REPEAT_MODE";
            Playlist.RepeatMode defaultRepeat = Playlist.RepeatMode.OFF;
            String value = prefs.getString(id, defaultRepeat.name());
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // RepeatMode.
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShufflePref()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String id = "PLAYLIST_MODE";
            Playlist.ShuffleMode defaultShuffle = Playlist.ShuffleMode.SEQUENTIAL;
            String value = prefs.getString(id, defaultShuffle.name());
            // This is the same lookup as loadRepeatPref, with SEQUENTIAL as the default when
            // nothing is stored.
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        return shuffleMode;
    }

    /**
     * Reconciles each playlist track's cache entry with the files on disk and, when a service is
     * present, with its playback state. It returns Boolean true if any entry changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Audio619006 activity;

        @Override
        protected Object doInBackground(Object[] arguments)
        {
            // This stays false unless some entry below is changed, which keeps the list from being
            // redrawn for nothing.
            boolean result = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null)
            {
                // The two network flags are read once per run: availability feeds the file checks
                // and canDownload gates restarting queued downloads.
                boolean enabled = NetworkState.isAvailable();
                boolean preload = NetworkState.canDownload();
                boolean playerStarting;
                if (activity.audioService != null)
                {
                    // playerStarting is true when the service's list matches this one. Only then
                    // is the service's current item compared. Otherwise AudioItem.none() is used
                    // for the comparison.
                    playerStarting = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem serviceItem = playerStarting
                            ? activity.audioService.getCurrentItem() : AudioItem.none();

                    int itemCount = activity.playlist.size();
                    // The loop also ends early on cancellation, so onStop's cancel stops the work
                    // between tracks.
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String url = item.uri;
                        // This compares the track with the service's current item. It decides
                        // below whether a PLAYING or STREAMING mark is stale and whether to set a
                        // new one.
                        boolean serviceUrlEquals = item.sameAs(serviceItem);
                        if (activity.cacheService.hasItem(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // An entry flagged as cached whose file check fails loses the flag. An
                            // entry in DOWNLOADED state is flagged cached if its file exists, and
                            // reset to NONE if it does not.
                            if (cacheItem.cached)
                            {
                                boolean fileExists = enabled
                                        && activity.cacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                if (!fileExists)
                                {
                                    result = true;
                                    activity.cacheService.setItemFlag(url, false);
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // This is the same file check as above. It needs a non-empty file
                                // name, and a file that exists at the path the cache service gives
                                // for it.
                                boolean fileExists = enabled
                                        && activity.cacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                if (fileExists)
                                {
                                    result = true;
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else
                                {
                                    result = true;
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }

                            // The state is read from the cache item fetched above. The changes
                            // just made through the cache service are not re-read here.
                            CacheItem.CacheState itemState = cacheItem.state;
                            // With downloading allowed, a QUEUED track that is downloadable and
                            // not a live stream is handed to downloadFile again.
                            if (preload && itemState == CacheItem.CacheState.QUEUED)
                            {
                                // Make sure the track gets downloaded.
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            else if (itemState == CacheItem.CacheState.PLAYING
                                    || itemState == CacheItem.CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING mark is kept only on the service's
                                // current item of this playlist. Any other track showing one is
                                // set to STOPPED.
                                if (!playerStarting || !serviceUrlEquals)
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // The service's current track then gets its live state: STREAMING or
                        // PLAYING while playing, PAUSED when paused. Other states leave it
                        // unchanged.
                        if (playerStarting && serviceUrlEquals)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the file checks run. Playback marks and queued
                    // downloads are left untouched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.cacheService.hasItem(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.cached)
                            {
                                boolean fileExists = enabled
                                        && activity.cacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                if (!fileExists)
                                {
                                    result = true;
                                    activity.cacheService.setItemFlag(url, false);
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = enabled
                                        && activity.cacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                if (fileExists)
                                {
                                    result = true;
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else
                                {
                                    result = true;
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                        }
                    }
                }
            }

            // The boolean is boxed, because the untyped AsyncTask returns Object. onPostExecute
            // unboxes it again.
            return (Boolean)result;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object resultObj)
        {
            Boolean result = (Boolean)resultObj;
            // The list is redrawn only for an uncancelled run that changed something, and only
            // while the RecyclerView exists.
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows the progress bar.
     */
    private void showRefreshItem()
    {
        // The refresh item's action view is swapped for the progress layout. When the menu item
        // does not exist yet, the request is kept in startProgressWhenReady for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Hides the refresh action and progress bar.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            // Setting the action view back to null restores the normal refresh icon. The deferred
            // request is cleared in every case.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void restoreListPosition()
    {
        // getPreferences(0) is this activity's own private preference file, separate from the
        // shared file used by getPrefs.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition()
    {
        // Save the list position and playlist information.
        if (layoutManager != null)
        {
            // The first fully visible row is saved. NO_POSITION, for example for an empty list, is
            // stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    String key = "listIndex";
                    editor.putInt(key, firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        boolean result = false;
        if (audioService != null && playlist != null)
        {
            // This is true whenever the service's playlist matches this one, whatever the playback
            // state, so it also holds while the service is stopped or paused on this list.
            result = playlist.matches(audioService.getPlaylist());
        }
        return result;
    }

    private boolean canWriteSettings()
    {
        boolean result = true;
        // Below API 23, WRITE_SETTINGS is granted at install, so only newer versions need the
        // runtime check.
        if (Build.VERSION.SDK_INT >= 23)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean isNotVoicePhone()
    {
        // The default is true, so a device without a TelephonyManager counts as having a phone.
        // Only PHONE_TYPE_NONE makes this false.
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            int phoneType = tm.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private static boolean isExternalStorageMounted()
    {
        // Storage counts as available only in the fully mounted read-write state. A read-only
        // mount fails this test.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the current track.
     * @param newList The newly loaded playlist.
     */
    private void checkNewPlaylist(Playlist newList)
    {
        // Hands a freshly loaded or expanded list to the service. When the service's list is not
        // the current one but matches the new one, it first points the new list at the track the
        // service is on.
        if (audioService != null && newList != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.checkState();
                // When the service already holds the current list, no index is copied, and the new
                // list keeps its own index.
                if (!serviceList.isEqualTo(playlist))
                {
                    // A service list that does not match the new one belongs to another playlist.
                    // The method then returns without handing anything over.
                    if (!serviceList.matches(newList))
                    {
                        return;
                    }

                    // Find the new index of the service's current item.
                    int newIndex = serviceList.getCurrentIndex();
                    // The service's current index is trusted only if the item at that index is the
                    // service's current item. Otherwise the item is looked up in the new list,
                    // first by the item and then by its uri.
                    if (newIndex == -1
                            || !AudioItem.same(serviceList.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null)
                        {
                            // For example, if the service is on a track at index 4 and the reload
                            // moved it to index 2, indexOf finds 2 and the new list is set to
                            // index 2.
                            newIndex = newList.indexOf(oldItem);
                            if (newIndex == -1)
                            {
                                newIndex = newList.indexOf(oldItem.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }

                    // When nothing is found (-1), the new list keeps its own index.
                    if (newList.isValidIndex(newIndex))
                    {
                        newList.setCurrentIndex(newIndex);
                    }
                }
                // The player state is copied from the service, so rows and buttons show the real
                // state.
                newList.playerState = audioService.getState();
            }

            // The list is handed over in every case where a service list exists. When the service
            // holds no list at all, it still gets the new one here.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Receiver for broadcasts about ringtone setting status.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev873048.app1064954.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the manager's results on the main thread. A loaded or expanded list replaces the
     * activity's list and is reconciled with the service. A missing list starts an expand, and
     * expand errors hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean saved = "com.mivorio.dev873048.app1064954.Audio619006.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (saved)
            {
                // This is decided before the swap: true when the service has no list, or its list
                // matches the old activity list.
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes are read before the swap and forced onto the new list, so a reload
                // does not change them.
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();

                Playlist playlist = Audio619006_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio619006.this.playlist = playlist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    // The list is reconciled with the service before the adapter sees it, so the
                    // current index is already right when the rows are drawn.
                    checkNewPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back at once, through the same file as
                    // loadPlaylist.
                    savePlaylist();
                    // A service that was on the old list, or had none, gets the new instance
                    // directly, so both share it.
                    if (playing)
                    {
                        audioService.setPlaylist(Audio619006.this.playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    // A service already paused on this list sends no state broadcast, so the
                    // blinking paused display is started here.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }

            else if ("com.mivorio.dev873048.app1064954.Audio619006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Start refreshing the playlist.
                expandPlaylist();
            }

            else if ("com.mivorio.dev873048.app1064954.Audio619006.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // This is the same swap as for a loaded list, except that no save follows, because
                // expandPlaylist asked the manager to save after expanding.
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();

                Playlist playlist = Audio619006_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio619006.this.playlist = playlist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    checkNewPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playing)
                    {
                        audioService.setPlaylist(Audio619006.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Hide in the action bar.
                hideRefreshItem();
            }

            else if ("com.mivorio.dev873048.app1064954.Audio619006.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.mivorio.dev873048.app1064954.Audio619006.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra names a PlaylistStatus. valueOf throws IllegalArgumentException
                // for any other text.
                String name = intent.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS");
                if (name != null)
                {
                    // Only ERROR_EXPANDING is acted on, by hiding the spinner. Other error
                    // statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up again on every call, because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The controls are enabled only when the service is on this playlist. For any other
            // case the else branch resets everything to the no-track state.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    // The maximum is the duration in milliseconds, so the progress values set
                    // elsewhere, like SEEK_POSITION and getCurrentPosition, are also in
                    // milliseconds.
                    seekBar.setMax(audioService.getDuration());

                    // Only update the name if a different track is playing.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        // When the service text is empty, the title becomes empty.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 means unknown, and the bar and label then fall back to 0
                    // and "0:00". A duration of -1 is handled the same way.
                    int seek = audioService.getCurrentPosition();
                    if (seek != -1)
                    {
                        seekBar.setProgress(seek);
                        String timeString = TimeFormatter.format(seek);
                        setCurrentTime(timeString);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1)
                    {
                        String timeString = TimeFormatter.format(total);
                        setTotalTime(timeString);
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // This starts the one-second update loop only while playing. progressUpdater
                    // stops itself when playback ends.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every refresh. Only user drags seek, and only while the
                // service is on this playlist. The time label follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                String timeString = TimeFormatter.format(progress);
                                setCurrentTime(timeString);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // After a refresh the play/pause buttons show the service's live playing state.
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else
            {
                // This is the fallback for no service or another playlist: the bar is disabled and
                // zeroed, the times are reset, the no_track title is shown and the blinking is
                // stopped.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // no_track is also the value other code compares statusText against to decide
                // whether a real title is showing.
                setTrackTitle(getString(R.string.no_track));
                hideBlinkingTitle();

                // Clear the LED indicators.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist()
    {
        String playlistFileName = "Audio619006_playlist.json";
        Intent intent = new Intent("com.mivorio.dev873048.app1064954.Audio619006.PlaylistManager.action.SAVE", null, this, Audio619006_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", playlistFileName);
        Audio619006_PlaylistManager.setCurrentPlaylist(playlist); // Persist the playlist object.
        // The playlist is set on the manager before the service starts, so the SAVE action finds
        // the list to write.
        startService(intent);
    }

    private void hideBlinkingTitle()
    {
        // This needs both the timer and the label. If the label was never looked up, there is
        // nothing to make visible.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receiver for broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service's playlist matches this one. Another
            // screen's playback therefore never changes this screen's controls.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.STATE");
                intent.getIntExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);

                // The state name must be a PlaybackState constant. valueOf throws for null or any
                // other text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusName);
                switch (state)
                {
                // While preparing, the pause button is shown at once and the time is reset. The
                // title is taken from the service.
                case Preparing:
                    if (audioService != null)
                    {
                        String trackName = audioService.getNowPlayingText();
                        setTrackTitle(trackName);
                    }
                    updatePlayPauseButtons(true);
                    hideBlinkingTitle();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                // When stopped, a real title is blanked. A title that is already no_track is kept.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    hideBlinkingTitle();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                // Playing calls refreshPlaybackUi, which sets the duration, the position and the
                // update loop, and then clears any blink left from a pause.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    hideBlinkingTitle();
                    break;

                // Pausing shows the play button and starts the blinking time display until the
                // next state change.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                    break;
                }

                // Refresh the list indicators.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra counts as position 0. The update is skipped
                    // when onStop has dropped the seek bar.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev873048.app1064954.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeString = TimeFormatter.format(seekPosition);
                    setCurrentTime(timeString);
                }
            }

            else if ("com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes no_track. A non-empty text arriving while the service is
                // stopped and a real title is showing blanks the title instead. For example,
                // stopped with "Song" shown gives "".
                String title = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }

            else if ("com.mivorio.dev873048.app1064954.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.mivorio.dev873048.app1064954.broadcast.ERROR".equals(action))
            {
                // A service error message replaces the title line. A broadcast without a message
                // changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

}
