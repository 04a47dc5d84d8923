/*
 * An activity that lists one playlist's tracks under a bar of player controls, and drives playback
 * through a bound AudioService. Playlist data comes from the PlaylistManager service. The activity
 * starts it with LOAD, EXPAND or SAVE intents, and the answers arrive as local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist and hands to the audio service.
 * AudioServiceReceiver copies playback state into the seek bar, time labels, play/pause buttons
 * and blinking time, but only while the service's queue matches this playlist. Context menu
 * entries open a track info dialog, set ringtones after a write-settings and storage permission
 * flow, share tracks and manage cached downloads. onStart binds the service and registers
 * receivers; onStop unbinds them, unregisters them and saves.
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
import android.support.v4.content.LocalBroadcastManager;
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

public class Audioplayer_1599571215_62d0a9faf0 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener
{
	/**
	 * Analytics type string returned by getActivityTypeForAnalytics.
	 */
	private static final String EVENT_TYPE = "Audio";

	/**
	 * Intent extra with the track index to start playing. onCreate reads it only on a fresh start,
	 * when savedInstanceState is null, so a recreated activity does not replay the track; -1 means
	 * no auto-play.
	 */
	protected static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

	/**
	 * Request codes 1 to 3 serve as runtime permission request codes and also as
	 * pendingRequestCode values. setRingtoneWithPermission and onRequestPermissionsResult map them
	 * to ringtone types 1, 2 and 4.
	 */
	private static final int REQUEST_READ_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	private static final int REQUEST_READ_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_READ_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult checks for it to resume
	 * a ringtone request that was waiting on that screen.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids for managed dialogs. BUSY shows a spinner while onPrepareDialog fetches metadata, and
	 * the fetch result then opens TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_BUSY = 3;

	private static boolean extraFeatureEnabled = true;

	/**
	 * Shared by every instance, because it is static; isParentReachable asks it about navigation
	 * to the parent screen.
	 */
	private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Holds the default display's rotation, read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Track whose info is being fetched. Non-null while a fetch is in progress; it is saved as a
	 * parcelable, so after recreation onCreate treats the info dialog as pending.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose info fetch failed, or "" after a success.
	 * differsFromLastBadHtml compares against it, so reopening info for that stream skips the
	 * network fetch and shows empty info at once.
	 */
	volatile String lastBadHtml;
	private boolean playlistIsExpandable;
	private boolean autoPlayFirstTrack;
	/**
	 * Scroll offset and texts for the track info dialog. The metadata listener or
	 * setShoutcastTrackInfo fills them, onSaveInstanceState and onCreate carry them across
	 * recreation, and onPrepareDialog draws from them.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Refresh action item. It is null before the menu exists or when the refresh entry has been
	 * removed; showRefreshProgress then defers through startProgressWhenActionReady.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * startProgressWhenActionReady asks onCreateOptionsMenu to start the refresh spinner once the
	 * item exists. needRefreshAction decides whether the refresh item is kept in the menu. Both
	 * are saved across recreation.
	 */
	private boolean startProgressWhenActionReady;
	private boolean needRefreshAction;
	private boolean retainingInstance;

	/**
	 * Ringtone action and track index waiting on a permission or settings screen; -1 means none.
	 * Every dismissal path of the dialogs, and onRequestPermissionsResult, resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * Track index to start once both a playlist and the service exist. Whichever of
	 * onServiceConnected and updateTrackList first sees both consumes it by resetting it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Resource id for the app name, looked up once in onCreate and used in the fallback share
	 * text.
	 */
	int appNameResId = -1;

	private CacheBinding cacheBinding;
	/**
	 * View references are found lazily by the setters below. onStop clears seekBar and
	 * trackTitleView so they are looked up again after the activity returns.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;

	/**
	 * Both colors start at the same literal; applyControlColors replaces them from the toolbar
	 * theme or swatch.
	 */
	private int controlColor = -0x20000001;
	private int inactiveControlColor = -0x20000001;
	private int controlsBackgroundColor;
	private Toast toast = null;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * audioServiceBinding is set when bindService is called and audioServiceBound when the
	 * connection arrives. onStart checks both to avoid binding twice, and onStop unbinds if either
	 * is set.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private AudioService audioService;
	/**
	 * Last text put in the track title view. Several paths compare it with the no_track string to
	 * decide whether to overwrite or blank it.
	 */
	private String statusText;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareTrackEnabled = true;
	private boolean shareMenuEnabled = true;
	private CacheSyncTask cacheSyncTask;
	/**
	 * True while the track info dialog is up. The dialog's OK and cancel handlers reset it; it is
	 * saved so that onCreate picks a max age of 0 for the playlist load when the dialog is
	 * restored.
	 */
	boolean showingTrackInfo;
	private boolean timeBlinkVisible = false;
	/**
	 * Created while the activity is constructed, so it posts to the main thread's looper; dialog
	 * steps are posted through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Background pass that reconciles cache entries with files on disk and, when the audio service
	 * exists, with the player's current track. It returns a Boolean that is true if any entry
	 * changed, and onPostExecute then redraws the list. The activity field must be assigned before
	 * execute, since no constructor sets it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audioplayer_1599571215_62d0a9faf0 activity;

		@Override
		protected final Object doInBackground(Object[] parameters) {
			Playlist currentPlaylist = activity.playlist;
			boolean result = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// fileExists below is true only when NetworkState.isAvailable() is true and the
				// file is found; otherwise a cached entry counts as missing and loses its flag.
				boolean wifiConnected = NetworkState.isAvailable();
				boolean networkConnected = NetworkState.canDownload();
				if (activity.audioService == null) {
					int count = activity.playlist.size();
					// The loop stops on cancellation, so result reflects only the items checked so
					// far.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String key = item.uri;
						if (activity.cacheService.hasItem(key)) {
							CacheItem cacheItem = activity.cacheService.getItem(key);
							// For a cached entry, the flag is kept if its file exists and cleared
							// otherwise. For an uncached entry in state DOWNLOADED, the flag is
							// set if the file is found, else the state resets to NONE. Entries in
							// other states are skipped without counting as a change.
							if (cacheItem.cached) {
								boolean fileExists = wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName);
								if (fileExists)
									continue;
								activity.cacheService.setItemFlag(key, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								boolean fileExists = wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName);
								if (fileExists)
									activity.cacheService.setItemFlag(key, true);
								else
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
							}
							result = true;
						}
					}
				} else {
					// When the service plays another playlist, currentItem is AudioItem.none(),
					// and the mirroring step below is skipped because it needs isCurrent.
					boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.none();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String key = item.uri;
						boolean isCurrentItem = item.sameAs(currentItem);
						if (activity.cacheService.hasItem(key)) {
							CacheItem cacheItem = activity.cacheService.getItem(key);
							if (cacheItem.cached) {
								boolean fileExists = wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName);
								if (!fileExists) {
									activity.cacheService.setItemFlag(key, false);
									result = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName);
								if (fileExists)
									activity.cacheService.setItemFlag(key, true);
								else
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								result = true;
							}

							// A QUEUED entry starts downloading only when
							// NetworkState.canDownload() is true and the item is downloadable and
							// not a live stream. A PLAYING or STREAMING entry that is not the
							// current track of this playlist is set to STOPPED, so stale play
							// markers disappear.
							CacheItem.CacheState cacheItemState = cacheItem.state;
							if (networkConnected && cacheItemState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.cacheService.downloadFile(item.uri);
							} else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentItem)) {
								activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
								result = true;
							}
						}

						// Mirror the player's state onto the cache entry of the track being played.
						if (isCurrent && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming())
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
								else
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
							} else {
								// A track that is neither playing nor paused, for example a
								// stopped one, leaves its entry alone and does not count as a
								// change.
								if (!activity.audioService.isPaused())
									continue;
								activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
							}
							result = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return result;
		}

		@Override
		protected final void onCancelled() { }

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground returns a Boolean on every path. The list is redrawn only when not
			// cancelled, something changed and the RecyclerView exists.
			Boolean didChange = (Boolean) result;
			if (!isCancelled() && didChange && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder boundService) {
			// The service comes from the binder's serviceRef. Later steps check audioService for
			// null, and updateProgressControls runs first so the controls reflect the connection
			// at once.
			audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
			audioServiceBound = true;

			updateProgressControls();

			// If the service is paused on this playlist, the current time blinks again after
			// reconnecting.
			if (audioService != null && isPlayingThisPlaylist()) {
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}

			// An empty service queue takes this playlist. A matching queue replaces the local
			// playlist with the service's instance, so the list shows the service's current index.
			// Any other queue stays in the service until a track is played. The playlist must be
			// settled before the auto-play below, because playTrack pushes it into the service.
			if (playlist != null && audioService != null) {
				Playlist newQueue = audioService.getPlaylist();
				if (newQueue == null || newQueue.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumeOnStart(false);
				} else if (playlist.matches(newQueue)) {
					playlist = newQueue;
					audioService.startPosition = 0;
					audioService.setResumeOnStart(false);
					TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(newQueue);
				}

				// An explicit index wins over autoPlayFirstTrack, and both flags are cleared. For
				// example, a launch with AutoPlayTrack=3 plays track 3 and sets autoPlayTrack back
				// to -1.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirstTrack = false;
				} else if (autoPlayFirstTrack) {
					playTrack(0);
					autoPlayFirstTrack = false;
				}
			}

			// Redrawn after connecting, because getRepeatMode and getShuffleMode can fall back to
			// the service's modes.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder boundService) {
			// The current cache file is set first, then this activity's own cache file is merged
			// into it.
			cacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();
			cacheServiceBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audioplayer_1599571215_62d0a9faf0_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Each tick flips the current time label between visible and invisible. The Paused state
	 * starts it, and stopTimeBlink stops it and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (timeBlinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);

				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Polls the position once per 1000 ms. It reposts itself only while the service reports
	 * playing, so a pause or stop ends the chain, and updateProgressControls restarts it. A
	 * position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) { }
	}

	/**
	 * Every broadcast is ignored unless the service's queue matches this playlist, so another
	 * playlist's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED".equals(action)) {
				String extraState = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.STATE");
				intent.getIntExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold the exact name of a PlaybackState constant;
				// Enum.valueOf throws on any other value or on null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extraState);

				switch (state) {
					// Preparing shows the pause button, stops blinking and resets progress to 0:00
					// before the new track starts.
					case Preparing:
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTimeBlink();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					// Stopped resets progress. It blanks the status text unless that text is the
					// no_track message, so the "no track" text survives a stop.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");

						updatePlayPauseButtons(false);
						stopTimeBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setStatusText("");
						break;
					// Playing lets updateProgressControls set max, position and total time and
					// start the progress poll.
					case Playing:
						updateProgressControls();

						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null)
							blinkTimer.start();
						break;
					default:
						break;
				}
				// After any state change the rows are redrawn, so they read the player state
				// again.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev873048.app1064954.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					}
				}

				setStatusText(nowPlayingText);
			} else if (!"com.mivorio.dev873048.app1064954.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev873048.app1064954.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571215_62d0a9faf0.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Sync current playing song if it's the same queue:
				boolean didSyncQueue = audioService != null && (audioService.getPlaylist() == null || (audioService.getPlaylist().matches(playlist)));

				// Modes are read before the swap, so the loaded playlist gets the current modes
				// (stored preferences first) instead of those saved in the file.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist newQueue = Audioplayer_1599571215_62d0a9faf0_PlaylistManager.getLoadedPlaylist();
				if (newQueue != null) {
					playlist = newQueue;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					updateTrackList();
					updateModeIndicators();
					// The loaded playlist is saved straight back through savePlaylist.
					savePlaylist();

					if (didSyncQueue) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateProgressControls();
					if (audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571215_62d0a9faf0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, the tracks are built from the resource
				// arrays instead.
				expandPlaylist();
			} else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571215_62d0a9faf0.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED, without the save, because the EXPAND request
				// already asked the manager to save after expanding. The refresh spinner is then
				// hidden.
				boolean didSyncQueue = audioService != null && (audioService.getPlaylist() == null || (audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist newQueue = Audioplayer_1599571215_62d0a9faf0_PlaylistManager.getLoadedPlaylist();
				if (newQueue != null) {
					playlist = newQueue;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					updateTrackList();
					updateModeIndicators();

					if (didSyncQueue) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshProgress();
			} else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571215_62d0a9faf0.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571215_62d0a9faf0.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must be a PlaylistStatus constant name. Only ERROR_EXPANDING
				// hides the spinner; other statuses are ignored.
				String statusString = intent.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current track if the queues match.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// With no service queue the new playlist is handed over directly. When the service
			// queue differs from the old local playlist but matches the new one, the current track
			// is carried over. When it equals the old playlist, the new playlist keeps its own
			// index.
			Playlist oldQueue = audioService.getPlaylist();
			if (oldQueue != null) {
				Playlist.checkState();
				if (!oldQueue.isEqualTo(this.playlist)) {
					if (!oldQueue.matches(newPlaylist))
						return;

					// The old index is trusted only if its item is the service's current item.
					// Otherwise the current item is looked up in the new playlist, by item and
					// then by uri. For example, a track at index 5 in the old queue and 7 in the
					// new one gives 7. An index of -1 or any invalid index leaves the new
					// playlist's index unchanged.
					int index = oldQueue.getCurrentIndex();
					if (index == -1 || !AudioItem.same(oldQueue.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOf(current.uri);
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The player state is copied whenever the service had a queue, even when no index
				// was transferred.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, then appends the URL when it
	 * is shareable. For example, "Intro", "Band", "Live" gives "Intro (Band, Live)". Without a
	 * title the URL alone is used, and a non-empty result is wrapped in the listening_to string.
	 */
	private String getShareText(AudioItem item) {
		String result = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;
				boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean hasYear = itemYear != null && itemYear.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String trackName = itemTitle + " (";
					if (hasArtist) {
						trackName += itemArtist;
						if (hasAlbum) trackName += ", " + itemAlbum;
						if (hasYear) trackName += ", " + itemYear;
					} else if (hasAlbum) {
						trackName += itemAlbum;
						if (hasYear) trackName += ", " + itemYear;
					} else if (hasYear)
						trackName += itemYear;
					trackName += ")";
					itemTitle = trackName;
				}

				if (item.hasShareableUri()) {
					if (itemTitle.length() > 0) {
						itemTitle += " ";
					}
					itemTitle += item.uri;
				}

				result = itemTitle;
			} else {
				String urlString = item.uri;
				if (urlString != null && urlString.length() > 0)
					result = item.uri;
			}
		}

		// listening_to is formatted around the result. An empty result returns "", so callers
		// substitute the app name.
		result = result.length() > 0 ? getString(R.string.listening_to, result) : "";

		return result;
	}

	private void showPermissionDialog(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create();
		dialog.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while playing this playlist, so when the service plays another playlist
		// this screen shows the play button.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	private boolean isCachedFileAvailable(String fileName) {
		// True only when the cache service is connected, the name is non-empty, and a file exists
		// at the path the cache service gives for it.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	private SharedPreferences getAudioPreferences() {
		// A fixed preferences file for repeat and shuffle modes. It is separate from
		// getPreferences, which holds this activity's list position.
		String targetPrefsName = "com.mivorio.dev873048.app1064954.AudioActivity";
		return getSharedPreferences(targetPrefsName, MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Order: stored preference, then the local playlist, then the service, then OFF.
		// loadRepeatMode returns OFF when the key is missing, so the later fallbacks apply only
		// when it returns null.
		Playlist.RepeatMode result = loadRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else {
				if (audioService != null)
					result = audioService.getRepeatMode();
				else
					result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = loadShuffleMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else {
				if (audioService != null)
					result = audioService.getShuffleMode();
				else
					result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
			return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		return null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
			return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		return null;
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the index saved by saveListPosition, or to 0 if none was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 (no fully visible row) is stored as 0. The playlist's player state and current
			// track go into the same commit, which writes synchronously.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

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

	private void loadPlaylist(long maxAge) {
		// maxAge is in milliseconds: onCreate passes 0 or one day (1000*60*60*24 = 86,400,000),
		// and onRestart passes one day.
		Intent loadIntent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599571215_62d0a9faf0.PlaylistManager.action.LOAD", null, this, Audioplayer_1599571215_62d0a9faf0_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audioplayer_1599571215_62d0a9faf0_playlist.json");
		loadIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599571215_62d0a9faf0.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1599571215_62d0a9faf0_PlaylistManager.class);
		// The expander's playlist is parked in the manager's static slot before EXPAND starts. The
		// intent carries the resource array ids the manager fills tracks from and asks for a save
		// afterwards. The spinner shows until EXPANDED or ERROR_EXPANDING arrives.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audioplayer_1599571215_62d0a9faf0/playlist_17";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audioplayer_1599571215_62d0a9faf0_PlaylistManager.setLoadedPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1599571215_62d0a9faf0_track_files);
		expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1599571215_62d0a9faf0_track_titles);
		expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1599571215_62d0a9faf0_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1599571215_62d0a9faf0_track_types);
		expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audioplayer_1599571215_62d0a9faf0_playlist.json");
		expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshProgress();
	}

	private void updateTrackList() {
		if (recyclerView == null)
			return;

		// The first call creates the adapter; later calls only swap its playlist. The saved scroll
		// position is restored each time.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1599571215_62d0a9faf0));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		// Auto-play runs only if the service is stopped, or paused on another queue. For example,
		// if the service is paused on this same playlist, autoPlayTrack is consumed without
		// playing. When neither auto-play flag is set, the early return skips the reset.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else if (autoPlayFirstTrack) {
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
					playTrack(0);
			} else
				return;
			autoPlayFirstTrack = false;
		}
	}

	private void playTrack(int index) {
		// The playlist index is set even without a service, but the play intent goes out only when
		// the service and the adapter item exist. A pending auto-play therefore relies on
		// onServiceConnected.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				// The service gets this playlist before the PLAY intent, so TRACK_INDEX refers to
				// it.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setResumeOnStart(false);

				Class<?> cls = audioService.getClass();
				Intent intent = new Intent(audioService.getPlayAction(), null, this, cls);
				intent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", index);
				startService(intent);
				// Cleared so the next setStatusText finds the title view again. An unbound service
				// is bound with the same intent; a bound one refreshes the controls at once.
				trackTitleView = null;
				if (!audioServiceBound) {
					audioServiceBinding = true;
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				} else
					updateProgressControls();
			}
		}
	}

	private void setStatusText(String trackTitle) {
		// Stored even when the view is missing, so onSaveInstanceState and the no_track checks
		// still see it.
		statusText = trackTitle;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	private void setCurrentTime(String time) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}

	private void setTotalTime(String time) {
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);

		if (timeTotalView != null)
			timeTotalView.setText(time);
	}

	private void updateProgressControls() {
		// Looked up on every call, because onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// Controls are live only when the service plays this playlist. Values are read only
			// once the service is prepared, and before that the progress sits at 0.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int maxPosition = audioService.getDuration();
					seekBar.setMax(maxPosition);

					// The status is overwritten only when the view has not been found yet, no
					// status exists, or it shows no_track, so an error message is not replaced.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setStatusText(audioService.getNowPlayingText());

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormatter.format(duration));
					else
						setTotalTime("0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is set on each call. Only user drags seek, and only for this
				// playlist, so setProgress calls from the poll never cause seeks.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
								if (fromUser && audioService != null) {
									if (isPlayingThisPlaylist())
										audioService.seekTo(progress);
									setCurrentTime(TimeFormatter.format(progress));
								}
							}

							@Override
							public final void onStartTrackingTouch(SeekBar bar) { }

							@Override
							public final void onStopTrackingTouch(SeekBar bar) { }
						}
				);

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setStatusText(getString(R.string.no_track));
				stopTimeBlink();
				// Every row is redrawn, so none keeps a playing marker once this playlist is no
				// longer the service's queue.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void stopTimeBlink() {
		// Does nothing until timeCurrentView has been looked up; the label is forced visible after
		// the timer stops.
		if (blinkTimer != null) {
			if (timeCurrentView != null) {
				blinkTimer.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599571215_62d0a9faf0.PlaylistManager.action.SAVE", null, this, Audioplayer_1599571215_62d0a9faf0_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audioplayer_1599571215_62d0a9faf0_playlist.json");
		// The SAVE intent carries only the file name, so the playlist itself reaches the manager
		// through setLoadedPlaylist, before the service starts.
		Audioplayer_1599571215_62d0a9faf0_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	public final void onTrackSelected(int position) {
		// Negative positions are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Each menu item's id is the track index and its group id picks the action handled in
		// onContextItemSelected. A null item still gets a generic header but no info entry. The
		// ringtone entry needs telephony.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				String title = item.title;
				menu.setHeaderTitle(title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareTrackEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index; -1 goes to the superclass. Groups 1 to 4 and 6 match the
		// items added in onCreateTrackContextMenu, and the other groups act on the cache and the
		// player.
		int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		switch (group) {
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						// The track is stored first, because onPrepareDialog for the BUSY dialog
						// reads trackInfoItem to start the fetch.
						trackInfoItem = selectedItem;
						showDialog(DIALOG_TRACK_INFO_BUSY);
					}
				}
				break;
			case 1:
				if (ringtoneEnabled) {
					// If system settings may be written, the flow goes on to the storage
					// permission. Otherwise the write-settings screen comes first, and
					// onActivityResult resumes with the same request code and index.
					if (canWriteSettings())
						setRingtoneWithPermission(REQUEST_READ_EXTERNAL_STORAGE_FOR_RINGTONE, index);
					else
						requestWriteSettings(REQUEST_READ_EXTERNAL_STORAGE_FOR_RINGTONE, index);
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings())
						setRingtoneWithPermission(REQUEST_READ_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, index);
					else
						requestWriteSettings(REQUEST_READ_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, index);
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings())
						setRingtoneWithPermission(REQUEST_READ_EXTERNAL_STORAGE_FOR_ALARM_SOUND, index);
					else
						requestWriteSettings(REQUEST_READ_EXTERNAL_STORAGE_FOR_ALARM_SOUND, index);
				}
				break;
			case 4:
				if (shareTrackEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String shareText = getShareText(selectedItem);
							// An item whose share text is empty is shared as "listening to" plus
							// the app name.
							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// Two separate request codes from RequestCodes.next keep the PLAY and LOAD
						// PendingIntents apart. The PLAY intent goes to the cache service as its
						// autoplay intent, with the track index, playlist id and manager prefix.
						int requestCode = RequestCodes.next();
						Playlist queue = playlist;
						String downloadTitle = selectedItem.title;
						Intent intent = new Intent("com.mivorio.dev873048.app1064954.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", index);
						intent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);

						if (queue != null)
							intent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_ID", queue.id);
						intent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1599571215_62d0a9faf0_PlaylistManager.getActionPrefix());

						if (downloadTitle != null && !downloadTitle.isEmpty())
							intent.putExtra("com.mivorio.dev873048.app1064954.extra.TITLE", downloadTitle);

						Intent loadIntent = Audioplayer_1599571215_62d0a9faf0_PlaylistManager.createLoadIntent(this, "Audioplayer_1599571215_62d0a9faf0_playlist.json");
						PendingIntent pendingIntentLoad = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
						intent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_LOAD_INTENT", pendingIntentLoad);

						PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);
						if (pi != null) {
							if (cacheService != null) {
								// With a bound cache service the download is requested directly;
								// otherwise a DOWNLOAD intent carries the same uri, the autoplay
								// flag and the PendingIntent.
								cacheService.download(selectedItem.uri, false, true, pi);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY_INTENT", pi);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// Download without autoplay, through the bound service or, failing that,
						// through a DOWNLOAD intent with AUTOPLAY false.
						if (cacheService != null) {
							cacheService.downloadFile(selectedItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null)
						cacheService.cancelDownload(selectedItem.uri);
				}
				break;
			case 14:
			case 15:
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when the index is the current track of the playlist the
				// service is playing.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setResumeOnStart(false);
					Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(actionIntent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setResumeOnStart(false);
					Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(actionIntent);
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean didChange = false;
					// For the current track, playback seeks to 0 and the cached size is reset. For
					// another track only the size is reset, and only with a cache service. The
					// list is redrawn when either happened.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setResumeOnStart(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemSize(playlist.getItemUri(index), 0);
						didChange = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getItemUri(index), 0);
						didChange = true;
					}
					if (didChange) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(selectedItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	private boolean isPlayingThisPlaylist() {
		// True whenever the service's queue matches this playlist, whether it is playing, paused
		// or stopped.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();

		// Only MEDIA_MOUNTED counts; a read-only mount returns false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}

		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isParentReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTextColor) {
		// A swatch background of -1 leaves the controls' background unchanged. The text color goes
		// to applyControlColors, where -1 falls back to the theme.
		if (swatchBackgroundColor != -1) {
			controlsBackgroundColor = swatchBackgroundColor;
			LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlLayout != null)
				musicControlLayout.setBackgroundColor(controlsBackgroundColor);
		}

		applyControlColors(swatchTextColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return EVENT_TYPE;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1599571215_62d0a9faf0_activity_title);
	}

	private boolean canWriteSettings() {
		// Before API 23 writing system settings needs no runtime grant, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE excludes the
		// ringtone option.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored; canWrite is checked directly after the settings screen. If
		// it is still denied, the pending request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1599571215_62d0a9faf0_activity_title);

		// The stub is replaced by the music controls layout. With an inflated id of NO_ID the
		// inflated view keeps the id from its own layout.
		ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlStub != null) {
			musicControlStub.setLayoutResource(R.layout.music_controls);
			musicControlStub.setInflatedId(View.NO_ID);
			View inflatedView = musicControlStub.inflate();
			if (inflatedView == null) {
				musicControlStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The layout must contain the recycler view, which is used without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
			appNameResId = AppInfo.getAppId(this);

		// Marks a restored info dialog or an in-progress info fetch; either makes the playlist
		// load below use a max age of 0.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// On create only an explicit AutoPlayTrack index auto-plays.
		autoPlayFirstTrack = false;

		// When the manager is idle, an expandable playlist loads from its JSON file with a one-day
		// max age, or 0 when an info dialog is restored. A non-expandable one is built at once
		// from the resource arrays. When the manager is busy, the playlist arrives later by
		// broadcast and only the spinner state is set.
		if (!Audioplayer_1599571215_62d0a9faf0_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1599571215_62d0a9faf0_track_types, R.array.Audioplayer_1599571215_62d0a9faf0_track_files);

			if (playlistIsExpandable) {
				needRefreshAction = true;

				boolean oneDay = !showingTrackInfo && !trackInfoPending;
				loadPlaylist(oneDay ? 1000 * 60 * 60 * 24 : 0);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audioplayer_1599571215_62d0a9faf0/playlist_17";
				Playlist.PlaylistExpander filledExpander = expander.loadTracks(this, R.array.Audioplayer_1599571215_62d0a9faf0_track_files, R.array.Audioplayer_1599571215_62d0a9faf0_track_titles, R.array.Audioplayer_1599571215_62d0a9faf0_track_descriptions, R.array.Audioplayer_1599571215_62d0a9faf0_track_types);
				filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				filledExpander.shuffleMode = getShuffleMode();
				filledExpander.repeatMode = getRepeatMode();
				filledExpander.className = getClass().getName();
				playlist = filledExpander.build();
				updateTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1599571215_62d0a9faf0_track_types, R.array.Audioplayer_1599571215_62d0a9faf0_track_files);
			}

			if (Audioplayer_1599571215_62d0a9faf0_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyControlColors take its colors from the toolbar theme.
		applyControlColors(-1);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu subMenu = shuffleMode.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode currentValue = getShuffleMode();
				// SEQUENTIAL checks "off"; any other mode checks "on".
				int chosenItemId = currentValue == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem chosen = subMenu.findItem(chosenItemId);
				if (chosen != null)
					chosen.setChecked(true);
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu subMenu = repeatMode.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode currentValue = getRepeatMode();
				int chosenItemId = R.id.repeat_mode_off;
				// Modes other than ONE_TRACK and ALL_TRACKS check the "off" item.
				switch (currentValue) {
					case ONE_TRACK:
						chosenItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						chosenItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem chosen = subMenu.findItem(chosenItemId);
				if (chosen != null)
					chosen.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is always shown with its icon, or removed when sharing is off. The
		// refresh item is kept only when needRefreshAction is set, and a deferred spinner request
		// starts here.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenActionReady)
				showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId) {
			case R.id.repeat_mode_off:
				// Repeat changes from the menu need a playlist; shuffle changes do not. A null
				// toast message means no toast.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.share: {
				String shareText = "";
				// A prepared service supplies the now-playing text, even when it plays another
				// playlist, and a shareable uri is appended after a space. Otherwise the local
				// playlist's current item is used, and an empty result falls back to the app name.
				if (audioService != null && audioService.isPrepared()) {
					// Add information about currently playing track, if there is one:
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0) {
						String noTrackText = getString(R.string.no_track);
						if (!nowPlayingText.equals(noTrackText))
							shareText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem currentFile = audioService.getCurrentItem();
					if (currentFile != null) {
						if (currentFile.hasShareableUri()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += currentFile.uri;
						}
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						shareText = getShareText(currentItem);
					}
				}
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.refresh:
				// The scroll position is saved first, so updateTrackList can restore it after the
				// new playlist arrives.
				saveListPosition();

				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intentStop);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				// This entry only shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onUserLeaveHint() { }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels an in-progress info fetch and stops blinking. Unbinding is left to onStop.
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
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Managed dialogs are built once per id until removeDialog. The info view is kept in
			// trackInfoView so onPrepareDialog can fill it on each show, and both OK and cancel
			// clear showingTrackInfo.
			case DIALOG_TRACK_INFO:
				LayoutInflater infoInflater = LayoutInflater.from(this);
				trackInfoView = infoInflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_TRACK_INFO_BUSY:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Canceling the spinner cancels the fetch and removes the dialog, so the next
				// showDialog builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_BUSY);
						}
					}
				});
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

		// Runs before every show. For the info dialog each field's heading, line and text are
		// hidden together when its value is empty. For the BUSY dialog the metadata fetch starts
		// here.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				// An empty or null title shows track_has_no_title.
				if (titleText != null)
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted step, after the text has
						// been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_TRACK_INFO_BUSY) {
			// Three paths. A live stream gets a remote info task, unless its uri is the last
			// failed one, which shows empty info at once. An asset is read through its file
			// descriptor. Anything else goes through a remote metadata task on its uri.
			final AudioItem trackItem = trackInfoItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					String streamURL = trackItem.uri;
					if (differsFromLastBadHtml(streamURL)) {
						trackInfoItem = trackItem;
						RemoteInfoTask infoTask = new RemoteInfoTask(new TrackInfoTask.TrackInfoListener() {
							// Success or failure, the result goes to showShoutcastInfo; only the
							// failure marker differs.
							@Override
							public void onTaskComplete(String html, ShoutcastInfo info, boolean success, boolean cancelled) {
								lastBadHtml = success ? "" : trackItem.uri; // the marker of a stream that failed
								showShoutcastInfo(trackItem, info);
							}
						});
						trackInfoTask = infoTask;
						infoTask.execute(new String[]{streamURL});
						return;
					}
					showShoutcastInfo(trackItem, ShoutcastInfo.empty());
					return;
				}

				trackInfoItem = trackItem;
				// Clears the fetch state, removes the spinner and opens the info dialog. Null
				// metadata falls back to the item's own fields, and the description always comes
				// from the item.
				TrackInfoListener metadataListener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo metadata) {
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_TRACK_INFO_BUSY);

						trackInfoTitle = metadata != null ? metadata.title : trackItem.title;
						trackInfoAlbum = metadata != null ? metadata.album : trackItem.album;
						trackInfoArtist = metadata != null ? metadata.artist : trackItem.artist;
						trackInfoYear = metadata != null ? metadata.year : trackItem.year;
						trackInfoShoutcast = "";
						trackInfoDescription = trackItem.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};
				if (trackItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
					trackInfoTask = assetTask;
					try {
						String assetPath = trackItem.uri;
						String audioFolder = playlist != null ? playlist.folder : null;
						// A non-empty playlist folder prefixes the asset path; for example folder
						// "audio" and uri "a.mp3" open "audio/a.mp3".
						if (audioFolder != null && !"".equals(audioFolder))
							assetPath = audioFolder + "/" + assetPath;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showShoutcastInfo(trackItem, ShoutcastInfo.empty());
								}
							});
						}
						return;
					}
				}
				RemoteMetadataTask urlTask = new RemoteMetadataTask(metadataListener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[]{trackItem.uri});
				return;
			}
			// With no track to query, the spinner is removed in a posted step, after
			// onPrepareDialog returns.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_TRACK_INFO_BUSY);
					}
				});
			}
		}
	}

	void showShoutcastInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		// Fetch state clears at once. Removing the spinner, filling the fields and opening the
		// info dialog happen in one posted step on the main thread.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_TRACK_INFO_BUSY);
					setShoutcastTrackInfo(item, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
		String shoutcastText;
		// Compared by identity with ShoutcastInfo.empty(), so only that instance counts as empty.
		// A non-empty stream title follows the item title after a blank line; for example "Radio"
		// and "Song" give "Radio", two line separators, "Song". A status other than 0 reads as
		// online.
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			String newLine = System.getProperty("line.separator");

			trackInfoTitle = shoutcastInfo.getStreamTitle().length() > 0 ? item.title + newLine + newLine + shoutcastInfo.getStreamTitle() : item.title;
			shoutcastText = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
					getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine +
					getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine +
					getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine +
					getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		// Stream info has no artist, album or year, so these are blanked to hide their rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private static String getAnalyticsEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
		// The service, the local playlist, the indicator and the stored preference are all
		// updated, so getRepeatMode reads the new mode from preferences next time.
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null)
			playlist.repeatMode = newMode;

		updateRepeatIndicator(newMode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			// OFF uses the inactive color; ONE_TRACK and ALL_TRACKS end with the control color. An
			// unknown mode gets the plain icon with the inactive color.
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveControlColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = controlColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					color = controlColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is reused, so quick taps replace its text instead of queueing new toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// Switching to SHUFFLE reshuffles the local playlist. Switching to SEQUENTIAL only sets
		// the mode.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist currentQueue = null;
		if (audioService != null)
			currentQueue = audioService.getPlaylist();
		if (currentQueue != null) {
			currentQueue.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service queue is shuffled only when it is a different instance from the
				// local playlist, so a shared instance is not shuffled twice.
				boolean isCurrent = playlist != null ? currentQueue.isSameInstance(playlist) : false;
				if (!isCurrent)
					currentQueue.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			// SHUFFLE keeps the current drawable and only takes the control color.
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveControlColor;
					break;
				case SHUFFLE:
					color = controlColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void applyControlColors(int color) {
		// -1 takes the icon color of the toolbar theme when that attribute is set, and otherwise
		// keeps the previous color. Any other value is used as given.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				controlColor = ThemeUtils.getIconColor(ThemeUtils.resolveStyle(this, toolbarTheme));
		} else {
			controlColor = color;
		}

		// Indicators that are switched off use a dimmed variant of the control color.
		inactiveControlColor = controlColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			inactiveControlColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.resolveStyle(this, toolbarTheme), controlColor);

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(controlColor);
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(controlColor);
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		// Both indicators start with the inactive color; updateRepeatIndicator and
		// updateShuffleIndicator recolor the active ones.
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(controlColor);
	}

	private boolean differsFromLastBadHtml(String latestHTMLContent) {
		// A null uri returns false; so does one equal to the last failed uri.
		return latestHTMLContent != null && !latestHTMLContent.equals(lastBadHtml);
	}

	private void requestWriteSettings(int requestCode, int index) {
		// Stored before the dialog so onActivityResult can resume the ringtone request. The
		// negative button, any other button and cancel all clear it; the positive button opens the
		// system write-settings screen for the package in the URI.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev873048.app1064954"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void setRingtoneWithPermission(int requestCode, int index) {
		// Stored so onRequestPermissionsResult can finish the request. Without
		// WRITE_EXTERNAL_STORAGE the permission is requested, after an explanation dialog when
		// Android suggests one. With it, the request code maps to ringtone type 1, 2 or 4 and the
		// pending state clears.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode is used as the request code, so
								// onRequestPermissionsResult maps the answer back to the ringtone
								// type.
								ActivityCompat.requestPermissions(Audioplayer_1599571215_62d0a9faf0.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case REQUEST_READ_EXTERNAL_STORAGE_FOR_RINGTONE:
					setRingtone(index, 1);
					break;
				case REQUEST_READ_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
					setRingtone(index, 2);
					break;
				case REQUEST_READ_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
					setRingtone(index, 4);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private String getRingtoneTypeName(int type) {
		int resourceId;
		// Only types 1, 2 and 4 have names; any other type throws IllegalArgumentException.
		switch (type) {
			case 1:
				resourceId = R.string.ringtone;
				break;
			case 2:
				resourceId = R.string.notification_sound;
				break;
			case 4:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resourceId);
	}

	private void setRingtone(int index, int type) {
		// Checks in order: mounted storage, a playlist, a valid item, not a live stream, and
		// telephony for type 1. Each failure shows its own toast. Otherwise SetRingtoneService
		// gets the item, the playlist folder and the type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == 1) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		switch (v.getId()) {
			case R.id.play:
				// Play pushes this playlist to the service and starts its current index, or 0
				// without a playlist. Nothing happens before the service connects.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Class<?> cls = audioService.getClass();

					Intent intent = new Intent(audioService.getPlayAction(), null, this, cls);
					intent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Class<?> cls = audioService.getClass();
					Intent intentPause = new Intent(audioService.getPauseAction(), null, this, cls);
					startService(intentPause);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Class<?> cls = audioService.getClass();
					Intent intentStop = new Intent(audioService.getStopAction(), null, this, cls);
					startService(intentStop);
				}
				break;
			case R.id.prev:
				// While this playlist is the service's queue, prev and next go through the
				// service. Otherwise they only move the local current index and redraw the list.
				if (isPlayingThisPlaylist()) {
					Class<?> cls = audioService.getClass();
					Intent actionIntent = new Intent(audioService.getPreviousAction(), null, this, cls);
					startService(actionIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Class<?> cls = audioService.getClass();
					Intent actionIntent = new Intent(audioService.getNextAction(), null, this, cls);
					startService(actionIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
					default:
						break;
				}
				break;
		}
	}

	private void showRefreshProgress() {
		// Before the menu exists the request is remembered, and onCreateOptionsMenu shows the
		// spinner later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenActionReady = false;
		} else {
			startProgressWhenActionReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		// Cleared in every case, so a deferred spinner is not started after hiding.
		startProgressWhenActionReady = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On returning to the screen, an EXPANDED status expands again and a SAVED status reloads
		// with a one-day max age; other statuses change nothing.
		if (playlistIsExpandable) {
			AdHelper.refresh();

			PlaylistStatus playlistStatus = Audioplayer_1599571215_62d0a9faf0_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(1000 * 60 * 60 * 24);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated across a configuration change; onPause clears
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keys must match those read in onCreate. The scroll offset is saved only while the info
		// dialog shows, and is read from its live scroll view.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Only the first grant result is checked. The track comes from pendingTrackIndex, and the
		// pending state clears after every result, granted or not.
		switch (requestCode) {
			case REQUEST_READ_EXTERNAL_STORAGE_FOR_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, 1);
				break;
			}
			case REQUEST_READ_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, 2);
				break;
			}
			case REQUEST_READ_EXTERNAL_STORAGE_FOR_ALARM_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, 4);
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list position is saved on every pause, so it is restored after recreation.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving.
		if (playlistIsExpandable && !Audioplayer_1599571215_62d0a9faf0_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds if bound or still binding, then unregisters each receiver and nulls it, so
		// onStart registers fresh ones.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);

			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are dropped here and found again lazily after the activity returns.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action unless a bind is already done or in progress;
		// onServiceConnected then syncs the queue and runs any auto-play.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev873048.app1064954.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when null, so a repeated onStart does not register it
		// twice.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev873048.app1064954.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev873048.app1064954.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev873048.app1064954.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev873048.app1064954.Audioplayer_1599571215_62d0a9faf0.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571215_62d0a9faf0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571215_62d0a9faf0.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571215_62d0a9faf0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571215_62d0a9faf0.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Until the service connects, this shows disabled controls and the no_track text.
		updateProgressControls();
	}
}
