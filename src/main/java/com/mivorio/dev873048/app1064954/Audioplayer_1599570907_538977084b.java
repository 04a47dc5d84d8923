/*
 * Runs the audio track list screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService that reports back by local broadcast. Playlists
 * from resource arrays are either built at once in onCreate or, when they need expanding, loaded,
 * expanded and saved by the PlaylistManager service, whose results arrive at
 * PlaylistManagerReceiver. The playlist, audioService and the seek bar and title views are shared
 * state, refreshed by refreshPlaybackUi after binding, on state broadcasts and on playlist
 * changes. Context menu actions set tracks as ringtones through a chain of settings and storage
 * permission requests, fetch track info behind managed dialogs, share, and drive downloads in
 * AudioCacheService. onStart binds and registers receivers and onStop undoes both, so each visible
 * period starts from a fresh binding.
 */
package com.mivorio.dev873048.app1064954;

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

/**
 * Activity that is its own click listener for the transport buttons and its own track-selection
 * and context-menu listener for TrackListAdapter, so every user action lands in a method of this
 * class.
 */
public class Audioplayer_1599570907_538977084b extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

    /**
     * Request codes for the storage permission; the same values also pick the ringtone type in
     * applyRingtoneWithPermission and onRequestPermissionsResult, so each must stay distinct from
     * the others.
     */
    private static final int PICKLIST_RINGTONE_PERMISSION = 1;
    private static final int PICKLIST_NOTIFICATION_PERMISSION = 2;
    private static final int PICKLIST_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it differs
     * from the permission codes so the two result paths never collide.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Managed dialog ids passed to showDialog and removeDialog; they share a number space only
     * with other dialog ids, not with the request codes above.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_INFO_PROGRESS = 3;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * In the context menu the group id carries the action and the item id carries the track index,
     * so onContextItemSelected can route on group and act on getItemId.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_INFO = 6;
    private static final int GROUP_DOWNLOAD_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers; it must exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * -1 marks that the app name resource has not been looked up yet; onCreate fills it from
     * AppInfo.getAppId, and share fallbacks pass it to AppInfo.getAppName.
     */
    int appNameRes = -1;
    /**
     * Inflated once by onCreateDialog for the track info dialog and filled by onPrepareDialog on
     * each show; onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog; they are written by showTrackInfo, saved in
     * onSaveInstanceState and restored in onCreate so the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The fetch running for the info progress dialog; it is cancelled when that dialog is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask infoTask;

    /**
     * Track whose info is being fetched. It is saved as a parcelable, and a non-null value after
     * recreation makes onCreate load the playlist with no age allowance.
     */
    AudioItem pendingTrackItem;
    /**
     * Request code and track index kept across the permission and settings flows; -1 in either
     * means no ringtone request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index to play as soon as both the playlist and the service exist, taken from the
     * AutoPlayTrack extra on a fresh start; -1 means none, and refreshList or onServiceConnected
     * resets it after use.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int swatchColor;
    /**
     * Placeholder tints used until applyThemeColor replaces them from the toolbar theme or the
     * toolbar swatch.
     */
    private int accentColor = -536870913;
    private int indicatorColor = -536870913;
    private static boolean firstLaunch = true;
    /**
     * True when the track arrays need expanding through PlaylistManager; it decides whether onStop
     * saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once the playlist and service are ready; onCreate clears it, and
     * refreshList or onServiceConnected clears it again after acting on it.
     */
    private boolean resumePending;

    /**
     * Shared by all instances; isParentReachable passes it this activity and a style name.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * serviceBound is true between onServiceConnected and disconnect, bindingStarted from the
     * bindService call; onStop unbinds when either is set, which covers a binding still in
     * progress.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindingStarted = false;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu exists and keeps its refresh item; the refresh spinner
     * is shown as that item's action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Switches for the context menu entries and the toolbar share item; the matching handlers
     * check them again before acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareInToolbar = true;
    /**
     * Uri of the last item whose track info fetch failed; isNewHtml compares against it so a
     * failing stream is not fetched again at once. volatile makes each write visible to reads from
     * other threads.
     */
    volatile String lastBadHtml;
    /**
     * Records that the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * starts it then.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be on screen; onPrepareDialog fills the dialog
     * only when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. onServiceConnected may swap it for the service's own instance when
     * the two match, so later changes through either reference affect both.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private CacheBinding cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing so it can be saved,
     * restored and compared against the no_track string.
     */
    private String statusText;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Next visibility for the elapsed time view when the blink timer ticks while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; task callbacks post through it to touch
     * dialogs, toasts and fields from that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Stops the pause blink and forces the elapsed time visible, since a tick may have left it
     * INVISIBLE; nothing happens until both the timer and the view exist.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resynchronises the seek bar, times, title and play/pause buttons with the service. When the
     * service is playing this screen's playlist the controls reflect its state, otherwise they are
     * disabled and reset to zero and no_track. It is called after binding, on onStart, after
     * playTrack when already bound, on the Playing state and after a playlist load.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up again on each call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                final int position;

                // Duration and position are only asked for once the player is prepared; until then
                // the bar stays at zero.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    final String s;
                    // The service's now-playing text replaces the title only while no title view
                    // is cached, no title is known, or the title still reads no_track, so an error
                    // message shown as the title is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getCurrentPosition();
                    // -1 from the service means no position is known, shown as 0:00 with the bar
                    // at its start.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        s = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTime(s);
                    final String t;
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        t = TimeFormatter.format(duration);
                    } else {
                        t = "0:00";
                    }
                    setTotalTime(t);
                    // Starts the once-a-second progress loop only while playing; progressUpdater
                    // re-posts itself for as long as the service keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call, so only one listener is attached however
                // often this runs.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // fromUser keeps setProgress calls made by this class from seeking the
                        // player back to the value it just reported.
                        if (fromUser && audioService != null) {
                            // Dragging while another playlist is active only moves the bar and
                            // time text; the seek goes to the service only for this screen's
                            // playlist.
                            if (isPlaylistActive()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormatter.format(position));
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

            } else {
                // Inactive path: either the service is not bound yet or it is playing a different
                // playlist, so the controls show an empty, disabled state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The list is redrawn so rows stop showing a playing or paused state for this
                // playlist.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist that Playlist.matches considers the
     * same as this screen's; most playback controls and every state broadcast are gated on it.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * This builds the share text. For example, title "Song", artist "Band", year "1999" and no
     * album give "Song (Band, 1999)". A remote item adds a space and its uri. With no title, the
     * uri alone is used. A non-empty result is wrapped in the listening_to string.
     */
    private String describeItem(final AudioItem item) {
        String s = "";
        if (item != null) {
            String t = item.title;
            if (t != null && t.length() > 0) {
                String b = item.artist;
                String a = item.album;
                String y = item.year;
                boolean artistIsSet = (b != null && b.length() > 0);
                boolean albumIsSet = (a != null && a.length() > 0);
                boolean yearIsSet = (y != null && y.length() > 0);
                // The bracket is added only if at least one of artist, album or year is non-empty.
                // With only album "Live" and year "2001" the text becomes "Song (Live, 2001)";
                // with only a year it becomes "Song (2001)".
                if (artistIsSet || albumIsSet || yearIsSet) {
                    t += " (";
                    if (artistIsSet) {
                        t += b;
                        if (albumIsSet) {
                            t += ", " + a;
                        }
                        if (yearIsSet) {
                            t += ", " + y;
                        }
                    } else if (albumIsSet) {
                        t += a;
                        if (yearIsSet) {
                            t += ", " + y;
                        }
                    } else if (yearIsSet) {
                        t += y;
                    }
                    t += ")";
                }
                s = t;
                // The uri is appended only when the item reports a shareable uri, separated by one
                // space from the title text.
                if (item.hasShareableUri()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                String u = item.uri;
                if (u != null && u.length() > 0) {
                    s = item.uri;
                }
            }
        }
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * From API 23 writing system settings needs a per-app grant checked at runtime; older versions
     * grant it with the install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Resolves the cache file name to a path through the cache service and checks the file on
     * disk; false when the service is not bound or the name is null or empty. CacheSyncTask calls
     * it off the main thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Handles the return from the write-settings screen. The grant is read back with
     * canWriteSettings instead of the result code, because that screen does not report the choice;
     * when granted the stored request resumes at the storage permission step, otherwise it is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applyRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * SHUFFLE keeps whatever icon is showing and only tints it with the accent colour; SEQUENTIAL
     * and any other mode reset the icon and use the muted indicator colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL :
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE :
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default :
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The repeat button has three looks: OFF shows the repeat icon muted, ONE_TRACK switches to
     * the repeat-one icon in the accent colour, and ALL_TRACKS shows the repeat icon in the accent
     * colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF :
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK :
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS :
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default :
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * First step when the app may not write settings: the pending request is stored, and a confirm
     * dialog offers the system screen. Only the result on REQUEST_WRITE_SETTINGS continues the
     * flow, so onActivityResult must find pendingRequestCode and pendingTrackIndex still set.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog passes this listener for both buttons, so which tells
                        // them apart; anything except OK drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE :
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open on this app's own
                                // entry instead of the full list.
                                intent.setData(Uri.parse("package:com.mivorio.dev873048.app1064954"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE :
                            default :
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One Toast is reused, so repeated shuffle or repeat toggles replace the text on screen
     * instead of queuing toasts; null or empty messages show nothing.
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
     * Picks the accent colour and a muted indicator colour, then tints the transport controls and
     * times. themeColor -1 means derive the accent from the toolbar theme's icon colour; if that
     * theme attribute is missing, the previous accent stays. The indicator colour is the theme's
     * secondary icon colour computed from the accent, or the accent itself without a theme.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                themeColor = ThemeUtils.getIconColor(ThemeUtils.resolveStyle(this, themeRes));
                accentColor = themeColor;
            }
        } else {
            accentColor = themeColor;
        }
        indicatorColor = accentColor;

        int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            indicatorColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.resolveStyle(this, themeRes), accentColor);
        }

        // Each view is looked up and skipped when absent, so layouts without some controls still
        // work.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        final TextView elapsed = findViewById(R.id.time_current);
        if (elapsed != null) {
            elapsed.setTextColor(accentColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView duration = findViewById(R.id.time_total);
        if (duration != null) {
            duration.setTextColor(accentColor);
        }
    }

    /**
     * Second step of the ringtone flow, after settings access. Without storage permission it asks
     * for it, showing a rationale dialog first when the platform suggests one; the answer arrives
     * in onRequestPermissionsResult under the same request code. With the permission it sets the
     * ringtone at once and clears the pending request.
     */
    private void applyRingtoneWithPermission(final int requestCode, final int trackIndex) {
        // Stored before any request so onRequestPermissionsResult, which receives no track index,
        // can read it back.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first; the permission is requested once the user confirms.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE :
                                        ActivityCompat.requestPermissions(Audioplayer_1599570907_538977084b.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE :
                                    default :
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The request code doubles as the ringtone kind: the ringtone, notification and alarm
            // codes map to the matching RingtoneManager types; any other code sets nothing.
            switch (requestCode) {
                case PICKLIST_RINGTONE_PERMISSION :
                    setItemAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PICKLIST_NOTIFICATION_PERMISSION :
                    setItemAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PICKLIST_ALARM_PERMISSION :
                    setItemAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Only the first grant result is checked because each request asks for one permission. The
     * pending request is cleared after every result, granted or denied, so a later grant cannot
     * act on a stale track.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PICKLIST_RINGTONE_PERMISSION :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PICKLIST_NOTIFICATION_PERMISSION :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PICKLIST_ALARM_PERMISSION :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Validates the request and hands the work to SetRingtoneService, which reports back as a
     * broadcast picked up by SetRingtoneReceiver. The checks run in order: mounted external
     * storage, a playlist, a valid index, an item that is not a live stream, and a
     * telephony-capable device for the phone ringtone kind; each failure shows its own toast.
     * Notification and alarm sounds skip the telephony check.
     */
    private void setItemAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The item, the playlist's asset folder and the ringtone type travel
                            // as extras, so the service needs no reference to this activity.
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A device without a TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE
     * reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds a plain OK and Cancel dialog. The same listener serves both buttons and must switch
     * on which; cancelListener covers back presses and touches outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Fills the track info fields and shows the dialog. Callers can be fetch callbacks on other
     * threads, so the work is posted to the main thread, and the task and pending item are cleared
     * first so neither a later cancel nor onSaveInstanceState refers to the finished fetch.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed so the next showDialog
                    // builds it again and its cancel listener starts with a new task.
                    removeDialog(DIALOG_INFO_PROGRESS);
                    String xc = "";
                    // Stream details are shown only for a non-null result that is not the object
                    // returned by ShoutcastInfo.empty(), compared by reference; that empty result
                    // stands for no data.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0) {
                            // The stream's own title goes below the item title after a blank line,
                            // giving for example "My Station", empty line, "Now Playing Song".
                            trackInfoTitle = item.title + nl + nl + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status reads as online; the listener counts and bitrate
                        // follow on separate lines.
                        xc = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        xc += nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        xc += nl + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        xc += nl + getString(R.string.metadata_max_listeners, info.maxListeners);
                        xc += nl + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = xc;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from the last one whose fetch failed; onPrepareDialog
     * uses it to skip a new remote fetch for a stream that just failed.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Asks the playlist manager service to write the playlist to the fixed JSON file. The playlist
     * goes through the static setter before the service is started, not in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599570907_538977084b.PlaylistManager.action.SAVE", null, this,
                Audioplayer_1599570907_538977084b_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME",
                "Audioplayer_1599570907_538977084b_playlist.json");
        Audioplayer_1599570907_538977084b_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to read the saved JSON file if it is no older than freshnessGoal
     * milliseconds; 0 is passed to demand a reload without an age allowance. The outcome arrives
     * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver turns into
     * expandPlaylist.
     */
    private void loadPlaylist(long freshnessGoal) {
        Intent intent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599570907_538977084b.PlaylistManager.action.LOAD", null, this,
                Audioplayer_1599570907_538977084b_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME",
                "Audioplayer_1599570907_538977084b_playlist.json");
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessGoal);
        startService(intent);
    }

    /**
     * Asks the playlist manager to build the playlist from the four resource arrays and save it
     * afterwards. A skeleton playlist carrying the name, source, current shuffle and repeat modes
     * and class name is handed over first, and the refresh spinner runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599570907_538977084b.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audioplayer_1599570907_538977084b_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audioplayer_1599570907_538977084b/playlist_10";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audioplayer_1599570907_538977084b_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1599570907_538977084b_track_files);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1599570907_538977084b_track_titles);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1599570907_538977084b_track_descriptions);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1599570907_538977084b_track_types);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME",
                "Audioplayer_1599570907_538977084b_playlist.json");
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Pushes the current playlist into the list adapter, creating it on first use, restores the
     * saved scroll position, and then handles a pending auto-play or resume once the service is
     * also available.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1599570907_538977084b));
        } else {
            final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean playedSomething = false;
            // An auto-play track starts only if the service is stopped, or paused on some other
            // playlist; playing or paused on this same playlist is left alone. The request is
            // consumed either way, so it runs at most once.
            if (autoPlayTrack >= 0) {
                final boolean playlistsAreSame = (playlist.matches(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playedSomething = true;
            } else if (resumePending) {
                final boolean playlistsAreSame = (playlist.matches(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreSame)) {
                    playTrack(0);
                }
                playedSomething = true;
            }
            if (playedSomething) {
                resumePending = false;
            }
        }
    }

    /**
     * Playback mode preferences live in their own named file, separate from the per-activity
     * preferences used for the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev873048.app1064954.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Mode priority is saved preference, then this playlist, then the service, then SEQUENTIAL.
     * Because the saved value falls back to SEQUENTIAL, the later choices apply only when the
     * preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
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
     * Same priority as getShuffleMode, ending at OFF; the saved value defaults to OFF, so the
     * later choices apply only when preferences are null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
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
     * The stored string must be a ShuffleMode constant name, as written by setShuffleMode via
     * name(); any other text makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String state = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(state);
        }
        return mode;
    }

    /**
     * The stored string must be a RepeatMode constant name, as written by setRepeatMode; other
     * text makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String state = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(state);
        }
        return mode;
    }

    /**
     * Scrolls to the index stored under listIndex in this activity's own preferences, defaulting
     * to the top, index 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index when
     * a playlist exists. When no row is fully visible the layout manager returns -1, stored as 0.
     * commit writes synchronously, so the value is on disk before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * The spinner needs the refresh menu item; if the menu has not been created yet the request is
     * remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag as well, so a menu created later does not restart a spinner for
     * work that has ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Routes the transport controls. Play hands this playlist to the service and starts it at the
     * playlist's current index; pause and stop send service actions. Previous and next go to the
     * service only when it is playing this playlist, otherwise they just move the local cursor and
     * redraw the list. The shuffle button toggles, and the repeat button cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // startPosition 0 makes the service start the track from its beginning rather
                    // than a remembered offset.
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, track 0 is requested.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", trackIndex);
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
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to this playlist and, separately, to the service's playlist, reshuffling
     * each when turning shuffle on. The service's list is shuffled only if it is a different
     * object, because after onServiceConnected both references can point to one instance that has
     * already been shuffled. The mode is then shown, saved and announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        boolean shuffleChanged = false;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist songlist = null;
        if (audioService != null) {
            songlist = audioService.getPlaylist();
        }
        if (songlist != null) {
            songlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                shuffleChanged = (playlist == null || !songlist.isSameInstance(playlist));
                if (shuffleChanged) {
                    songlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the service and on this playlist, updates the indicator and saves the mode
     * name for getRepeatMode; a null or empty toast message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows the pause button and hides play only when the service is playing this screen's
     * playlist; in every other case play shows and pause hides, so exactly one of the two is
     * visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean active = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The text is stored before the view lookup so it survives a missing view and is saved in
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes trackIndex current and starts it in the service. It does nothing unless the adapter
     * returns an item for that index and the service is bound. If the activity is not bound yet it
     * binds with the same play intent, and onServiceConnected refreshes the UI; otherwise the UI
     * refreshes at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        final AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // Resume-on-start is turned off so the service plays the chosen track instead of
            // continuing an earlier one.
            audioService.setResumeOnStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null; // Make sure we have a current value
            if (!serviceBound) {
                bindingStarted = true;
                // bindingStarted is set first so onStop unbinds this connection even if it never
                // completes.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Lower-cases the type and adds a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative indexes, which the adapter can report for positions without a track, are ignored.
     */
    @Override
    public void onTrackSelected(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu; each entry's item id is the track index and its group id is the
     * action. Nothing is added for an invalid index. The track info entry needs a non-null item,
     * and the phone ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                menu.add(GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for error toasts; only alarm,
     * notification and ringtone are accepted and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int rid;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM :
                rid = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                rid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE :
                rid = R.string.ringtone;
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(rid);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1599570907_538977084b_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Checks against the shared parentChecker whether the parent screen can be reached,
        // passing the style name "material".
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs the context menu action named by the group id on the track whose index is the item id.
     * Handled groups return true; an item id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int action = item.getItemId();
        if (action == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case GROUP_RINGTONE:
                if (showRingtoneOption) {
                    // The write-settings grant is checked before the storage permission; both must
                    // pass before setItemAsRingtone runs.
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(PICKLIST_RINGTONE_PERMISSION, action);
                    } else {
                        requestWriteSettingsAndSet(PICKLIST_RINGTONE_PERMISSION, action);
                    }
                }
                break;
            case GROUP_NOTIFICATION:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(PICKLIST_NOTIFICATION_PERMISSION, action);
                    } else {
                        requestWriteSettingsAndSet(PICKLIST_NOTIFICATION_PERMISSION, action);
                    }
                }
                break;
            case GROUP_ALARM:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(PICKLIST_ALARM_PERMISSION, action);
                    } else {
                        requestWriteSettingsAndSet(PICKLIST_ALARM_PERMISSION, action);
                    }
                }
                break;
            // Showing the progress dialog is what starts the fetch: onPrepareDialog reads
            // pendingTrackItem and launches the matching task.
            case GROUP_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(action);
                    if (track != null) {
                        pendingTrackItem = track;
                        showDialog(DIALOG_INFO_PROGRESS);
                    }
                }
                break;
            case GROUP_PLAY:
            case GROUP_RESUME:
                playTrack(action);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the chosen track is the current one in the
                    // service's copy of this playlist; on any other row they do nothing.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(action)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case GROUP_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(action)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // Reset clears the cached size for the track so its download is treated as empty. When
            // the track is the one playing, the player also seeks to 0; the list is redrawn when
            // either change happened.
            case GROUP_RESET:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(action)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(action), 0);
                        }
                        refresh = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(action), 0);
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GROUP_SHARE:
                if (showShareOption) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(action);
                        if (track != null) {
                            // An item that yields no text, such as one with neither title nor uri,
                            // is shared as "listening to" plus the app name.
                            String text = describeItem(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
            // Downloads go straight to the cache service when it is bound, otherwise through a
            // DOWNLOAD intent that starts it; live streams and items not marked downloadable are
            // skipped.
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(action);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", track.uri);
                            serviceIntent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.downloadFile(track.uri);
                        }
                    }
                }
                break;
            // Download then play: a PendingIntent for a PLAY request on this track is built and
            // handed to the cache service, which can fire it once the file is ready. The play
            // intent carries a second PendingIntent that loads this playlist's saved file, so the
            // service can rebuild the playlist without this activity.
            case GROUP_DOWNLOAD_PLAY:
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(action);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Fresh request codes keep the two PendingIntents separate; the platform
                        // reuses a PendingIntent when the request code and intent both match an
                        // existing one.
                        int requestCode = RequestCodes.next();
                        Playlist queue = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev873048.app1064954.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", action);
                        playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
                        if (queue != null) {
                            playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_ID", queue.id);
                        }
                        playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1599570907_538977084b_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TITLE", title);
                        }
                        Intent playlistIntent = Audioplayer_1599570907_538977084b_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1599570907_538977084b_playlist.json");
                        PendingIntent playlistAction = PendingIntent.getService(this,
                                RequestCodes.next(), playlistIntent, 0);
                        playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_LOAD_INTENT", playlistAction);
                        PendingIntent playAction = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playAction != null) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY_INTENT", playAction);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.download(track.uri, false, true, playAction);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; otherwise nothing happens.
            case GROUP_CANCEL:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(action);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case GROUP_DELETE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(action);
                    if (track != null) {
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", track.uri);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.deleteItem(track.uri);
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
     * Sets up the screen and decides where the playlist comes from. After wiring controls and the
     * list and restoring saved fields, it either starts an asynchronous load or build through
     * PlaylistManager, or builds the playlist at once from resource arrays and shows it. If
     * PlaylistManager is already loading, it only re-derives flags and shows the spinner while the
     * manager is busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean isRecreation = false;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1599570907_538977084b_activity_title);

        // The controls are inflated from a stub into R.layout.music_controls; a failed inflate
        // hides the stub.
        final ViewStub includeControls = findViewById(R.id.music_controls);
        if (includeControls != null) {
            includeControls.setLayoutResource(R.layout.music_controls);
            includeControls.setInflatedId(View.NO_ID);
            final View inflateResult = includeControls.inflate();
            if (inflateResult == null) {
                includeControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Later code uses recyclerView without null checks, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppId(this);
        }

        if (savedInstanceState != null) {
            // isRecreation becomes true when the info dialog was open or an info fetch was in
            // progress, which later forces a playlist load with no age allowance.
            isRecreation = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isRecreation;
            // The keys here must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                isRecreation = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so recreation after rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumePending = false;
        final boolean isExpandingPlaylist = Audioplayer_1599570907_538977084b_PlaylistManager.isLoading(this);
        if (!isExpandingPlaylist) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1599570907_538977084b_track_types,
                    R.array.Audioplayer_1599570907_538977084b_track_files);
            // An expandable playlist is loaded from the saved file; the manager then expands it if
            // no usable file exists.
            if (playlistExpandable) {
                refreshNeeded = true;
                final long freshnessGoal;
                if (showingTrackInfo || isRecreation) {
                    freshnessGoal = 0L;
                } else {
                    // 86400000 ms is 24 hours, so a saved playlist up to one day old is reused; 0
                    // requests a reload.
                    freshnessGoal = 86400000L;
                }
                loadPlaylist(freshnessGoal);
            } else {
                // A playlist that needs no expansion is built here from the four resource arrays
                // and shown at once, with the saved shuffle and repeat modes.
                Playlist.PlaylistExpander plx = new Playlist.PlaylistExpander(this);
                plx.name = "Audioplayer_1599570907_538977084b/playlist_10";
                plx = plx.loadTracks(this,
                        R.array.Audioplayer_1599570907_538977084b_track_files,
                        R.array.Audioplayer_1599570907_538977084b_track_titles,
                        R.array.Audioplayer_1599570907_538977084b_track_descriptions,
                        R.array.Audioplayer_1599570907_538977084b_track_types);
                plx.source = Playlist.PlaylistSource.AUTOMATIC;
                plx.shuffleMode = getShuffleMode();
                plx.repeatMode = getRepeatMode();
                plx.className = getClass().getName();
                playlist = plx.build();
                refreshList();
            }
        } else {
            // While the manager is already loading, expandability is only worked out on a fresh
            // start; after recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1599570907_538977084b_track_types,
                        R.array.Audioplayer_1599570907_538977084b_track_files);
                refreshNeeded = playlistExpandable;
            }
            final boolean isExpanding = Audioplayer_1599570907_538977084b_PlaylistManager.isBusy(this);
            if (isExpanding) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColor to derive the colours from the toolbar theme;
        // onToolbarSwatchReady can recolour later.
        applyThemeColor(-1);
    }

    /**
     * Builds the two managed dialogs. The platform calls this once per id until removeDialog
     * discards the instance, and calls onPrepareDialog before each show, which is where the
     * content and the fetch are handled.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_INFO_PROGRESS :
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cancelling the progress dialog while a fetch runs cancels the
                                // task and forgets the item, so a late result is not stored.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_INFO_PROGRESS);
                                }
                            }
                        }
                );
                break;
            case DIALOG_TRACK_INFO :
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Both OK and cancel clear showingTrackInfo, so the dialog
                                        // is not restored after recreation.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            default :
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each show of a managed dialog. For track info it fills each section and hides
     * those with no text. For the progress dialog it starts the fetch matching the pending item
     * and routes its result to showTrackInfo or an error toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO :
                if (showingTrackInfo && trackInfoView != null) {
                    String title = "";
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown or hidden together,
                    // depending only on whether its string is non-empty.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutCastView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutCastHeading != null) {
                            shoutCastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastLine != null) {
                            shoutCastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastView != null) {
                            shoutCastView.setText(trackInfoShoutcast);
                            shoutCastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutCastHeading != null) {
                            shoutCastHeading.setVisibility(View.GONE);
                        }
                        if (shoutCastLine != null) {
                            shoutCastLine.setVisibility(View.GONE);
                        }
                        if (shoutCastView != null) {
                            shoutCastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied in a posted runnable, after
                                // the dialog has been laid out and can scroll.
                                scrollView.post(
                                        new Runnable() {
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_INFO_PROGRESS :
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams get remote stream info unless the same uri just failed; in that
                    // case the dialog opens with the item's own details at once.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            Downloader.ResultListener listener = new Downloader.ResultListener() {
                                @Override
                                public void onResult(final ShoutcastInfo info) {
                                    // A null result is replaced by the empty info object so
                                    // showTrackInfo shows no stream section.
                                    showTrackInfo(item, (info != null) ? info : ShoutcastInfo.empty());
                                }
                                @Override
                                public void onError(String html, int errorCode) {
                                    // Failure records the uri in lastBadHtml and, on the main
                                    // thread, removes the progress dialog and shows an error
                                    // toast.
                                    pendingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        lastBadHtml = item.uri;
                                                        removeDialog(DIALOG_INFO_PROGRESS);
                                                        Toast.makeText(Audioplayer_1599570907_538977084b.this, R.string.error_unable_to_obtain_track_information, Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                        );
                                    }
                                }
                            };
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            infoTask = remoteInfoTask;
                            remoteInfoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // A null result is routed to the error path; otherwise the dialog
                                // is filled from the item itself by showTrackInfo.
                                if (trackInfo == null) {
                                    trackInfoError(null);
                                    return;
                                }
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                            public void trackInfoError(Throwable error) {
                                pendingTrackItem = null;
                                if (error != null) {
                                    error.printStackTrace();
                                }
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    lastBadHtml = item.uri;
                                                    removeDialog(DIALOG_INFO_PROGRESS);
                                                    Toast.makeText(Audioplayer_1599570907_538977084b.this, R.string.error_unable_to_obtain_track_information, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                    );
                                }
                            }
                        };
                        // Asset items are opened through AssetManager, with the playlist's folder
                        // prefixed when it is set, for example folder "tracks" and uri "a.mp3"
                        // give "tracks/a.mp3"; any other item is read from its uri by
                        // RemoteMetadataTask.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            infoTask = assetInfoTask;
                            try {
                                String path = item.uri;
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    path = playlist.folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetInfoTask.execute(afd);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    lastBadHtml = item.uri;
                                                    removeDialog(DIALOG_INFO_PROGRESS);
                                                    Toast.makeText(Audioplayer_1599570907_538977084b.this, R.string.error_unable_to_obtain_track_information, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                    );
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(listener);
                            infoTask = remoteMetadataTask;
                            remoteMetadataTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, for instance after recreation without a fetch, the
                    // progress dialog is removed; the removal is posted because the dialog is
                    // being prepared at this moment.
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_INFO_PROGRESS);
                                    }
                                }
                        );
                    }
                }
                break;
        }
    }

    /**
     * Inflates the options menu, shows share as a toolbar icon when enabled, and keeps the refresh
     * item only when a refresh is possible. A spinner requested before the menu existed is started
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareInToolbar) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch, stops the blink timer and drops the service reference so
     * late callbacks find no service.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; unhandled items, and the shuffle items, which leave rc false, fall
     * through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = false;
        switch (item.getItemId()) {
            case R.id.refresh :
                // The list position is saved before expanding, so the rebuilt list reopens at the
                // same row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                rc = true;
                break;
            case R.id.goto_current_track :
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                rc = true;
                break;
            case R.id.shuffle_mode_on :
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off :
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    rc = true;
                }
                break;
            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rc = true;
                }
                break;
            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rc = true;
                }
                break;
            // Share text comes from the service when a track is prepared: its now-playing text,
            // unless it is no_track, plus a shareable uri. Otherwise the playlist's current item
            // is described; an empty result is replaced by the app name.
            case R.id.share :
                String shareMessage = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    final AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.hasShareableUri()) {
                            if (shareMessage.length() > 0) {
                                shareMessage += " ";
                            }
                            shareMessage += item2.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = describeItem(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                rc = true;
                break;
            case R.id.stop :
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                rc = true;
                break;
        }
        return rc || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes, so the radio
     * choices reflect the saved preferences each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeMenu;
        SubMenu modeSub;
        modeMenu = menu.findItem(R.id.shuffle_mode);
        if (modeMenu != null) {
            modeSub = modeMenu.getSubMenu();
            if (modeSub != null) {
                final MenuItem item;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = modeSub.findItem(R.id.shuffle_mode_off);
                } else {
                    item = modeSub.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        modeMenu = menu.findItem(R.id.repeat_mode);
        if (modeMenu != null) {
            modeSub = modeMenu.getSubMenu();
            if (modeSub != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int recordedMode = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        recordedMode = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        recordedMode = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        recordedMode = R.id.repeat_mode_single;
                        break;
                }
                final MenuItem item = modeSub.findItem(recordedMode);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status from the manager
     * triggers a new expansion, and SAVED reloads the file if it is at most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            final PlaylistStatus status = Audioplayer_1599570907_538977084b_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause clears it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list position is saved on each pause so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Saves the info dialog state, the fetch in progress and the menu flags for onCreate. The
     * dialog's scroll offset is read from the live view only while the dialog is showing;
     * otherwise the last stored offset is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View trackView = trackInfoView.findViewById(R.id.scrollview);
            if (trackView != null) {
                trackInfoScrollY = trackView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService unless a binding exists or is under way, registers receivers for
     * service, ringtone and playlist broadcasts, and refreshes the controls. Before the connection
     * completes, the refresh shows the inactive state.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent("com.mivorio.dev873048.app1064954.audio.action.START", null, Audioplayer_1599570907_538977084b.this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls them, so one registration exists per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev873048.app1064954.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev873048.app1064954.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev873048.app1064954.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev873048.app1064954.Audioplayer_1599570907_538977084b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599570907_538977084b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599570907_538977084b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599570907_538977084b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599570907_538977084b.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. The expandable playlist is saved unless the manager is busy, cache syncing
     * is cancelled, the service is unbound and the receivers are removed. Both binding flags are
     * cleared so the next onStart binds again, and cached views are dropped so they are looked up
     * afresh.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean gotSaved = Audioplayer_1599570907_538977084b_PlaylistManager.isBusy(this);
            if (!gotSaved) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindingStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        // Clearing the seek bar also ends the progress loop, which stops when it finds no seek
        // bar.
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the control background as it is; the title colour becomes the accent,
     * and -1 there makes applyThemeColor derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int titleColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            final LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColor(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Progress loop started by refreshPlaybackUi: each run copies the service position to the bar
     * and elapsed time and re-posts itself one second later while the service is playing. It ends
     * when playback stops, the service is gone or onStop clears the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Toggles the elapsed time view on each tick to signal a paused track; it is started when
     * playback pauses on this playlist and stopped by stopBlinking, which leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Hands the new playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until both the service and a new playlist exist. If the service holds a
        // list that differs from the current one and does not match the new one, the method
        // returns without replacing it.
        if (audioService != null && newPlaylist != null) {
            final Playlist sl = audioService.getPlaylist();
            if (sl != null) {
                Playlist.checkState();
                if (!sl.isEqualTo(playlist)) {
                    if (!sl.matches(newPlaylist)) {
                        return;
                    }
                    // The current track is kept: the service list's index is used when it still
                    // points at the service's current item, otherwise the item is looked up in the
                    // new list, first as an item and then by uri. If no valid index results, the
                    // new list's own index stays.
                    int index = sl.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.same(sl.getItem(index), audioService.getCurrentItem()))) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, and the service then switches
                // to it, starting from the beginning of a track.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist track with the
     * files on disk and the current playback. It returns true when any record changed, and
     * onPostExecute then redraws the list. owner must be set before execute, since doInBackground
     * dereferences it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audioplayer_1599570907_538977084b owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean needList = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // When the network is reported unavailable, gotCachedFile is false for every item,
                // so cached flags are cleared and downloaded items reset to NONE.
                boolean okToCache = NetworkState.isAvailable();
                boolean okToDownload = NetworkState.canDownload();
                if (owner.audioService != null) {
                    boolean isPlaying = owner.playlist.matches(owner.audioService.getPlaylist());
                    final AudioItem current;
                    if (isPlaying) {
                        current = owner.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.none();
                    }
                    int count = owner.playlist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem saved = owner.playlist.getItem(index);
                        if (saved != null) {
                            String uri = saved.uri;
                            boolean isCurrent = saved.sameAs(current);
                            boolean changed = false;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cache = owner.audioCacheService.getItem(uri);
                                // A record flagged as cached whose file is not found is unflagged;
                                // a DOWNLOADED record without the flag is flagged if its file
                                // exists, otherwise it falls back to NONE.
                                if (cache.cached) {
                                    boolean gotCachedFile = okToCache && owner.cachedFileExists(cache.fileName);
                                    if (!gotCachedFile) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean gotCachedFile = okToCache && owner.cachedFileExists(cache.fileName);
                                        if (gotCachedFile) {
                                            owner.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cache.state;
                                // Queued downloadable tracks that are not live streams start
                                // downloading when downloads are allowed; this test uses the state
                                // read before any update in this iteration.
                                if (okToDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (saved.isDownloadable()) {
                                        if (!saved.type.isLiveStream()) {
                                            owner.audioCacheService.downloadFile(saved.uri);
                                        }
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current track of this playlist is marked STOPPED.
                                    if (!isPlaying || !isCurrent) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; any other player state leaves
                            // the record unchanged.
                            if (isPlaying && isCurrent) {
                                CacheItem.CacheState status;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                } else {
                                    status = CacheItem.CacheState.NONE;
                                }
                                if (status != CacheItem.CacheState.NONE) {
                                    owner.audioCacheService.setItemStatus(uri, status);
                                    changed = true;
                                }
                            }
                            if (changed) {
                                needList = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file-presence checks run.
                    int count = owner.playlist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem saved = owner.playlist.getItem(index);
                        if (saved != null) {
                            String uri = saved.uri;
                            boolean changed = false;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cache = owner.audioCacheService.getItem(uri);
                                if (cache.cached) {
                                    boolean gotCachedFile = okToCache && owner.cachedFileExists(cache.fileName);
                                    if (!gotCachedFile) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean gotCachedFile = okToCache && owner.cachedFileExists(cache.fileName);
                                        if (gotCachedFile) {
                                            owner.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                            if (changed) {
                                needList = true;
                            }
                        }
                    }
                }
            }
            return needList;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled pass does not touch the list.
            if (isCancelled()) {
                return;
            }
            if (result.booleanValue()) {
                if (owner.recyclerView != null) {
                    final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Connection for the cache service: on connect it selects the shared cache file and merges
     * this screen's own cache file into it; disconnect clears the bound flag and the loader.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1599570907_538977084b_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Connection for the audio service. On connect it refreshes the controls, starts blinking if
     * this playlist is paused, and shares one playlist instance with the service. A pending
     * auto-play or resume then runs, and the mode indicators are updated from the saved
     * preferences.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist ps = audioService.getPlaylist();
                // A non-empty service playlist that matches replaces this screen's instance, so
                // both sides work on one object; a null or empty one is given this screen's
                // playlist instead.
                if (ps != null && ps.size() != 0) {
                    boolean playlistsMatch = playlist.matches(ps);
                    if (playlistsMatch) {
                        playlist = ps;
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(ps);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                }
                // An auto-play request wins over a resume, and both are cleared once acted on.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; onStop still unbinds because bindingStarted remains set.
            serviceBound = false;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies service broadcasts to the controls. Every broadcast is ignored unless the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.STATE");
                intent.getIntExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While preparing, the title is updated, play/pause shows pause, and the
                    // position resets to 0:00 before a duration exists.
                    case Preparing : {
                        if (audioService != null) {
                            final String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing : {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused keeps the position and starts blinking the elapsed time.
                    case Paused : {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Stopped : {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        final String current = statusText;
                        // On stop the title is blanked unless it already reads no_track.
                        if (current != null && !current.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Every state change redraws the list so row indicators follow the player.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    final int position = intent.getIntExtra("com.mivorio.dev873048.app1064954.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. While the service is stopped, new text
                // blanks a title that shows something other than no_track, matching the Stopped
                // handling.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        final String current = statusText;
                        if (current != null && !current.equals(getString(R.string.no_track))) {
                            s = "";
                        }
                    }
                }
                setTrackTitle(s);
            }
            else if ("com.mivorio.dev873048.app1064954.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev873048.app1064954.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title so the user sees why playback failed.
                String s = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }

    /**
     * Receives PlaylistManager results. A loaded or expanded playlist replaces the current one
     * with the saved modes, is synced with the service and shown; a failed load triggers an
     * expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev873048.app1064954.Audioplayer_1599570907_538977084b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or one that matches the old list, in which case the service is given the new
                // list below.
                boolean playlistsMatch = (audioService != null)
                        && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist pendingPlaylist = Audioplayer_1599570907_538977084b_PlaylistManager.getPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved back right away; the expanded path relies on the
                    // manager saving after expanding, as requested in expandPlaylist.
                    savePlaylist();
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599570907_538977084b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599570907_538977084b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistsMatch = (audioService != null)
                        && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist pendingPlaylist = Audioplayer_1599570907_538977084b_PlaylistManager.getPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no expanded playlist was handed over.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599570907_538977084b.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599570907_538977084b.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS");
                if (stateText != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateText);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev873048.app1064954.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

}
