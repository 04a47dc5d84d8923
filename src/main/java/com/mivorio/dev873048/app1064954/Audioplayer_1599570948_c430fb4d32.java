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

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for TrackListAdapter, which is why refreshTrackList passes this three
 * times when it creates the adapter.
 */
public class Audioplayer_1599570948_c430fb4d32 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Static, so one helper is shared by every instance of this activity; here it is consulted
     * only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Builds share text for one item as the title, then an optional parenthesised group of album,
     * artist and year joined by commas, then the URI when hasShareableUri says so, and wraps the
     * whole in the listening_to string. For title Song, no album, artist Band and year 1999 the
     * inner text is Song (Band, 1999). An item with no title falls back to its URI alone; a null
     * item, or one with neither title nor URI, gives an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String msg = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            boolean hasAlbum = item.album != null && item.album.length() > 0;
            boolean hasArtist = item.artist != null && item.artist.length() > 0;
            boolean hasYear = item.year != null && item.year.length() > 0;
            msg = item.title;
            // The parentheses appear only when at least one of album, artist or year is non-empty,
            // so a bare title stays bare; the order inside is always album, artist, year.
            if (hasAlbum || hasArtist || hasYear) {
                msg += " (";
                if (hasAlbum) {
                    msg += item.album;
                    if (hasArtist) {
                        msg += ", " + item.artist;
                    }

                    if (hasYear) {
                        msg += ", " + item.year;
                    }
                } else if (hasArtist) {
                    msg += item.artist;

                    if (hasYear) {
                        msg += ", " + item.year;
                    }
                } else if (hasYear) {
                    msg += item.year;
                }

                msg += ")";
            }

            if (item.hasShareableUri()) {
                if (msg.length() > 0) msg += " ";

                msg += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            msg = item.uri;
        }

        // An empty result is returned unwrapped rather than as listening_to with nothing in it, so
        // callers such as the SHARE context action can test the length and substitute the app
        // name.
        return msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
    }

    @Override
    public void onTrackSelected(int position) {
        // A negative position comes from a row that has no adapter position; it is ignored rather
        // than passed to playTrack.
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Null until playerServiceConnection connects and again after onDestroy; code here checks it
     * first or relies on isCurrentPlaylistPlaying, which returns false for null.
     */
    private AudioService audioService;

    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop; bindPending is
     * set as soon as bindService is requested, so onStart does not bind a second time while the
     * connection is still on its way. onStop unbinds if either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes from the binder's serviceRef; the null checks below allow
            // for a null result, while serviceBound is set either way.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so the seek bar, times and title
            // reflect the service state as soon as the connection exists.
            refreshPlaybackUi();

            if (audioService != null) {
                // When the service is paused on this activity's list, the elapsed-time text starts
                // flashing, the same cue AudioServiceReceiver gives on a Paused broadcast.
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Start blinking.
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Reconciles the two playlists. If the service holds none, it receives this activity's
            // list positioned at the start without resuming. If it holds a list that matches this
            // one, the activity adopts the service's instance so both share one object with one
            // current index and state, and the adapter is switched to it. If the service holds a
            // different list, that list is left alone.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                } else if (playlist.matches(current)) {
                    playlist = current;
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                    TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(current);
                    }
                }

                // Autoplay runs once: an explicit AutoPlayTrack index from the launch intent wins
                // over autoPlayPending, which plays from track 0, and both are cleared afterwards
                // so a later reconnect does not restart playback. refreshTrackList consumes the
                // same flags when the list arrives after the connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons are refreshed last because getShuffleMode and getRepeatMode may fall back
            // on the playlist or service just reconciled.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping pendingAction means any cache action waiting on this connection is
            // forgotten once the service goes away.
            pendingAction = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            // The service's current file is set before the activity's own cache file is merged, so
            // the merge happens with that file selected.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1599570948_c430fb4d32_cache.dat");
        }
    };

    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * The list this screen shows. It is replaced by PlaylistManagerReceiver results, may become
     * the service's own instance in onServiceConnected, and is read by nearly every action; null
     * until the playlist is built or loaded, which most actions check.
     */
    private Playlist playlist;
    /**
     * When set, the first track is played once a service connection and a playlist are both
     * available; consumed by onServiceConnected or refreshTrackList.
     */
    private boolean autoPlayPending;
    private CacheBinding pendingAction;
    private boolean retainingInstance;
    private AudioServiceReceiver audioReceiver;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner should be running; startRefreshAnimation sets it when the
     * menu item does not exist yet, so onCreateOptionsMenu can start the spinner later. Saved
     * across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh menu item is kept; set for expandable playlists, otherwise
     * onCreateOptionsMenu removes the item.
     */
    private boolean refreshNeeded;
    /**
     * True when Playlist.isExpandable reports that the resource track list needs expanding by the
     * PlaylistManager service; gates loading in onCreate, saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlaylistCacheTask cacheTask;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * showingTrackInfo and the trackInfo fields hold what the track info dialog displays. They are
     * filled just before showDialog(DIALOG_TRACK_INFO), read by onPrepareDialog and saved in
     * onSaveInstanceState so the dialog content survives recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched and the task doing the fetch. pendingTrack must be set
     * before showDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS), because onPrepareDialog reads it;
     * both are cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingTrack;
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose info request failed; isDifferentFromLastBad7Html uses it
     * to skip asking the same stream again. It is written in the info listener's onError and
     * declared volatile so that write is visible to whichever thread reads it later.
     */
    volatile String lastBad7Html;
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppId and the share actions pass it
     * to AppInfo.getAppName.
     */
    int accentColor = -1;
    private LocalBroadcastManager broadcastManager;

    /**
     * A saved preference wins. loadSavedShuffleMode returns null only when getAppPreferences does,
     * and only then does the mode come from the playlist, then from the service, and finally
     * SEQUENTIAL. With preferences available and nothing stored, the result is SEQUENTIAL from the
     * preference default.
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
     * Same precedence as getShuffleMode: saved preference with OFF as its default, then playlist,
     * then service, then OFF.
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

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            // The stored string is written by setShuffleMode as mode.name(), so valueOf maps it
            // back; a string that names no constant makes valueOf throw IllegalArgumentException.
            String modeStr = appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }

        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            // REPEAT_MODE is written by setRepeatMode with mode.name(); as above, an unknown name
            // makes valueOf throw.
            String modeStr = appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }

        return mode;
    }

    private SharedPreferences getAppPreferences() {
        // A named file, so the modes are shared by any code opening the same name, unlike
        // getPreferences in restoreListPosition and saveListPosition, which is private to this
        // activity class.
        return getSharedPreferences("com.mivorio.dev873048.app1064954.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        int listIndex = -1;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index when
     * a list exists. NO_POSITION, returned for example when no row is fully visible, is stored as
     * 0. commit writes synchronously, so the value is on disk before onPause returns.
     */
    private void saveListPosition() {
        if (listLayoutManager != null) {
            int listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * pendingRequestCode holds SET_RINGTONE, SET_NOTIFICATION or SET_ALARM and pendingTrackIndex
     * the row, carried across the permission dialogs, the write-settings screen and the permission
     * result; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * True when the service holds a playlist matching this one, whatever its playback state:
     * playing, paused and stopped all count. False when the service or the local list is null.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService == null) return false;
        if (playlist == null) return false;
        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.matches(servicePlaylist);
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so only newer releases
     * need Settings.System.canWrite.
     */
    private boolean canWriteSystemSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A device is treated as a phone unless its TelephonyManager reports PHONE_TYPE_NONE; a
     * missing TelephonyManager also counts as a phone.
     */
    private boolean hasTelephony() {
        boolean supported = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                supported = false;
            }
        }

        return supported;
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount or absent storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Records the pending action and row, then asks the user to open the system write-settings
     * screen for this package. The screen is launched with request code 50, and onActivityResult
     * continues from there with the saved values; declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(int mode, int trackIndex) {
        pendingRequestCode = mode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent setRingtoneEx = new Intent();
                        setRingtoneEx.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        setRingtoneEx.setData(Uri.parse("package:com.mivorio.dev873048.app1064954"));
                        startActivityForResult(setRingtoneEx, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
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
     * Second permission step. If WRITE_EXTERNAL_STORAGE is missing, either a rationale dialog is
     * shown first or the runtime request goes out directly, and onRequestPermissionsResult
     * finishes the job. If it is already granted, the track is set at once and the pending values
     * are cleared.
     */
    private void requestStoragePermission(int mode, int trackIndex) {
        pendingRequestCode = mode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode doubles as the request code, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart by its cases 1 to 3.
                                ActivityCompat.requestPermissions(Audioplayer_1599570948_c430fb4d32.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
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
            } else {
                // We don't have permission, just request it.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mode);
            }
        } else {
            // We have the permission, go ahead.
            switch (mode) {
                // Modes 1, 2 and 3 are SET_RINGTONE, SET_NOTIFICATION and SET_ALARM and map to the
                // matching RingtoneManager type; any other mode does nothing.
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * An empty grantResults array, which the platform delivers when the request is interrupted, is
     * treated as denied. The track index comes from pendingTrackIndex recorded earlier, and the
     * pending values are cleared after every result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen started by requestWriteSettingsPermission.
        // If writing is now allowed and an action is still pending, the flow continues with the
        // storage permission; otherwise the pending values are dropped.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * for type 1 (RingtoneManager.TYPE_RINGTONE) a telephony device. Each failure shows a toast
     * and stops. On success SetRingtoneService is started with the item, the playlist folder and
     * the type.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        boolean hasStorage = isExternalStorageMounted();
        if (!hasStorage) {
            // getSoundTypeName throws for any type other than the three RingtoneManager constants,
            // which are the only values callers in this class pass.
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        }

        if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
                String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasTelephony() && type == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent setRingtone = new Intent(this, SetRingtoneService.class);

            setRingtone.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_ITEM", audioItem);
            setRingtone.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtone.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_TYPE", type);

            startService(setRingtone);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for the toasts in setTrackAsSound.
     */
    private String getSoundTypeName(int type) {
        int typeName = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(typeName);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev873048.app1064954.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the PlaylistManager results. LOADED and EXPANDED install the new list, NOT_LOADED
     * falls back to expanding from resources, and ERROR stops the spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev873048.app1064954.Audioplayer_1599570948_c430fb4d32.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares against the old list.
                // Trace: no service gives false; a service with no playlist gives true; a service
                // list matching the old one gives true; a service busy with a different list gives
                // false, and that list is left alone below.
                boolean playerManagesTracks = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                // The modes are read before the swap so the user's saved choices override whatever
                // modes the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager service hands the result over through a static field rather than
                // inside the broadcast.
                Playlist loadedPlaylist = Audioplayer_1599570948_c430fb4d32_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only this LOADED branch calls savePlaylist; the expand request sent by
                    // expandPlaylist carries SAVE_AFTER_EXPANDING instead.
                    savePlaylist();
                    // When the service was free or already on this list, it is handed the new
                    // instance with its start position reset.
                    if (playerManagesTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Brings the controls in line with the service and restarts the pause blink
                    // when the service is paused on this list.
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599570948_c430fb4d32.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager did not load a saved copy, so the list is expanded from the resource
                // arrays instead, which ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599570948_c430fb4d32.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerManagesTracks = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1599570948_c430fb4d32_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playerManagesTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when getCurrentPlaylist returned null.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599570948_c430fb4d32.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // STATUS must name a PlaylistStatus constant or valueOf throws; only
                    // ERROR_EXPANDING stops the spinner, other errors leave it running.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    if (playlistStatus == PlaylistStatus.ERROR_EXPANDING) {
                        stopRefreshAnimation();
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, carrying over the service's current track and state.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service holds no playlist, the
        // new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Compares the service's list with the field playlist; callers set that field to
                // newPlaylist just before calling, so this asks whether the service already holds
                // an equal list, in which case no index is carried over. Otherwise a service list
                // that does not match the new one is left playing and the method returns early.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Keeps the service's current index if it still points at the service's
                    // current item; otherwise looks that item up in the new list, first by item
                    // and then by URI. For example, if index 3 no longer holds the current item
                    // and the item sits at 5 in the new list, 5 is used; if it cannot be found, -1
                    // leaves the new list's index untouched.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied whenever the service had a playlist, including the
                // equal-list case.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached when the service had no list, an equal list or a matching one; the start
            // position is reset to 0 each time.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved row. Autoplay then runs at most once: a track is started only when the service is
     * stopped, or paused on a different list, so playback already running is not interrupted. For
     * example, with the service playing another list, autoPlayTrack 2 is discarded without
     * playing.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1599570948_c430fb4d32));
        } else {
            TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // autoPlayTrack is cleared whether or not it was played.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing to autoplay, so the method returns before touching autoPlayPending.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Applies the mode to this list and to the service's list, persists it under PLAYLIST_MODE and
     * shows msg when non-empty. When both lists are the same instance, shuffleChanged becomes
     * false so the list shuffled a few lines earlier is not shuffled a second time; with no local
     * list it stays true and, when shuffling, the service's list is shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        boolean shuffleChanged = true;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    shuffleChanged = !servicePlaylist.isSameInstance(playlist);
                }

                if (shuffleChanged) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor ed = appPrefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with controlColor; SEQUENTIAL and any other
     * mode reset the plain shuffle icon and tint it with indicatorColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        int color;
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    color = controlColor;
                    indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through setRepeatMode while the local list's field is set
     * directly; the choice is then persisted under REPEAT_MODE and msg shown when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor ed = appPrefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF uses the plain repeat icon in indicatorColor, ALL_TRACKS the same icon in controlColor,
     * and ONE_TRACK the repeat-one icon in controlColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int color;
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; consumed by
     * onServiceConnected or refreshTrackList, whichever first has both service and playlist, and
     * reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Mirrors service broadcasts into the controls. Every broadcast is ignored unless the service
     * holds this activity's list, so playback of another list leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If not playing the playlist we want, then don't update.
            if (!isCurrentPlaylistPlaying()) return;

            String action = intent.getAction();
            if ("com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED".equals(action)) {
                // The broadcast must carry a STATE extra naming a PlaybackState constant, since
                // valueOf is applied to it directly.
                String stateStr = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Start blinking.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // refreshPlaybackUi re-reads duration and position and schedules
                    // progressUpdater, which keeps itself going while playing.
                    case Playing:
                        // Start seekbar monitoring.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Preparing:
                        // Update track title.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Show the pause button.
                        updatePlayPauseButtons(true);
                        // Stop blinking.
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // onStop nulls seekBar, so it is looked up again before resetting. The title
                    // is blanked unless it already reads no_track.
                    case Stopped:
                        // Reset the seek bar.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Stop any blinking.
                        stopBlinking();
                        // Update track title.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws all rows so their status icons follow the service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is applied in the same units as the seek bar's max, which
                    // refreshPlaybackUi sets from getDuration; a missing extra resets to 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev873048.app1064954.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text arriving while the service is
                // stopped is blanked, unless the title currently reads no_track, in which case the
                // new text is shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev873048.app1064954.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev873048.app1064954.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a broadcast without one changes nothing.
                String errMessage = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.ERROR_MESSAGE");
                if (errMessage != null) {
                    setTrackTitle(errMessage);
                }
            }
        }
    }

    /**
     * False for a null URL. For a live stream whose last info request failed this returns false,
     * and onPrepareDialog shows the dialog without asking the server again.
     */
    private boolean isDifferentFromLastBad7Html(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the local receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1599570948_c430fb4d32_activity_title);

        // The music controls are inflated from a stub before any control is looked up, since the
        // findViewById calls below depend on that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout instead of
            // one supplied by the stub.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields that later code reuses; prev, next and the
        // indicators are only wired here.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) indicatorShuffle.setOnClickListener(this);

        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) indicatorRepeat.setOnClickListener(this);

        // trackList is used without null checks elsewhere, so audio_main must contain this
        // RecyclerView.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppId(this);
        }

        boolean restoredTrackInfo = false;
        // Restores the dialog contents, the title text and the refresh flags. restoredTrackInfo
        // records that the info dialog was open or an info fetch was running, which decides the
        // load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredTrackInfo = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoredTrackInfo = true;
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

            // The spinner and refresh-item flags come back from saved state so the menu matches an
            // expansion still under way.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, so recreating the activity after rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is not already loading, an expandable list is loaded from the saved JSON
        // with maxAge 86400000 ms, which is 24*60*60*1000 or one day, or with 0 when the info
        // dialog was showing or being fetched. A list that is not expandable is built
        // synchronously from the resource arrays and shown at once.
        if (!Audioplayer_1599570948_c430fb4d32_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1599570948_c430fb4d32_track_types, R.array.Audioplayer_1599570948_c430fb4d32_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = 0L;
                if (!showingTrackInfo && !restoredTrackInfo) {
                    maxAge = 86400000L;
                }
                startPlaylistLoad(maxAge);
            } else {
                // Built on the spot from the parallel files, titles, descriptions and types
                // arrays, with the saved modes and this class's name recorded on the list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audioplayer_1599570948_c430fb4d32/playlist_11";
                Playlist.PlaylistExpander resourceExpander = expander.loadTracks(this,
                        R.array.Audioplayer_1599570948_c430fb4d32_track_files,
                        R.array.Audioplayer_1599570948_c430fb4d32_track_titles,
                        R.array.Audioplayer_1599570948_c430fb4d32_track_descriptions,
                        R.array.Audioplayer_1599570948_c430fb4d32_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            // A load is already under way; the flags are recomputed only on a fresh start because
            // saved state already carries them otherwise.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1599570948_c430fb4d32_track_types, R.array.Audioplayer_1599570948_c430fb4d32_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion still running keeps the spinner up until PLAYLIST_EXPANDED or ERROR
            // arrives.
            if (Audioplayer_1599570948_c430fb4d32_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner container is filled here and again by onDelayedAdLoad.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to derive the control colour from the toolbar theme;
        // onToolbarSwatchReady may later call it again with a real colour.
        applyColorTheme(-1);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver turns into expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent plIntent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599570948_c430fb4d32.PlaylistManager.action.LOAD", null, this, Audioplayer_1599570948_c430fb4d32_PlaylistManager.class);
        plIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audioplayer_1599570948_c430fb4d32_playlist.json");
        plIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(plIntent);
    }

    /**
     * Sets the current index, then starts the service's play action for that position, handing the
     * service this list first. The item is looked up through the adapter, so with no adapter or a
     * null audioService only the local index changes. titleView is cleared so setTrackTitle looks
     * the view up again. If the connection is not up yet a bind is requested, and
     * onServiceConnected refreshes the controls instead of this method.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Set current track info.
        TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnStart(false);
            // The action and target class come from the bound service, with the position passed as
            // TRACK_INDEX.
            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", position);
            startService(play);
            titleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(play, playerServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Clears the pending fetch and fills the dialog fields on the handler's thread, the UI thread
     * the handler was created on, so it can be called from a worker callback.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final ShoutcastInfo info) {
        pendingTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);

                    // ShoutcastInfo.empty() is compared by reference, so only that shared instance
                    // counts as no info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String rowSep = System.getProperty("line.separator");
                        // A non-empty stream title is added under the item title after a blank
                        // line: title, two line separators, stream title.
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + rowSep + rowSep + info.getStreamTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Five lines: online or offline from status, current and unique listeners,
                        // peak, maximum and bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + rowSep +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + rowSep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + rowSep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + rowSep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Live streams carry no tag data on this path, so artist, album and year are
                    // blanked and onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad7Html(audioItem.uri);
                }
            });
        }
    }

    /**
     * Publishes a freshly built playlist with automatic source and the current modes as the
     * manager's current list, then sends EXPAND with the four resource array ids and the JSON file
     * name, asking for the result to be saved. The spinner starts at once; PLAYLIST_EXPANDED or
     * ERROR stops it.
     */
    private void expandPlaylist() {
        Intent plIntent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599570948_c430fb4d32.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1599570948_c430fb4d32_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audioplayer_1599570948_c430fb4d32/playlist_11";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist embedPlaylist = expander.build();
        Audioplayer_1599570948_c430fb4d32_PlaylistManager.setCurrentPlaylist(embedPlaylist);
        plIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1599570948_c430fb4d32_track_files);
        plIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1599570948_c430fb4d32_track_titles);
        plIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1599570948_c430fb4d32_track_descriptions);
        plIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1599570948_c430fb4d32_track_types);
        plIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audioplayer_1599570948_c430fb4d32_playlist.json");
        plIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(plIntent);

        startRefreshAnimation();
    }

    /**
     * Last text set as the title; saved across recreation and compared with no_track to decide
     * whether a new title may overwrite it.
     */
    private String statusText;

    /**
     * The view lookup is cached, and cleared by playTrack and onStop so the next call looks it up
     * again.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Rebuilds the controls from the service. With this list at the service, the seek bar is
     * enabled and, once prepared, gets its max, position and times, the now-playing text when no
     * title is shown, and progressUpdater scheduled a second later while playing. Without a
     * service, or with another list at the service, everything is reset to 0:00 and no_track and
     * the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text is used only when no title view is cached, no text is set
                    // or the title reads no_track, so a title already on screen is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition or getDuration means unknown and is shown as
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Start seekbar monitoring.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only user drags act: the service seeks
                // only while it holds this list, but the elapsed text follows the thumb whenever a
                // service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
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
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // Pause can show only when the service holds this list, so a service playing another list
        // still leaves play visible here. Of the buttons found, exactly one is visible afterwards.
        showPause = showPause && isCurrentPlaylistPlaying();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread and may touch views.
     */
    private final Handler handler = new Handler();

    // Updates the seek bar and elapsed time once per second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules itself every second only while the service is playing, so it
                    // stops on its own after a pause or stop; refreshPlaybackUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * If the menu has not been created yet, refreshAnimating remembers the request and
     * onCreateOptionsMenu calls this again once refreshMenuItem exists; with the item present, a
     * progress view replaces its icon.
     */
    private void startRefreshAnimation() {
        refreshAnimating = refreshMenuItem == null;

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    /**
     * Removing the action view restores the refresh icon; refreshAnimating is cleared either way
     * so a later menu creation does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshAnimating = false;
    }

    private int lastRotation = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks the submenu entries matching the current modes: shuffle off for SEQUENTIAL and on for
     * any other mode, and the repeat entry for OFF, ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                int selectedResId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = sub.findItem(selectedResId);
                if (selectedItem != null) selectedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu sub = repeatItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        selectedResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedResId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem selectedItem = sub.findItem(selectedResId);
                if (selectedItem != null) selectedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private static String getEventName() {
        // Returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Background pass that makes the cache service's records agree with files on disk and with
     * what the audio service is playing; it returns true when any record changed so onPostExecute
     * can redraw the rows. All state is reached through the activity field, which must be set
     * before execute.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audioplayer_1599570948_c430fb4d32 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            boolean cacheChanged = false;
            AudioItem currentAudioItem;
            boolean isCurrentList;
            boolean cleanupAllowed, downloadAllowed;

            // Nothing to reconcile without a playlist or cache service; false means no redraw.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return cacheChanged;
            }

            // The file-exists checks below are ANDed with cleanupAllowed, so when
            // NetworkState.isAvailable is false each check yields false. Trace: a flagged item
            // then has its flag cleared, and an unflagged DOWNLOADED one is reset to NONE.
            cleanupAllowed = NetworkState.isAvailable();
            downloadAllowed = NetworkState.canDownload();

            String uri;
            if (activity.audioService != null) {
                isCurrentList = activity.playlist.matches(activity.audioService.getPlaylist());
                // For a list the service is not playing, the comparison uses AudioItem.none()
                // instead of the service's current item.
                currentAudioItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.none();
                boolean nowPlaying;
                CacheItem cacheItem;
                CacheItem.CacheState cacheState;
                // Stops early once cancelled, as onStop does; the partial result is discarded by
                // onPostExecute.
                for (int i = 0, total = activity.playlist.size(); i < total; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) continue;

                    uri = audioItem.uri;
                    nowPlaying = audioItem.sameAs(currentAudioItem);

                    boolean ibFileExists = false;
                    // Flagged items lose the flag when their file is gone. Unflagged items in
                    // DOWNLOADED state are flagged again if the file exists, or reset to NONE if
                    // not.
                    if (activity.audioCacheService.hasItem(uri)) {
                        cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.cached) {
                            ibFileExists = cleanupAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                            if (!ibFileExists) {
                                activity.audioCacheService.setItemFlag(uri, false);
                                cacheChanged = true;
                            }
                        } else {
                            // It might be downloaded.
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                ibFileExists = cleanupAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if (ibFileExists) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                        }

                        // Queued items start downloading when downloads are allowed and the item
                        // is downloadable and not a live stream. Items still marked PLAYING or
                        // STREAMING that are not the service's current item, or belong to a list
                        // the service is not on, are set to STOPPED.
                        cacheState = cacheItem.state;
                        // Is this item queued for download?
                        if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                (!isCurrentList || !nowPlaying)) {
                            // This item is marked as playing but isn't.
                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                            cacheChanged = true;
                        }
                    }

                    // The service's current item is marked STREAMING or PLAYING while it plays and
                    // PAUSED while paused; a stopped current item keeps its recorded state.
                    if (isCurrentList && nowPlaying) {
                        // Mark the audio service's current item as playing, streaming or paused.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            cacheChanged = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            cacheChanged = true;
                        }
                    }
                }
            } else {
                // Without a service no item is treated as playing, so only the file reconciliation
                // runs; flagged items whose file still exists are skipped.
                for (int i = 0, total = activity.playlist.size(); i < total; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) continue;

                    uri = audioItem.uri;

                    if (activity.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        boolean ibFileExists = false;
                        if (cacheItem.cached) {
                            ibFileExists = cleanupAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                            if (ibFileExists) {
                                continue;
                            }

                            activity.audioCacheService.setItemFlag(uri, false);
                            cacheChanged = true;
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;

                            ibFileExists = cleanupAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                            if (ibFileExists) {
                                activity.audioCacheService.setItemFlag(uri, true);
                            } else {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }

                            cacheChanged = true;
                        }
                    }
                }
            }

            return cacheChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean cacheChanged;

            // A cancelled task or an unchanged cache leaves the rows alone; the result is the
            // Boolean from doInBackground.
            if (isCancelled()) {
                return;
            }

            cacheChanged = (Boolean)result;
            if (!cacheChanged) return;

            if (activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Replaced by applyColorTheme; controlColor tints play, pause, prev, next and the time and
     * title text, indicatorColor the shuffle and repeat icons in their inactive modes.
     */
    private int controlColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    /**
     * Swatch colour set by onToolbarSwatchReady and used as the controls background.
     */
    private int toolbarColor;

    /**
     * color -1 derives controlColor from the toolbar theme's icon colour, keeping the old value if
     * the theme attribute is missing; any other value is used directly. indicatorColor starts
     * equal to controlColor and is replaced by the theme's secondary icon colour derived from it
     * when the theme exists.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getIconColor(ThemeUtils.resolveStyle(this, theme));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }

        indicatorColor = controlColor;

        // The theme is looked up again here so the indicator colour is derived even when an
        // explicit colour was passed in.
        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            indicatorColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.resolveStyle(this, theme), controlColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(controlColor);
        }

        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(controlColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(controlColor);
        }
    }

    /**
     * One Toast is reused so a new message replaces the text on screen instead of queueing behind
     * earlier toasts; null or empty text is ignored.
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

    private Toast toast = null;

    /**
     * Flipped each time the blinker runs. The runnable applies the current value before flipping
     * it, so starting from false the first tick makes the time INVISIBLE and the next makes it
     * VISIBLE.
     */
    private boolean blinkVisible = false;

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
     * Acts only when currentTimeView is known; the view is set visible so stopping mid-blink does
     * not leave the time hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the dialog content, refresh flags and title for onCreate. The scroll offset is read
     * from the live dialog only while it is showing; otherwise no offset is stored and onCreate
     * reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only for expandable lists: an EXPANDED status is expanded again and a SAVED one is reloaded
     * with the one-day max age; other statuses leave the list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audioplayer_1599570948_c430fb4d32_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                startPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Each entry uses the action as group id and the row position as item id, which
     * onContextItemSelected decodes. Invalid rows get no menu, and the info entry needs a non-null
     * item.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(ITEMS_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a telephony device; notification, alarm and share entries
        // depend only on their flags.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
        }

    }

    /**
     * Group ids for the track context menu. SET_RINGTONE, SET_NOTIFICATION and SET_ALARM are also
     * the permission request codes and the values of pendingRequestCode, so they must stay 1, 2
     * and 3 to match the literal cases in onRequestPermissionsResult and requestStoragePermission.
     */
    private static final int ITEMS_INFO = 6;
    private static final int CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int CACHE_DOWNLOAD = 12;
    private static final int CACHE_CANCEL_DOWNLOAD = 13;
    private static final int ITEM_PLAY_NOW = 14;
    private static final int ITEM_PLAY_LATER = 15;
    private static final int ITEM_PAUSE = 16;
    private static final int ITEM_STOP = 17;
    private static final int ITEM_REPLAY = 18;
    private static final int CACHE_CLEAR = 19;
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;
    private static final int SHARE = 4;

    /**
     * Ids for showDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_PROGRESS = 3;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A swatch of -1 leaves the background unchanged; bodyTextColor goes to applyColorTheme, where
     * -1 again means derive from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(bodyTextColor);
    }

    /**
     * Handles the control buttons. Prev and next go to the service only when it holds this list;
     * otherwise they just move the local index and redraw the rows without starting playback. The
     * shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on the effective mode.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service receives this list and starts from its current index, or 0 without a
                // list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                play.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                play.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
                startService(play);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pause);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prev);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    // Update status icons.
                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(next);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // Update status icons.
                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
            // step persisted and announced by toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * For the info dialog, each section's heading, rule and text show only when its field is
     * non-empty, and the saved scroll offset is restored only when a description is shown. For the
     * progress dialog, the fetch for pendingTrack starts here, so showing that dialog is what
     * triggers it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            // An empty or missing title shows track_has_no_title rather than a blank line.
            if (titleText != null) {
                String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title);
                titleText.setText(title);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // scrollTo is posted so it runs after the dialog has laid out the new text.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO_PROGRESS) {
            AudioItem audioItem = pendingTrack;
            // No item to fetch, so the progress dialog is removed on a later handler turn.
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
                        }
                    });
                }

                return;
            }

            // Live streams ask the stream server for listener data unless that URI failed last
            // time; files read their tags through AssetInfoTask for assets or RemoteMetadataTask
            // otherwise. Each path ends in the info dialog, with just title and description on
            // failure.
            if (audioItem.type.isLiveStream()) {
                if (isDifferentFromLastBad7Html(audioItem.uri)) {
                    pendingTrack = audioItem;
                    final AudioItem currentAudioItem = audioItem;
                    Downloader.ResultListener infoListener = new Downloader.ResultListener() {
                        @Override
                        public void onResult(final ShoutcastInfo info) {
                            showTrackInfoDialog(currentAudioItem, info);
                        }

                        @Override
                        public void onError(String html, int errorCode) {
                            // Recording the failed URI makes the next info request for this stream
                            // skip the network.
                            lastBad7Html = currentAudioItem.uri;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
                                        pendingTask = null;
                                        pendingTrack = null;
                                        showTrackInfoDialog(currentAudioItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    };

                    // The task is kept in pendingTask so cancelling the progress dialog or
                    // onDestroy can stop it.
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                    pendingTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{audioItem.uri});
                } else {
                    showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                }
            } else {
                pendingTrack = audioItem;

                final AudioItem currentAudioItem = audioItem;
                TrackInfoListener metadataListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo trackInfo) {
                        // A null result is routed to onError so the dialog still appears with
                        // title and description only.
                        if (trackInfo == null) {
                            onError(null);
                            return;
                        }
                        // The pending fields are cleared in the callback and the view work posted
                        // to the handler.
                        pendingTask = null;
                        pendingTrack = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);

                                    trackInfoTitle = currentAudioItem.title;
                                    trackInfoAlbum = trackInfo.album;
                                    trackInfoArtist = trackInfo.artist;
                                    trackInfoYear = trackInfo.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = currentAudioItem.description;
                                    showingTrackInfo = true;
                                    trackInfoScrollY = 0;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }

                    // Called by onTrackInfo when the file's tags could not be read.
                    public void onError(final AudioItem audioItem) {
                        pendingTask = null;
                        pendingTrack = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);

                                    trackInfoTitle = currentAudioItem.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = currentAudioItem.description;
                                    showingTrackInfo = true;
                                    trackInfoScrollY = 0;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                // Assets are opened through a file descriptor from the asset manager; other URIs
                // are read by RemoteMetadataTask.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                    pendingTask = assetInfoTask;
                    try {
                        String audioFile = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets live under the playlist folder when one is set: folder audio and
                        // URI a.mp3 open audio/a.mp3, while a null or empty folder opens a.mp3 as
                        // is.
                        final String filePathToUse = (folder == null || "".equals(folder)) ? audioFile : folder + "/" + audioFile;
                        AssetFileDescriptor afd = getAssets().openFd(filePathToUse);

                        assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
                                    trackInfoTitle = currentAudioItem.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = currentAudioItem.description;
                                    showingTrackInfo = true;
                                    trackInfoScrollY = 0;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                } else {
                    RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(metadataListener);
                    pendingTask = remoteMetadataTask;
                    remoteMetadataTask.execute(new String[]{audioItem.uri});
                }
            }
        }
    }

    /**
     * The info view is inflated each time the dialog is created and kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Cancelling the progress dialog cancels the fetch
     * and removes the dialog, so the next request builds and prepares a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater layoutInflater;
        AlertDialog.Builder builder;
        switch (id) {
            case DIALOG_TRACK_INFO:
                layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                return builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing showingTrackInfo on OK or cancel stops
                                // onSaveInstanceState from reading the scroll offset and lets
                                // onCreate use the one-day load age again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO_PROGRESS:
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                return d;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Feature switches for the context menu entries and the toolbar share action; all true here.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Reads the player type, binds the audio service unless a bind is up or pending, registers the
     * three local receivers once each, and refreshes the controls. onStop reverses the bind and
     * registrations.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;

            // The START action with player type 0 creates the service if needed through
            // BIND_AUTO_CREATE; playerServiceConnection completes the setup.
            Intent playerService = new Intent("com.mivorio.dev873048.app1064954.audio.action.START", null, this, AudioService.class);
            playerService.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
            bindService(playerService, playerServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter f = new IntentFilter("com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED");
            f.addAction("com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED");
            f.addAction("com.mivorio.dev873048.app1064954.broadcast.TRACK_CHANGED");
            f.addAction("com.mivorio.dev873048.app1064954.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, f);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.mivorio.dev873048.app1064954.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, f);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev873048.app1064954.Audioplayer_1599570948_c430fb4d32.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599570948_c430fb4d32.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599570948_c430fb4d32.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599570948_c430fb4d32.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599570948_c430fb4d32.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, f);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache pass,
     * unbinds, unregisters the receivers and drops cached views so onStart looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1599570948_c430fb4d32_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // A cache pass still running is cancelled; its onPostExecute then skips the result.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The service is unbound when a bind was requested or a connection completed.
        // serviceBound and bindPending are reset together so onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so setTrackTitle and refreshPlaybackUi look them up again after
        // onStart.
        titleView = null;
        seekBar = null;

        // Stopping the spinner also clears refreshAnimating, so the next onCreateOptionsMenu does
        // not resume it unless an expansion restarts it.
        stopRefreshAnimation();
    }

    /**
     * The list is published on the manager's static field before SAVE is sent, so the service has
     * it to write to the named JSON file.
     */
    private void savePlaylist() {
        Intent plIntent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599570948_c430fb4d32.PlaylistManager.action.SAVE", null, this, Audioplayer_1599570948_c430fb4d32_PlaylistManager.class);
        plIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audioplayer_1599570948_c430fb4d32_playlist.json");
        Audioplayer_1599570948_c430fb4d32_PlaylistManager.setCurrentPlaylist(playlist);
        startService(plIntent);
    }

    /**
     * showShareAction pins the share action to the toolbar with the share icon, otherwise the item
     * is removed. The refresh item is kept only when refreshNeeded, and a spinner requested before
     * the menu existed is started now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);
        if (showShareAction) {
            MenuItem share = optionsMenu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = optionsMenu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }

        // The base class's three-argument variant receives the inflater, the menu and false.
        return super.onCreateOptionsMenu(inflater, optionsMenu, false);
    }

    /**
     * Returns true for handled items. The shuffle entries leave menuItemClicked false, so after
     * changing the mode the item also goes to super; the repeat entries do the same when there is
     * no playlist, without changing anything.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuItemClicked = false;

        int id = item.getItemId();
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop);
            }

            menuItemClicked = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                menuItemClicked = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                menuItemClicked = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                menuItemClicked = true;
            }
        } else if (id == R.id.goto_current_track) {
            // This entry shows the no_current_track toast whatever is playing.
            menuItemClicked = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.share) {
            menuItemClicked = true;
            String msg = "";
            // Service text is used only while a track is prepared and not reading no_track; a
            // shareable URI is appended after a space.
            if (audioService != null && audioService.isPrepared()) {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, trackName);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }

                    msg += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                msg = getNowPlayingText(playlist.getCurrentItem());
            }

            // With nothing to describe, the share text falls back to listening_to with
            // AppInfo.getAppName(this, accentColor).
            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
            startActivity(shareIntent);
        } else if (id == R.id.refresh) {
            // The scroll position is saved before the list is rebuilt, so refreshTrackList can
            // restore it when PLAYLIST_EXPANDED arrives.
            menuItemClicked = true;
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        }

        if (!menuItemClicked) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and the blinker and drops the service reference; the unbind
     * itself happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrack = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The row position is written on every pause, so restoreListPosition finds it after
        // recreation or a return to the screen.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * The item id carries the row position and the group id the action, as set by
     * onCreateTrackContextMenu; -1 is not a row and goes to super, as do unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int adapterposition = item.getItemId();
        if (adapterposition == -1) {
            return super.onContextItemSelected(item);
        }

        int menuId = item.getGroupId();
        switch (menuId) {
            case ITEMS_INFO:
                if (playlist == null) break;
                AudioItem itemz =
                        playlist.getItem(adapterposition);
                if (itemz != null) {
                    // pendingTrack must be set before showDialog, because onPrepareDialog reads it
                    // and starts the fetch.
                    pendingTrack = itemz;
                    showDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
                }
                break;
            // Play now and play later both start the row immediately through playTrack.
            case ITEM_PLAY_NOW:
                playTrack(adapterposition);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case ITEM_PLAY_LATER:
                playTrack(adapterposition);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CACHE_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(adapterposition);
                    if (audioItem != null) {
                        // Items that cannot be downloaded or are live streams are skipped, yet the
                        // menu still counts as handled.
                        if (!audioItem.isDownloadable()) break;
                        if (audioItem.type.isLiveStream()) break;

                        // Fresh request codes keep this PendingIntent and the playlist-load one
                        // distinct from earlier ones, since PendingIntents that differ only in
                        // extras would otherwise be treated as the same and keep their old extras.
                        int callbackCode = RequestCodes.next();
                        Playlist playlistToPlay = playlist;
                        String title = audioItem.title;
                        // The play intent carries what the service needs to play this row later:
                        // index, player type, playlist id, manager prefix, optional title, and a
                        // PendingIntent that reloads the playlist from its JSON file.
                        Intent playIntent = new Intent("com.mivorio.dev873048.app1064954.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", adapterposition);
                        playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
                        if (playlistToPlay != null) {
                            playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_ID", playlistToPlay.id);
                        }
                        playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1599570948_c430fb4d32_PlaylistManager.getPackagePrefix());
                        // An empty title is left out of the play intent.
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1599570948_c430fb4d32_PlaylistManager.buildLoadIntent(this,
                                "Audioplayer_1599570948_c430fb4d32_playlist.json");
                        playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, callbackCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // Without a bound cache service the download is requested by intent;
                            // with one it is called directly. Either way the autoplay
                            // PendingIntent is passed along with the download.
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(adapterposition);
                    if (audioItem != null) {
                        if (!audioItem.isDownloadable()) break;
                        if (audioItem.type.isLiveStream()) break;

                        // Same split as above: an intent when the cache service is not bound, a
                        // direct downloadFile call when it is.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case CACHE_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it this action does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem =
                            playlist.getItem(adapterposition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            case CACHE_CLEAR:
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(adapterposition);
                    if (audioItem != null) {
                        // DELETE goes through an intent when the cache service is unbound,
                        // otherwise deleteItem is called directly.
                        if (audioCacheService == null) {
                            Intent clearCache = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            clearCache.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", audioItem.uri);
                            startService(clearCache);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            // Pause and stop act only on the row the service is currently on, and only when it
            // holds this list.
            case ITEM_PAUSE:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())) {
                        boolean isCurrentItem = playlist.isCurrentIndex(adapterposition);
                        if (isCurrentItem) {
                            audioService.startPosition = 0;
                            audioService.setResumeOnStart(false);
                            Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pause);
                        }
                    }
                }
                break;
            case ITEM_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())) {
                        boolean isCurrentItem = playlist.isCurrentIndex(adapterposition);
                        if (isCurrentItem) {
                            audioService.startPosition = 0;
                            audioService.setResumeOnStart(false);
                            Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stop);
                        }
                    }
                }
                break;
            case ITEM_REPLAY:
                // For the current row of this list, the service seeks back to 0 and
                // setItemSize(uri, 0) runs when the cache service is bound. A non-current row only
                // gets the setItemSize call, and only with a bound cache service; without one
                // nothing is redrawn.
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = false;
                    if (playlist.matches(audioService.getPlaylist())) {
                        isCurrentItem = playlist.isCurrentIndex(adapterposition);
                        if (isCurrentItem) {
                            audioService.startPosition = 0;
                            audioService.setResumeOnStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(adapterposition), 0);
                            }
                        }
                    }

                    if (!isCurrentItem) {
                        // The item is not the current one; reset its cached position and refresh the list.
                        if (audioCacheService != null) {
                            String uri = playlist.getItemUri(adapterposition);
                            audioCacheService.setItemSize(uri, 0);
                            isCurrentItem = true;
                        }
                    }

                    if (isCurrentItem) {
                        final RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case SHARE:
                if (!shareAllowed) break;
                // The share text for a row comes from getNowPlayingText, falling back to
                // listening_to with the app name when the row has neither title nor URI.
                String msg = "";
                Intent shareIntent = null;
                if (playlist != null) {
                    // A missing list or an invalid row shows a toast and nothing is shared.
                    AudioItem audioItem = playlist.getItem(adapterposition);
                    if (audioItem != null) {
                        msg = getNowPlayingText(audioItem);
                        if (msg.length() == 0) {
                            msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                        }

                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            case SET_RINGTONE:
                // Write-settings access is requested first where needed; onActivityResult then
                // continues to the storage step, so both permissions are in place before
                // setTrackAsSound runs.
                if (ringtoneAllowed) {
                    if (!canWriteSystemSettings()) {
                        requestWriteSettingsPermission(SET_RINGTONE, adapterposition);
                    } else {
                        requestStoragePermission(SET_RINGTONE, adapterposition);
                    }
                }
                break;
            case SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (!canWriteSystemSettings()) {
                        requestWriteSettingsPermission(SET_NOTIFICATION, adapterposition);
                    } else {
                        requestStoragePermission(SET_NOTIFICATION, adapterposition);
                    }
                }
                break;
            case SET_ALARM:
                if (alarmAllowed) {
                    if (!canWriteSystemSettings()) {
                        requestWriteSettingsPermission(SET_ALARM, adapterposition);
                    } else {
                        requestStoragePermission(SET_ALARM, adapterposition);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1599570948_c430fb4d32_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the material style name.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Supplies the class names from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
