/*
 * Runs the audio player screen: it shows a track list, drives a bound AudioService through start
 * intents, and mirrors the service's state in a control bar with seek bar, elapsed and total time,
 * title, play/pause buttons and shuffle/repeat indicators. The playlist is either built at once
 * from string-array resources or obtained through the Audio619665_PlaylistManager service, whose
 * local broadcasts replace the playlist field and resynchronise it with the service. onStart binds
 * the service and registers three local receivers, and onStop undoes both, so broadcasts are seen
 * only while the screen is started and updatePlaybackUi catches up on the next start. Track
 * context menus lead to an asynchronously fetched track info dialog, to ringtone setting after the
 * write-settings and storage permission steps, to sharing, and to cache actions. State shared
 * across these paths includes playlist, audioService, pendingInfoItem and the
 * permissionRequestCode/pendingRingtoneType pair.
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
import android.text.format.DateUtils;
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
 * Implements the click listener for the control bar and both TrackListAdapter callbacks, so the
 * adapter built in refreshTrackList reports row taps to onTrackSelected and long presses to
 * onCreateTrackContextMenu on this activity.
 */
@SuppressWarnings("unused")
public class Audio619665 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener
{
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable
     * delegates to it with the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Context menu group ids. onCreateTrackContextMenu puts the action in the group id and the
     * track index in the item id. Values 1 to 3 also serve as permission request codes, so
     * onRequestPermissionsResult and the switch in checkStoragePermissionAndSet depend on these
     * exact numbers.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Further group ids dispatched by onContextItemSelected; like those above, the menu item id
     * carries the track index the action applies to.
     */
    private static final int CONTEXT_MENU_SAVE_FOR_OFFLINE = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_FILE = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_START_FRONT = 14;
    private static final int CONTEXT_MENU_START_POPUP = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_SEEK_TO_BEGINNING = 18;
    private static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; they are
     * a separate id space from the context menu groups even where the numbers coincide.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * System property key read in showTrackInfo, so stream details are joined with the platform's
	 * own line separator.
	 */
	private static final String E_LINE_SEPARATOR = "line.separator";

    private static boolean autoStart = true;

	/**
	 * Text of the track info dialog. showTrackInfo or the onTrackInfo callback writes these
	 * fields, onPrepareDialog copies them into the views, and onSaveInstanceState/onCreate carry
	 * them across recreation so a visible dialog comes back with the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

    /**
     * Last text passed to setTrackTitle. Several places compare it with the no_track string to
     * decide whether the title may be overwritten, and it is saved in the instance state.
     */
    private String statusText;

    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true, otherwise null;
     * startRefreshAnimation and stopRefreshAnimation swap its action view.
     */
    private MenuItem refreshMenuItem;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask syncTask;

    private View trackInfoView;

    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding cacheRequest;

    private TextView currentTimeView;
    private TextView totalTimeView;

    private SeekBar seekBar;

    private TextView trackTitleView;

	/**
	 * Toolbar primary color received in onToolbarSwatchReady and painted behind the music
	 * controls.
	 */
	private int swatchColor;

    /**
     * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState reads it
     * from the live view, onCreate restores it, and onPrepareDialog applies it; a newly shown info
     * dialog resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Track whose details are being fetched. Non-null from the moment the info request starts
     * until a result is shown or the fetch is cancelled; it is parcelled into the saved state so a
     * recreated activity restarts the fetch.
     */
    AudioItem pendingInfoItem;
    /**
     * URI of the live stream whose info request last failed, so the next request for the same
     * stream skips the network query. Declared volatile, so a write made on any thread is visible
     * to the next read.
     */
    volatile String lastBadHtml;
    /**
     * Task fetching track details; cancelled when the progress dialog is cancelled and in
     * onDestroy, and set to null once a result has been shown.
     */
    TrackInfoTask infoTask;

    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppId, and the share fallback passes
     * it to AppInfo.getAppName.
     */
    int accentColor = -1;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. It is consumed once
     * by onServiceConnected or refreshTrackList, whichever runs first with both a playlist and a
     * bound service, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private boolean startFromBeginning;

    /**
     * Pending ringtone request kept across asynchronous permission and settings round trips: the
     * context menu code (1 to 3) and, despite the second field's name, the track index. -1 in both
     * means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Class names listed in the activity_000_classes string array resource, handed to the base
     * activity.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    /**
     * Overwritten in onStart from PodcastPreferences, so this initial value matters only before
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick mode toggles replace the visible message
     * instead of queuing new toasts.
     */
    private Toast toast = null;
    /**
     * Starting tint values; applyThemeColors replaces both during onCreate.
     */
    private int tintColor = -536870913;
    private int secondaryTintColor = -536870913;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK button and its
     * cancel listener clear it; onPrepareDialog refills the views only while it is set.
     */
    boolean showingTrackInfo;
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * bindingPending is set as soon as bindService is called and serviceBound once the connection
     * arrives. onStart binds only when neither is set, and onStop unbinds when either is, which
     * keeps at most one binding open.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;

    /**
     * True when the playlist is managed by the playlist manager service (Playlist.isExpandable).
     * It decides whether onStop saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * Records a refresh animation that was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept in the options menu; set together with
     * playlistExpandable in onCreate.
     */
    private boolean needRefreshAction;

    /**
     * Feature switches read by onCreateTrackContextMenu and onContextItemSelected; with every flag
     * true, each option is offered.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
	private boolean cacheBound;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Toggled on every blinker tick, so the elapsed time view alternates between VISIBLE and
     * INVISIBLE while playback is paused.
     */
    private boolean blinkVisible = false;
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			// The time view is looked up lazily by setCurrentTime, so ticks before that lookup do
			// nothing.
			if(currentTimeView != null)
			{
				if(blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// The flag is flipped after it is applied: starting from false, the first tick
				// hides the view and the second shows it again.
				blinkVisible = !blinkVisible;
			}
		}
	});

    protected LinearLayoutManager layoutManager;
    protected RecyclerView trackList;
    /**
     * Created during construction, so it posts to the main thread; track info callbacks use it to
     * touch dialogs from wherever they run.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service position once a second while it is playing. It reschedules itself through
     * seekBar.postDelayed only while isPlaying() is true, so pausing or stopping ends the loop
     * until updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int seekPosition = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position; in that case the label shows
                    // 0:00 instead of a formatted time.
                    if(seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

	private int displayRotation = -1;

    /**
     * Records the pending request, then takes one of three paths: shows a rationale dialog whose
     * OK button requests the permission, requests it directly, or, when storage access is already
     * granted, calls setRingtone at once with the RingtoneManager type matching the menu code. The
     * asynchronous paths end in onRequestPermissionsResult, which receives the same code.
     */
    private void checkStoragePermissionAndSet(final int permissionRequestCode, final int trackIndex)
	{
		// Stored before anything else because onRequestPermissionsResult and onActivityResult read
		// these fields after the permission round trip.
		this.permissionRequestCode = permissionRequestCode;
		this.pendingRingtoneType = trackIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Uses the stored field as the request code, so the result is
                                // dispatched by the same context menu constant that started the
                                // request.
                                ActivityCompat.requestPermissions(Audio619665.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio619665.this.permissionRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                            	// Cancel, and any other button, drops the pending request so a
                            	// later permission or settings callback has nothing to replay.
                            	Audio619665.this.permissionRequestCode = -1;
                            	Audio619665.this.pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                    	Audio619665.this.permissionRequestCode = -1;
                    	Audio619665.this.pendingRingtoneType = -1;
                    }
                });
                // Returns without clearing the pair: the dialog buttons or the permission result
                // still need it.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            return;
        }
        else
        	switch(permissionRequestCode)
        	{
				case CONTEXT_MENU_RINGTONE:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case CONTEXT_MENU_NOTIFICATION_SOUND:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case CONTEXT_MENU_ALARM_SOUND:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
        	}
		// Reached only on the path where permission was already granted, so the request is
		// finished and the pair is cleared.
		this.permissionRequestCode = -1;
		this.pendingRingtoneType = -1;
    }

    /**
     * Builds the share text. For example, title "Song" with album "A", artist "B" and year "1999"
     * gives "Song (A, B, 1999)", and artist and year alone give "Song (B, 1999)". Without a title
     * only the url is used. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        // Stays empty when the item is null or has neither a title nor a URI; an empty result is
        // returned unwrapped so callers can substitute their own fallback.
        String text = "";
        String artistAndTitle;

        String title;
        String album;
        String artist;
        String year;

        boolean haveAlbum;
        boolean haveArtist;
        boolean haveYear;

        if(audioItem != null)
        {
            title = audioItem.title;
            if((title != null) && (title.length() > 0))
            {
                artistAndTitle = title;

                album = audioItem.album;
                artist = audioItem.artist;
                year = audioItem.year;

                haveAlbum = (album != null) && (album.length() > 0);
                haveArtist = (artist != null) && (artist.length() > 0);
                haveYear = (year != null) && (year.length() > 0);

                if(haveAlbum || haveArtist || haveYear)
                {
                    artistAndTitle += " (";
                    if(haveAlbum)
                    {
                        artistAndTitle += album;
                        if(haveArtist)
                            artistAndTitle += ", " + artist;
                        if(haveYear)
                            artistAndTitle += ", " + year;
                    }
                    else
                    {
                        if(haveArtist)
                        {
                            artistAndTitle += artist;
                            if(haveYear)
                                artistAndTitle += ", " + year;
                        }
                        else if(haveYear)
                            artistAndTitle += year;
                    }
                    artistAndTitle += ")";
                }

                // A shareable URI is appended after a single space, e.g. "Song (A, B, 1999)
                // <uri>".
                if(audioItem.hasShareableUri())
                {
                    if(artistAndTitle.length() > 0)
                        artistAndTitle += " ";
                    artistAndTitle += audioItem.uri;
                }

                text = artistAndTitle;
            }
            else
            {
                if(audioItem.uri != null)
                    if(audioItem.uri.length() > 0)
                        text = audioItem.uri;
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with the given maximum age
     * in milliseconds; onCreate passes one day normally and 0 when a track info dialog is being
     * restored. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev873048.app1064954.Audio619665.PlaylistManager.action.LOAD", null, Audio619665.this, Audio619665_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audio619665_playlist.json");
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

	/**
	 * Final step of each track info fetch. It clears the in-flight markers at once, then posts to
	 * the main thread to remove the progress dialog, compose the title and stream details, clear
	 * artist/album/year, and show the info dialog, because the fetch callbacks that call it may
	 * not run on the main thread.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
	{
		infoTask = null;
		pendingInfoItem = null;
		if(handler != null)
		{
			handler.post(new Runnable() {
                @Override
                public void run()
                {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcastStuff = "";
					// The stream details block is built only when info is non-null and is not the
					// ShoutcastInfo.empty() value; error paths pass empty() to get a title-only
					// dialog.
					if((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty()))
					{
						String line_separator = System.getProperty(E_LINE_SEPARATOR);
						// With a stream title, the dialog title becomes the track title, two line
						// separators, then the stream title, e.g. "Radio", a blank line, "Artist -
						// Song".
						if(shoutcastInfo.getStreamTitle().length() > 0)
							trackInfoTitle = audioItem.title + line_separator + line_separator + shoutcastInfo.getStreamTitle();
						else
							trackInfoTitle = audioItem.title;

						// Builds five lines: online or offline from a non-zero status, current and
						// unique listeners, peak, maximum and bitrate; the last line gets no
						// trailing separator.
						shoutcastStuff = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line_separator;
						shoutcastStuff += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + line_separator;
						shoutcastStuff += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + line_separator;
						shoutcastStuff += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + line_separator;
						shoutcastStuff += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					else
						trackInfoTitle = audioItem.title;

					trackInfoShoutcast = shoutcastStuff;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					// A new result always starts scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(audioItem.uri);
                }
            });
		}
	}

    /**
     * Both buttons share one click listener, so callers switch on the button code; dismissing with
     * back or an outside tap goes to cancelListener instead.
     */
    private void showPermissionDialog(String msg, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

	/**
	 * Shows exactly one of the play and pause buttons. A playing service counts as paused here
	 * unless it is playing this screen's playlist. The button views are looked up once and cached
	 * in the fields.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if(playButton != null)
			if(isPlaying)
                playButton.setVisibility(View.GONE);
			else
                playButton.setVisibility(View.VISIBLE);

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if(pauseButton != null)
			if(isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
                pauseButton.setVisibility(View.GONE);
	}

	/**
	 * False without a bound cache service or for a null or empty path; otherwise asks the cache
	 * service where the item is stored and checks that the file exists.
	 */
	private boolean isCachedFileAvailable(String path)
	{
		return (cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getItemPath(path)).exists();
	}

	/**
	 * True for a non-null URL that differs from the last failed live stream URL, so a stream whose
	 * query failed is not queried again.
	 */
	private boolean isNewHtml(String url)
    {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * From API 23 on, changing system sounds needs the user-granted write-settings permission,
     * queried with Settings.System.canWrite; older releases grant it at install, so true is
     * returned.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
			return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Request code 50 is the one showWriteSettingsDialog uses when it opens the system settings
     * screen. The permission is re-checked directly instead of relying on resultCode: if now
     * granted and a request is pending, the flow continues to the storage permission step,
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        if(requestCode == 50)
        {
			if(canWriteSettings())
			{
            	if((permissionRequestCode != -1) && (pendingRingtoneType != -1))
            		checkStoragePermissionAndSet(permissionRequestCode, pendingRingtoneType);
			}
			else
			{
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Control bar dispatcher keyed by view id; views without a matching id are ignored.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;

        int id = view.getId();
        if(id == R.id.play)
        {
            if(audioService != null)
            {
                // Play hands this screen's playlist to the service, resets the start position and
                // sends a play intent for the current index, or index 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if(id == R.id.prev)
        {
            // When the service is playing this playlist, previous and next are delegated to it;
            // otherwise only the local current index moves and the list is redrawn so the
            // highlighted row changes. Without a playlist a toast is shown.
            if(isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if(id == R.id.next)
        {
            if(isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if(id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL; the toast text confirms
            // the new state.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if(id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF -> ONE_TRACK -> ALL_TRACKS -> OFF, announcing each step with a
            // toast.
            switch(getRepeatMode())
            {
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

    /**
     * Managed dialogs: the Activity creates each id once and caches it until removeDialog, and
     * onPrepareDialog runs before every show. The progress dialog's cancel listener aborts the
     * running fetch.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        ProgressDialog pgw;
        switch(id)
        {
        case DIALOG_GETTING_TRACK_INFO:
            pgw = new ProgressDialog(this);
            pgw.setMessage(getString(R.string.getting_track_info));
            pgw.setIndeterminate(true);
            pgw.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // If the fetch has already finished, infoTask is null and nothing is done
                    // here, because showTrackInfo removes the progress dialog itself.
                    if(infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return pgw;

        case DIALOG_TRACK_INFO:
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            Dialog dlg = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // OK and cancel both clear the flag, so the dialog is not refilled or restored
                    // after recreation.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            }).create();
            return dlg;

        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Maps a RingtoneManager type to its display label; any other value throws
     * IllegalArgumentException. Callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType)
	{
        int typeNameId;

        switch(ringtoneType)
        {
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));

        case RingtoneManager.TYPE_RINGTONE:
        {
            typeNameId = R.string.ringtone;
            break;
        }

        case RingtoneManager.TYPE_NOTIFICATION:
        {
            typeNameId = R.string.notification_sound;
            break;
        }

        case RingtoneManager.TYPE_ALARM:
        {
            typeNameId = R.string.alarm_sound;
            break;
        }
        }

        return getString(typeNameId);
    }

    /**
     * For the info dialog, refills the title and shows each section (artist, album, year, stream,
     * description) with its heading and divider when it has text, hiding all three views with GONE
     * otherwise. For the progress dialog, starts the fetch suited to the pending item's kind.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        View headingView;
        View lineView;
        TextView textView;

        super.onPrepareDialog(id, dialog);

        switch(id)
        {
        case DIALOG_TRACK_INFO:
            // Skips refilling when the dialog is no longer meant to be visible or its view was
            // never inflated.
            if(showingTrackInfo && (trackInfoView != null))
            {
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textView != null)
                {
					// A null or empty title is replaced by the track_has_no_title string.
					if((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						textView.setText(trackInfoTitle);
					else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                // Each section has heading, divider and text views found by ids in the
                // audio_track_info layout; the same visibility pattern is repeated for album,
                // year, stream and description, so a section added to the layout needs its own
                // block here.
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the pending layout pass, when the
                        // description text has been measured and the saved offset can be reached.
                        final ScrollView scView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scView != null)
	                        scView.post(new Runnable() {
		                        @Override
		                        public void run()
		                        {
			                        scView.scrollTo(0, trackInfoScrollY);
		                        }
	                        });
                    }
                }
                else
                {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
            break;

        case DIALOG_GETTING_TRACK_INFO:
            {
                // A null pending item means there is nothing to fetch, for instance after a
                // restore where the fetch already ended, so the dialog is removed in a posted call
                // instead of during preparation.
                final AudioItem audioItem = pendingInfoItem;
                if(audioItem != null)
                {
                    // Live streams are queried for stream details with RemoteInfoTask, unless this
                    // URI failed before, in which case the title-only dialog is shown at once.
                    if(audioItem.type.isLiveStream())
                    {
                        if(isNewHtml(audioItem.uri))
                        {
	                        pendingInfoItem = audioItem;

	                        // Success passes the stream details to showTrackInfo; failure records
	                        // the URI in lastBadHtml and shows the dialog without details.
	                        final Downloader.ResultListener listener = new Downloader.ResultListener() {
		                        @Override
		                        public void onResult(ShoutcastInfo info)
		                        {
			                        showTrackInfo(audioItem, info);
		                        }

		                        @Override
		                        public void onError(String html, int errorCode)
		                        {
			                        // remember the failing address so it is not queried again
			                        lastBadHtml = audioItem.uri;
			                        showTrackInfo(audioItem, ShoutcastInfo.empty());
		                        }
	                        };

	                        RemoteInfoTask task = new RemoteInfoTask(listener);
	                        infoTask = task;
	                        task.execute(new String[] {audioItem.uri});
                        }
                        else
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                    else
					{
						// Other tracks are read for file metadata. A null result is routed to
						// onError; otherwise a posted update prefers the metadata title and falls
						// back to the item title when that title is null or blank.
						pendingInfoItem = audioItem;

	                    final TrackInfoListener listener = new TrackInfoListener() {
		                    @Override
		                    public void onTrackInfo(final TrackInfo audioInfo)
		                    {
			                    if(audioInfo == null) { onError(null); return; }
			                    infoTask = null;
			                    pendingInfoItem = null;
			                    if(handler != null)
				                    handler.post(new Runnable() {
					                    @Override
					                    public void run()
					                    {
						                    removeDialog(DIALOG_GETTING_TRACK_INFO);

						                    String title = audioInfo.title;
						                    // E.g. a metadata title of "   " trims to empty, so
						                    // the playlist title is used instead.
						                    if((title == null) || title.trim().isEmpty())
							                    title = audioItem.title;

						                    trackInfoTitle = title;
						                    trackInfoAlbum = audioInfo.album;
						                    trackInfoArtist = audioInfo.artist;
						                    // Year and stream details are emptied, so
						                    // onPrepareDialog hides those sections for file
						                    // tracks.
						                    trackInfoYear = "";
						                    trackInfoShoutcast = "";
						                    trackInfoDescription = audioItem.description;

						                    trackInfoScrollY = 0;

						                    showingTrackInfo = true;
						                    showDialog(DIALOG_TRACK_INFO);
					                    }
				                    });
		                    }

		                    // Called by onTrackInfo when the file could not be read.
		                    public void onError(Exception e)
		                    {
			                    showTrackInfo(audioItem, ShoutcastInfo.empty());
		                    }
	                    };

						// Asset tracks are opened from the APK under the playlist folder: folder
						// "music" with URI "a.mp3" gives "music/a.mp3", while a null or empty
						// folder uses the URI alone. Other tracks are fetched remotely by
						// RemoteMetadataTask.
						if(audioItem.isAsset())
						{
			                AssetInfoTask task = new AssetInfoTask(listener);
		                    infoTask = task;

		                    try
		                    {
			                    String url = audioItem.uri;
			                    // Throwing here sends a missing playlist through the same catch
			                    // path as an unreadable asset, ending in a title-only dialog.
			                    if(playlist == null)
				                    throw new IOException("Playlist not loaded");
			                    String folder = playlist.folder;
			                    String path = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;
								task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
		                    }
		                    catch(IOException e)
		                    {
			                    e.printStackTrace();
			                    infoTask = null;
			                    pendingInfoItem = null;
			                    if(handler != null)
				                    handler.post(new Runnable() {
					                    @Override
					                    public void run()
					                    {
						                    showTrackInfo(audioItem, ShoutcastInfo.empty());
					                    }
				                    });
		                    }
						}
						else
						{
		                    RemoteMetadataTask task = new RemoteMetadataTask(listener);
		                    infoTask = task;
		                    task.execute(new String[] {audioItem.uri});
						}
					}
                }
                else
                    if(handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run()
                            {
            					removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
            }
            break;
        }
    }

    /**
     * Runs only for manager-backed playlists. It refreshes ads, then reads the manager's persisted
     * status: EXPANDED triggers a fresh expansion, and SAVED reloads the saved file with one day
     * as the maximum age.
     */
    @Override
    protected void onRestart()
    {
		super.onRestart();

		if(playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Audio619665_PlaylistManager.readStatus(Audio619665.this);
			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog state, the in-flight info item, the failed stream URL, the scroll offset
     * and the menu flags under the keys onCreate reads back; the key strings in both methods must
     * stay identical, including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(pendingInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && (trackInfoView != null))
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if(v != null)
            {
                // The offset is read from the live ScrollView because the field is otherwise only
                // set on restore or reset to 0.
                trackInfoScrollY = v.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio service unless a binding already exists or is
     * pending, registers the three local receivers, then updates the controls from whatever the
     * service state currently is.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !bindingPending)
        {
	        bindingPending = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the bound instance
            // arrives in playerConnection.onServiceConnected, which clears the pending state.
            Intent startIntent = new Intent("com.mivorio.dev873048.app1064954.audio.action.START", null, this, AudioService.class);
	        startIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
	        bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if(audioReceiver == null)
        {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev873048.app1064954.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivorio.dev873048.app1064954.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if(ringtoneReceiver == null)
        {
			IntentFilter filter = new IntentFilter("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev873048.app1064954.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

	    if(playlistReceiver == null)
	    {
			IntentFilter filter = new IntentFilter("com.mivorio.dev873048.app1064954.Audio619665.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev873048.app1064954.Audio619665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.mivorio.dev873048.app1064954.Audio619665.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.mivorio.dev873048.app1064954.Audio619665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("com.mivorio.dev873048.app1064954.Audio619665.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistReceiver = new PlaylistManagerReceiver();
		    if(playlistReceiver != null)
			    broadcastManager.registerReceiver(playlistReceiver, filter);
	    }

        updatePlaybackUi();
    }

    /**
     * Saves a manager-backed playlist unless the manager is already saving, cancels the cache
     * task, unbinds, unregisters the receivers, and drops the cached title view and seek bar so
     * the next updatePlaybackUi looks them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

		if(playlistExpandable)
		    if(!Audio619665_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}

        if(syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        if(serviceBound || bindingPending)
        {
            // Unbinding also happens while the bind is still pending, because bindService was
            // already called and the connection has to be released either way.
            unbindService(playerConnection);
            serviceBound = false;
	        bindingPending = false;
        }

        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

	    if(playlistReceiver != null)
	    {
		    broadcastManager.unregisterReceiver(playlistReceiver);
		    playlistReceiver = null;
	    }

        // With no cached title view, updatePlaybackUi replaces the title from the service on the
        // next start.
        trackTitleView = null;

        seekBar = null;

		stopRefreshAnimation();
    }

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

    /**
     * Reads the persisted mode name, defaulting to SEQUENTIAL; valueOf throws
     * IllegalArgumentException if the stored string is not a ShuffleMode name. Null is returned
     * only when the preferences object is unavailable.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();

        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise the device qualifies when its phone
     * type is not PHONE_TYPE_NONE. This gates the ringtone menu entry and the ringtone type in
     * setRingtone.
     */
    private boolean hasTelephony()
    {
    	TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only when a service is bound and its playlist matches this screen's; most UI updates
     * and the audio receiver give up otherwise.
     */
    private boolean isPlayingCurrentPlaylist()
    {
    	return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Same lookup as loadSavedShuffleMode for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
		SharedPreferences prefs = getPrefs();

		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED, i.e. shared storage is readable and
	 * writable.
	 */
	private static boolean isExternalStorageMounted()
	{
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Replaces the refresh action with the progress layout; when the menu does not exist yet, the
	 * request is remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Clears the deferred flag too, so a menu created later does not restart the animation.
	 */
	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar on every call. If the service is not playing this playlist, resets the
	 * controls to an idle "no track" state and redraws the list; otherwise enables seeking, fills
	 * maximum, position and times once the service is prepared, restarts the progress loop while
	 * playing, attaches the seek listener and sets the buttons.
	 */
	private void updatePlaybackUi()
    {
        String timeString;

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
	        if((audioService == null) || !isPlayingCurrentPlaylist())
	        {
	            seekBar.setEnabled(false);
	            seekBar.setProgress(0);

	            updatePlayPauseButtons(false);

	            setCurrentTime("0:00");
	            setTotalTime("0:00");
	            setTrackTitle(getString(R.string.no_track));

		        stopBlinking();

		        RecyclerView.Adapter adapter = trackList.getAdapter();

		        if(adapter != null)
			        adapter.notifyDataSetChanged();

	            return;
	        }

	        seekBar.setEnabled(true);

	        if(audioService.isPrepared())
	        {
	            seekBar.setMax(audioService.getDuration());
	            // The title is taken from the service only when no view is cached or the current
	            // text is absent or the no_track placeholder, so a title set by the receiver, such
	            // as an error message, is kept.
	            if((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
	                setTrackTitle(audioService.getNowPlayingText());
	            int seekPosition = audioService.getCurrentPosition();
	            if(seekPosition != -1)
	            {
	                seekBar.setProgress(seekPosition);
	                timeString = TimeFormatter.format(seekPosition);
	            }
	            else
	            {
	                seekBar.setProgress(0);
	                timeString = "0:00";
	            }
	            setCurrentTime(timeString);

	            int duration = audioService.getDuration();
	            // A duration of -1 means unknown and is shown as 0:00.
	            if(duration != -1)
	                timeString = TimeFormatter.format(duration);
	            else
	                timeString = "0:00";
	            setTotalTime(timeString);

	            if(audioService.isPlaying())
	            {
		            seekBar.postDelayed(progressUpdater, 1000);
	            }
	        }
	        else
	            seekBar.setProgress(0);

	        // Only user drags act: the service seeks only when it is playing this playlist, while
	        // the elapsed label follows the thumb either way.
	        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	            @Override
	            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	            {
	                if(fromUser && (audioService != null))
	                {
	                	if(isPlayingCurrentPlaylist())
	                		audioService.seekTo(progress);
	                    setCurrentTime(TimeFormatter.format(progress));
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

	        updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed to the manager
     * through the static setLastPlaylist before the service starts.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev873048.app1064954.Audio619665.PlaylistManager.action.SAVE", null, this, Audio619665_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audio619665_playlist.json");
        Audio619665_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Checks in order: shared storage mounted, playlist present, valid index, not a live stream,
     * and a phone when the type is TYPE_RINGTONE. Each failure shows its own toast; on success
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back by
     * RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtone(int index, int ringtoneType)
	{
		if(isExternalStorageMounted())
	    {
	        if(playlist != null)
	        {
	        	AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
	            if(audioItem != null)
	            {
	                if(audioItem.type.isLiveStream())
	                {
	                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	                    return;
	                }

					// Notification and alarm sounds are allowed on devices without telephony; e.g.
					// on such a device a notification request proceeds while a ringtone request
					// shows the unable_to_set_ringtone_on_wifi toast.
					if(hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
					{
						Intent intent = new Intent(Audio619665.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
	            }
	            else
	                Toast.makeText(Audio619665.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        }
	        else
	            Toast.makeText(Audio619665.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    }
	    else
	        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

    /**
     * Finds the seek bar if it is not cached, then puts the bar and the elapsed label back to
     * zero.
     */
    private void resetSeekBar()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void startBlinking()
    {
        if(blinker != null)
            blinker.start();
    }

    /**
     * After stopping the blinker the time view is forced visible, since a tick may have left it
     * hidden; nothing happens when the view has not been looked up.
     */
    private void stopBlinking()
    {
        if((blinker != null) && (currentTimeView != null))
        {
			blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view is found lazily and cached; with no time view in the layout the call is a no-op.
     */
    private void setCurrentTime(String time)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist. The service's list is
     * shuffled only when it is a different instance from the local one, so a shared instance is
     * not shuffled twice. The mode is then shown, persisted and, when a message is given,
     * announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notify)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				if((playlist == null) || !audioServicePlaylist.isSameInstance(playlist))
					audioServicePlaylist.shuffle();
		}

	    updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor =  prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the mode is stored before getShuffleMode reads
				// it again.
				editor.commit();
			}
		}

	    if(notify != null)
		if(!notify.isEmpty())
			showToast(notify);
	}

	private void setTotalTime(String total)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(total);
    }

    /**
     * Marks the track current, checks that the adapter has an item at that index, then hands the
     * playlist to the service with resume disabled and sends a play intent for the index. If the
     * service is not bound yet, it binds with the same intent; otherwise the controls are
     * refreshed now.
     */
    private void playTrack(int trackIndex)
    {
	    if(playlist != null)
		    playlist.setCurrentIndex(trackIndex);

	    TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
	    if(adapter != null)
	    {
		    // The index is validated against the adapter's item, not the playlist; without an
		    // adapter nothing is played.
		    AudioItem audioItem = (AudioItem)adapter.getItem(trackIndex);
		    if(audioItem == null)
		    {
		        return;
		    }
	    }
	    else
		    return;

        if(audioService != null)
        {
		    audioService.setPlaylist(playlist);
		    audioService.startPosition = 0;
        	audioService.setResumeOnStart(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio619665.this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// Dropping the cached title view lets updatePlaybackUi replace the old title with the
			// new track's.
			trackTitleView = null;

			if(!serviceBound)
			{
				bindingPending = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
			    updatePlaybackUi();
			}
        }
    }

    /**
     * Uses the activity-private preferences from getPreferences, a file separate from getPrefs;
     * with no stored value the list scrolls to row 0.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            if(layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when findFirstCompletelyVisibleItemPosition
     * returns -1, plus the playlist's player state and current track.
     */
    private void saveScrollPosition()
    {
        if(layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", index);

                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // When the service's playlist differs from this screen's but matches the new one, the
        // service's current track is carried over: its index is kept if the item there is still
        // the service's current item, otherwise the current item is looked up in the new list by
        // item and then by URI, and it is applied only when the result is a valid index.
        if((audioService != null) && (newPlaylist != null))
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if(audioServicePlaylist != null)
            {
                Playlist.checkState();

                if(!audioServicePlaylist.isEqualTo(playlist))
                {
                    // An unrelated service playlist causes an early return, so in that case the
                    // service keeps its own list and setPlaylist below is skipped.
                    if(!audioServicePlaylist.matches(newPlaylist))
                        return;

                    int oldTrackIndex = audioServicePlaylist.getCurrentIndex();
                    // E.g. the service is at index 3 but its item 3 is no longer the track it is
                    // playing after a reload, so the playing item is searched in the new list
                    // instead.
                    if((oldTrackIndex == -1) || !AudioItem.same(audioServicePlaylist.getItem(oldTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if(audioItem != null)
                        {
                            oldTrackIndex = newPlaylist.indexOf(audioItem);
                            if(oldTrackIndex == -1)
                                oldTrackIndex = newPlaylist.indexOf(audioItem.uri);
                        }
                        else
                            oldTrackIndex = -1;
                    }
                    if(newPlaylist.isValidIndex(oldTrackIndex))
                        newPlaylist.setCurrentIndex(oldTrackIndex);
                }
                // The new playlist inherits the service's playback state before being handed to
                // it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Repaints both mode indicators from the current shuffle and repeat modes.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * On connection, takes the service from the binder's reference, refreshes the controls and
     * starts blinking if this playlist is paused. It then shares one playlist instance with the
     * service when the two match, or pushes this screen's list when the service has none or an
     * empty one, and finally runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if(audioService != null)
	            if(isPlayingCurrentPlaylist())
		            if(audioService.getState() == AudioService.PlaybackState.Paused)
		                startBlinking();

	        if((playlist != null) && (audioService != null))
	        {
	        	Playlist audioServicePlaylist = audioService.getPlaylist();

				if((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0))
				{
					if(playlist.matches(audioServicePlaylist))
		            {
		        	    // Adopting the service's instance keeps both sides on one object, which
		        	    // setShuffleMode relies on through isSameInstance to avoid a second
		        	    // shuffle.
		        	    playlist = audioServicePlaylist;
		        	    audioService.startPosition = 0;
		        	    audioService.setResumeOnStart(false);
				        TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
		        	    if(adapter != null)
		        		    adapter.setPlaylist(audioServicePlaylist);
		            }
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumeOnStart(false);
				}

		        // Auto-play is consumed here unless refreshTrackList already used it.
		        if(autoPlayTrack >= 0)
		        {
			        playTrack(autoPlayTrack);
			        autoPlayTrack = -1;
			        startFromBeginning = false;
		        }
		        else if(startFromBeginning)
		        {
			        playTrack(0);
			        startFromBeginning = false;
		        }
	        }

	        updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it is pointed at the shared audio_cache.dat file and this
     * screen's cache file is merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio619665_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Negative indices are ignored; any other index starts playback of that row.
     */
    @Override
    public void onTrackSelected(final int trackIndex)
    {
        if(trackIndex < 0)
            return;

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

	/**
	 * Builds the screen: local broadcast manager first, since onStart registers receivers with it,
	 * then toolbar, control bar, button listeners and list. It then restores the dialog and menu
	 * state, reads the auto-play extra, obtains the playlist from resources or the manager
	 * service, and loads ads and theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean showTrackInfo;

        super.onCreate(savedInstanceState);
	    broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio619665_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the id declared in the inflated layout instead of replacing it with
			// an inflated id.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();

			if(inflated == null)
				stub.setVisibility(View.GONE);
		}

        if(playButton == null)
	        playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
	        playButton.setOnClickListener(Audio619665.this);
        if(pauseButton == null)
	        pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
	        pauseButton.setOnClickListener(Audio619665.this);

	    ImageButton button = (ImageButton)findViewById(R.id.prev);
	    if(button != null)
		    button.setOnClickListener(this);

	    button = (ImageButton)findViewById(R.id.next);
	    if(button != null)
		    button.setOnClickListener(this);

	    button = (ImageButton)findViewById(R.id.indicator_shuffle);
	    if(button != null)
		    button.setOnClickListener(this);

	    button = (ImageButton)findViewById(R.id.indicator_repeat);
	    if(button != null)
		    button.setOnClickListener(this);

	    trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

	    if(accentColor == -1)
		    accentColor = AppInfo.getAppId(this);

        if(savedInstanceState != null)
        {
        	// The local flag is true when the info dialog was showing or a fetch was pending; it
        	// selects a maximum playlist age of 0 below.
        	showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = showTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingInfoItem != null)
                showTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if(statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            showTrackInfo = false;

	    Intent startIntent = getIntent();
	    // Auto-play is read only on a fresh launch, not after recreation, so rotating the screen
	    // does not restart the track.
	    if(startIntent != null && savedInstanceState == null)
	    {
		    autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
		    startIntent.getBooleanExtra("fromNotification", false);
	    }

        startFromBeginning = false;
	    // When the manager is not busy loading, a manager-backed playlist is requested from it,
	    // otherwise the playlist is built synchronously from the track resource arrays and shown.
	    // When it is loading, existing state is kept, the flags are recomputed only on a fresh
	    // start, and the spinner is shown while an expansion runs.
	    if(!Audio619665_PlaylistManager.isLoading(Audio619665.this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio619665_track_types, R.array.Audio619665_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio619665.this);
                builder.name = "Audio619665/playlist_8";
                // loadTracks returns the expander that still needs source, modes and class name
                // before build().
                Playlist.PlaylistExpander resourceBuilder = builder.loadTracks(this, R.array.Audio619665_track_files, R.array.Audio619665_track_titles, R.array.Audio619665_track_descriptions, R.array.Audio619665_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();

				refreshTrackList();
            }
        }
        else
        {
	        if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(Audio619665.this, R.array.Audio619665_track_types, R.array.Audio619665_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio619665_PlaylistManager.isExpanding(Audio619665.this))
	            startRefreshAnimation();
        }

	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
	    AdHelper.loadBanner(this, layout);

		// The display's rotation is stored; it stays -1 if no default display is returned.
		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(d != null)
			displayRotation = d.getRotation();

	    // -1 asks applyThemeColors to take the icon color from the toolbar theme.
	    applyThemeColors(-1);
    }

    /**
     * statusText is updated even when no title view exists, so the saved state still holds the
     * latest title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Pins the share action with its icon, or removes it when sharing is disabled; keeps the
     * refresh item only when needRefreshAction is set and replays a deferred spinner request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

	    if(shareMenuEnabled)
	    {
		    MenuItem shareMenuItem = menu.findItem(R.id.share);
		    if(shareMenuItem != null)
		    {
			    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    // The second check repeats the one above and applies the same show-as-action
			    // setting again before setting the icon.
			    if(shareMenuItem != null)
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

		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

	    return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

	/**
	 * Loads the banner into the same content ad layout used in onCreate once the base class
	 * triggers the delayed load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, layout);
	}

	/**
	 * Cancels any info fetch, stops the blinker and drops the service reference before the base
	 * class tears down.
	 */
	@Override
	public void onDestroy()
	{
		if(infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;

        blinker.stop();
        audioService = null;

		super.onDestroy();
	}

	/**
	 * -1 as the primary color means no swatch, so the background is left unchanged; the foreground
	 * color is passed on, where -1 again falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int foregroundColor)
	{
		if(primaryColor != -1)
		{
			swatchColor = primaryColor;
			LinearLayout music_controls = (LinearLayout)findViewById(R.id.music_controls);
			if(music_controls != null)
				music_controls.setBackgroundColor(swatchColor);
		}

		applyThemeColors(foregroundColor);
	}

	/**
	 * Creates the adapter on first use, with this activity as context and both listeners, or gives
	 * the existing adapter the new playlist; restores the scroll position and, with a bound
	 * service, starts auto-play only when the service is stopped or paused on another playlist, so
	 * playback already under way here is not interrupted.
	 */
	private void refreshTrackList()
	{
		if(trackList == null)
		{
			return;
		}

		if(trackList.getAdapter() == null)
		{
			trackList.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio619665));
		}
		else
		{
			TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreScrollPosition();
		if(playlist != null)
			if(audioService != null)
			{
				if(autoPlayTrack >= 0)
				{
					boolean isSame = playlist.matches(audioService.getPlaylist());
					if(audioService.isStopped() || (audioService.isPaused() && !isSame))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
				}
				else if(startFromBeginning)
				{
					boolean isSame = playlist.matches(audioService.getPlaylist());
					if(audioService.isStopped() || (audioService.isPaused() && !isSame))
						playTrack(0);
				}
				else
					return;

				startFromBeginning = false;
			}
	}

	/**
	 * Applies the mode to the service and the local playlist, repaints the indicator, persists the
	 * mode name and announces it when a message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String notify)
	{
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);
		if(playlist != null)
			playlist.repeatMode = repeatMode;

	    updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor =  prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(notify != null)
			if(!notify.isEmpty())
				showToast(notify);
	}

    /**
     * The saved preference wins; the playlist, the service and finally OFF are consulted only when
     * the preferences object is unavailable.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
	    Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if(repeatMode == null)
			if(playlist != null)
				repeatMode = playlist.repeatMode;
			else if(audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
	    return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if(shuffleMode == null)
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

	/**
	 * Mode preferences live in this named file, apart from the per-activity file used for the
	 * scroll position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev873048.app1064954.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Builds a template playlist carrying name, source, modes and class name, hands it to the
	 * manager through setLastPlaylist, and starts an expand request naming the resource arrays and
	 * the file to save to afterwards. The outcome arrives as PLAYLIST_EXPANDED or an ERROR
	 * broadcast, where the spinner started here is stopped.
	 */
	private void expandPlaylist()
	{
        Intent expandIntent = new Intent("com.mivorio.dev873048.app1064954.Audio619665.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio619665_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio619665/playlist_8";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

		Audio619665_PlaylistManager.setLastPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID", R.array.Audio619665_track_files);
		expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio619665_track_titles);
		expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio619665_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio619665_track_types);
		expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audio619665_playlist.json");
		expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * Null or empty messages are ignored; other messages reuse the single Toast, replacing its
	 * text.
	 */
	private void showToast(String message)
	{
		if(message != null)
			if(message.length() > 0)
			{
		        if(toast == null)
		            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		        if(toast != null)
		        {
		            toast.setText(message);
		            toast.show();
		        }
		    }
	}

	/**
	 * Each option puts its action in the group id and the track index in the item id, which
	 * onContextItemSelected decodes. The info entry appears only when the item exists, and the
	 * ringtone entry additionally requires telephony.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex)
	{
        AudioItem audioItem;

		if(playlist != null)
			if(playlist.isValidIndex(trackIndex))
			{
				audioItem = playlist.getItem(trackIndex);
				if(audioItem != null)
				{
					contextMenu.setHeaderTitle(audioItem.title);
					contextMenu.add(CONTEXT_MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
				}
				else
	                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

				if(ringtoneEnabled)
					if(hasTelephony())
						contextMenu.add(CONTEXT_MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
				if(notificationSoundEnabled)
					contextMenu.add(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
	            if(alarmSoundEnabled)
					contextMenu.add(CONTEXT_MENU_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
	            if(shareEnabled)
	                contextMenu.add(CONTEXT_MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
			}
	}

    /**
     * The item id is the track index; -1 is passed to the base class. Starting playback and saving
     * for offline set eventHappened.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int trackIndex = menuItem.getItemId();
        if(trackIndex != -1)
        {
            boolean eventHappened = false;

            switch(menuItem.getGroupId())
            {
	            // Deletes the cached copy directly when the cache service is bound, or sends a
	            // DELETE intent to start it otherwise.
	            case CONTEXT_MENU_REMOVE_FROM_CACHE :
	            {
	                if(playlist != null)
	                {
	                    AudioItem audioItem = playlist.getItem(trackIndex);
	                    if(audioItem != null)
	                    {
	                        if(cacheService == null)
	                        {
	                            Intent intent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	                            intent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", audioItem.uri);
	                            startService(intent);
	                        }
	                        else
	                            cacheService.deleteItem(audioItem.uri);
	                    }
	                }
	                break;
	            }

	            // If the track is the current one in the service's matching playlist, playback
	            // seeks to 0 and the cached size is reset; otherwise only the cached size is reset
	            // when a cache service is bound. The list is redrawn when anything changed.
	            case CONTEXT_MENU_SEEK_TO_BEGINNING : {
	                if((audioService != null) && (playlist != null))
	                {
						boolean affected = false;

						if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.startPosition = 0;
							audioService.setResumeOnStart(false);
							audioService.seekTo(0);
							if(cacheService != null)
							{
								String itemUrl = playlist.getItemUri(trackIndex);
								cacheService.setItemSize(itemUrl, 0);
							}
							affected = true;
						}
						else if(cacheService != null)
						{
							String itemUrl = playlist.getItemUri(trackIndex);
							cacheService.setItemSize(itemUrl, 0);
							affected = true;
						}

						if(affected)
						{
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if(adapter != null)
								adapter.notifyDataSetChanged();
						}
	                }
					break;
	            }

	            // Stop and pause act only when the chosen row is the service's current track in
	            // this playlist.
	            case CONTEXT_MENU_STOP_TRACK : {
					if((audioService != null) && (playlist != null))
					{
						if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.startPosition = 0;
							audioService.setResumeOnStart(false);
							startService(new Intent(audioService.getStopAction(), null, Audio619665.this, audioService.getClass()));
						}
					}
	                break;
	            }

	            case CONTEXT_MENU_PAUSE_TRACK :
		        {
				    if((audioService != null) && (playlist != null))
				    {
					    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					    {
					        audioService.startPosition = 0;
					        audioService.setResumeOnStart(false);
					        startService(new Intent(audioService.getPauseAction(), null, Audio619665.this, audioService.getClass()));
					    }
				    }
	                break;
	            }

	            case CONTEXT_MENU_START_FRONT :
	            case CONTEXT_MENU_START_POPUP : {
	                playTrack(trackIndex);
	                eventHappened = true;
	                break;
	            }

	            case CONTEXT_MENU_CANCEL_DOWNLOAD : {
	                if(playlist != null)
	                    if(cacheService != null)
	                    {
	                        AudioItem audioItem = playlist.getItem(trackIndex);
	                        if(audioItem != null)
	                            cacheService.cancelDownload(audioItem.uri);
	                    }
	                break;
	            }

		        case CONTEXT_MENU_DOWNLOAD_FILE : {
	                if(playlist != null)
	                {
	                    AudioItem audioItem = playlist.getItem(trackIndex);
	                    if(audioItem != null)
	                    {
	                        if(audioItem.isDownloadable())
	                            if(!audioItem.type.isLiveStream())
	                                if(cacheService == null)
	                                {
	                                    Intent intent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                                    intent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", audioItem.uri);
	                                    intent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", false);
	                                    startService(intent);
	                                }
	                                else
	                                    cacheService.downloadFile(audioItem.uri);
	                    }
	                }
	                break;
	            }

	            // Builds a PendingIntent that plays this track through the service, carrying
	            // playlist id, manager prefix, title and a nested PendingIntent that reloads the
	            // playlist file, and passes it with the download request so playback can start
	            // once the file is stored. Separate RequestCodes.next() values keep the two
	            // PendingIntents from being merged with existing ones.
	            case CONTEXT_MENU_SAVE_FOR_OFFLINE : {
	                if(playlist != null)
	                {
	                    AudioItem audioItem = playlist.getItem(trackIndex);
	                    if(audioItem != null)
	                        if(audioItem.isDownloadable())
	                            if(!audioItem.type.isLiveStream())
	                            {
	                                int code = RequestCodes.next();

	                                // The local variable refers to the same playlist object as the
	                                // field.
	                                Playlist playlist = this.playlist;
	                                String title = audioItem.title;

	                                Intent playIntent = new Intent("com.mivorio.dev873048.app1064954.audio.action.PLAY", null, Audio619665.this, AudioService.class);
	                                playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", trackIndex);
	                                playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
                    				if(playlist != null)
			                            playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_ID", playlist.id);
	                                playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_MANAGER_PREFIX", Audio619665_PlaylistManager.getActionPrefix());
	                                if((title != null) && !title.isEmpty())
	                                    playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TITLE", title);

	                                Intent reloadIntent = Audio619665_PlaylistManager.createLoadIntent(Audio619665.this, "Audio619665_playlist.json");
	                                PendingIntent loadIntent = PendingIntent.getService(Audio619665.this, RequestCodes.next(), reloadIntent, 0);
	                                playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_LOAD_INTENT", loadIntent);

	                                PendingIntent autoPlay = PendingIntent.getService(Audio619665.this, code, playIntent, 0);
	                                if(autoPlay != null)
	                                {
	                                    if(cacheService != null)
	                                        cacheService.download(audioItem.uri, false, true, autoPlay);
	                                    else
	                                    {
	                                        Intent intent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                                        intent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", audioItem.uri);
	                                        intent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", true);
	                                        intent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY_INTENT", autoPlay);
	                                        startService(intent);
	                                    }
	                                    eventHappened = true;
	                                }
	                                else
	                                    Toast.makeText(Audio619665.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	                            }
	                }
	                break;
	            }

	            // Records the item and shows the progress dialog; onPrepareDialog starts the
	            // actual fetch.
	            case CONTEXT_MENU_TRACK_INFO:
                {
                    AudioItem audioItem;

                    if(playlist != null)
                    {
                        audioItem = playlist.getItem(trackIndex);
                        if(audioItem != null)
                        {
							pendingInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

	            // Changing system sounds needs write-settings access first; with it, the flow
	            // continues to the storage permission step, without it the user is sent to the
	            // system settings screen, which returns through onActivityResult.
	            case CONTEXT_MENU_NOTIFICATION_SOUND : {
	                if(notificationSoundEnabled)
	                    if(canWriteSettings())
	                    	checkStoragePermissionAndSet(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex);
	                    else
	                        showWriteSettingsDialog(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex);
	                break;
	            }

	            case CONTEXT_MENU_RINGTONE : {
	                if(ringtoneEnabled)
	                    if(canWriteSettings())
	                    	checkStoragePermissionAndSet(CONTEXT_MENU_RINGTONE, trackIndex);
	                    else
	                        showWriteSettingsDialog(CONTEXT_MENU_RINGTONE, trackIndex);
	                break;
	            }

	            case CONTEXT_MENU_ALARM_SOUND : {
	                if(alarmSoundEnabled)
	                    if(canWriteSettings())
	                    	checkStoragePermissionAndSet(CONTEXT_MENU_ALARM_SOUND, trackIndex);
	                    else
	                        showWriteSettingsDialog(CONTEXT_MENU_ALARM_SOUND, trackIndex);
	                break;
	            }

	            // Shares the built now-playing text, or a "listening to" line with the app name
	            // when that text is empty, as plain text through ACTION_SEND.
	            case CONTEXT_MENU_SHARE : {
	                if(shareEnabled)
	                {
	                    Intent i = null;
			            if(playlist != null)
			            {
	                        AudioItem audioItem = playlist.getItem(trackIndex);
	                        if(audioItem != null)
	                        {
			                    String text = buildNowPlayingText(audioItem);
			                    if(text.length() == 0)
			                        text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

			                    i = new Intent(Intent.ACTION_SEND);
			                    i.setType("text/plain");
			                    i.putExtra(Intent.EXTRA_TEXT, text);
			                }
			                else
			                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			            }
			            else
			                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

	                    if(i != null)
	                        startActivity(i);
	                }
	                break;
	            }

	            default:
	                return super.onContextItemSelected(menuItem);
            }

            if(eventHappened)
            {
				getEventName();
				getActivityTitleForAnalytics();
            }
	        return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Share uses the service's now-playing text plus a shareable URI while the service is
     * prepared, otherwise the local current item. The shuffle entries are applied but reported
     * unhandled, so the base class also sees them, and repeat entries are unhandled without a
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
    	AudioItem audioItem;
        String statusText;
	    String message;
        boolean itemHandled;

        itemHandled = true;
        switch(menuItem.getItemId())
        {
        case R.id.stop:
	        if(audioService != null)
		        startService(new Intent(audioService.getStopAction(), null, Audio619665.this, audioService.getClass()));
            break;

        case R.id.share:
            {
                // This local statusText shadows the field, so sharing does not change the title
                // state.
                statusText = "";
				if((audioService != null) && audioService.isPrepared())
                {
                	message = audioService.getNowPlayingText();
                    if((message != null) && (message.length() > 0))
	                	if(!message.equals(getString(R.string.no_track)))
	                		statusText = getString(R.string.listening_to, message);

                    audioItem = audioService.getCurrentItem();
                    if(audioItem != null)
                        if(audioItem.hasShareableUri())
                        {
                        	if(statusText.length() > 0)
		                    	statusText += " ";
                        	statusText += audioItem.uri;
                        }
                }
				else
                {
	                if(playlist != null)
	                {
		            	int index = playlist.getCurrentIndex();
	                    if(index != -1)
	                    {
	         				audioItem = playlist.getCurrentItem();
	                        statusText = buildNowPlayingText(audioItem);
	                    }
	                }
                }

                if(statusText.length() == 0)
                	statusText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(i);
            }
            break;

        case R.id.refresh:
			saveScrollPosition();
            expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
            break;

        case R.id.goto_current_track:
	        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.shuffle_mode_on:
        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        	itemHandled = false;
            break;

        case R.id.shuffle_mode_off:
        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        	itemHandled = false;
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                itemHandled = false;
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                itemHandled = false;
            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                itemHandled = false;
            break;

        default:
            itemHandled = false;
            break;
        }

        // The base class is consulted only when this method did not handle the item.
        return itemHandled || super.onOptionsItemSelected(menuItem);
    }

	/**
	 * Stores the scroll row and playback state whenever the screen leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

	/**
	 * Checks the submenu entries matching the current modes; any repeat mode not listed is shown
	 * as OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem;
		SubMenu subMenu;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if(menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			if(subMenu != null)
			{
				menuItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(menuItem != null)
					menuItem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if(menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			if(subMenu != null)
			{
				int id;

				switch(getRepeatMode())
				{
				default:
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				}

				menuItem = subMenu.findItem(id);
				if(menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the context menu constant, so a grant for codes 1 to 3 sets the sound
	 * type they stand for on the stored track index; denial does nothing. The pending pair is
	 * cleared in every case, including codes handed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case CONTEXT_MENU_RINGTONE:
			{
				if(grantResults.length > 0)
					if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
						setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case CONTEXT_MENU_NOTIFICATION_SOUND:
			{
				if(grantResults.length > 0)
					if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
						setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case CONTEXT_MENU_ALARM_SOUND:
			{
				if(grantResults.length > 0)
					if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
						setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * OFF uses the plain icon in the secondary tint, ALL_TRACKS the plain icon in the main tint,
	 * and ONE_TRACK the repeat-one icon in the main tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null)
			switch(repeatMode)
			{
				default:
				case OFF:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches it to the main tint; SEQUENTIAL and any
	 * other mode restore the shuffle icon in the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(imageView != null)
			switch(shuffleMode)
			{
				default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SEQUENTIAL:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE:
				{
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
	}

	/**
	 * With -1, the main tint comes from the toolbar theme's icon color and is left unchanged when
	 * the theme attribute is missing; any other value is used directly. The secondary tint is
	 * derived from the theme and main tint, or equals the main tint without a theme, and both are
	 * then applied to the controls.
	 */
	private void applyThemeColors(int foregroundColor)
	{
		if(foregroundColor == -1)
		{
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if(theme != 0)
			{
				foregroundColor = ThemeUtils.getIconColor(ThemeUtils.resolveStyle(this, theme));

				tintColor = foregroundColor;
			}
		}
		else
			tintColor = foregroundColor;

		secondaryTintColor = tintColor;
		int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if(theme != 0)
		{
			secondaryTintColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.resolveStyle(this, theme), tintColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView currentTimeTextView = (TextView)findViewById(R.id.track_title);
		if(currentTimeTextView != null)
			currentTimeTextView.setTextColor(tintColor);

		currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if(currentTimeTextView != null)
			currentTimeTextView.setTextColor(tintColor);

		imageView = (ImageView)findViewById(R.id.prev);
		if(imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if(imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(imageView != null)
			imageView.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null)
			imageView.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);

		currentTimeTextView = (TextView)findViewById(R.id.time_total);
		if(currentTimeTextView != null)
			currentTimeTextView.setTextColor(tintColor);
	}

	@Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected boolean isDetailActivity() { return false; }
	@Override protected boolean isToolbarEnabled() { return true; }
	@Override protected void setContentView() { setContentView(R.layout.audio_main); }
	@Override protected void onUserLeaveHint() {}
	@Override protected String getActivityTypeForAnalytics() { return "Audio"; }
	@Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio619665_activity_title); }

	/**
	 * Receives the RINGTONE_SET and ERROR broadcasts registered in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(!"com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev873048.app1064954.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the manager's broadcasts. LOADED and EXPANDED adopt the manager's playlist with the
	 * current modes, sync it with the service, refresh the list and indicators and push it to the
	 * service when the service was following this screen; LOADED also saves it and refreshes
	 * playback, while EXPANDED stops the spinner. NOT_LOADED triggers an expansion from resources,
	 * and ERROR stops the spinner for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
	        boolean update;

			String action = intent.getAction();
	        String statusText;

			if("com.mivorio.dev873048.app1064954.Audio619665.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
		        // Computed before the field is replaced, so it compares the service's playlist
		        // with the old one: the service follows when it has no playlist or was playing
		        // this screen's.
		        update = audioService != null;
		        if(update && (audioService.getPlaylist() != null))
			        update = audioService.getPlaylist().matches(playlist);

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio619665_PlaylistManager.getLastPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshTrackList();
					updateModeIndicators();

					savePlaylist();
					if(update)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

                    updatePlaybackUi();
                    if(audioService != null)
                        if(isPlayingCurrentPlaylist())
                            if(audioService.getState() == AudioService.PlaybackState.Paused)
                                startBlinking();
		        }
			}
			else if("com.mivorio.dev873048.app1064954.Audio619665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if("com.mivorio.dev873048.app1064954.Audio619665.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
		        update = audioService != null;
		        if(update && (audioService.getPlaylist() != null))
			        update = audioService.getPlaylist().matches(playlist);

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio619665_PlaylistManager.getLastPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshTrackList();
					updateModeIndicators();

					if(update)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if("com.mivorio.dev873048.app1064954.Audio619665.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.mivorio.dev873048.app1064954.Audio619665.PlaylistManager.broadcast.ERROR".equals(action))
			{
                statusText = intent.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS");
                if(statusText != null)
                {
					// valueOf throws IllegalArgumentException if the status extra is not a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                	switch(status)
                	{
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
	 * Reconciles cache entries with the files on disk and with playback, reading everything
	 * through activity, which must be set before execute; the Boolean result tells onPostExecute
	 * whether the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio619665 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean flagged;

			boolean refreshDownloadIndicator = false;

			Playlist p = activity.playlist;
			if((p != null) && (activity.cacheService != null))
			{
				// A cached entry stays flagged only when NetworkState.isAvailable() is true and
				// its file exists; otherwise the flag is cleared. A DOWNLOADED entry is flagged
				// when both hold, else reset to NONE.
				boolean onWifi = NetworkState.isAvailable();
	        	boolean online = NetworkState.canDownload();

				if(activity.audioService != null)
				{
					boolean isSame = activity.playlist.matches(activity.audioService.getPlaylist());
					// AudioItem.none() stands for "nothing playing here", so no row is treated as
					// the current one when the service plays another playlist.
					AudioItem playingItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.none();

					int count = activity.playlist.size();
					// The loop also checks isCancelled() so onStop can end a long pass early.
					for(int index = 0; (index < count) && !isCancelled(); ++index)
					{
						AudioItem audio = activity.playlist.getItem(index);
						if(audio != null)
						{
							String url = audio.uri;
							boolean sameItem = audio.sameAs(playingItem);
							if(activity.cacheService.hasItem(url))
							{
								CacheItem item = activity.cacheService.getItem(url);
								if(item.cached)
								{
									flagged = onWifi && activity.isCachedFileAvailable(item.fileName);
									if(!flagged)
									{
										activity.cacheService.setItemFlag(url, false);
										refreshDownloadIndicator = true;
									}
								}
								else if(item.state == CacheItem.CacheState.DOWNLOADED)
								{
									flagged = onWifi && activity.isCachedFileAvailable(item.fileName);
									if(flagged)
										activity.cacheService.setItemFlag(url, true);
									else
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									refreshDownloadIndicator = true;
								}

								CacheItem.CacheState state = item.state;
								// Queued downloadable, non-live items start downloading when
								// NetworkState.canDownload() allows it.
								if(online && (state == CacheItem.CacheState.QUEUED))
								{
	                                if(audio.isDownloadable())
	                                    if(!audio.type.isLiveStream())
	                                        activity.cacheService.downloadFile(audio.uri);
								}
								else if((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									// A row marked PLAYING or STREAMING that is not the service's
									// current item is set to STOPPED.
									if(!isSame || !sameItem) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        refreshDownloadIndicator = true;
                                    }
								}
							}

							// The service's current row gets STREAMING, PLAYING or PAUSED to match
							// the service.
							if(isSame)
								if(sameItem)
								{
									if(activity.audioService.isPlaying())
									{
										if(activity.audioService.isStreaming())
											activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
										else
											activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
										refreshDownloadIndicator = true;
									}
									else if(activity.audioService.isPaused())
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
										refreshDownloadIndicator = true;
									}
								}
						}
					}
				}
				else
                {
                    // Without a service, only the flag and file reconciliation runs.
                    int count = activity.playlist.size();
                    for(int index = 0; (index < count) && !isCancelled(); ++index)
                    {
						AudioItem audio = activity.playlist.getItem(index);
						if(audio != null)
						{
							String url = audio.uri;
							if(activity.cacheService.hasItem(url))
							{
								CacheItem item = activity.cacheService.getItem(url);
								if(item.cached)
								{
									flagged = onWifi && activity.isCachedFileAvailable(item.fileName);
									if(!flagged)
									{
										activity.cacheService.setItemFlag(url, false);
										refreshDownloadIndicator = true;
									}
								}
								else if(item.state == CacheItem.CacheState.DOWNLOADED)
								{
									flagged = onWifi && activity.isCachedFileAvailable(item.fileName);
									if(flagged)
										activity.cacheService.setItemFlag(url, true);
									else
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									refreshDownloadIndicator = true;
								}
							}
                        }
                    }
                }
			}
			else if(activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			return Boolean.valueOf(refreshDownloadIndicator);
		}

		@Override
		protected void onPostExecute(Object result)
		{
	        Boolean refresh = (Boolean)result;

			// A cancelled task leaves the list alone.
			if(!isCancelled())
				if(refresh)
					if(activity.trackList != null)
					{
						RecyclerView.Adapter adapter = activity.trackList.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * All broadcasts are ignored while the service is not on this playlist. STATE_CHANGED updates
	 * buttons, blinking and title for the new state and redraws the list; POSITION_CHANGED moves
	 * the bar and label; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the message as the
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
	        int seekPosition;

	        String timeString;

			String action = intent.getAction();
	        String text;

			if(!isPlayingCurrentPlaylist())
				return;

			if("com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED".equals(action))
			{
			    text = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.STATE");
			    intent.getIntExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
			    // The state extra must be a PlaybackState name; valueOf throws for a missing or
			    // unknown one.
			    switch(AudioService.PlaybackState.valueOf(text))
			    {
					case Paused:
	                    updatePlayPauseButtons(false);
	                    startBlinking();
						break;

					case Playing:
						updatePlaybackUi();
	                    updatePlayPauseButtons(true);
	                    stopBlinking();
						break;

					case Preparing:
	                    if(audioService != null)
	                        setTrackTitle(audioService.getNowPlayingText());
	                    updatePlayPauseButtons(true);
	                    stopBlinking();
	                    if(seekBar != null)
	                        seekBar.setProgress(0);
	                    setCurrentTime("0:00");
						break;

					case Stopped:
	                    resetSeekBar();
	                    updatePlayPauseButtons(false);
	                    stopBlinking();
	                    // Stopping blanks a real title but leaves the no_track placeholder alone.
	                    if(statusText != null)
	                        if(!statusText.equals(getString(R.string.no_track)))
	                            setTrackTitle("");
						break;

					default:
						break;
			    }

	            RecyclerView.Adapter adapter = trackList.getAdapter();
	            if(adapter != null)
	                adapter.notifyDataSetChanged();
			}
			else if("com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED".equals(action))
			{
			    if(seekBar != null)
			    {
                    seekPosition = intent.getIntExtra("com.mivorio.dev873048.app1064954.extra.SEEK_POSITION", 0);
			        seekBar.setProgress(seekPosition);
                    timeString = TimeFormatter.format(seekPosition);
                    setCurrentTime(timeString);
			    }
			}
			else if("com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			    text = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.NOW_PLAYING_TEXT");
			    // Empty text becomes the no_track placeholder; while the service is stopped, a
			    // real text is replaced with "" unless the title currently shows the placeholder.
			    if((text == null) || (text.length() == 0))
			        text = getString(R.string.no_track);
			    else if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
				    if(statusText != null)
					    if(!statusText.equals(getString(R.string.no_track)))
						    text = "";
			    setTrackTitle(text);
			}
			else if("com.mivorio.dev873048.app1064954.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.mivorio.dev873048.app1064954.broadcast.ERROR".equals(action))
			{
			    text = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.ERROR_MESSAGE");
			    if(text != null)
			        setTrackTitle(text);
			}
		}
	}

	/**
	 * Stores the pending request, then asks for write-settings access. OK opens the system screen
	 * for this package with request code 50, handled in onActivityResult; any other button or a
	 * cancel drops the request.
	 */
	private void showWriteSettingsDialog(final int permissionRequestCode, final int trackIndex)
	{
		this.permissionRequestCode = permissionRequestCode;
		pendingRingtoneType = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The "package:" URI makes the settings screen open directly on this app's
						// entry.
						intent.setData(Uri.parse("package:com.mivorio.dev873048.app1064954"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						Audio619665.this.permissionRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				Audio619665.this.permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}
}
