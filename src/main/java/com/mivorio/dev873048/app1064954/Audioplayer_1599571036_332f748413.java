/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle
 * and repeat controls, and drives a bound AudioService through start intents while reflecting its
 * state from local broadcasts. The playlist is either built at once from resource arrays or loaded
 * and expanded by the PlaylistManager service, whose broadcasts replace the playlist field and
 * hand it to the audio service. The service binding and the three receivers are set up in onStart
 * and torn down in onStop. A long press opens a track menu for info dialogs, ringtone assignment
 * and sharing; the ringtone path asks first for write-settings, then for storage permission, and
 * keeps the chosen kind and track in pendingRequestCode and pendingRequestArg across those
 * asynchronous steps. Shuffle and repeat choices are stored in shared preferences, which are read
 * before the playlist's or the service's own values.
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
 * Acts as the click listener for its own control buttons and as the adapter's item-click and
 * context-menu listener, so TrackListAdapter calls back into onTrackSelected and
 * onCreateTrackContextMenu here.
 */
public class Audioplayer_1599571036_332f748413 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

	private static boolean initialized = true;

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audioplayer_1599571036_332f748413_activity_title); }
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	/**
	 * Static, so one helper serves every instance of this activity; the code here uses it only to
	 * decide whether the parent screen is reachable.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();

	private boolean retainingInstance;

	/**
	 * Set from the toolbar swatch and painted onto the music controls bar, so the controls match
	 * the toolbar.
	 */
	private int toolbarColor;

	/**
	 * The value -1 means not resolved yet; onCreate fills it from AppInfo.getAppId, and the share
	 * actions pass it to AppInfo.getAppName for the fallback text.
	 */
	int themeId = -1;

	/**
	 * Context menu group ids: onCreateTrackContextMenu stores the action in the group id and the
	 * track position in the item id, and onContextItemSelected switches on the group. Groups 1 to
	 * 3 double as the permission request codes passed on by the ringtone actions.
	 */
	private static final int CONTEXT_RINGTONE = 1, CONTEXT_NOTIFICATION = 2, CONTEXT_ALARM = 3, CONTEXT_SHARE = 4;
	private static final int CONTEXT_TRACK_INFO = 6;
	/**
	 * These groups are handled by onContextItemSelected like the others: the item id is the track
	 * position and the group picks the download or cache action.
	 */
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11, CONTEXT_DOWNLOAD = 12, CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_PLAY = 14, CONTEXT_QUEUE = 15;
	private static final int CONTEXT_PAUSE = 16, CONTEXT_STOP = 17, CONTEXT_REWIND = 18;
	private static final int CONTEXT_DELETE = 19;
	/**
	 * Pair that carries a pending ringtone request across permission dialogs and result callbacks:
	 * the code is 1, 2 or 3 for ringtone, notification or alarm, and the argument is the track
	 * index. A value of -1 means nothing is pending, and each exit path (grant, denial, cancel,
	 * negative button) puts both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;

	/**
	 * needRefreshAction decides whether the options menu keeps the refresh item. progressRunning
	 * records that a spinner was wanted before the menu item existed, so onCreateOptionsMenu can
	 * show it later. Both survive recreation through the saved instance state.
	 */
	private boolean needRefreshAction;
	private boolean progressRunning;
	private MenuItem refreshMenuItem;

	/**
	 * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, and -1 means none.
	 * Either the service connection or refreshList consumes it once, whichever finds both a
	 * playlist and a service first.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	// Expandable playlists

	private boolean playlistExpandable;

	// Player view

	private TextView titleView;
	/**
	 * Looked up lazily by setCurrentTime and also toggled by the blink timer;
	 * hideProgressIndicator only acts once this view has been found.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar progressBar;
	/**
	 * Mirrors the text last given to setTrackTitle, even when the view was missing. It is saved
	 * across recreation and compared with the no_track string to tell a real title from the
	 * placeholder.
	 */
	private String statusText;

	// Audio service

	private AudioService audioService;
	/**
	 * serviceBinding is set before bindService so onStart does not bind twice; serviceBound
	 * becomes true only in onServiceConnected. onStop unbinds when either flag is set and clears
	 * both itself.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Ringtone kinds as sent to SetRingtoneService and ringtoneTypeName: 1, 2 and 4. They differ
	 * from the menu request codes 1, 2 and 3, so alarm request code 3 must be mapped to
	 * RINGTONE_TYPE_ALARM (4) before use.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	// Audio cache service

	private boolean cacheBound;
	/**
	 * Cache-service state: cacheConnection sets audioCacheService and cacheBound, and clears
	 * cacheBound and pendingAd on disconnect; cacheTask is cancelled in onStop.
	 */
	private CacheBinding pendingAd;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheTask;

	// Handler

	private final Handler handler = new Handler();

	// List

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The list shown on screen. PlaylistManager broadcasts replace it, and onServiceConnected may
	 * swap it for the service's own instance when the two match, after which both share one
	 * object.
	 */
	private Playlist playlist;

	// Dialogs

	private View trackInfoView;
	/**
	 * Track-info dialog state. setTrackInfo fills the strings, and onSaveInstanceState stores them
	 * with the scroll offset so dialog 2 can be prepared again after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while progress dialog 3 is up; null when no fetch is
	 * pending. A non-null value restored in onCreate forces the playlist load to use a maximum age
	 * of 0.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose info fetch failed. isNewHtml compares against it so that
	 * stream is not asked again; volatile because the task's error callback writes it.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	// Toasts

	private Toast toast = null;

	// Colours

	private int accentColor = 0xDFFFFFFF;
	/**
	 * Secondary colour for the shuffle and repeat indicators while their mode is off;
	 * applyThemeColor derives it from the toolbar theme and the accent colour.
	 */
	private int tintColor = 0xDFFFFFFF;

	// Permissions

	private boolean allowRingtone = true;
	/**
	 * Flags that gate both the context menu entries and the matching actions in
	 * onContextItemSelected.
	 */
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean allowShareAction = true;

	/**
	 * Records the request, then either runs setAsRingtone at once if storage permission is already
	 * granted, or asks for it. A pending request then finishes in onRequestPermissionsResult,
	 * whose request code is this ringtoneType.
	 */
	private void requestStoragePermission(int ringtoneType, int trackIndex) {
		pendingRequestCode = ringtoneType;
		pendingRequestArg = trackIndex;
		// When already granted, menu code 1, 2 or 3 maps to ringtone type 1, 2 or 4, and the
		// pending pair is cleared straight away because no callback will follow.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (ringtoneType) {
				case 1:
					setAsRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RINGTONE_TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		} else {
			// When the platform wants a rationale, a confirm dialog is shown first, and only its
			// OK button leads to the system permission prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads pendingRequestCode at click time, which here still holds
								// the ringtoneType recorded on entry.
								ActivityCompat.requestPermissions(Audioplayer_1599571036_332f748413.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// No rationale is needed, so the system prompt is shown directly with the ringtone
				// kind as request code.
				ActivityCompat.requestPermissions(Audioplayer_1599571036_332f748413.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
	}

	/**
	 * On OK, opens the system screen for modifying system settings with request code 50;
	 * onActivityResult then checks the grant and goes on to the storage step. Negative or cancel
	 * drops the pending request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		pendingRequestCode = ringtoneType;
		pendingRequestArg = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The data uri names the package whose write-settings page is opened.
						intent.setData(Uri.parse("package:com.mivorio.dev873048.app1064954"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 matches the write-settings screen started above. The grant is decided by
		// canWriteSettings, not by resultCode.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					// Goes on with the same kind and track, so a track is set only after both
					// write-settings and storage permission are in place.
					requestStoragePermission(pendingRequestCode, pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings() {
		boolean ok;
		// Settings.System.canWrite exists from API 23; below that the code treats the permission
		// as held.
		if (Build.VERSION.SDK_INT >= 23) {
			ok = Settings.System.canWrite(this);
		} else {
			ok = true;
		}
		return ok;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the ringtone kinds; any other code goes to the superclass. Whatever the
		// outcome, the pending pair is reset below, so a denial drops the request.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestArg, RINGTONE_TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestArg, RINGTONE_TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestArg, RINGTONE_TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	// Media buttons

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Visibility that the blink runnable applies next; it flips after each tick.
	 */
	private boolean progressVisible = false;

	// Orientation changes

	private int displayRotation = -1;

	// Toolbar

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	// Parent navigation

	@Override
	protected boolean isParentReachable() {
		// Uses "material" as the style name passed to the helper.
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Blinking

	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each timer tick shows or hides the current-time text in turn, which makes it blink
			// while playback is paused. Nothing changes until the view has been looked up.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
				progressVisible = !progressVisible;
			}
		}
	});

	/**
	 * Started when playback is paused; hideProgressIndicator and onDestroy stop it.
	 */
	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	// Lifecycle

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up views and listeners, restores saved state, then either builds the playlist
		// directly or starts a PlaylistManager load. The audio service is not bound here; onStart
		// does that.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1599571036_332f748413_activity_title);

		ViewStub view;

		// The controls layout is inflated from a stub. With NO_ID the inflated root keeps the id
		// from its own layout, which onToolbarSwatchReady then looks up as R.id.music_controls.
		view = (ViewStub)findViewById(R.id.music_controls);
		if (view != null) {
			view.setLayoutResource(R.layout.music_controls);
			view.setInflatedId(View.NO_ID);
			if (view.inflate() == null) {
				view.setVisibility(View.GONE);
			}
		}

		// Media buttons

		if (playButton == null) {
			// Play and pause are kept in fields because updatePlayPauseButtons switches their
			// visibility often; the other buttons are looked up only once to attach the listener.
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

		ImageButton button;

		button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// List

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must contain R.id.recycler, since it is used here without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Config

		if (themeId == -1) {
			// Resolved only once; a value already set is kept.
			themeId = AppInfo.getAppId(this);
		}

		// Instance state

		boolean needToGetTracks = false;
		// Restoring from saved state: the track-info strings, the dialog flags and the
		// menu-spinner flags come back so dialogs and the toolbar can be rebuilt as they were.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// An info fetch was in progress before recreation, which makes the playlist load below
			// use a maximum age of 0.
			if (!needToGetTracks && pendingTrackItem != null) {
				needToGetTracks = true;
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
			// Stored under the key "StartProgressWhenActionReady".
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Autoplay is read only on first creation, so a rotation does not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}
		// Cleared on every create; no code shown here sets it to true.
		autoPlayPending = false;

		// Playlist

		if (!Audioplayer_1599571036_332f748413_PlaylistManager.isLoading(this)) {
			// A PlaylistManager load already running is left to finish and report by broadcast;
			// otherwise this decides between loading and building directly.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1599571036_332f748413_track_types, R.array.Audioplayer_1599571036_332f748413_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: with no info dialog and nothing pending, the maximum age is 86400000
				// ms, which is 24 hours; otherwise 0 is passed.
				startPlaylistLoad(!showingTrackInfo && !needToGetTracks ? 86400000L : 0L);
			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays,
				// given the current modes and this class name, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audioplayer_1599571036_332f748413/playlist_12";
				expander = expander.loadTracks(this, R.array.Audioplayer_1599571036_332f748413_track_files, R.array.Audioplayer_1599571036_332f748413_track_titles, R.array.Audioplayer_1599571036_332f748413_track_descriptions, R.array.Audioplayer_1599571036_332f748413_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = currentShuffleMode();
				expander.repeatMode = currentRepeatMode();
				expander.className = this.getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// On a fresh start during an ongoing load the expandability flags are computed again;
			// after recreation the restored values are kept.
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this, R.array.Audioplayer_1599571036_332f748413_track_types, R.array.Audioplayer_1599571036_332f748413_track_files);
				playlistExpandable = needRefreshAction;
			}
			// Shows the refresh spinner when an expand is underway.
			if (Audioplayer_1599571036_332f748413_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC); // set this app's volume changes to only change MUSIC volume

		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation.
		WindowManager w = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}

		// An argument of -1 tells applyThemeColor to take colours from the toolbar theme.
		applyThemeColor(-1);
	}

	// Playlist expanding

	private void startPlaylistExpand() {
		// Seeds PlaylistManager with a playlist built without loading tracks but carrying the
		// name, source, modes and class name. It then starts the EXPAND action with the resource
		// array ids and file name. The result returns as a PLAYLIST_EXPANDED or ERROR broadcast to
		// PlaylistManagerReceiver.
		Intent expandIntent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599571036_332f748413.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audioplayer_1599571036_332f748413_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audioplayer_1599571036_332f748413/playlist_12";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = currentRepeatMode();
		expander.className = this.getClass().getName();
		// The manager reads this static playlist when it expands, so it has to be set before
		// startService.
		Audioplayer_1599571036_332f748413_PlaylistManager.setPlaylist(expander.build());

		expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1599571036_332f748413_track_files);
		expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1599571036_332f748413_track_titles);
		expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1599571036_332f748413_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1599571036_332f748413_track_types);
		expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audioplayer_1599571036_332f748413_playlist.json");
		// Asks the manager to write the expanded playlist to the JSON file afterwards, so later
		// starts can load it instead of expanding.
		expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		showRefreshAction();
	}

	private static String eventName() {
		// Lower-casing "Audio" and adding "_event" gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// Playlist loading

	private void startPlaylistLoad(long maxAgeMilliseconds) {
		// Asks PlaylistManager to load the saved JSON file if it is no older than the given age;
		// the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent loadIntent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599571036_332f748413.PlaylistManager.action.LOAD", null, this, Audioplayer_1599571036_332f748413_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audioplayer_1599571036_332f748413_playlist.json");
		// The age limit is passed through unchanged; see the callers for the values used.
		loadIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	@Override
	public void onStart() {
		// Binds the audio service and registers the three local receivers. onStop undoes each of
		// these and clears the fields, so every onStart registers them anew.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Both flags are checked so a bind still in flight is not repeated.
		if (!serviceBound && !serviceBinding) { // bind audio service
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev873048.app1064954.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);

			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receives service state, position, now-playing text, track-change and error broadcasts;
		// AudioServiceReceiver drops them unless this playlist is the one playing.
		if (audioServiceReceiver == null) {
			IntentFilter cmdFilter = new IntentFilter("com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED");
			cmdFilter.addAction("com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED");
			cmdFilter.addAction("com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED");
			cmdFilter.addAction("com.mivorio.dev873048.app1064954.broadcast.TRACK_CHANGED");
			cmdFilter.addAction("com.mivorio.dev873048.app1064954.broadcast.ERROR");
			cmdFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, cmdFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev873048.app1064954.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev873048.app1064954.Audioplayer_1599571036_332f748413.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571036_332f748413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571036_332f748413.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571036_332f748413.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571036_332f748413.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Before the service connects this shows the idle state (no track, 0:00);
		// onServiceConnected calls it again.
		refreshPlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private boolean isPlayingThisPlaylist() {
		// True only when both objects exist and this activity's playlist matches the service's.
		// Many UI updates are gated on it, so playback of another playlist does not drive these
		// controls.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stores the scroll position and playback index in the activity's own preferences for
		// restoreListPosition.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Expandable playlists are saved on stop, unless PlaylistManager is already saving.
		if (playlistExpandable && !Audioplayer_1599571036_332f748413_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Stops the background cache sync so it does not outlive the visible activity.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The flags are cleared here because onServiceDisconnected does not run for an unbind the
		// client asks for.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// Dropping the cached views makes the next setTrackTitle or resetProgress look them up
		// again. A null titleView also makes refreshPlaybackUi reload the title from the service.
		titleView = null;

		progressBar = null;

		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// Cancels any info fetch so its callbacks no longer post dialog changes for a finished
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		blinkHelper.stop();
		// Drops the service reference; the binding itself was already released in onStop.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stored only when a fetch is pending; onCreate treats its presence as a reason to load
		// the playlist with age 0.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is kept.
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

		// Together with NeedRefreshAction, lets onCreateOptionsMenu restore the spinner after
		// recreation.
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On returning to an expandable playlist, the manager status picks the next step: EXPANDED
		// expands again, SAVED reloads with a 24-hour age, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();

			// The status belongs to the manager service, so it reflects work done while this
			// activity was stopped.
			PlaylistStatus status = Audioplayer_1599571036_332f748413_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else {
				if (status == PlaylistStatus.SAVED) {
					startPlaylistLoad(86400000L);
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) {
		// A swatch of -1 means no colour was found, so the bar keeps its colour; the theme colours
		// are applied either way.
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		// When the title text colour is -1, applyThemeColor falls back to the toolbar theme.
		applyThemeColor(swatchTitleTextColor);
	}

	private void applyThemeColor(int listItemTitleTextColor) {
		// Accent colour comes from the toolbar theme's icon colour when no swatch text colour was
		// given; a zero theme id leaves the previous accent in place.
		if (listItemTitleTextColor == -1) {
			int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				accentColor = ThemeUtils.getIconColor(ThemeUtils.resolveStyle(this, toolbarThemeId));
			}
		} else {
			accentColor = listItemTitleTextColor;
		}
		// The tint starts as the accent and becomes the theme's secondary icon colour when a
		// toolbar theme exists. It is used for the shuffle and repeat indicators, which the update
		// methods recolour with the accent when their mode is on.
		tintColor = accentColor;
		int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			tintColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.resolveStyle(this, toolbarThemeId), accentColor);
		}
		ImageView imageView;
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Managed dialogs: id 2 is the track-info alert and id 3 the indeterminate progress shown
		// while info is fetched. onPrepareDialog fills or starts each one every time it is shown.
		switch (id) {
			case 2:
				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can reach its text views and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				// Cancelling this dialog aborts the running fetch and removes the dialog, so it is
				// built fresh next time.
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Only acts while a task exists; a cancel after the task finished has
						// nothing to abort.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		TextView tv;

		super.onPrepareDialog(id, dialog);

		// Runs before each display. For id 2 it copies the stored strings into the view; for id 3
		// it starts the fetch for pendingTrackItem.
		switch (id) {
			case 2:
				// Filled only while the info dialog is meant to be visible. Each section is shown
				// when its string is non-empty and hidden (heading, line and text) when it is null
				// or empty.
				if (showingTrackInfo && trackInfoView != null) {
					tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						// An empty or null title falls back to the track_has_no_title string.
						tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
					}
					View vh = trackInfoView.findViewById(R.id.artist_heading);
					View vl = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// setTrackInfo sets artist, album and year to empty strings, so after a fetch
					// these sections are hidden; only values restored from saved state can show
					// them.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) { // Has artist
						if (vh != null) {
							vh.setVisibility(View.VISIBLE);
						}
						if (vl != null) {
							vl.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else { // Hide artist
						if (vh != null) {
							vh.setVisibility(View.GONE);
						}
						if (vl != null) {
							vl.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					vh = trackInfoView.findViewById(R.id.album_heading);
					vl = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) { // Has album
						if (vh != null) {
							vh.setVisibility(View.VISIBLE);
						}
						if (vl != null) {
							vl.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else { // Hide album
						if (vh != null) {
							vh.setVisibility(View.GONE);
						}
						if (vl != null) {
							vl.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					vh = trackInfoView.findViewById(R.id.year_heading);
					vl = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) { // Has year
						if (vh != null) {
							vh.setVisibility(View.VISIBLE);
						}
						if (vl != null) {
							vl.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else { // Hide year
						if (vh != null) {
							vh.setVisibility(View.GONE);
						}
						if (vl != null) {
							vl.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					vh = trackInfoView.findViewById(R.id.shoutcast_heading);
					vl = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) { // Has shoutcast info
						if (vh != null) {
							vh.setVisibility(View.VISIBLE);
						}
						if (vl != null) {
							vl.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else { // Hide shoutcast info
						if (vh != null) {
							vh.setVisibility(View.GONE);
						}
						if (vl != null) {
							vl.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					vh = trackInfoView.findViewById(R.id.description_heading);
					vl = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) { // Has description
						if (vh != null) {
							vh.setVisibility(View.VISIBLE);
						}
						if (vl != null) {
							vl.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							// The scroll is restored in a posted runnable so it runs after layout,
							// when the description has a height to scroll within.
							final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else { // Hide description
						if (vh != null) {
							vh.setVisibility(View.GONE);
						}
						if (vl != null) {
							vl.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// With no pending item, the progress dialog is removed in a posted runnable so
				// removal happens after the current show call returns.
				if (pendingTrackItem != null) {
					final AudioItem item = pendingTrackItem;
					// Live streams query the stream's status unless its uri is the one remembered
					// as failing. On error the uri is remembered and the dialog opens with empty
					// stream info.
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingTrackItem = item;
							Downloader.ResultListener listener = new Downloader.ResultListener() {
								@Override
								public void onResult(ShoutcastInfo shoutcastInfo) {
									showTrackInfo(item, shoutcastInfo);
								}

								@Override
								public void onError(String html, int errorCode) {
									// Later requests for this stream skip the network and go
									// straight to the plain dialog.
									lastBadHtml = item.uri;
									showTrackInfo(item, ShoutcastInfo.empty());
								}
							};
							RemoteInfoTask task = new RemoteInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							// A stream that failed before is not queried again; the dialog opens
							// with the item's own title and description.
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						// Non-stream tracks read their metadata through a task. A null result only
						// closes the progress dialog; otherwise the info dialog opens with null
						// stream info, filled from the AudioItem itself.
						pendingTrackItem = item;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo trackInfo) {
								// A null result goes the same way as a failure: no info dialog,
								// just the progress dialog removed.
								if (trackInfo == null) {
									onTrackInfoError(null);
									return;
								}
								showTrackInfo(item, null);
							}

							// Called by onTrackInfo when the file's tags could not be read.
							public void onTrackInfoError(IOException e) {
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}

							}
						};
						// Assets are opened through an AssetFileDescriptor; other uris go to
						// RemoteMetadataTask.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								String fileName = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// The playlist folder is prefixed when set. Example: folder
								// "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
								// folder leaves "a.mp3".
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								// openFd throws IOException when the asset cannot be opened this
								// way; the catch below clears the pending state and removes the
								// progress dialog.
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
							} catch(IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						} else {
							// Remote files are fetched by uri; the listener above handles success
							// and null the same as for assets.
							RemoteMetadataTask task = new RemoteMetadataTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		// The pending fields are cleared at once. The dialog work is posted to the handler, since
		// the callers are task callbacks.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			// Order matters: the progress dialog goes first, the fields are filled before
			// showDialog(2) so onPrepareDialog reads fresh values, and the scroll is reset to the
			// top for the new track.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
		String shoutcastText;
		// Stream details are used only when info is present and not the same object as
		// ShoutcastInfo.empty(); otherwise the plain item title is shown and the stream section
		// stays empty.
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// Example: item title "Radio" with stream title "Song" gives "Radio", two line
			// separators, then "Song"; an empty stream title leaves just "Radio".
			trackInfoTitle = shoutcastInfo.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + shoutcastInfo.getStreamTitle() : item.title;
			// One line each for online status (status 0 means offline), current and unique
			// listeners, peak, maximum and bitrate, joined by the platform line separator.
			shoutcastText = new StringBuilder()
					.append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Cleared each time so a previous track's values do not show.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// True unless the URL is the one remembered as bad
	private boolean isNewHtml(String url) {
		// A null url also counts as not new, so a live stream with no uri is never queried.
		return url != null && !url.equals(lastBadHtml);
	}

	// Audio service

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Takes the service from the binder, refreshes the controls, then reconciles playlists and
		// runs any pending autoplay.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// serviceRef.get() may yield null; the later steps check audioService before use.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			// A paused service playing this playlist makes the current-time text blink as soon as
			// the screen binds.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// A service with a non-empty playlist keeps it; when that playlist matches ours,
				// the activity adopts the service's instance so both share the current index and
				// state. A non-matching service playlist is left alone.
				if (p != null && p.size() != 0) {
					if (playlist.matches(p)) {
						playlist = p;
						audioService.startPosition = 0;
						audioService.setResumeOnStart(false);
						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					// A service with no playlist, or an empty one, receives this activity's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumeOnStart(false);
				}

				// An explicit autoplay track wins over the pending flag, which plays track 0; both
				// are cleared so autoplay runs once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag changes; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Maps audio service broadcasts to the title, time, seek bar and play/pause buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent receivedIntent) {
			String action = receivedIntent.getAction();

			// Broadcasts about another playlist are ignored entirely.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = receivedIntent.getStringExtra("com.mivorio.dev873048.app1064954.extra.STATE");
				receivedIntent.getIntExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);

				// valueOf requires the STATE extra to be the name of a PlaybackState constant; any
				// other value, or a missing one, throws.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
				switch (newState) {
					// A new track is starting: its title is shown, pause is offered, blinking
					// stops, and progress starts at 0.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						hideProgressIndicator();
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopping clears progress, offers play, and blanks a real title while leaving
					// the no_track placeholder as it is.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);

						hideProgressIndicator();

						// Example: while "Song A" is displayed, stopping clears the title; if
						// no_track is displayed, it stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// refreshPlaybackUi reads duration and position from the service and starts
					// the one-second updater.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						hideProgressIndicator();
						break;
					// Pausing offers play and makes the current time blink.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so the list reflects the service's
				// state.
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else {
				// The SEEK_POSITION extra is applied to the seek bar and the time label, but only
				// once the seek bar has been found.
				if ("com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED".equals(action)) {
					if (progressBar != null) {
						int playPos = receivedIntent.getIntExtra("com.mivorio.dev873048.app1064954.extra.SEEK_POSITION", 0);
						progressBar.setProgress(playPos);
						setCurrentTime(TimeFormatter.format(playPos));
					}
				} else {
					if ("com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						String text = receivedIntent.getStringExtra("com.mivorio.dev873048.app1064954.extra.NOW_PLAYING_TEXT");
						// Empty or missing text becomes no_track. Non-empty text is blanked while
						// the service is stopped and a real title is displayed, which matches the
						// Stopped case above.
						if (text != null && text.length() != 0) {
							if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						} else {
							text = getString(R.string.no_track);
						}
						setTrackTitle(text);
					} else {
						// Only the ERROR action sets the title, taken from its ERROR_MESSAGE
						// extra; TRACK_CHANGED changes nothing here.
						if (!"com.mivorio.dev873048.app1064954.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev873048.app1064954.broadcast.ERROR".equals(action)) {
							String text = receivedIntent.getStringExtra("com.mivorio.dev873048.app1064954.extra.ERROR_MESSAGE");
							if (text != null) {
								setTrackTitle(text);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Connection to the audio cache service: it stores the service, marks it bound and points it
	 * at its data files.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// Sets the shared cache file as current, then merges in the entries from this screen's
			// own cache file.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audioplayer_1599571036_332f748413_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingAd = null;
		}
	};

	/**
	 * True only with a connected cache service, a non-empty file name and that file present at the
	 * path the service reports.
	 */
	private boolean isCachedFilePresent(String cacheFileName) {
		return audioCacheService != null && cacheFileName != null && cacheFileName.length() > 0
				&& new File(audioCacheService.getItemPath(cacheFileName)).exists();
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent receivedIntent) {
			String action = receivedIntent.getAction();

			if (!"com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev873048.app1064954.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles PlaylistManager results: a load or expand installs the new playlist, a missing file
	 * starts an expand, and an expand error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent receivedIntent) {
			String action = receivedIntent.getAction();
			if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571036_332f748413.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) { // Playlist was loaded from disk?
				boolean playListChanged = true;
				// playListChanged stays true only when the service exists and either has no
				// playlist or one that matches the old list. Example: a service playing another
				// screen's playlist gives false, so that playback is not replaced.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
					playListChanged = false;
				}
				// Modes are read before the swap, from preferences first, so the loaded playlist
				// takes on the user's current shuffle and repeat choice.
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Audioplayer_1599571036_332f748413_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Hands the new list to the service while keeping its current track when the
					// lists match.
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();

					// The loaded playlist is written back at once through PlaylistManager.
					savePlaylist();

					// When true, audioService is known to be non-null from the check above.
					if (playListChanged) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else {
				if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571036_332f748413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { // Was going to load playlist but no file?
					// No saved file was usable, so the playlist is built by expanding; the spinner
					// shows until the expand reports back.
					startPlaylistExpand();
				} else {
					if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571036_332f748413.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) { // Expand finished?
						// Same playlist installation as for a load, but without saving here, since
						// the expand was asked to save; the spinner is hidden afterwards.
						boolean playListChanged = true;
						if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
							playListChanged = false;
						}
						Playlist.RepeatMode repeatMode = currentRepeatMode();
						Playlist.ShuffleMode shuffleMode = currentShuffleMode();
						Playlist newPlaylist = Audioplayer_1599571036_332f748413_PlaylistManager.getPlaylist();
						if (newPlaylist != null) {
							playlist = newPlaylist;
							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;
							syncServicePlaylist(playlist);
							refreshList();
							updateModeIndicators();
							if (playListChanged) {
								audioService.setPlaylist(playlist);
								audioService.startPosition = 0;
							}
						}
						// Hidden even when no playlist came back, so the spinner does not stay up.
						hideRefreshAction();
					} else {
						// Only the ERROR action reaches this branch; PLAYLIST_SAVED needs no UI
						// change.
						if (!"com.mivorio.dev873048.app1064954.Audioplayer_1599571036_332f748413.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
								&& "com.mivorio.dev873048.app1064954.Audioplayer_1599571036_332f748413.PlaylistManager.broadcast.ERROR".equals(action)) {
							String statusName = receivedIntent.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS");
							if (statusName != null) {
								// valueOf requires the STATUS extra to name a PlaylistStatus
								// constant. Only ERROR_EXPANDING acts, by hiding the spinner.
								PlaylistStatus status = PlaylistStatus.valueOf(statusName);
								switch (status) {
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
			}
		}
	}

	// Hands the new playlist to the service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Needs both a service and a new playlist; otherwise nothing is handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service plays something other than the old list, the new list must
				// match it, or the service is left untouched. When the service plays the old list,
				// it is replaced with no index transfer.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only if it points at the item the service
					// reports as current; otherwise that item is searched in the new list, first
					// as an item and then by uri.
					int index = servicePlaylist.getCurrentIndex();
					// Example: service index 3 holding the current item keeps 3. If index 3 holds
					// another item, the current item's position in the new list is used, and -1
					// when it is not found.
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
					// An index that does not fit the new list leaves its own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state whenever the service had a
				// playlist.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached whenever both objects exist and no mismatch returned early; playback then
			// starts from position 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// Skipped when the layout has no shuffle indicator.
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			// SEQUENTIAL resets the icon with the off tint; SHUFFLE keeps the icon and switches to
			// the accent; any other mode gets the default icon and tint.
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// Skipped when the layout has no repeat indicator.
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			// OFF uses the plain icon with the off tint; ONE_TRACK uses the repeat-one icon in
			// accent; ALL_TRACKS uses the plain icon in accent; any other mode falls back to plain
			// and tint.
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(currentShuffleMode());
		updateRepeatIndicator(currentRepeatMode());
	}

	// List

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Nothing is added for an invalid position or with no playlist, and the menu then stays
		// empty.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only for a real item; the group id marks the action and
				// the item id carries the position back to onContextItemSelected.
				menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (allowRingtone) {
				// The ringtone entry also needs a device that reports a phone type; notification
				// and alarm do not.
				if (hasCellularPhone()) {
					menu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (allowNotificationSound) {
				menu.add(CONTEXT_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmSound) {
				menu.add(CONTEXT_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 has no track position, so the superclass handles it.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Sets the item to fetch and shows progress dialog 3, whose onPrepareDialog starts the
		// fetch.
		if (groupId == CONTEXT_TRACK_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		Intent intent = null;
		switch (groupId) {
			case CONTEXT_RINGTONE:
				if (allowRingtone) {
					// Write-settings permission is checked first and storage permission second;
					// both branches carry the menu code and track position.
					if (canWriteSettings()) {
						requestStoragePermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case CONTEXT_NOTIFICATION:
				if (allowNotificationSound) {
					if (canWriteSettings()) {
						requestStoragePermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case CONTEXT_ALARM:
				if (allowAlarmSound) {
					if (canWriteSettings()) {
						requestStoragePermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case CONTEXT_SHARE:
				// Shares describeTrack's text for the item, or a listening_to line with the app
				// name when it is empty, through a plain-text send chooser.
				if (allowShare) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String sharedText = describeTrack(audioItem);
							// describeTrack passes a non-empty text through listening_to. The
							// app-name fallback applies when it yields an empty string.
							if (sharedText.length() == 0) {
								sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, sharedText);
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
			// Download-and-play applies only to downloadable items that are not live streams. It
			// builds a PLAY intent for the service, wraps it in a PendingIntent and hands it to
			// the cache service with the download.
			case CONTEXT_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from RequestCodes.next(),
						// so downloads started one after another do not share one PendingIntent,
						// whose extras would otherwise be matched and reused.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev873048.app1064954.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1599571036_332f748413_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TITLE", title);
						}
						Intent loadIntent = Audioplayer_1599571036_332f748413_PlaylistManager.createLoadIntent(this, "Audioplayer_1599571036_332f748413_playlist.json");
						// A PendingIntent that reloads this screen's playlist file travels with
						// the play intent under PLAYLIST_LOAD_INTENT.
						playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						// With flags 0, the PendingIntent factory returns an existing matching one
						// or creates a new one; a null result is reported by toast.
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoPlayIntent != null) {
							// A bound cache service is called directly; otherwise the DOWNLOAD
							// action with AUTOPLAY true carries the same PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(cacheIntent);
							}
							eventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download with the same conditions, using the service directly when bound and
			// the DOWNLOAD action with AUTOPLAY false otherwise.
			case CONTEXT_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// No cache service bound, so the download is started through an intent
						// instead.
						if (audioCacheService == null) {
							intent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; otherwise nothing happens.
			case CONTEXT_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Play and queue both start the track at the given position.
			case CONTEXT_PLAY:
			case CONTEXT_QUEUE:
				playTrackAt(itemId);
				eventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_PAUSE:
				// Pause and stop act only when the track is the current one of the playlist the
				// service is playing.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setResumeOnStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case CONTEXT_STOP:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setResumeOnStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Rewind needs a service and a playlist. For the current track it seeks to 0; for any
			// track with a bound cache service, it sets the cached item size to 0. The list is
			// redrawn when anything changed.
			case CONTEXT_REWIND:
				if (audioService != null && playlist != null) {
					boolean updateList = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setResumeOnStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
						}
						updateList = true;
					} else {
						// For a track that is not playing, only the cache entry is reset, which
						// needs the cache service.
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
							updateList = true;
						}
					}
					if (updateList) {
						RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy, through the bound service or through the DELETE action
			// otherwise.
			case CONTEXT_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService == null) {
							intent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onTrackSelected(int position) {
		// Negative positions from the adapter are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		eventName();
		getActivityTitleForAnalytics();
	}

	private void playTrackAt(int position) {
		// The index is set even when the service is missing, so the list can show the selection.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// The item is taken from the adapter, so a missing adapter or item means no play request.
		TrackListAdapter listAdapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (listAdapter != null ? (AudioItem)listAdapter.getItem(position) : null);
		// The service receives this playlist and a PLAY intent with the index, starting from
		// position 0.
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumeOnStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", position);
			startService(intent);

			// Nulling titleView makes refreshPlaybackUi fetch the new now-playing text instead of
			// keeping the old title.
			titleView = null;

			// If the binding was lost, it binds again with the same intent; otherwise the controls
			// refresh at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * The title, then the non-empty artist, album and year in brackets with ", " between them,
	 * then a space and the URL. For example title "T", album "B" and year "Y" give "T (B, Y)".
	 * With no title only the URL is used. A non-empty result is wrapped in listening_to.
	 */
	private String describeTrack(AudioItem item) {
		// Two more examples: title "T" with artist "A", and a shareable uri "u", give "T (A) u";
		// an item with no title but uri "u" gives just "u".
		String trackInfo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				trackInfo = title;
				if (hasArtist || hasAlbum || hasYear) {
					trackInfo += " (";
					if (hasArtist) {
						trackInfo += artist;
						if (hasAlbum) {
							trackInfo += ", " + album;
						}
						if (hasYear) {
							trackInfo += ", " + year;
						}
					} else {
						if (hasAlbum) {
							trackInfo += album;
							if (hasYear) {
								trackInfo += ", " + year;
							}
						} else {
							if (hasYear) {
								trackInfo += year;
							}
						}
					}
					trackInfo += ")";
				}
				// The uri is added only when the item says it may be shared.
				if (item.hasShareableUri()) {
					if (trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					trackInfo = item.uri;
				}
			}
		}
		// An empty result stays "", so callers can choose their own fallback.
		return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
	}

	private void refreshList() {
		// Without a list view nothing is refreshed, and any pending autoplay stays pending.
		if (recyclerView == null) return;
		// The adapter is created once with this activity as its three listeners; later calls only
		// swap the playlist.
		if (recyclerView.getAdapter() == null) {
			TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1599571036_332f748413);
			recyclerView.setAdapter(adapter);
		} else {
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The list returns to the position saved by saveListPosition, or 0 when none is stored.
		restoreListPosition();

		if (playlist != null && audioService != null) {
			boolean isSameTarget;
			// Autoplay starts only when the service is stopped, or paused on another playlist.
			// autoPlayTrack is cleared either way, so a playing service is not interrupted later.
			if (autoPlayTrack >= 0) {
				isSameTarget = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameTarget)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With only the pending flag set, track 0 is played under the same rule; with
				// neither set, the method returns and leaves the flags.
				if (autoPlayPending) {
					isSameTarget = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSameTarget)) {
						playTrackAt(0);
					}
				} else {
					return;
				}
			}
			autoPlayPending = false;
		}
	}

	// Shuffle and repeat

	private Playlist.RepeatMode currentRepeatMode() {
		// savedRepeatMode gives a value whenever preferences exist, defaulting to OFF when nothing
		// is stored. The playlist's and service's modes are used only when getPlayerPreferences
		// returns null.
		Playlist.RepeatMode repeatMode = savedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				repeatMode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode currentShuffleMode() {
		// Same rule as repeat: a stored preference, or SEQUENTIAL when none is stored, comes
		// before the playlist or service value.
		Playlist.ShuffleMode shuffleMode = savedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				shuffleMode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode savedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			// valueOf throws if the stored string is not a RepeatMode name; setRepeatMode writes
			// only valid names.
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode savedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	private SharedPreferences getPlayerPreferences() {
		// A named file for shuffle and repeat, separate from the activity's own getPreferences
		// file, which holds list position and track.
		return getSharedPreferences("com.mivorio.dev873048.app1064954.AudioActivity", Context.MODE_PRIVATE);
	}

	private void restoreListPosition() {
		// Reads the index that saveListPosition stored under "listIndex".
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private boolean hasCellularPhone() {
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		int phoneType;
		boolean hasCellularPhone;
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE gives false.
		if (telephony == null || (phoneType = telephony.getPhoneType()) != TelephonyManager.PHONE_TYPE_NONE) {
			hasCellularPhone = true;
		} else {
			hasCellularPhone = false;
		}
		return hasCellularPhone;
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row is stored. -1, when no row is fully visible, becomes 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					// The playlist's player state name and current index are stored alongside it.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	// Refresh indicator

	private void showRefreshAction() {
		// Before the menu exists, progressRunning records the request, and onCreateOptionsMenu
		// calls this again once the item is found.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressRunning = false;
		} else {
			progressRunning = true;
		}
	}

	private void hideRefreshAction() {
		// Clears the spinner and any pending request to show it.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressRunning = false;
	}

	// Toast

	private void showToast(String text) {
		// Empty or null text shows nothing.
		if (text != null && text.length() > 0) {
			// One Toast is reused and given new text, so quick mode toggles replace the message
			// instead of queueing several.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	// Ringtone

	private void setAsRingtone(int trackIndex, int ringtoneType) {
		// Checks in order: external storage mounted, playlist present, valid index, not a live
		// stream, and a phone for the ringtone kind. Each failure shows its own toast; success
		// starts SetRingtoneService with the item, folder and kind.
		if (isStorageMounted()) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					// Live streams cannot be set; the message names the kind, such as alarm sound.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Without a phone, only the ringtone kind is refused; notification and alarm
					// sounds still go ahead.
					if (!hasCellularPhone()) {
						if (ringtoneType == RINGTONE_TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}
					// playlist.folder goes along so the service can locate asset files inside the
					// playlist's folder.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String ringtoneTypeName(int ringtoneType) {
		int id;
		// Accepts only 1, 2 and 4. Passing menu code 3 directly would throw, which is why alarm
		// requests are mapped to 4 first.
		switch (ringtoneType) {
			case RINGTONE_TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RINGTONE_TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}

	private static boolean isStorageMounted() {
		// True only when external storage is mounted for reading and writing.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves OK and Cancel, and tells them apart by the button argument;
		// cancelling the dialog goes to the separate cancel listener.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing and this playlist is the service's; otherwise play shows.
		// Exactly one of the two buttons is visible.
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void resetProgress() {
		// The seek bar is looked up again when onStop dropped it.
		if (progressBar == null) {
			progressBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (progressBar != null) {
			progressBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void refreshPlaybackUi() {
		// The seek bar is looked up again on each call and gets a new change listener. Without the
		// seek bar in the layout, nothing below runs.
		progressBar = (SeekBar)findViewById(R.id.seekbar);
		if (progressBar != null) {
			int position = 0;
			// With this playlist in the service, the bar is enabled and filled from it when the
			// player is prepared; otherwise the whole control area shows the idle state.
			if (audioService != null && isPlayingThisPlaylist()) {
				progressBar.setEnabled(true);
				if (audioService.isPrepared()) {
					progressBar.setMax(audioService.getDuration());
					// The title is reloaded when the view was dropped, no text is stored, or the
					// no_track placeholder is showing, so a title set by a broadcast is not
					// overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}

					String timeText = null;
					position = audioService.getCurrentPosition();
					// A position of -1 shows 0:00; a duration of -1 likewise shows 0:00 as the
					// total.
					if (position != -1) {
						progressBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						progressBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTime(timeText);

					int duration = audioService.getDuration();
					timeText = "0:00";
					if (duration != -1) {
						timeText = TimeFormatter.format(duration);
					}
					setTotalTime(timeText);

					// While playing, progressUpdater is scheduled for one second later and keeps
					// rescheduling itself.
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}

				} else {
					progressBar.setProgress(0);
				}
				// A user drag seeks the service only if this playlist is still the one playing,
				// but always updates the time label.
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Changes made by code, such as setProgress, have fromUser false and do
						// not seek.
						if (fromUser &&	audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});

				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			} else {
				// Idle state: disabled bar at 0, play button, 0:00 times, no_track title, no
				// blinking, and rows redrawn.
				progressBar.setEnabled(false);
				progressBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				hideProgressIndicator();
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setTrackTitle(String trackTitle) {
		// Stored before the view lookup, so the title is saved across recreation even when the
		// view is missing.
		statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void hideProgressIndicator() {
		// Only acts once the time view has been found; it then stops blinking and leaves the time
		// visible.
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Repeat items need a playlist. Shuffle items leave handled false, so they also reach the
		// superclass.
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			// Shuffle changes are applied without a toast, since no message is passed.
			case R.id.shuffle_mode_off:
				{
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(mode, null);
				}
				break;
			case R.id.shuffle_mode_on:
				{
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(mode, null);
				}
				break;
			// Saves the scroll position, then expands the playlist again from its sources and
			// shows the spinner.
			case R.id.refresh:
				{
					saveListPosition();
					startPlaylistExpand();
					eventName();
					getActivityTitleForAnalytics();
				}
				handled = true;
				break;
			// Only shows the no_current_track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				{
					// With a prepared service, shares its now-playing text, unless it is the
					// no_track string, plus the current item's shareable uri. Otherwise it
					// describes the playlist's current track. Empty text falls back to the app
					// name.
					String sharedText = "";
					if (audioService != null && audioService.isPrepared()) {
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
							sharedText = getString(R.string.listening_to, title);
						}
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null && nowPlaying.hasShareableUri()) {
							if (sharedText.length() > 0) {
								sharedText += " ";
							}
							sharedText += nowPlaying.uri;
						}
					} else {
						// A current index of -1 means no track is selected, and nothing is
						// described.
						if (playlist != null) {
							int playingIndex = playlist.getCurrentIndex();
							if (playingIndex != -1) {
								sharedText = describeTrack(playlist.getCurrentItem());
							}
						}
					}
					// Example: no service and no current track leaves "", which becomes
					// listening_to with the app name.
					if (sharedText.length() == 0) {
						sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
					}
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, sharedText);
					startActivity(intent);
				}
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is allowed, the share item always shows as an action with the share icon;
		// otherwise it is removed from the menu.
		if (allowShareAction) {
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
		// The refresh item is kept only for expandable playlists, and a spinner requested earlier
		// is shown once the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The superclass overload receives the inflater and the flag false.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int id;
		MenuItem item;
		SubMenu subMenu;

		// The submenu items for the current shuffle and repeat modes are checked on every menu
		// display.
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				id = R.id.shuffle_mode_on;
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				// OFF, and any mode not listed, checks the off item.
				id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// Ads

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner into the content ad layout again after a delayed ad load.
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onClick(View view) {
		// Dispatches by view id. Play and pause act only with a service. Previous and next move
		// the service when this playlist is playing, and otherwise move only the local index.
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		// Play hands this playlist to the service and starts at its current index, or 0 with no
		// playlist.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
				startService(intent);

				eventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Without playback of this playlist, previous and next only move the playlist's
				// current index and redraw rows.
				playlist.previous();
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with the
			// new state.
			if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
			// toast; other modes stay as they are.
			Playlist.RepeatMode mode = currentRepeatMode();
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

	private Runnable progressUpdater = new Runnable() {
		// Runs on the main thread through the seek bar's queue and updates bar and time once per
		// second while the service plays. It stops when playback stops or the bar reference is
		// dropped in onStop.
		@Override
		public void run() {
			if (audioService != null) {
				int position = 0;
				if (progressBar != null) {
					position = audioService.getCurrentPosition();
					// -1 from the service is passed to the bar and shown as 0:00.
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						progressBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// Reschedules only while playing, so a pause or stop ends the loop after one
					// more tick.
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}

				}
			}
		}
	};

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Applied in order to the service, the playlist, the indicator and the REPEAT_MODE
		// preference; currentRepeatMode reads that preference first.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		// Menu callers pass null and get no toast; the indicator button passes a message.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Choosing SHUFFLE also shuffles the activity's playlist at once.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		// The service's playlist is set separately, since it may be a different object.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's list is shuffled only when it is not the activity's own instance, so a
			// shared list is not shuffled twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Playlist

	private void savePlaylist() {
		// Saves through the manager service: the static playlist is set before startService so
		// SAVE writes the current list to the JSON file.
		Intent saveIntent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599571036_332f748413.PlaylistManager.action.SAVE", null, this, Audioplayer_1599571036_332f748413_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audioplayer_1599571036_332f748413_playlist.json");
		Audioplayer_1599571036_332f748413_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent receivedIntent) {
		}
	}

	/**
	 * Runs in the background and reconciles each cache entry of the playlist with the network, the
	 * files on disk and the service's playback. It returns whether any entry changed so
	 * onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * The activity whose playlist and services are read; every access in doInBackground goes
		 * through this field.
		 */
		Audioplayer_1599571036_332f748413 activity;

		@Override
		protected final Object doInBackground(Object[] parameters) {
			// The activity's playlist must be present and the cache service bound; otherwise
			// nothing changes and false is returned.
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				// cacheAllowed gates the cached flag on network availability; downloadAllowed
				// gates starting queued downloads.
				boolean cacheAllowed = NetworkState.isAvailable();
				boolean downloadAllowed = NetworkState.canDownload();
				if (activity.audioService != null) {
					// With the service playing this playlist, the current item is compared by
					// sameAs; on another playlist, AudioItem.none() stands in, and the final block
					// needs allTargetsUnchanged anyway.
					boolean allTargetsUnchanged = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem playingItem = allTargetsUnchanged ? activity.audioService.getCurrentItem() : AudioItem.none();
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isPlayingItem = item.sameAs(playingItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A cached entry loses its flag when the network is unavailable or
								// its file is gone. An unflagged DOWNLOADED entry is flagged when
								// its file is present and the network allows it; otherwise it
								// drops to NONE.
								if (cacheItem.cached) {
									if (!(cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Example: DOWNLOADED with the file on disk and the network up
									// gives cached true; with the file missing the state becomes
									// NONE. Both count as a change.
									if (cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// A QUEUED entry starts downloading only when downloads are
								// allowed and the item is downloadable and not a live stream.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!allTargetsUnchanged || !isPlayingItem)) {
									// PLAYING or STREAMING marks on a track that is not the one
									// now played are reset to STOPPED.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The item now played is marked STREAMING or PLAYING while the service
							// plays, and PAUSED while paused; in any other state the loop moves on
							// without a mark.
							if (allTargetsUnchanged && isPlayingItem) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// Neither playing nor paused, so this item keeps its cache
									// state.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service there is no playback to mirror, so only the cached flag
					// and DOWNLOADED state are reconciled as above.
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A valid cached entry is skipped; an invalid one loses its flag
								// and counts as a change.
								if (cacheItem.cached) {
									if (cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									// Unflagged entries other than DOWNLOADED are skipped;
									// DOWNLOADED ones become flagged or NONE, as in the service
									// branch.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The boolean is boxed into the Object result that onPostExecute casts back.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The cast matches the Boolean returned by doInBackground.
			Boolean changed = (Boolean)result;
			// Rows are redrawn only when the task was not cancelled, something changed and the
			// list view still exists.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
