/*
 * Runs an audio playlist screen: a track list with play, pause, previous and next buttons, shuffle
 * and repeat toggles and a seek bar, while actual playback happens in a bound AudioService driven
 * by start intents. The playlist is built straight from resource arrays or, when expandable,
 * loaded and expanded by Audio619009_PlaylistManager, whose local broadcasts replace the playlist
 * and hand it to the service. Service broadcasts update the title, times, seek bar and a blinking
 * paused clock. onStart binds the service and registers receivers; onStop saves, unbinds and
 * unregisters, so all of these depend on that pairing.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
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

import com.mivorio.dev873048.app1064954.AudioService.PlaybackState;
import com.mivorio.dev873048.app1064954.CacheItem.CacheState;
import com.mivorio.dev873048.app1064954.Playlist.AdvanceReason;
import com.mivorio.dev873048.app1064954.Playlist.PlaylistExpander;
import com.mivorio.dev873048.app1064954.Playlist.PlaylistSource;
import com.mivorio.dev873048.app1064954.Playlist.RepeatMode;
import com.mivorio.dev873048.app1064954.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every transport and mode button and as TrackListAdapter's
 * item-click and context-menu listener. The adapter receives this object three times, so row taps
 * arrive in onTrackSelected and long presses in onCreateTrackContextMenu, each with the row
 * position as the key into the playlist.
 */
public class Audio619009 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.ItemClickListener,
        TrackListAdapter.ContextMenuListener {

	/**
	 * Passed to loadPlaylist as the manager's maximum age in milliseconds: 86,400,000 ms is 24
	 * hours. onCreate passes zero instead when it is restoring a pending or visible track-info
	 * dialog, and onRestart uses this value after the manager reports SAVED.
	 */
	private static final int DELAY = 86400000;
	private static boolean firstLaunch = true;

    /**
     * These three keys go into the activity-private getPreferences file through saveListPosition,
     * not into the named file that getPrefs returns. Only PREF_LISTINDEX is read back here, by
     * restoreListPosition.
     */
    private static final String PREF_LISTINDEX = "listIndex";
    private static final String PREF_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * The STATE_ keys name entries in the saved-instance Bundle. onSaveInstanceState writes them
     * and onCreate reads them back, so a key renamed in one place must be renamed in the other or
     * the value silently comes back as null, false or 0.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_LAST_BAD_TRACK_INFO_HTML = "LastBad7Html";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Both mode keys hold an enum constant's name() in the getPrefs file. readSavedShuffleMode and
     * readSavedRepeatMode parse them with valueOf, so the strings stored must stay valid constant
     * names.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Ids passed to the managed-dialog API. showDialog creates each dialog once through
     * onCreateDialog and runs onPrepareDialog on every showing, and that second call is where the
     * metadata fetch for DIALOG_METADATA_PROGRESS actually starts.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_METADATA_PROGRESS = 3;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it
     * from the trackInfo fields and onSaveInstanceState reads its scroll view's offset. It stays
     * null until that dialog has been created once.
     */
    private View trackInfoView;
    /**
     * The trackInfo values are written only by showTrackInfo and by onCreate's state restore, and
     * read in onPrepareDialog. A null or empty string hides that section's heading, divider and
     * text; an empty title shows the no-title string instead.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getAppId, and it is then passed to
     * AppInfo.getAppName to build the fallback share text when a track gives no text of its own.
     */
    int themeIndex = -1;
    /**
     * The item whose metadata is being fetched. It is set before
     * showDialog(DIALOG_METADATA_PROGRESS), read by onPrepareDialog to start a task, and cleared
     * by showTrackInfo, a cancelled progress dialog or onDestroy. It is also saved as a
     * Parcelable, and a non-null restored value makes onCreate load the playlist with zero delay.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, or null. It is cancelled with interruption when the progress
     * dialog is cancelled and in onDestroy, and showTrackInfo drops it once results are in.
     */
    TrackInfoTask metadataLoader;
    /**
     * isNewHtml compares a live stream's uri with this value; on a match the remote fetch is
     * skipped and empty stream info is shown at once. volatile guarantees that a write made on any
     * thread is seen by the main-thread read.
     */
    volatile String lastBadHtml;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list this screen shows. onServiceConnected may swap it for the service's own instance
     * when the two match, after which index changes made by the service and by this activity act
     * on one shared object.
     */
    private Playlist playlist;
    private CacheBinding cacheBinding;
    /**
     * One Toast is reused by showToast, so a quick run of shuffle or repeat taps replaces the text
     * of the visible toast instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Both tints are recomputed by applyThemeColors before the controls are shown. primaryColor
     * marks active controls and text; secondaryColor marks shuffle and repeat when they are off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding becomes true as soon as
     * bindService is called. onStart binds only when both are false and onStop unbinds when either
     * is true, so a bind still pending at onStop is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Feature switches checked twice: when the context menu is built and again when an entry is
     * chosen. The share action switch decides whether the toolbar share item is kept or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel. It is saved with the
     * instance state so a recreated activity knows the dialog was up and loads the playlist with
     * zero delay.
     */
    boolean showingTrackInfo;
    /**
     * Flipped by the blinker runnable on every tick to alternate the current-time view between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private TextView currentTimeView;
    private SeekBar progressBar;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created while the activity's fields are initialised, so it posts to the main thread.
     * showTrackInfo and the dialog code use it to run dialog changes after the current call has
     * returned.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Shared by every instance; isParentReachable only hands it this activity and a fixed style
     * name.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();
    private boolean configChanging;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio619009_activity_title);
    }

    /**
     * Lower-casing "Audio" gives "audio", so the result is always "audio_event". Callers invoke it
     * without using the returned value.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    private int displayRotation = -1;
    /**
     * Held only while the refresh item stays in the menu; start and stop of the spinner swap this
     * item's action view. It is null when the menu has not been built or the refresh action was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request that arrived before the menu existed. onCreateOptionsMenu honours it, and
     * it is saved in the instance state.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra, -1 for none. refreshList
     * or onServiceConnected, whichever runs with both a playlist and a service, consumes it once
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It selects
     * the manager path in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The sound request waiting on a permission screen: type 1, 2 or 3 and the row position, both
     * -1 when nothing is waiting. Every path that abandons the request resets both, so a later
     * grant cannot act on a stale row.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private boolean pendingAutoPlay;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Before API 23 (M) there is no runtime WRITE_SETTINGS grant to check, so it reports true and
     * the flow goes straight to the storage permission step.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * The OK and Cancel buttons share one listener, so the listener must branch on which; back or
     * a tap outside goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the type and row before opening the system screen for modifying settings with request
     * code 50. onActivityResult uses that code to resume with the stored pair, and a negative
     * answer or a cancel clears the pair.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev873048.app1064954"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }
    /**
     * Second step of setting a sound: makes sure storage write permission is held before handing
     * off to setAsSound. The runtime request uses the type itself (1, 2 or 3) as its request code,
     * so onRequestPermissionsResult can tell which sound was asked for; the row is not part of
     * that callback and comes back from pendingItemIndex.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(
            this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale is due, the explanation dialog is shown first and
            // the request is made only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain first, then request the permission if the user agrees.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode was set to type at the top of this method, so
                                // this is the same request code used in the direct request below.
                                ActivityCompat.requestPermissions(Audio619009.this,
                                    new String[]{
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });

            } else {

                ActivityCompat.requestPermissions(this,
                    new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
        } else {

            // Permission has already been granted

            switch (type)
            {
                case 1: // ringtone
                    setAsSound(index, 1);
                    break;

                case 2: // notification
                    setAsSound(index, 2);
                    break;

                case 3: // alarm
                    setAsSound(index, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the sound types sent by setRingtoneWithPermission, and each maps to
     * the same setAs code as in that method. An empty grantResults array, as from an interrupted
     * request, counts as a denial. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 1);
                }
                break;

            case 2: // notifications
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 2);
                }
                break;

            case 3: // alarms
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Regardless of result, clear the pending request code.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Code 50 is the settings screen opened by requestWriteSettingsPermission. resultCode is not
     * consulted; the grant is checked again with canWriteSettings, and on success the stored pair
     * goes back through the storage permission step.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if (requestCode == 50) { // MANAGE_WRITE_SETTINGS
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1) from a row being removed, is
     * dropped before it can reach playTrack.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the row position as its item id and the action as its group id, and
     * onContextItemSelected decodes that pair. The ringtone entry also needs the device to report
     * telephony, matching the check in setAsSound.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null) return;

        if (!playlist.isValidIndex(position)) return;
        AudioItem i = playlist.getItem(position);
        if (i != null) {
            menu.setHeaderTitle(i.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the row position, which is why it is named requestCode and reused as the
     * pending index. Each handled group returns true whether or not it did anything; only unknown
     * groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int requestCode = item.getItemId();
        if (requestCode == -1) {
            return super.onContextItemSelected(item);
        }

        boolean rc = false;
        switch (item.getGroupId()) {
            case 1: // ringtone
                if (ringtoneEnabled) {
                    // With settings write already allowed the flow skips the settings screen and
                    // checks storage permission; otherwise it opens the settings screen first and
                    // resumes from onActivityResult.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, requestCode);
                    } else {
                        requestWriteSettingsPermission(1, requestCode);
                    }
                }
                break;

            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, requestCode);
                    } else {
                        requestWriteSettingsPermission(2, requestCode);
                    }
                }
                break;

            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, requestCode);
                    } else {
                        requestWriteSettingsPermission(3, requestCode);
                    }
                }
                break;

            case 4: // Share
                if (shareEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(requestCode);
                        if (ai != null) {
                            // buildNowPlayingText returns "" for an item with neither title nor
                            // uri, and that case gets the generic listening-to text with the app
                            // name.
                            String shareText = buildNowPlayingText(ai);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;

            // Only stores the item and shows the progress dialog; the metadata task starts from
            // onPrepareDialog when that dialog is prepared.
            case 6: // Track Info
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(requestCode);
                    if (item2 != null) {
                        pendingItem = item2;
                        showDialog(DIALOG_METADATA_PROGRESS);
                    }
                }
                break;

            // Builds a PendingIntent that plays this row through AudioService and gives it to the
            // cache download as the action to run when the file is ready. Each PendingIntent gets
            // a fresh request code from RequestCodes.next because the platform matches
            // PendingIntents by intent and request code but not extras, so a reused code would
            // hand back an earlier intent with the old track index.
            case 11: // Download and play track
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(requestCode);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        int playRequestCode = RequestCodes.next();
                        final Playlist thePlaylist = playlist;
                        final String trackTitle = item2.title;
                        Intent playService = new Intent("com.mivorio.dev873048.app1064954.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playService.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", requestCode);
                        playService.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
                        if (thePlaylist != null) {
                            playService.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_ID", thePlaylist.id);
                        }
                        playService.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio619009_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playService.putExtra("com.mivorio.dev873048.app1064954.extra.TITLE", trackTitle);
                        }

                        // A second service PendingIntent, carried inside the play intent, that
                        // asks the playlist manager to reload the playlist's JSON file.
                        Intent loadIntent = Audio619009_PlaylistManager.loadIntent(this, "Audio619009_playlist.json");
                        playService.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));

                        PendingIntent playIntent = PendingIntent.getService(this,
                                playRequestCode,
                                playService,
                                0);

                        // With the cache service bound the download is requested directly;
                        // otherwise the same request goes out as a DOWNLOAD start intent, with
                        // AUTOPLAY true and the play intent attached.
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true, playIntent);
                            } else {
                                Intent download = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", item2.uri);
                                download.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY_INTENT", playIntent);
                                startService(download);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same routing as the group above but with AUTOPLAY false and no play intent, so the
            // file is only fetched. Live streams and items not marked downloadable are skipped.
            case 12: // Download track
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(requestCode);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item2.uri);
                        } else {
                            Intent download = new Intent( "com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class );
                            download.putExtra( "com.mivorio.dev873048.app1064954.extra.FROM_URI", item2.uri );
                            download.putExtra( "com.mivorio.dev873048.app1064954.extra.AUTOPLAY", false );
                            startService( download );
                        }
                    }
                }
                break;

            // Needs a bound cache service; the request to cancel the item's download is made only
            // through that service.
            case 13: // Refresh cached track
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(requestCode);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack( requestCode );
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            // Acts only when the service holds a playlist matching this one and this row is its
            // current index, so a long press on another row cannot pause the playing track.
            // startPosition is zeroed and resume-on-start turned off before the pause intent is
            // sent.
            case 16: // Pause service
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(requestCode)) {
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                    startService( new Intent( audioService.getPauseAction(),
                        null, this, audioService.getClass() ) );
                }
                break;

            case 17: // Stop service
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(requestCode)) {
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                    startService( new Intent( audioService.getStopAction(),
                        null, this, audioService.getClass() ) );
                }
                break;

            // For the playing row the service also seeks to 0. In both branches the cached size
            // goes to 0 only when the cache service is bound, and rc records whether anything
            // changed so the list is redrawn only then.
            case 18: // Reset service
                if (audioService != null && playlist != null) {
                    boolean current = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(requestCode);
                    if (current) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(requestCode), 0);
                        }
                        rc = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(requestCode), 0);
                        rc = true;
                    }
                    if (rc) {
                        RecyclerView.Adapter ltda = recyclerView.getAdapter();
                        if (ltda != null) {
                            ltda.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy through the bound service, or with a DELETE start intent
            // when the service is not bound.
            case 19: // Delete cached item
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(requestCode);
                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item2.uri);
                        } else {
                            Intent delete = new Intent( "com.mivorio.dev873048.app1064954.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class );
                            delete.putExtra( "com.mivorio.dev873048.app1064954.extra.FROM_URI", item2.uri );
                            startService( delete );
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
     * Keeps or removes the share and refresh items according to the flags. A spinner requested
     * before the menu existed (refreshSpinning) is started here now that refreshMenuItem can be
     * found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes each time the
     * menu opens. Those modes come from getShuffleMode and getRepeatMode, which read the saved
     * preferences first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final int shuffleItemId;
        final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        MenuItem item;

        if (shuffleMenu != null) {
            final SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                final ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(shuffleItemId);
                if (item != null) item.setChecked(true);
            }
        }

        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            final SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                final int repeatItemId;
                final RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    // The default label falls through to OFF, so a repeat mode not listed here
                    // shows the off entry checked.
                    default:
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(repeatItemId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        final int itemId = item.getItemId();

        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Uses the service's now-playing text when the service is prepared, skipping the
            // no-track placeholder, and adds the current item's uri when it is shareable. Without
            // a prepared service the playlist's current item is used, and an empty result falls
            // back to the app name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
            }
            break;

            // The repeat entries act only with a playlist loaded and count as handled only then.
            // The shuffle entries below always call setShuffleMode, which accepts a null playlist.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    final RepeatMode repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, (String) null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    final RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, (String) null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    final RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, (String) null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off: {
                final ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, (String) null);
            }
            break;

            case R.id.shuffle_mode_on: {
                final ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, (String) null);
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    startService( new Intent( audioService.getStopAction(),
                        null, this, audioService.getClass() ) );
                }
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first so that refreshList, run when the expansion
                // broadcast arrives, can scroll back to the same row.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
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
        return parentChecker.isParentReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A toolbarColor of -1 means no swatch colour, and the controls bar keeps its background.
     * applyThemeColors is called with the text colour either way and treats -1 as a request to
     * read the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsBar = (LinearLayout) findViewById( R.id.music_controls );
            if( controlsBar != null ) {
                controlsBar.setBackgroundColor( this.toolbarColor );
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Null or empty messages are dropped; otherwise the shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(final String message) {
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
     * Exactly one of play and pause is visible. Pause shows only when force is true and the
     * service holds this playlist: with force true while the service plays another list, play
     * stays visible.
     */
    private void updatePlayPauseButtons(boolean force) {
        final boolean isPlaying = force && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();
        // Hands this playlist to the service and plays from its current index, or from index 0
        // when there is no playlist. The extras use the same keys and player type 0 as the
        // context-menu play path.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent( audioService.getPlayAction(),
                    null, this, audioService.getClass() );
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra( "com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", index );
                playIntent.putExtra( "com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0 );
                startService( playIntent );
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService( new Intent( audioService.getPauseAction(),
                    null, this, audioService.getClass() ) );
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService( new Intent( audioService.getStopAction(),
                    null, this, audioService.getClass() ) );
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist it moves the track itself. Otherwise only the
            // local cursor moves and the list is redrawn, so the next play starts from the new
            // row.
            if (isCurrentPlaylistPlaying())
            {
                startService( new Intent( audioService.getPreviousAction(),
                    null, this, audioService.getClass() ) );
            }
            else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter ltda = recyclerView.getAdapter();
                if (ltda != null) ltda.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying())
            {
                startService( new Intent( audioService.getNextAction(),
                    null, this, audioService.getClass() ) );
            }
            else if (playlist != null) {
                playlist.next( AdvanceReason.MANUAL );
                final RecyclerView.Adapter ltda = recyclerView.getAdapter();
                if (ltda != null) ltda.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes, and the toast text names the new state.
            final ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; any other value leaves the mode
            // unchanged.
            final RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                default:
            }
        }
    }

    /**
     * Sequential resets the shuffle drawable and tints it with the secondary colour. Shuffle only
     * re-tints with the primary colour and keeps whichever drawable is set.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        final ImageButton indicator = (ImageButton) findViewById( R.id.indicator_shuffle );
        if (indicator != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    indicator.setImageDrawable( getResources().getDrawable(
                        (R.drawable.ic_shuffle_black_24dp)) );
                    indicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Writes the mode onto both the local playlist and the service's. The service list is shuffled
     * separately only when it is a different object, so a shared instance is not shuffled twice.
     * The mode is saved with commit(), which writes synchronously, and the toast appears only for
     * non-empty text.
     */
    private void setShuffleMode(ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE
                    && (playlist != null ? !svcPlaylist.isSameInstance(playlist) : true)) {
                svcPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_PLAYLIST_MODE, mode.name());
                ed.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void updateRepeatIcon(RepeatMode mode) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                        (R.drawable.ic_repeat_one_black_24dp) ));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the service first, then the local playlist, the icon and the preference. Each step
     * skips a null target, so the choice is still saved when neither service nor playlist exists
     * yet.
     */
    private void setRepeatMode(RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString( PREF_REPEAT_MODE, mode.name() );
                ed.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * -1 means derive the primary colour from the toolbar_theme attribute; without that attribute
     * primaryColor keeps its earlier value. The secondary colour is then derived from the primary
     * one through the same theme and starts equal to it when there is no theme. Shuffle and repeat
     * get the secondary tint; the other controls and the time and title text get the primary.
     */
    private void applyThemeColors(int themeTextColor)
    {
        if (themeTextColor == -1)
        {
	        int textColorsResourceId = ThemeUtils.getAttributeResourceId( this,
                R.attr.toolbar_theme );
            if( textColorsResourceId != 0 )
            {
                themeTextColor = ThemeUtils.getIconColor( ThemeUtils.resolveStyle( this, textColorsResourceId ) );
                primaryColor = themeTextColor;
            }
        }
        else
        {
            primaryColor = themeTextColor;
        }

        secondaryColor = primaryColor;
        int textColorsResourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if( textColorsResourceId != 0 )
        {
            secondaryColor = ThemeUtils.getSecondaryIconColor(
                ThemeUtils.resolveStyle( this, textColorsResourceId ), primaryColor );
        }


        ImageView playIcon = (ImageView) findViewById( R.id.play );
        if( playIcon != null )
        {
            playIcon.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById( R.id.pause );
        if( pauseIcon != null )
        {
            pauseIcon.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById( R.id.track_title );
        if( trackTitle != null )
        {
            trackTitle.setTextColor( primaryColor );
        }

        TextView currentTime = (TextView) findViewById( R.id.time_current );
        if( currentTime != null )
        {
            currentTime.setTextColor( primaryColor );
        }

        ImageView previousIcon = (ImageView) findViewById( R.id.prev );
        if( previousIcon != null )
        {
            previousIcon.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById( R.id.next );
        if( nextIcon != null )
        {
            nextIcon.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById( R.id.indicator_shuffle );
        if( shuffleIcon != null )
        {
            shuffleIcon.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById( R.id.indicator_repeat );
        if( repeatIcon != null )
        {
            repeatIcon.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById( R.id.time_total );
        if( totalTime != null )
        {
            totalTime.setTextColor( primaryColor );
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio619009_activity_title);

        // The music_controls stub is inflated with the music_controls layout. Setting the inflated
        // id to -1 (View.NO_ID) lets the inflated root keep the id from its own layout.
        ViewStub controls = (ViewStub) findViewById( R.id.music_controls );
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(-1);
            if (controls.inflate() == null) {
                controls.setVisibility( View.GONE );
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

        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Must be present in audio_main: several later methods call recyclerView.getAdapter()
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppInfo.getAppId(this);
        }

        // Becomes true when a metadata fetch was pending at the last save, which makes the
        // playlist load below use zero delay.
        boolean restarting = false;

        // Restores the dialog, title, spinner and playlist flags written by onSaveInstanceState. A
        // saved status text is put back on the title view at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_TRACK_INFO_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) restarting = true;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        final Intent launchIntent = getIntent();
        // Launch extras are read only on a fresh start, so recreating the activity after rotation
        // does not start the auto-play track again.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is idle, an expandable playlist is loaded from its JSON file, with the
        // result arriving by broadcast; a fixed playlist is built from the resource arrays and
        // shown at once. When the manager is already busy, only the flags are computed (on a fresh
        // start) and the spinner is resumed if it is expanding, and the playlist comes later
        // through the receiver.
        if (!Audio619009_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio619009_track_types,
                    R.array.Audio619009_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(restarting || showingTrackInfo ? 0 : DELAY);
            } else {
                PlaylistExpander pb = new PlaylistExpander(this);
                pb.name = "Audio619009/playlist_2";
                pb = pb.loadTracks(this,
                        R.array.Audio619009_track_files,
                        R.array.Audio619009_track_titles,
                        R.array.Audio619009_track_descriptions,
                        R.array.Audio619009_track_types);
                pb.source = PlaylistSource.AUTOMATIC;
                pb.shuffleMode = getShuffleMode();
                pb.repeatMode = getRepeatMode();
                pb.className = this.getClass().getName();
                playlist = pb.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio619009_track_types,
                        R.array.Audio619009_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio619009_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        /* finish theming in onToolbarSwatchReady */
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the metadata task so it cannot report to a destroyed activity, stops the blink timer
     * and drops the service reference; unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (metadataLoader != null) {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }
        pendingItem = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * True when the service's playlist matches this one, whether the service is playing, paused or
     * stopped. Most controls use it to decide whether a command goes to the service or only to the
     * local list.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null && playlist != null) ?
            playlist.matches( audioService.getPlaylist() ) : false;
    }

    /**
     * A named preferences file opened with mode 0 (MODE_PRIVATE) holds the shuffle and repeat
     * modes. The list position lives in the separate getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev873048.app1064954.AudioActivity", 0);
    }

    /**
     * The saved preference wins. Because readSavedRepeatMode supplies OFF when nothing is stored,
     * the playlist and service fallbacks are used only when getPrefs returns null. getShuffleMode
     * below follows the same order with SEQUENTIAL as its default.
     */
    private RepeatMode getRepeatMode() {
        final RepeatMode mode = readSavedRepeatMode();
        if (mode != null) {
            return mode;
        }
        if (playlist != null) {
            return playlist.repeatMode;
        }
        if (audioService != null) {
            return audioService.getRepeatMode();
        }
        return RepeatMode.OFF;
    }

    private ShuffleMode getShuffleMode() {
        final ShuffleMode mode = readSavedShuffleMode();
        if (mode != null) {
            return mode;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return ShuffleMode.SEQUENTIAL;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
     * name; readSavedShuffleMode behaves the same for ShuffleMode.
     */
    private RepeatMode readSavedRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String saved = prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
            return RepeatMode.valueOf(saved);
        }
        return null;
    }

    private ShuffleMode readSavedShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String saved = prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
            return ShuffleMode.valueOf(saved);
        }
        return null;
    }

    /**
     * The manager receives the JSON file name and the delay as its maximum age in milliseconds. It
     * replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long delay) {
        final Intent serviceIntent = new Intent( "com.mivorio.dev873048.app1064954.Audio619009.PlaylistManager.action.LOAD",
	        null, this, Audio619009_PlaylistManager.class );
        serviceIntent.putExtra( "com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME",
	        "Audio619009_playlist.json" );
        serviceIntent.putExtra( "com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS",
	        delay );
        startService( serviceIntent );
    }

    /**
     * Hands the manager a fresh, unpopulated playlist through the static setLoadedPlaylist, since
     * loadTracks is not called on this builder. The intent names the resource arrays to fill it
     * from and asks for a save afterwards. The spinner starts now and stops on PLAYLIST_EXPANDED
     * or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent serviceIntent = new Intent("com.mivorio.dev873048.app1064954.Audio619009.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio619009_PlaylistManager.class);
        PlaylistExpander pb = new PlaylistExpander(this);
        pb.name = "Audio619009/playlist_2";
        pb.source = PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.className = getClass().getName();
        Audio619009_PlaylistManager.setLoadedPlaylist(pb.build());
        serviceIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio619009_track_files);
        serviceIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio619009_track_titles);
        serviceIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio619009_track_descriptions);
        serviceIntent.putExtra( "com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	        R.array.Audio619009_track_types);
        serviceIntent.putExtra( "com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME",
	        "Audio619009_playlist.json");
        serviceIntent.putExtra( "com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
	        true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * When the menu exists the progress view replaces the refresh icon at once; otherwise the
     * request is kept in refreshSpinning for onCreateOptionsMenu to honour.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            // Menu not built yet; start once it is.
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Creates the adapter on first use and otherwise only swaps its playlist, then restores the
     * scroll position. Pending auto-play runs only when the service is stopped, or paused on
     * another list, so active playback is never cut off; either way the request is consumed.
     * Example: autoPlayTrack 3 while the service plays another list just resets it to -1.
     */
    private void refreshList() {
        if (recyclerView == null) return;
	    RecyclerView.Adapter ltda = recyclerView.getAdapter();
        if (ltda == null) {
            ltda = new TrackListAdapter( this, this, this, playlist,
				    R.layout.audio_list_row_audio619009);
            recyclerView.setAdapter(ltda);
        } else {
            final TrackListAdapter tla = (TrackListAdapter) ltda;
            if (tla != null) { tla.setPlaylist(playlist); }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playing = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean playing = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * With no saved position the list scrolls to row 0.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs
                    .getInt( PREF_LISTINDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row; NO_POSITION (-1), which is returned when no row is fully
     * visible, is stored as 0. It also records the playlist's player state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition ();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt( PREF_LISTINDEX, listIndex );
                    if (playlist != null) {
                        editor.putString(PREF_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * PHONE_TYPE_NONE means the device has no telephony radio. When no TelephonyManager is
     * returned the device is treated as having one.
     */
    private boolean hasPhoneService() {
        final TelephonyManager phoneService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phoneService == null || phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Turns the setAs codes 1, 2 and 4 produced by the permission flow into display names for
     * error toasts; any other code throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int setAs) {
        final String name;
        switch (setAs) {
            case 4:
                name = getString(R.string.alarm_sound);
                break;

            case 2:
                name = getString(R.string.notification_sound);
                break;

            case 1:
                name = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + setAs);
        }
        return name;
    }

    /**
     * Rejects the request with a toast when external storage is not mounted, the row is invalid,
     * the track is a live stream, or a ringtone is asked for on a device without telephony.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the setAs code, and
     * reports back through SetRingtoneReceiver's actions.
     */
    private void setAsSound(final int index, final int setAs) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(setAs)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            final AudioItem theItem;
            if (playlist.isValidIndex(index)) {
                theItem = playlist.getItem(index);
            } else {
                theItem = null;
            }
            if (theItem != null) {
                if (theItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(setAs)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService() &&
                        setAs == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                final Intent svc = new Intent( this, SetRingtoneService.class );
                svc.putExtra( "com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_ITEM", theItem );
                svc.putExtra( "com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                svc.putExtra( "com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_TYPE", setAs );
                startService( svc );
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist to the row before handing it over, so the service gets a list that
     * already points at the track. The item comes from the adapter; with no adapter or no bound
     * service nothing plays but the index has still moved. titleView is cleared so the next
     * setTrackTitle looks the view up again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final TrackListAdapter ltda = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem playingItem = ltda != null ? (AudioItem) ltda.getItem(position) : null;
        if (playingItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnStart(false);
            Intent playIntent = new Intent( audioService.getPlayAction(),
                null, this, audioService.getClass() );
            playIntent.putExtra( "com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", position );
            startService( playIntent );
            titleView = null;
            // If the service is not yet bound, this binds with the play intent and
            // onServiceConnected refreshes the UI; when bound, the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService( playIntent, audioConnection, Context.BIND_AUTO_CREATE );
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Binds the service with a START action unless a bind is done or under way, and registers each
     * receiver only if it is not already registered. onStop unregisters and nulls them, which
     * makes the next onStart register them again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent( "com.mivorio.dev873048.app1064954.audio.action.START",
                null, this, AudioService.class );
            startIntent.putExtra( "com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0 );
            bindService( startIntent, audioConnection, Context.BIND_AUTO_CREATE );
        }
        if (audioReceiver == null) {
            final IntentFilter audioIntentFilter = new IntentFilter( "com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED" );
            audioIntentFilter.addAction( "com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            audioIntentFilter.addAction( "com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED" );
            audioIntentFilter.addAction( "com.mivorio.dev873048.app1064954.broadcast.TRACK_CHANGED" );
            audioIntentFilter.addAction( "com.mivorio.dev873048.app1064954.broadcast.ERROR" );
            audioIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver( audioReceiver, audioIntentFilter );
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneIntentFilter = new IntentFilter( "com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_SET" );
            ringtoneIntentFilter.addAction( "com.mivorio.dev873048.app1064954.SetRingtoneService.ERROR" );
            ringtoneIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver( ringtoneReceiver, ringtoneIntentFilter );
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistIntentFilter = new IntentFilter( "com.mivorio.dev873048.app1064954.Audio619009.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            playlistIntentFilter.addAction( "com.mivorio.dev873048.app1064954.Audio619009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            playlistIntentFilter.addAction( "com.mivorio.dev873048.app1064954.Audio619009.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            playlistIntentFilter.addAction( "com.mivorio.dev873048.app1064954.Audio619009.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            playlistIntentFilter.addAction( "com.mivorio.dev873048.app1064954.Audio619009.PlaylistManager.broadcast.ERROR" );
            playlistIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver( playlistReceiver, playlistIntentFilter );
            }
        }
        updatePlaybackUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving it. The cache task is
     * cancelled, the service unbound, the receivers removed and view references dropped, so views
     * are looked up again after restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio619009_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    /**
     * Only expandable playlists reload here, based on the manager's last stored status: EXPANDED
     * expands again from resources and SAVED reloads the file with the one-day maximum age. Any
     * other status leaves the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status =
                    Audio619009_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DELAY);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause so that restoreListPosition in refreshList finds a recent position
        // when the list is shown again.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll offset is read from the live view only while the dialog is showing;
     * otherwise no value is written and onCreate reads back 0. A null pendingItem is not stored,
     * so restoring gives null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        outState.putString(STATE_LAST_BAD_TRACK_INFO_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById( R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS, refreshSpinning);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For each section a non-empty value shows the heading, divider and text with that value, and
     * an empty or null value hides all three. The title alone always shows, falling back to the
     * no-title string.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                        tv.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View titleLine = trackInfoView.findViewById(R.id.artist_heading);
                    View headingLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (titleLine != null) {
                            titleLine.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleLine != null) {
                            titleLine.setVisibility(View.GONE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    titleLine = trackInfoView.findViewById(R.id.album_heading);
                    headingLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (titleLine != null) {
                            titleLine.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleLine != null) {
                            titleLine.setVisibility(View.GONE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    titleLine = trackInfoView.findViewById(R.id.year_heading);
                    headingLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (titleLine != null) {
                            titleLine.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleLine != null) {
                            titleLine.setVisibility(View.GONE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    titleLine = trackInfoView.findViewById(R.id.shoutcast_heading);
                    headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (titleLine != null) {
                            titleLine.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleLine != null) {
                            titleLine.setVisibility(View.GONE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    titleLine = trackInfoView.findViewById(R.id.description_heading);
                    headingLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (titleLine != null) {
                            titleLine.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView) trackInfoView
                                    .findViewById( R.id.scrollview );
                            // The scroll is posted so it runs after the new description has been
                            // laid out; a ScrollView clamps scrollTo to its current content
                            // height.
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (titleLine != null) {
                            titleLine.setVisibility(View.GONE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Live streams fetch stream info with RemoteInfoTask unless their uri is the one
            // stored in lastBadHtml, which shows empty info right away. Asset items open a file
            // descriptor under the playlist folder, so folder "music" and uri "a.mp3" give
            // "music/a.mp3"; other items go to RemoteMetadataTask by uri.
            case DIALOG_METADATA_PROGRESS:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            final Audio619009$16 callbackHandler = new Audio619009$16( this, item );
                            metadataLoader = new RemoteInfoTask(callbackHandler);
                            ((RemoteInfoTask) metadataLoader).execute( item.uri );
                        } else {
                            showTrackInfo( item, ShoutcastInfo.empty() );
                        }
                    } else {
                        pendingItem = item;
                        final Audio619009$17 callbackHandler = new Audio619009$17( this, item );
                        if (item.isAsset()) {
                            metadataLoader = new AssetInfoTask(callbackHandler);
                            final String folder = playlist != null ? playlist.folder : null;
                            String filename = item.uri;
                            if ((folder != null) && (!"".equals(folder))) {
                                filename = folder + "/" + filename;
                            }
                            try {
                                ((AssetInfoTask) metadataLoader).execute( getAssets().openFd( filename ) );
                            } catch (final IOException e) {
                                e.printStackTrace();
                                metadataLoader = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post( new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo( item, ShoutcastInfo.empty() );
                                        }
                                    } );
                                }
                            }
                        } else {
                            metadataLoader = new RemoteMetadataTask(callbackHandler);
                            ((RemoteMetadataTask) metadataLoader).execute( item.uri );
                        }
                    }
                } else {
                    // With no item to load, the progress dialog is removed in a posted runnable so
                    // the removal runs after the current showDialog call has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_METADATA_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Called once per id while the dialog is kept. The progress dialog's cancel stops the metadata
     * task and removes the dialog so the next request creates it fresh. The track-info view is
     * kept in trackInfoView so onPrepareDialog can fill it, and OK or cancel clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_METADATA_PROGRESS:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (metadataLoader != null) {
                            metadataLoader.cancel(true);
                            metadataLoader = null;
                            pendingItem = null;
                            removeDialog(DIALOG_METADATA_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog ;
    }

    /**
     * A null uri counts as not new, so callers fall back to empty stream info.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Clears the loader and pending item at once, then does the dialog work on the handler.
     * Without stream info the title is the item's title alone. With it, a non-empty stream title
     * is added after a blank line, so "Radio" and "Song" give "Radio", two line separators, then
     * "Song", and status, listener and bitrate lines fill the stream section. Artist, album and
     * year are always cleared here.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        metadataLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_METADATA_PROGRESS);
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String nl = System.getProperty("line.separator");
                        trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + nl + nl + info.getStreamTitle() : item.title;
                        trackInfoShoutcast = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }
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

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(final Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            final Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.checkState();
                // When the service's list differs from this activity's, the loaded list is used
                // only if it matches the service's; otherwise the method returns before touching
                // the service. The service's index is kept while it still points at the service's
                // current item; if not, that item is searched in the loaded list by item and then
                // by uri, and -1 results when nothing is found or nothing is playing.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    int i = svcPlaylist.getCurrentIndex();
                    if (i == -1 || !AudioItem.same(svcPlaylist.getItem(i), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            i = loadedPlaylist.indexOf(currentItem);
                            if (i == -1) {
                                i = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            i = -1;
                        }
                    }
                    // An index of -1 or one outside the loaded list leaves that list's own current
                    // index in place.
                    if (loadedPlaylist.isValidIndex(i)) {
                        loadedPlaylist.setCurrentIndex(i);
                    }
                }
                // The service's playback state is copied onto the loaded list and later stored by
                // saveListPosition.
                loadedPlaylist.playerState = audioService.getState();
            }

            // startPosition is zeroed here, as it is at every other place this activity hands the
            // service a list or a command.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Every service broadcast is ignored unless the service holds this playlist, so another list's
     * progress never moves this seek bar. A state broadcast's STATE extra is parsed with
     * PlaybackState.valueOf, which throws if it is not a constant name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED".equals(action)) {
                PlaybackState state = PlaybackState.valueOf(
                        intent.getStringExtra( "com.mivorio.dev873048.app1064954.extra.STATE" ));
                intent.getIntExtra( "com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0 );
                switch (state) {
                    // Preparing puts the service's title up, shows pause, stops the blink and
                    // resets the bar and clock to zero ahead of the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Stopped looks the seek bar up again when needed, resets bar and clock, shows
                    // play and blanks the title unless it already shows the no-track placeholder.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        final String savedText = statusText;
                        if (savedText != null && !savedText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused shows play and starts blinking the current time; the next Preparing,
                    // Playing or Stopped state stops the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                }
                // Every state change redraws the rows so the adapter can update the current row's
                // status.
                final RecyclerView.Adapter ltda = recyclerView.getAdapter();
                if (ltda != null) {
                    ltda.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar found by updatePlaybackUi; it is null after
                // onStop until looked up again.
                if (progressBar != null) {
                    final int seekPos = intent.getIntExtra("com.mivorio.dev873048.app1064954.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder. Non-empty text is blanked while the
                // service is stopped and the title is not the placeholder, which keeps a stopped
                // player from showing a stale title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev873048.app1064954.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev873048.app1064954.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title; a null one changes nothing.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev873048.app1064954.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's playlist with the current
     * modes, sync the service, redraw the list and refresh both icons. Only the loaded case saves,
     * as the expand request already asked the manager to save. PLAYLIST_NOT_LOADED triggers an
     * expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            boolean changeInProgress;

            if ("com.mivorio.dev873048.app1064954.Audio619009.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced at the assignment below, so it asks whether
                // the service had no list or held the old one; in that case the service is handed
                // the new list as well.
                changeInProgress = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio619009_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (changeInProgress) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Once the new list is in place the controls are refreshed, and the clock
                    // blinks if the service is paused on this list.
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev873048.app1064954.Audio619009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev873048.app1064954.Audio619009.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                changeInProgress = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio619009_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (changeInProgress) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returns no playlist.
                stopRefreshAnimation();

            } else if ("com.mivorio.dev873048.app1064954.Audio619009.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev873048.app1064954.Audio619009.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, stopping the spinner. The STATUS extra is
                // parsed with valueOf and throws if it is not a PlaylistStatus name.
                final String savedStatus = intent.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS");
                if (savedStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(savedStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
        }
    }

    /**
     * On connect the service is taken from the binder's serviceRef and the UI is refreshed, with
     * the clock blinking if the service is paused on this list. A non-empty service list that
     * matches this one is adopted so both sides share one object; an empty or missing service list
     * is replaced with this one. Pending auto-play then runs once.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder svc) {
            audioService = (AudioService) ((ServiceBinder) svc).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.matches( svcPlaylist ) ) {
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        final TrackListAdapter tla = (TrackListAdapter) recyclerView.getAdapter();
                        if (tla != null) {
                            tla.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is pointed at the shared cache data file and merges this
     * screen's own cache file into it. A disconnect clears the bound flag and cacheBinding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( final ComponentName className,
                                        final IBinder svc ) {
            cacheService = (AudioCacheService) ((ServiceBinder) svc).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio619009_cache.dat");
        }

        @Override
        public void onServiceDisconnected( final ComponentName className ) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Background pass that brings each row's cache record into line with the files on disk and the
     * service's playback state. It returns whether any record changed, and onPostExecute then
     * redraws the list. The activity field must be set before execute, since doInBackground reads
     * it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio619009 activity;

        @Override
        protected final void onCancelled() {
        }

	    @Override
	    protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            // Nothing is checked without both a playlist and a cache service, and false is
            // returned.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            } else {
                int i;
                int count;
                // validCache also requires wifiOK, so when NetworkState.isAvailable() is false
                // every item flagged as cached loses its flag in this pass.
                boolean wifiOK = NetworkState.isAvailable();
                boolean downloadOnWifi = NetworkState.canDownload();
                AudioItem svcItem;
                if (activity.audioService != null) {
                    // Rows are compared with the service's current item only when the service
                    // holds this same playlist. Otherwise they are compared with
                    // AudioItem.none(), and no row counts as current.
                    boolean currentTrack = activity.playlist.matches( activity.audioService.getPlaylist() );
                    svcItem = currentTrack ? activity.audioService.getCurrentItem()
                        : AudioItem.none();
                    count = activity.playlist.size();
                    for (i = 0; i < count; ++i) {
                        // Setting i to count makes the loop end after this pass through the body,
                        // so a cancel stops the walk early.
                        if (isCancelled()) {
                            i = count;
                        } else {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                final String filename = item.uri;
                                boolean current = item.sameAs(svcItem);
                                if (activity.cacheService.hasItem(filename)) {
                                    final CacheItem cacheItem =
                                            activity.cacheService.getItem(filename);
                                    // A record flagged cached keeps the flag only if its file name
                                    // is non-empty and the file exists. An unflagged record in
                                    // DOWNLOADED state is flagged when its file is there and reset
                                    // to NONE when not.
                                    if (cacheItem.cached) {
	                                    boolean validCache =
                                            wifiOK && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getItemPath(
                                                    cacheItem.fileName)).exists();
                                        if (!validCache) {
                                            activity.cacheService
                                                    .setItemFlag( filename, false );
                                            changed = true;
                                        }
                                    } else {
                                        final CacheState state =
                                                cacheItem.state;
                                        if (state == CacheState.DOWNLOADED) {
	                                        boolean validCache =
                                                wifiOK
                                                && activity.cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File( activity.cacheService.getItemPath(
                                                        cacheItem.fileName )).exists();
                                            if (validCache) {
                                                activity.cacheService.setItemFlag(filename, true);
                                            } else {
                                                activity.cacheService.setItemStatus(filename,
                                                            CacheState.NONE );
                                            }
                                            changed = true;
                                        }
                                    }
                                    final CacheState state = cacheItem.state;
                                    // QUEUED records start downloading when downloads are allowed,
                                    // except live streams and items not marked downloadable.
                                    // PLAYING or STREAMING records on rows that are not the
                                    // service's current track are set to STOPPED.
                                    if (downloadOnWifi && state == CacheState.QUEUED) {
                                        boolean download = item.isDownloadable()
                                            && !item.type.isLiveStream();
                                        if (download) {
                                            activity.cacheService.downloadFile(item.uri);
                                        }
                                    } else if (( state == CacheState.PLAYING
                                            || state == CacheState.STREAMING )
                                            && (!currentTrack || !current)) {
                                        activity.cacheService.setItemStatus(filename,
                                                CacheState.STOPPED );
                                        changed = true;
                                    }
                                }
                                // The current row takes STREAMING or PLAYING while the service
                                // plays and PAUSED while it is paused; any other service state
                                // leaves the record as it was.
                                if (currentTrack && current) {
                                    CacheState status;
                                    if (activity.audioService.isPlaying()) {
                                        status = activity.audioService.isStreaming() ? CacheState.STREAMING
                                            : CacheState.PLAYING;
                                    } else {
                                        if (activity.audioService.isPaused()) {
                                            status = CacheState.PAUSED;
                                        } else {
                                            status = null;
                                        }
                                    }
                                    if (status != null) {
                                        activity.cacheService.setItemStatus(filename, status);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cached-file reconciliation runs;
                    // playback states and queued downloads are left unchanged.
                    count = activity.playlist.size();
                    for (i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            i = count;
                        } else {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                final String filename = item.uri;
                                if (activity.cacheService.hasItem(filename)) {
                                    final CacheItem cacheItem =
                                            activity.cacheService.getItem(filename);
                                    if (cacheItem.cached) {
                                        boolean validCache =
                                            wifiOK && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getItemPath(
                                                    cacheItem.fileName)).exists();
                                        if (!validCache) {
                                            activity.cacheService.setItemFlag( filename, false );
                                            changed = true;
                                        }
                                    } else {
                                        if (cacheItem.state == CacheState.DOWNLOADED) {
                                            boolean validCache =
                                                wifiOK && activity.cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(activity.cacheService.getItemPath(
                                                        cacheItem.fileName)).exists();
                                            if (validCache) {
                                                activity.cacheService.setItemFlag(filename, true);
                                            } else {
                                                activity.cacheService.setItemStatus(filename,
                                                        CacheState.NONE );
                                            }
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * The list is redrawn only if the task was not cancelled and at least one record changed.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean) result;
            if (! isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        final RecyclerView.Adapter ltda = activity.recyclerView.getAdapter();
                        if (ltda != null) {
                            ltda.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks the seek bar up on every call. When the service holds this playlist, a prepared track
     * sets the bar's maximum to its duration and fills position and total time; -1 from the
     * service shows 0:00. The title is refreshed only when unset or still the placeholder.
     * Otherwise the bar is disabled and every field resets to zero and the placeholder.
     */
    private void updatePlaybackUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                progressBar.setEnabled( true );
                final boolean streamInfoAvailable = audioService.isPrepared();
                if (streamInfoAvailable) {
                    // The seek bar's max is the track duration, so its progress uses the same
                    // units as getCurrentPosition and seekTo.
                    progressBar.setMax( audioService.getDuration());
                    if (titleView == null || statusText == null
                            || statusText.equals( getString( R.string.no_track ))) {
                        setTrackTitle( audioService.getNowPlayingText());
                    }
                    final int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // While playing, progressUpdater is scheduled one second ahead and keeps
                    // rescheduling itself while the service plays.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress( 0 );
                }
                // A new listener replaces the old one on each call. Only user drags (the third
                // argument) seek, and only while the service holds this playlist; the clock
                // follows the drag either way.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged( SeekBar seekbar,
						    int timeOffset,
						    boolean okToTouch )
                    {
                        if( okToTouch && audioService != null )
                        {
                            if( isCurrentPlaylistPlaying() )
                            {
                                audioService.seekTo( timeOffset );
                            }
                            setCurrentTime( TimeFormatter.format( timeOffset ));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch( SeekBar seekbar ) {}
                    @Override
                    public void onStopTrackingTouch( SeekBar seekbar ) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled( false );
                progressBar.setProgress( 0 );
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString( R.string.no_track ));
                stopBlink();
                final RecyclerView.Adapter ltda = recyclerView.getAdapter();
                if (ltda != null) {
                    ltda.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist itself is passed through the
     * manager's static setLoadedPlaylist before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent( "com.mivorio.dev873048.app1064954.Audio619009.PlaylistManager.action.SAVE", null,
            Audio619009.this, Audio619009_PlaylistManager.class );
        serviceIntent.putExtra( "com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME",
            "Audio619009_playlist.json");
        Audio619009_PlaylistManager.setLoadedPlaylist( playlist );
        startService( serviceIntent );
    }

    /**
     * statusText keeps the last title even when no title view exists; it is saved with the
     * instance state and compared with the placeholder elsewhere.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText( title );
        }
    }

    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Cached title view, cleared by playTrack and onStop so the next setTrackTitle finds it again.
     */
    private TextView titleView;

    private String statusText;

    /**
     * Only acts once the current-time view has been looked up, and always leaves that view
     * visible.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick applies blinkVisible and then flips it. It starts false, so the first tick hides
     * the clock and the next one shows it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates bar and clock from the service every second and stops rescheduling once the service
     * is no longer playing. An unknown position (-1) shows 0:00 on the clock.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    final int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        progressBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (year, artist, album)" from whichever parts are non-empty: title "Song" with
     * artist "Band" and album "Live" gives "Song (Band, Live)", and a title alone stays "Song".
     * Without a title the uri is used; with a title, a shareable uri is added after a space. A
     * non-empty result is wrapped in the listening_to string, and "" is returned so callers can
     * use their own fallback.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackYear = item.year;
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                if (hasYear || hasArtist || hasAlbum) {
                    nowPlaying = trackTitle + " (";
                    if (hasYear) {
                        nowPlaying += trackYear;
                        if (hasArtist)
                            nowPlaying += ", " + trackArtist;
                        if (hasAlbum)
                            nowPlaying += ", " + trackAlbum;
                    } else if (hasArtist) {
                        nowPlaying += trackArtist;
                        if (hasAlbum)
                            nowPlaying += ", " + trackAlbum;
                    } else if (hasAlbum) {
                        nowPlaying += trackAlbum;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = trackTitle;
                }
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }
}
