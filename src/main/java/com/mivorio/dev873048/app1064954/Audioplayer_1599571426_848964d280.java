/*
 * Runs an audio playlist screen: it builds a Playlist from resource arrays, or loads and expands
 * one through the playlist manager service, shows it in a RecyclerView, and turns the playback
 * controls into intents sent to AudioService. Playback state comes back by local broadcasts to
 * AudioServiceReceiver, which keeps the seek bar, times, title and play/pause buttons current,
 * while PlaylistManagerReceiver swaps in loaded or expanded playlists and pushes them to the
 * service. The activity and service can share one Playlist object, and many paths act only when
 * isCurrentPlaylistPlaying finds that the service holds a matching playlist. Shuffle and repeat
 * modes are stored in shared preferences. Context-menu items set system sounds, share tracks,
 * fetch track info into dialogs 3 and 2, and drive the download cache.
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

/**
 * The two TrackListAdapter listener interfaces route a tapped row to onTrackSelected and a
 * long-pressed row to onCreateTrackContextMenu, each passing the row's playlist position.
 */
public class Audioplayer_1599571426_848964d280 extends MivorioActivity implements View.OnClickListener,
		TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
	private static boolean startupFlag = true;
	/**
	 * Static, so every instance of this activity uses the same helper; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	// UI references.
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private String statusText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// All fields for playlist management and binding to the AudioService
	private Playlist playlist;
	/**
	 * Reloaded from PodcastPreferences on every onStart, so a change in preferences takes effect
	 * the next time the screen becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getAppId, and the share paths pass
	 * it to AppInfo.getAppName for the fallback share text.
	 */
	int themeIndex = -1;

	// Caching fields
	private CacheBinding cacheSession;
	private CacheSyncTask cacheTask;

	// Request codes
	private int permissionRequestCode = -1;
	/**
	 * Together with permissionRequestCode, this carries a pending "set as sound" request across
	 * the write-settings screen and the storage permission prompt. The code is the sound type (1
	 * ringtone, 2 notification, 3 alarm) and this is the track position; -1 in either means
	 * nothing is pending, and every exit path resets both to -1.
	 */
	private int pendingTrackIndex = -1;

	// Toasts
	private Toast toast = null;

	// Theme colors
	private int primaryColor = -536870913;
	/**
	 * Set only by onToolbarSwatchReady, and only when the swatch it receives is not -1.
	 */
	private int swatchColor;
	private int accentColor = -536870913;

	// Audio service
	private boolean serviceBound = false;
	/**
	 * Set before bindService is called so a second onStart does not bind again before
	 * onServiceConnected runs; onStop unbinds when either this or serviceBound is set, because the
	 * bind call was made even if the connection has not arrived yet.
	 */
	private boolean bindingInProgress = false;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	// Settings
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// Helpers
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	// Blinks the current time view while playback is paused
	private boolean titleBlinkVisible = false;
	/**
	 * Each tick flips currentTimeView between visible and invisible. Because titleBlinkVisible
	 * starts false, the first tick hides the view and sets the flag to true, the next shows it
	 * again. It is started when the service reports Paused and stopped by resetTitleBlink, which
	 * also forces the view back to visible so the time is not left hidden.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	// Handler stuff
	private final Handler handler = new Handler();
	/**
	 * Polls the service once a second while it plays: it writes the current position to the seek
	 * bar and time text, then reposts itself only if isPlaying is still true, so the loop ends by
	 * itself when playback stops. It also returns early once onStop has cleared seekBar or
	 * audioService is gone. A position of -1 goes to the bar unchanged and the text shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;

			if (seekBar == null) return;

			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	// Track metadata
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	View trackInfoView;

	/**
	 * The item whose info is being fetched while progress dialog 3 is showing; it is saved as
	 * "GettingTrackInfo", and onCreate treats a restored value as a fetch already in progress.
	 * trackInfoTask holds the running task so the dialog's cancel listener and onDestroy can stop
	 * it.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose station-info request failed. isNewBadHtml returns false
	 * for that URI, so dialog 3 shows empty station info without another request; a successful
	 * request sets it to "" so the next failure is recorded afresh.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	// Modes and fields for saving state
	private boolean playlistExpandable;
	private boolean pendingRefresh;
	private boolean retainingInstance;

	private int displayRotation = -1;

	// Context menu
	static final int CONTEXT_MENU_GROUP_GET_ITEM_INFO = 6;

	// Playlist management
	private int autoPlayTrack = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu keeps the refresh item. If a refresh starts before then,
	 * startRefreshAnimation only sets startProgressWhenReady, and onCreateOptionsMenu starts the
	 * spinner once the item exists.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; set when the playlist is expandable and
	 * restored from the saved bundle.
	 */
	private boolean needRefresh;


	/**
	 * On connect, the activity takes the AudioService out of the binder, redraws the player
	 * controls, and reconciles playlists. If the service has no playlist or an empty one, it is
	 * given the activity's list. If the two match, the activity adopts the service's instance so
	 * both refer to one object and the adapter shows it. Otherwise both keep their own lists and
	 * the service carries on with its list.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = ((AudioService) binder.serviceRef.get());
			serviceBound = true;

			updatePlaybackUi();

			// A service that is already paused on this playlist resumes the blinking time display,
			// as a Paused broadcast would.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// No playlist in service; save the activity's playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumeOnStart(false);
				} else if (playlist.matches(servicePlaylist)) {
					// Playlists match; save the service's playlist
					playlist = servicePlaylist;

					audioService.startPosition = 0;
					audioService.setResumeOnStart(false);

					TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit auto-play track takes priority over pendingRefresh, which starts at
				// track 0; both are cleared here so refreshAdapter does not start playback a
				// second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			// Icons are updated even when no playlist is set, using the modes from preferences or
			// their fallbacks.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			serviceBound = false;
		}
	};

	/**
	 * When connected, the cache service is pointed at "audio_cache.dat" and then merges this
	 * activity's own cache file into it; setCurrentFile is called first.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audioplayer_1599571426_848964d280_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// cacheSession is cleared along with the flag so nothing keeps using a session from
			// the lost connection.
			cacheBound = false;
			cacheSession = null;
		}
	};

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1599571426_848964d280_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Delegates to the shared static helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Builds the screen in this order: inflate the controls stub, wire the buttons, set up the
	 * list, restore saved dialog and status state, read the auto-play extra, then either start
	 * loading the playlist through the manager or build it directly, and finally apply theme
	 * colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audioplayer_1599571426_848964d280_activity_title);

		// The music controls live in a ViewStub; inflating it with NO_ID keeps the inflated
		// layout's own id, and the stub is hidden if nothing was inflated.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View pcView = controlsStub.inflate();
			if (pcView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up lazily here and again in updatePlayPauseVisibility, so either
		// place can be reached first.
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

		// Add click listeners for the player controls
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Set up the playlist view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = AppInfo.getAppId(this);
		}

		// Set when the bundle holds an item whose info was being fetched; together with
		// showingTrackInfo it decides the playlist load age below.
		boolean alreadyGettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				alreadyGettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The last title shown is put back at once so the screen does not flash an empty title
			// before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Read only on a fresh launch, so a rotation does not replay the auto-play request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingRefresh = false;
		// Manager idle: an expandable playlist is loaded with a max age of 86400000 ms, or with 0
		// while the info dialog is open or being fetched; a plain playlist is built directly from
		// the four resource arrays with the stored shuffle and repeat modes.
		if (!Audioplayer_1599571426_848964d280_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1599571426_848964d280_track_types, R.array.Audioplayer_1599571426_848964d280_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist(!showingTrackInfo && !alreadyGettingTrackInfo ? 86400000 : 0);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audioplayer_1599571426_848964d280/playlist_23";
				Playlist.PlaylistExpander tracks = expander.loadTracks(this, R.array.Audioplayer_1599571426_848964d280_track_files,
						R.array.Audioplayer_1599571426_848964d280_track_titles,
						R.array.Audioplayer_1599571426_848964d280_track_descriptions,
						R.array.Audioplayer_1599571426_848964d280_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.className = getClass().getName();
				playlist = tracks.build();
				refreshAdapter();
			}

		} else {
			// Manager already busy: the flags are computed only on a fresh start, since a restored
			// bundle already carries them, and the spinner is shown if the manager is expanding.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1599571426_848964d280_track_types,
						R.array.Audioplayer_1599571426_848964d280_track_files);
			}
			if (Audioplayer_1599571426_848964d280_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout) );

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColor read the icon color from the toolbar theme;
		// onToolbarSwatchReady repeats this later with the swatch's text color.
		applyThemeColor(-1);
	}



	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The list scroll position and the playlist's player state and current track are written to
	 * this activity's preferences each time it pauses.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Cancels any running info fetch and stops the blinker; unbinding and unregistering happen
	 * earlier in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingInfoItem = null;
		titleBlinker.stop();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields each time it is shown; dialog 3, the progress
	 * dialog, starts the fetch whose callback later removes it and shows dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or missing title is shown as the track_has_no_title string
						// instead of a blank line.
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Artist, album, year, station info and description share one pattern:
					// heading, divider line and text are all visible when the value is non-empty
					// and all GONE otherwise, so an empty row leaves no gap.
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// restore the saved scroll position once the view has been laid out
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
				}
			}
			break;
			// The fetch starts when the progress dialog is prepared, so it runs for each
			// showDialog(3) call. Live streams get station info, assets are read from their file
			// descriptor, and other items are read from their URI.
			case 3: {
				final AudioItem item = pendingInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A URI equal to lastBadHtml, or a null URI, skips the network request and
						// shows the dialog with empty station info.
						if (!isNewBadHtml(item.uri)) {
							showTrackInfo(item, ShoutcastInfo.empty());
							return;
						}
						pendingInfoItem = item;
						// Both outcomes end in showTrackInfo; success clears lastBadHtml and an
						// error stores this URI so the next request for it is skipped.
						final Downloader.ResultListener callback = new Downloader.ResultListener() {
							@Override
							public void onResult(ShoutcastInfo info) {
								// Station info came back, so the stream is not marked.
								lastBadHtml = "";
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String html, int code) {
								lastBadHtml = item.uri;
								showTrackInfo(item, ShoutcastInfo.empty());
							}
						};
						final RemoteInfoTask trackTask = new RemoteInfoTask(callback);
						trackInfoTask = trackTask;
						trackTask.execute(item.uri);
					} else {
						pendingInfoItem = item;
						// Shared by the asset and remote tasks. A null result is replaced by an
						// empty TrackInfo, so a file without tags still opens the dialog.
						final TrackInfoListener callback = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo metadata) {
								if (metadata == null) {
									metadata = new TrackInfo(); // unreadable: a file without tags
								}
								pendingInfoItem = null;
								trackInfoTask = null;

								// Missing artist, album and year become empty strings so their
								// rows are hidden. The title falls back from the tag to the
								// playlist title.
								String artist = metadata.artist;
								if (artist == null) artist = "";

								String trackTitle = metadata.title;
								if (trackTitle == null) {
									trackTitle = item.title;
								}

								String album = metadata.album;
								if (album == null) album = "";

								String year = metadata.year;
								if (year == null) year = "";

								if (handler != null) {
									final String displayTitle = trackTitle;
									final String displayArtist = artist;
									final String displayAlbum = album;
									final String displayYear = year;

									// The dialog swap is posted to the Handler created on the
									// activity's thread, so removeDialog and showDialog run there
									// whatever thread delivered the callback.
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											trackInfoScrollY = 0;
											trackInfoTitle = displayTitle;
											trackInfoArtist = displayArtist;
											trackInfoAlbum = displayAlbum;
											trackInfoYear = displayYear;
											trackInfoShoutcast = "";
											trackInfoDescription = "";
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};

						if (item.isAsset()) {
							final AssetInfoTask trackTask = new AssetInfoTask(callback);
							trackInfoTask = trackTask;
							try {
								String fromUri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// The asset path joins the playlist folder and the item URI:
								// folder "audio" and URI "a.mp3" give "audio/a.mp3", while a null
								// or empty folder uses the URI unchanged.
								String path = (folder == null || "".equals(folder)) ? fromUri : (folder + "/" + fromUri);
								AssetFileDescriptor afd = getAssets().openFd(path);
								trackTask.execute(afd);
							} catch (IOException e) {
								// When the asset cannot be opened, the dialog still opens, showing
								// only the playlist title and empty rows.
								e.printStackTrace();

								trackInfoTask = null;
								pendingInfoItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											trackInfoTitle = item.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = "";
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						} else {
							// Items that are neither live streams nor assets have their tags read
							// from the URI by a RemoteMetadataTask.
							final RemoteMetadataTask trackTask = new RemoteMetadataTask(callback);
							trackInfoTask = trackTask;
							trackTask.execute(item.uri);
						}
					}
				} else if (handler != null) {
					// With no pending item there is nothing to fetch, so the progress dialog is
					// simply removed.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
			default:
				break;
		}
	}

	/**
	 * Dialog 3 is an indeterminate progress dialog for the fetch; dialog 2 is the info view,
	 * inflated once and kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach
	 * its child views.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running task and forgets the pending item; the dialog is
				// removed only when a task was running.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
			}
			break;
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							// OK and cancel both clear showingTrackInfo, so the saved bundle no
							// longer asks for the dialog after the user closed it.
							@Override
							public void onClick(DialogInterface dialogInterface, int button) {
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
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * A swatch of -1 leaves the controls background as it is; the text color is passed on as the
	 * icon color, and -1 makes applyThemeColor fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		if (swatch != -1) {
			this.swatchColor = swatch;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColor(textColor);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Binds to AudioService unless already bound or binding, then registers the three local
	 * receivers. Each receiver is created only while its field is null, and onStop unregisters it
	 * and nulls the field, so every start registers exactly one of each.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev873048.app1064954.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev873048.app1064954.Audioplayer_1599571426_848964d280.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571426_848964d280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571426_848964d280.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571426_848964d280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571426_848964d280.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Called here as well as on connect so the controls are reset to the idle state while the
		// service is still connecting.
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds, and unregisters all receivers. Clearing seekBar ends the progress loop
	 * and makes updatePlaybackUi look the view up again; clearing titleView forces the title to be
	 * rewritten from the service next time.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audioplayer_1599571426_848964d280_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistState();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindingInProgress) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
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
		this.seekBar = null;
		stopRefreshAnimation();

	}

	/**
	 * The info dialog's scroll offset is read from the live ScrollView, so a rotation brings the
	 * description back to the same place; the other fields are saved as they stand.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);

		// Track whose info is still being fetched
		if (pendingInfoItem != null) {
			savedState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}

		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);

		savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedState.putBoolean("NeedRefreshAction", needRefresh);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	/**
	 * Marks that the activity is being kept across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * For expandable playlists only: the ad is refreshed and the manager's status decides the next
	 * step, expanding again after EXPANDED or reloading with a one-day max age after SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audioplayer_1599571426_848964d280_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the activity's playlist to the service and starts it at the playlist's
			// current index, or 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, previous and next are sent to it;
				// otherwise only the activity's own cursor moves and the list is redrawn, without
				// starting playback.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF to ONE_TRACK
				// to ALL_TRACKS and back to OFF, each with a toast naming the new mode.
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
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes. Any shuffle mode other than
	 * SEQUENTIAL checks the "on" entry, and the repeat id defaults to off before the switch.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int modeId = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						modeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = subMenu.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is pinned to the action bar with its icon when enabled and removed otherwise.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				//noinspection ConstantConditions
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only when the playlist can be refreshed, and a spinner request
		// that came in before the menu existed is started now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The three-argument overload on the base activity finishes building the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;
			// Repeat entries take effect only when a playlist exists; with no playlist the item is
			// passed on to the base class.
			case R.id.repeat_mode_off: {
				handled = playlist != null;
				if (handled) {
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
				}
			}
			break;
			case R.id.repeat_mode_single: {
				handled = playlist != null;
				if (handled) {
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
				}
			}
			break;
			case R.id.repeat_mode_all: {
				handled = playlist != null;
				if (handled) {
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
				}
			}
			break;
			// Shuffle entries change the mode but report the item as unhandled, so the base class
			// also receives it.
			case R.id.shuffle_mode_on: {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
			}
			break;
			case R.id.shuffle_mode_off: {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
			}
			break;
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
			}
			break;
			// Share text is built, in order of preference, from the service's now-playing text
			// plus a shareable URI, then from the activity's current item, and finally from
			// listening_to with the app name when both give nothing.
			case R.id.share: {
				String text = "";
				if (audioService != null && (audioService.isPrepared())) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title; only real now-playing
					// text is wrapped in listening_to.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);

				handled = true;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Negative positions, which adapters report for rows no longer bound, are ignored.
	 */
	@Override
	public void onTrackSelected(final int position) {
		if (position < 0) return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Every item is added with the row position as its item id and the action as its group id,
	 * which is how onContextItemSelected recovers both. Nothing is added for an invalid position.
	 */
	@Override
	public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_GET_ITEM_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with a cellular radio, matching the
			// check setAsSound makes again later.
			if (ringtoneEnabled && hasCellularRadio()) {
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// An item id of -1 is not a row position, so it goes to the base class.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		AudioItem trackItem;

		switch (item.getGroupId()) {
			case 1: {
				if (!ringtoneEnabled) {
					break;
				}
				// Sound entries (groups 1 to 3) need write-settings access first; with it, the
				// storage check runs next, and without it, the user is sent to the system settings
				// screen and the request resumes in onActivityResult.
				if (canWriteSettings()) {
					requestStorageAndSetRingtone(1, position);
				} else {
					requestWriteSettingsAndSet(1, position);
				}
			}
			break;
			case 2: {
				if (!notificationEnabled) {
					break;
				}
				if (canWriteSettings()) {
					requestStorageAndSetRingtone(2, position);
				} else {
					requestWriteSettingsAndSet(2, position);
				}
			}
			break;
			case 3: {
				if (!alarmEnabled) {
					break;
				}
				if (canWriteSettings()) {
					requestStorageAndSetRingtone(3, position);
				} else {
					requestWriteSettingsAndSet(3, position);
				}
			}
			break;
			case 4: {
				if (!shareEnabled) {
					break;
				}

				Intent shareIntent = null;
				if (playlist != null) {
					trackItem = playlist.getItem(position);
					if (trackItem != null) {
						String text = getNowPlayingText(trackItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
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
			// Showing dialog 3 starts the fetch in onPrepareDialog for the item stored here.
			case CONTEXT_MENU_GROUP_GET_ITEM_INFO: {
				if (playlist != null) {
					trackItem = playlist.getItem(position);
					if (trackItem != null) {
						pendingInfoItem = trackItem;
						showDialog(3);
					}
				}
			}
			break;
			// Groups 14 and 15 both start the chosen track.
			case 14:
			case 15: {
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
			// Pause (16) and stop (17) reach the service only when the chosen row is the current
			// track of the playlist the service holds; otherwise the selection does nothing.
			case 16: {
				boolean active = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (active) {
					audioService.startPosition = 0;
					audioService.setResumeOnStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			case 17: {
				boolean active = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (active) {
					audioService.startPosition = 0;
					audioService.setResumeOnStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			// Resets a track: the current track of the service's matching playlist is rewound to
			// 0, and the cached size is reset to 0 when the cache service is bound. The list is
			// redrawn only if one of these happened.
			case 18: {
				// If we're on the currently playing track, reset the player
				boolean listChanged = false;
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setResumeOnStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getItemUri(position), 0);
						}
						listChanged = true;
					} else {
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getItemUri(position), 0);
							listChanged = true;
						}
					}

					if (listChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			// Cache deletion goes through a service intent when the cache service is not bound,
			// and directly through it when it is.
			case 19: {
				if (playlist != null) {
					trackItem = playlist.getItem(position);
					if (trackItem != null) {
						if (cacheService == null) {
							Intent intent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", trackItem.uri);
							startService(intent);
						} else {
							cacheService.deleteItem(trackItem.uri);
						}
					}
				}
			}
			break;
			// Download-and-play for downloadable, non-live items. A PLAY PendingIntent is built
			// with the track index, playlist id, manager prefix, title and a playlist-load
			// PendingIntent, and the cache service fires it after the download.
			case 11: {
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem != null &&
							currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
						// Each PendingIntent gets its own code from RequestCodes.next(), so the
						// play and load intents do not replace each other or earlier requests.
						int requestCode = RequestCodes.next();
						String title = currentItem.title;
						Intent playIntent = new Intent("com.mivorio.dev873048.app1064954.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_MANAGER_PREFIX",
								Audioplayer_1599571426_848964d280_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TITLE", title);
						}
						Intent loadIntent = Audioplayer_1599571426_848964d280_PlaylistManager.createLoadIntent(this,
								"Audioplayer_1599571426_848964d280_playlist.json");
						playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent positiveResult = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (positiveResult != null) {
							// Without a bound cache service the download request, with its
							// autoplay intent, is sent as a service intent; otherwise it is passed
							// straight to the bound service.
							if (cacheService == null) {
								Intent intent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", currentItem.uri);
								intent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY_INTENT", positiveResult);
								startService(intent);
							} else {
								cacheService.download(currentItem.uri, false, true, positiveResult);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
			// Download only: the same filter as above, but no autoplay intent is built.
			case 12: {
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem != null &&
							currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
						if (cacheService == null) {
							Intent intent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", currentItem.uri);
							intent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.downloadFile(currentItem.uri);
						}
					}
				}
			}
			break;
			// Cancelling a download needs the bound cache service; without it the selection does
			// nothing.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem != null) {
						cacheService.cancelDownload(currentItem.uri);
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
	 * Records the pending sound request and asks the user to grant write-settings access. OK opens
	 * the system screen for this package with request code 50; Cancel, back or any other button
	 * clears the pending request.
	 */
	private void requestWriteSettingsAndSet(int requestCode, int index) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev873048.app1064954"));
								startActivityForResult(intent, 50);
							}
							break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * One listener serves both buttons, telling them apart by the button value it receives; the
	 * cancel listener covers back and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Request 50 returns from the write-settings screen. Access is checked again, and if it is now
	 * granted the pending request continues with the storage step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// we have Settings.WRITE_SETTINGS permission; now check file storage permission
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					requestStorageAndSetRingtone(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before API 23 (M) write-settings access is part of the install-time grant, so this is always
	 * true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * The permission request code is the sound type itself (1, 2 or 3), which lets
	 * onRequestPermissionsResult choose the sound type from the code alone. With storage already
	 * granted, the sound is set at once and the pending state is cleared.
	 */
	private void requestStorageAndSetRingtone(final int requestCode, final int index) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, a confirm dialog explains the need first and
			// only OK triggers the request; otherwise the system prompt is shown directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audioplayer_1599571426_848964d280.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Codes 1 to 3 set the matching sound for pendingTrackIndex when the first result is granted.
	 * The pending state is cleared on every result, granted, denied or passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The view is looked up on first use and cached; onStop does not clear this one.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * One Toast is reused, so quick successive messages replace the text instead of queueing; null
	 * or empty messages are ignored.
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
	 * Resolves primaryColor, from the toolbar theme's icon color when given -1 or from the
	 * argument otherwise, then derives accentColor from it. Play, pause, previous, next, title and
	 * both times use primaryColor; shuffle and repeat use accentColor.
	 */
	private void applyThemeColor(int parentColor) {
		if (parentColor == -1) {
			int toolbarStyleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			// With -1 and no toolbar theme attribute, primaryColor keeps its previous value.
			if (toolbarStyleId != 0) {
				primaryColor = ThemeUtils.getIconColor(ThemeUtils.resolveStyle(this, toolbarStyleId));
			}
		} else {
			primaryColor = parentColor;
		}
		// accentColor equals primaryColor unless the toolbar theme supplies a secondary icon
		// color.
		accentColor = primaryColor;

		int toolbarStyleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarStyleId != 0) {
			accentColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.resolveStyle(this, toolbarStyleId), primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
	 * any other value; callers pass only these three.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int labelResId = -1;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				labelResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				labelResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelResId = R.string.alarm_sound;
				break;
		}
		if (labelResId != -1) {
			return getString(labelResId);
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	/**
	 * Moves the activity's cursor to the index, then starts the service on that index only when
	 * the adapter has an item there and the service is connected; otherwise only the cursor
	 * changes.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumeOnStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleView makes the next updatePlaybackUi rewrite the title from the
			// service, since it rewrites the title when no title view is cached.
			titleView = null;
			// The play intent is reused for binding when the connection was lost, so
			// onServiceConnected will redraw the controls.
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * a cellular radio for ringtones. Each failure shows its own toast; success starts
	 * SetRingtoneService with the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * True for any non-null path that differs from the last failed URI; a null path counts as
	 * already failed.
	 */
	private boolean isNewBadHtml(String path) {
		if (path != null && !path.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the task state right away, then on the activity's thread swaps the progress dialog
	 * for the info dialog. Artist, album and year are cleared, and the item's own description
	 * fills the description row.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String description;

					// The result is compared by reference with ShoutcastInfo.empty(), so only a
					// returned info object fills the station rows.
					if (info != null && (info != ShoutcastInfo.empty())) {
						String newLine = System.getProperty("line.separator");
						// A non-empty stream title goes under the item title after a blank line,
						// for example the item title, an empty line, then the current stream
						// title.
						trackInfoTitle = (info.getStreamTitle().length() > 0 ? (item.title + newLine + newLine + info.getStreamTitle()) : item.title);
						// Status shows online for any non-zero status, followed by lines for
						// current and unique listeners, peak listeners, maximum listeners and
						// bitrate.
						description = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						description += newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						description += newLine + getString(R.string.metadata_peak_listeners, info.peakListeners);
						description += newLine + getString(R.string.metadata_max_listeners, info.maxListeners);
						description += newLine + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						description = "";
					}

					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the saved bundle and later title
	 * checks see the latest text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * The pause button shows only when the service is playing this playlist; exactly one of the
	 * two buttons is visible after each call.
	 */
	private void updatePlayPauseVisibility(boolean playing) {
		boolean showPause = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Asks the manager service to load the JSON playlist file if it is no older than maxAge
	 * milliseconds; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599571426_848964d280.PlaylistManager.action.LOAD", null, this, Audioplayer_1599571426_848964d280_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audioplayer_1599571426_848964d280_playlist.json");
		intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylistState() {
		Intent intent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599571426_848964d280.PlaylistManager.action.SAVE", null, this, Audioplayer_1599571426_848964d280_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audioplayer_1599571426_848964d280_playlist.json");
		// The playlist is handed over through the manager's static slot before the service starts,
		// because the intent carries only the file name.
		Audioplayer_1599571426_848964d280_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Starts an expansion from the four track arrays into an empty seed playlist carrying the
	 * name, source and current modes, saving the result to the JSON file afterwards. The result
	 * arrives as PLAYLIST_EXPANDED, and the spinner runs until then or until an ERROR_EXPANDING
	 * status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599571426_848964d280.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1599571426_848964d280_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audioplayer_1599571426_848964d280/playlist_23";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audioplayer_1599571426_848964d280_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1599571426_848964d280_track_files);
		intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1599571426_848964d280_track_titles);
		intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1599571426_848964d280_track_descriptions);
		intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1599571426_848964d280_track_types);
		intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audioplayer_1599571426_848964d280_playlist.json");
		intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void updatePlaybackUi() {
		// The seek bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Active branch: the service holds this playlist. When the player is prepared it fills
			// the bar range, title, position and duration; when not, it only zeroes the bar.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				boolean playbackPrepared = audioService.isPrepared();
				if (playbackPrepared) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached, no text is stored, or the
					// no_track placeholder is shown, so an error or stream title already on screen
					// is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

					position = audioService.getDuration();
					String durationText = "0:00";
					if (position != -1) {
						durationText = TimeFormatter.format(position);
					}
					setTotalTime(durationText);

					// Starts the once-a-second progress loop, which stops itself when playback
					// ends.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						// Only user drags matter: a drag seeks the service while it still holds
						// this playlist, and the time text follows the thumb during the drag.
						if (fromTouch && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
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

                updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
                updatePlayPauseVisibility( false );
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stops blinking and forces the time view visible, so a tick that had hidden it does not leave
	 * it hidden; it does nothing until the time view has been looked up.
	 */
	private void resetTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * SEQUENTIAL sets the plain shuffle icon in accentColor; SHUFFLE keeps the current drawable
	 * and tints it primaryColor; any other mode falls back to the plain icon in accent.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		int id = R.id.indicator_shuffle;
		ImageButton imageButton = (ImageButton) findViewById(id);
		if (imageButton != null) {
			int color = accentColor;
			switch (mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's list and the service's list, reshuffling on SHUFFLE, then
	 * updates the icon and stores the mode under "PLAYLIST_MODE". Menu entries pass a null
	 * description, so only the button shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String description) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// When both sides share one Playlist instance it is shuffled once above, not
				// twice.
				if (playlist == null || !servicePlaylist.isSameInstance(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);
		SharedPreferences settings = getSettings();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so loadShuffleMode sees the new value at once.
				editor.commit();
			}
		}

		if (description != null && description.length() > 0) {
			showToast(description);
		}
	}

	/**
	 * OFF shows the plain repeat icon in accentColor, ONE_TRACK the repeat-one icon, and
	 * ALL_TRACKS the plain icon; both repeat modes end tinted with primaryColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		int id = R.id.indicator_repeat;
		ImageView imageView = (ImageView) findViewById(id);
		if (imageView != null) {
			int color = accentColor;
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is told first, then the activity's list, the icon and "REPEAT_MODE" in
	 * preferences, so all of them agree after the call.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String description) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences settings = getSettings();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (description != null && description.length() > 0) {
			showToast(description);
		}
	}

	/**
	 * Missing keys default to OFF here and SEQUENTIAL below. A stored string that is not a
	 * constant name makes valueOf throw IllegalArgumentException; null is returned only when no
	 * preferences object is available.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences settings = getSettings();
		return settings != null ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences settings = getSettings();
		return settings != null ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Stored preferences take precedence; the playlist, then the service, then OFF are used only
	 * when loading returned null. getShuffleMode follows the same order.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode saved = loadRepeatMode();
		if (saved == null) {
			if (playlist != null) {
				saved = playlist.repeatMode;
			} else if (audioService != null) {
				saved = audioService.getRepeatMode();
			} else {
				saved = Playlist.RepeatMode.OFF;
			}
		}
		return saved;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode saved = loadShuffleMode();
		if (saved == null) {
			if (playlist != null) {
				saved = playlist.shuffleMode;
			} else if (audioService != null) {
				saved = audioService.getShuffleMode();
			} else {
				saved = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return saved;
	}

	/**
	 * Creates the adapter on first use or gives the existing one the new playlist, restores the
	 * scroll position, then handles a pending auto-play or refresh request.
	 */
	private void refreshAdapter() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1599571426_848964d280);
			recyclerView.setAdapter(adapter);
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			boolean currentlyPlaying = false;
			// A stopped service plays the requested track; a paused one plays it only if it holds
			// a different list; a playing service is left alone. Either way the auto-play index is
			// used up here.
			if (autoPlayTrack >= 0) {
				currentlyPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(autoPlayTrack);
				} else if (audioService.isPaused()) {
					if (!currentlyPlaying) {
						playTrack(autoPlayTrack);
					}
				}
				autoPlayTrack = -1;
			} else if (pendingRefresh) {
				// The same rules apply to a pending refresh, which always starts at track 0.
				currentlyPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(0);
				} else if (audioService.isPaused()) {
					if (!currentlyPlaying) {
						playTrack(0);
					}
				}
			} else {
				// With nothing pending there is nothing to reset, so the method returns before
				// clearing pendingRefresh.
				return;
			}
			pendingRefresh = false;
		}
	}

	// Applies a loaded playlist to the service, keeping the service's current track when the playlists match
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();

				// If the service's list is not the activity's and does not match the new one, the
				// service keeps its own list untouched.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's current index is kept when it still points at the item the
					// service is on; otherwise the current item is searched for in the new list,
					// first as an item and then by its URI, and -1 results when neither search
					// finds it.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOf(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or any index out of range, leaves the new playlist's cursor
					// where it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state before it is installed.
				// With no service playlist at all, the new list is installed without any of these
				// steps.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Modes live in this named preferences file, while list scroll and player state go to the
	 * activity's own getPreferences file.
	 */
	private SharedPreferences getSettings() {
		return getSharedPreferences("com.mivorio.dev873048.app1064954.AudioActivity", 0);
	}

	/**
	 * Scrolls to the first fully visible row stored by saveListPosition, or to row 0 when nothing
	 * was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences settings = getPreferences(0);
		int pos = 0;
		if (settings != null) {
			pos = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is completely visible, for example in an empty list, and is stored
			// as 0.
			if (pos == -1) {
				pos = 0;
			}
			SharedPreferences settings = getPreferences(0);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					// The playlist's player state name and current index are stored alongside the
					// scroll position.
					if (playlist != null) {
						String stateAsString = playlist.playerState.name();
						editor.putString("playerState", stateAsString);
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist that matches the activity's, whether it is
	 * playing, paused or stopped; false without a service or playlist.
	 */
	private boolean isCurrentPlaylistPlaying() {

		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.matches(servicePlaylist)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Example: title "Song", album "Best", artist "Band", no year gives "Song (Best, Band)".
	 * Shareable items get a space and the URI added. Without a title only the URI is used. A
	 * non-empty result goes through the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String metatitle = item.title;
			if (metatitle != null && metatitle.length() > 0) {
				String album = item.album;
				String year = item.year;
				String artist = item.artist;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				// Album, year and artist are joined with ", " in that order inside one pair of
				// parentheses, and absent ones are skipped: with only year and artist the result
				// is "title (year, artist)".
				if (hasAlbum || hasYear || hasArtist) {
					metatitle += " (";
					if (hasAlbum) {
						metatitle += album;
						if (hasYear) {
							metatitle += ", " + year;
						}
						if (hasArtist) {
							metatitle += ", " + artist;
						}
					} else if (hasYear) {
						metatitle += year;
						if (hasArtist) {
							metatitle += ", " + artist;
						}
					} else if (hasArtist) {
						metatitle += artist;
					}
					metatitle += ")";
				}

				text = item.hasShareableUri() ? ((metatitle.length() > 0 ? metatitle + " " : metatitle) + item.uri) : metatitle;
			} else {
				// An item with no title is described by its URI alone, or by an empty string when
				// the URI is empty too.
				text = (item.uri != null && item.uri.length() > 0) ? item.uri : "";
			}
		}
		// Only non-empty text is wrapped in listening_to, so callers can test the length to decide
		// on their own fallback.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Only PHONE_TYPE_NONE, as on devices without telephony, counts as no radio; a missing
	 * TelephonyManager is treated as having one.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Lower-cases the type name and appends a suffix, giving "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Shows the progress layout on the refresh item, or defers the request through
	 * startProgressWhenReady until onCreateOptionsMenu finds the item.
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
	 * Clears the action view and any deferred request, so a menu rebuilt later does not start the
	 * spinner again.
	 */
	private void stopRefreshAnimation() {
	    if (refreshMenuItem != null) {
	        MenuItemCompat.setActionView(refreshMenuItem, (View) null);
	    }
	    startProgressWhenReady = false;
    }

    /**
     * The banner is loaded again into the same container once the base class reports a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles broadcasts from the player: state changes, position updates, now-playing text and
     * errors. All of them are ignored unless the service holds this activity's playlist, so
     * another screen's playback does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED".equals(action)) {
                String serviceState = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.STATE");
                intent.getIntExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(serviceState);

                switch (state) {
                    // Stopped resets bar, time, buttons and blinking, and blanks the title unless
                    // it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseVisibility( false );
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new title and the pause button before the player is
                    // ready, so the controls react at once.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility( true );
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
	                    setCurrentTime("0:00");
                        break;
                    // Playing redraws everything through updatePlaybackUi, which also restarts the
                    // progress loop, and stops any pause blinking.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseVisibility( true );
	                    resetTitleBlink();
                    }
                    break;
                    // Paused shows the play button and starts blinking the time.
                    case Paused: {
                        updatePlayPauseVisibility( false );
	                    if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                    break;
                }

                // The list is redrawn after every state change so row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates are applied only while the seek bar is cached; after onStop
                    // they are dropped.
                    int position = intent.getIntExtra("com.mivorio.dev873048.app1064954.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String toDisplay = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.NOW_PLAYING_TEXT");
                if (toDisplay == null || toDisplay.length() == 0) {
                    toDisplay = getString(R.string.no_track);
                } else if (audioService != null) {
                    // While the player is stopped, new text is blanked unless the title already
                    // shows no_track, matching the Stopped handling above.
                    if ((audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            toDisplay = "";
                        }
                    }
                }
                setTrackTitle(toDisplay);
            } else if ("com.mivorio.dev873048.app1064954.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message leaves it
                // unchanged.
                String toDisplay = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.ERROR_MESSAGE");
                if (toDisplay != null) {
	                setTrackTitle(toDisplay);
                }
            }
	    }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
	    }
    }

    /**
     * Reacts to the manager service: a loaded or expanded playlist replaces the activity's, a
     * missing saved playlist triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();

            if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571426_848964d280.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or one matching the old list, so the service is moved to the new list
                // afterwards.
                boolean sameQueue = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The user's current modes are read before the swap and copied onto the new
                // playlist, so a loaded file does not override them.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist repeatingNewPlaylist = Audioplayer_1599571426_848964d280_PlaylistManager.getCurrentPlaylist();
                if (repeatingNewPlaylist != null) {
                    playlist = repeatingNewPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved straight back through the manager with the modes
                    // just applied.
                    savePlaylistState();

                    if (sameQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

	                updatePlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571426_848964d280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays; the
                // PLAYLIST_EXPANDED branch below takes the result.
                expandPlaylist();
            } else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571426_848964d280.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same swap as a load, but without saving, since the expansion already saved, and
                // without the blink check; the spinner stops whether or not a playlist arrived.
                boolean sameQueue = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist repeatingNewPlaylist = Audioplayer_1599571426_848964d280_PlaylistManager.getCurrentPlaylist();
                if (repeatingNewPlaylist != null) {
                    playlist = repeatingNewPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sameQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571426_848964d280.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // The status string must name a PlaylistStatus constant or valueOf throws;
                    // only ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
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
     * Background pass that reconciles cache records with files on disk and with the player's
     * state, reading everything through its activity field. onPostExecute redraws the list only
     * when something changed and the task was not cancelled; a cancelled AsyncTask gets
     * onCancelled instead.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1599571426_848964d280 activity;

        @Override
        protected void onPostExecute(Object result) {
            boolean modified = (Boolean) result;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean modified = false;

            // Needs both a playlist and a bound cache service; the loop below runs only when the
            // player service is also connected, otherwise the later loop checks files only.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean wifiAllowed = NetworkState.isAvailable();
                boolean cellAllowed = NetworkState.canDownload();

                if (activity.audioService != null) {
                    boolean servicePlaylistMatches = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another list, items are compared with
                    // AudioItem.none(), and servicePlaylistMatches alone keeps the play-state
                    // marks below from running.
                    AudioItem servicePlaylistCurrentItem = servicePlaylistMatches ? activity.audioService.getCurrentItem() : AudioItem.none();

                    // isCancelled is checked before each track, so onStop's cancel(true) ends the
                    // pass between items and returns the changes made so far.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            return modified;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean matches = audioItem.sameAs(servicePlaylistCurrentItem);

                            // Only tracks with a cache record are reconciled; the play-state marks
                            // after this block are applied to any track.
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A record marked cached loses that mark unless
                                    // NetworkState.isAvailable() is true and its non-empty file
                                    // name resolves to an existing file.
                                    if (!(wifiAllowed && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists())) {
                                        modified = true;
                                        activity.cacheService.setItemFlag(uri, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record whose file exists under the same
                                    // conditions is marked cached; otherwise it goes back to NONE.
                                    // Both outcomes count as a change.
                                    if (wifiAllowed && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloadable, non-live items are started when
                                // NetworkState.canDownload() allows it; the state read here is the
                                // one from before any change above.
                                if (cellAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // service's current item of a matching playlist is set to
                                    // STOPPED.
                                    if (!servicePlaylistMatches || !matches) {
                                        modified = true;
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }

                            // The current item is marked STREAMING or PLAYING while the player
                            // runs, PAUSED while paused, and left as it is when stopped.
                            if (servicePlaylistMatches && matches) {
                                if (activity.audioService.isPlaying()) {
                                    modified = true;
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    modified = true;
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run, with the same rules as
                    // above.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(wifiAllowed && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists())) {
                                        modified = true;
                                        activity.cacheService.setItemFlag(uri, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiAllowed && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return modified;
        }
    }
}
