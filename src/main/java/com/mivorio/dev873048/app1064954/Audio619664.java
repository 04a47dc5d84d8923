/*
 * An Android activity that lists audio tracks and drives a bound AudioService to play them. The
 * list is either built at once from resource arrays, or loaded or expanded by
 * Audio619664_PlaylistManager and reported back as a local broadcast. Playback commands go out as
 * startService intents, and service state returns as local broadcasts that the inner receivers
 * turn into seek bar, time, title and button updates. The field currentPlaylist is the shared
 * state: most actions compare it with the service's list through matches(), so the controls only
 * act on the service while isPlayingCurrentPlaylist holds. onStart binds the service and registers
 * the receivers, and onStop saves, unbinds and unregisters them; shuffle and repeat modes persist
 * in shared preferences, and the track info dialogs survive recreation through saved instance
 * state.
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
 * Activity that lets the user listen to audio files/streams.
 */
public class Audio619664 extends MivorioActivity 
		implements View.OnClickListener, 
				   TrackListAdapter.ItemClickListener, 
				   TrackListAdapter.ContextMenuListener {

	private static boolean sEnabled = true;

	/**
	 * Shared helper object; in this class it is read only by isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	
	/**
	 * Background color from the last toolbar swatch, applied to the music controls bar in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. Receivers
	 * compare it with the no_track string to decide whether to blank the label, and it is saved
	 * and restored with the instance state.
	 */
	private String statusText;

	/**
	 * Obtained in onCreate; the three receivers are registered with it in onStart and unregistered
	 * in onStop, so they only hear local broadcasts from this process.
	 */
	private LocalBroadcastManager broadcastManager;

	// Reference to the player service.
	private AudioService audioService;
	
	// Reference to the cache service.
	private AudioCacheService cacheService;

	// Broadcast receiver for our player service.
	private AudioServiceReceiver audioServiceReceiver;
	
	// Broadcast receiver for catching PlaylistManager events/broadcasts.
	private PlaylistManagerReceiver playlistReceiver;
	
	// Broadcast receiver for catching SetRingtoneService events/broadcasts.
	private SetRingtoneReceiver ringtoneReceiver;
	
	// Are we bound to the cache service?
	private boolean cacheBound;
	
	private CacheBinding cacheBinding;
	/**
	 * Cache sync task; onStop cancels it and drops the reference, so a new run needs a new
	 * instance.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Content view of the track info dialog, inflated anew in onCreateDialog. onPrepareDialog
	 * fills its sections and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields below hold what the info dialog shows. They are filled before
	 * showDialog(DIALOG_TRACK_INFO) and carried across recreation under the BUNDLE_TRACK_INFO
	 * keys.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. The context menu sets it before opening the progress
	 * dialog, onPrepareDialog reads it to start a lookup, and it is parcelled into saved state so
	 * a recreated activity can restart the lookup.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Lookup now running, if any. Cancelling the progress dialog and onDestroy cancel it with
	 * interruption allowed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose info lookup failed; onPrepareDialog skips a new remote
	 * lookup for that same uri. The field is volatile so a write from whichever thread runs the
	 * completion callback is visible to other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that must be loaded or expanded. It picks
	 * the load path in onCreate, gates the save in onStop and the reload in onRestart, and is
	 * saved with the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, a service connection or refreshPlaylistView plays track 0 and clears it; onCreate
	 * and a played auto track also clear it.
	 */
	private boolean refreshPending;
    private boolean retainingInstance;
	/**
	 * Track list view whose adapter is the TrackListAdapter created in refreshPlaylistView;
	 * receivers and menus redraw it after state changes.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action found in onCreateOptionsMenu, or null before the menu exists or when the menu
	 * drops it. While null, startRefreshProgress only records the request in
	 * startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
	 * starts the spinner then. Saved with the instance state.
	 */
	private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be open; the dialog's OK and cancel clear it,
	 * and its saved value makes onCreate treat the info as pending.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist the list shows. It may be replaced by the service's instance in
	 * onServiceConnected or by the manager's in PlaylistManagerReceiver, so code shouldn't hold on
	 * to an old reference.
	 */
	private Playlist currentPlaylist;

	/**
	 * Handles broadcasts from the Audio Service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only handle broadcasts for our current playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			// STATE_CHANGED carries the state as an enum name. PlaybackState.valueOf throws
			// NullPointerException for a null extra and IllegalArgumentException for an unknown
			// name, so the sender must always supply a valid name.
			if ("com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED".equals(action)) {
				// The player state changed.
				String state = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.STATE");
				intent.getIntExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
				switch (playerState) {
				// Preparing: the service is starting a track of this list, so the seek bar and
				// time go back to zero before any position arrives, and updatePlayControls(true)
				// shows pause since isPlayingCurrentPlaylist already held above.
				case Preparing:
					// Set the track name.
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Update play controls.
					updatePlayControls(true);
					showStatusView();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				// Stopped: onStop nulls seekBar, so it is looked up again here. The title is
				// blanked unless it already shows no_track; for example a label of no_track stays,
				// while a label with a track name becomes empty.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");

					// Update play controls.
					updatePlayControls(false);
					showStatusView();
					
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// Playing: updatePlayerUi sets the bar's max to the duration, fills both times and
				// starts the once-a-second progress updates.
				case Playing:
					updatePlayerUi();
					// Update play controls.
					updatePlayControls(true);
					showStatusView();
					break;

				// Paused: only the buttons change and the current time starts blinking. The blink
				// goes on until a later Preparing, Stopped or Playing state calls showStatusView,
				// which stops it and makes the time visible.
				case Paused:
					updatePlayControls(false);
					if (progressBlinker != null) {
						progressBlinker.start();
					}
					break;

				default:
					break;
				}

				// Update the track list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED".equals(action)) {
				// The player's position has changed - update the seek bar and current time text view.
				if (seekBar != null) {
					// The position is used both as seek bar progress and as milliseconds for
					// formatTime, so it shares the unit of getDuration, which updatePlayerUi sets
					// as the bar's max.
					int seekPosition = intent.getIntExtra("com.mivorio.dev873048.app1064954.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(formatTime(seekPosition));
				}
			} else if ("com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.NOW_PLAYING_TEXT");
				// An empty or missing text turns into no_track. After a stop, a late title is
				// dropped: with the label showing a track name the new title becomes an empty
				// label, while with the label showing no_track the new title is shown as sent.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null 
						&& audioService.getState() == AudioService.PlaybackState.Stopped 
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					// A stream reported a track title after playback stopped; clear the status label.
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev873048.app1064954.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do for track changes.
			} else if ("com.mivorio.dev873048.app1064954.broadcast.ERROR".equals(action)) {
				// A null message leaves the label unchanged; any other message replaces the title
				// text.
				String errorMessage = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		} // onReceive
	} // AudioServiceReceiver
	
	/**
	 * Reports when a PlaylistManager has loaded, saved or expanded a playlist, or had an error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			boolean attachAfterRefresh;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			
			Playlist workingPlaylist;
			
			if ("com.mivorio.dev873048.app1064954.Audio619664.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before currentPlaylist is replaced: true when the service has no
				// playlist or holds one matching the old currentPlaylist, so the service is moved
				// to the reloaded list only when it wasn't busy with another one.
				attachAfterRefresh = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist)));

				// Modes are read before the swap. loadRepeatMode and loadShuffleMode fall back to
				// OFF and SEQUENTIAL, so the stored preferences override whatever modes the loaded
				// file held whenever getPrefs returns a preferences object.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				// Get the playlist object...
				workingPlaylist = Audio619664_PlaylistManager.getCurrentPlaylist();
				if (workingPlaylist != null) {
					// ... and set it as our current / working playlist.
					currentPlaylist = workingPlaylist;
					
					// Apply loaded or default repeat and shuffle modes.
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					// attachPlaylistToService keeps the service's current track index when the new
					// list matches the service's old one.
					attachPlaylistToService(Audio619664.this, currentPlaylist);
					
					// Display the playlist.
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// Save the playlist.
					savePlaylist();

					// If our loaded playlist was already loaded in the service,
					// update the service to use it.
					if (attachAfterRefresh) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
					
					// Update player/service state for the new (loaded) playlist.
					updatePlayerUi();

					// The service is paused on the playlist we're showing: blink the current time.
					if (audioService != null
							&& isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev873048.app1064954.Audio619664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list came back, so the list is rebuilt from the resource arrays, and
				// the toolbar spinner starts until PLAYLIST_EXPANDED or ERROR arrives.
				requestPlaylistExpand();
			} else if ("com.mivorio.dev873048.app1064954.Audio619664.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED except the save, because requestPlaylistExpand
				// already sends SAVE_AFTER_EXPANDING. The spinner is stopped even when the manager
				// returns no playlist.
				attachAfterRefresh = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist)));

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				workingPlaylist = Audio619664_PlaylistManager.getCurrentPlaylist();
				if (workingPlaylist != null) {
					currentPlaylist = workingPlaylist;
					
					// Apply loaded or default repeat and shuffle modes.
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					attachPlaylistToService(Audio619664.this, currentPlaylist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (attachAfterRefresh) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshProgress();
			} else if ("com.mivorio.dev873048.app1064954.Audio619664.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved.
			} else if ("com.mivorio.dev873048.app1064954.Audio619664.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is a PlaylistStatus name. Only ERROR_EXPANDING stops the
				// spinner; other error statuses leave it running.
				String status = intent.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			} // BROADCAST_ERROR
		} // onReceive
	} // PlaylistManagerReceiver
	
	/**
	 * So we know when the SetRingtoneService broadcasts its results.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev873048.app1064954.SetRingtoneService.ERROR".equals(action)) {
			}
		} // onReceive
	} // SetRingtoneReceiver
	
	/**
	 * Receiver for cache service notifications; does nothing yet.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	} // AudioCacheServiceReceiver

	// AsyncTask that brings the cache service's item states in line with the playlist.
	class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		/**
		 * Must be set before execute, since doInBackground dereferences it without a check.
		 */
		Audio619664 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			// Runs off the main thread, reads the activity's playlist and both services directly,
			// and returns whether any cache entry changed so onPostExecute can redraw the list.
			boolean changed = false;

			if (activity.currentPlaylist != null && activity.cacheService != null) {
				// Network state is read once per run, so every item in one pass sees the same
				// answer.
				boolean allowStreams = NetworkState.isAvailable();
				boolean allowDownloads = NetworkState.canDownload();

				if (activity.audioService != null) {
					// True only when the service is on this very playlist. Otherwise trackInList
					// is AudioItem.none(), and no item is treated as the current track.
					boolean okToSavePlaylist = activity.currentPlaylist.matches(activity.audioService.getPlaylist());

					AudioItem trackInList = okToSavePlaylist
							? activity.audioService.getCurrentItem() : AudioItem.none();

					int len = activity.currentPlaylist.size();
					// The loop stops early once the task is cancelled, which onStop does; a null
					// item is skipped.
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem data = activity.currentPlaylist.getItem(i);
						if (data == null) {
							continue;
						}

						String fromUri = data.uri;
						boolean onCurrentTrack = data.sameAs(trackInList);

						// Make sure the download queue isn't hosting cached streams.
						if (activity.cacheService.hasItem(fromUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(fromUri);
							// A cached item whose file is missing, or that can't be streamed now,
							// loses its cached flag. A DOWNLOADED item gains the flag when its
							// file exists and streaming is allowed, and otherwise drops to NONE;
							// either way the pass counts as changed.
							if (cacheItem.cached) { 
								if (!allowStreams || !isCacheFileExisting(activity, cacheItem.fileName)) {
									// Stream is in the cache, but not on SD card.
									activity.cacheService.setItemFlag(fromUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (allowStreams && isCacheFileExisting(activity, cacheItem.fileName)) {
									activity.cacheService.setItemFlag(fromUri, true);
								} else {
									// Set status to none
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// A QUEUED item is passed to downloadFile only when downloads are
							// allowed and it is a downloadable, non-live item. A PLAYING or
							// STREAMING mark on any item that isn't the service's current track of
							// this list is reset to STOPPED.
							if (allowDownloads && state == CacheItem.CacheState.QUEUED) {
								// Only queue remote items that aren't live streams.
								if (data.isDownloadable() && !data.type.isLiveStream()) {
									activity.cacheService.downloadFile(data.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!okToSavePlaylist || !onCurrentTrack)) {
								// It isn't playing/streaming anymore.
								activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The service's current track gets its live state: STREAMING or PLAYING
						// while playing, PAUSED while paused. A stopped service leaves the mark as
						// it is.
						if (okToSavePlaylist && onCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					} // for i
				} else {
					// Service is null.
					int len = activity.currentPlaylist.size();
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem data = activity.currentPlaylist.getItem(i);
						if (data == null) {
							continue;
						}

						String fromUri = data.uri;

						// Make sure the download queue isn't hosting cached streams.
						if (activity.cacheService.hasItem(fromUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(fromUri);
							if (cacheItem.cached) {
								if (!allowStreams || !isCacheFileExisting(activity, cacheItem.fileName)) {
									// Stream is in the cache, but not on SD card.
									activity.cacheService.setItemFlag(fromUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (allowStreams && isCacheFileExisting(activity, cacheItem.fileName)) {
									activity.cacheService.setItemFlag(fromUri, true);
								} else {
									// Set status to none
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					} // for i
				}
			} else if (activity.currentPlaylist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so the unboxing here can't hit null. A
			// cancelled task skips the redraw.
			boolean refresh = (Boolean)result;
			if (isCancelled()) {
				return;
			} else {
				if (refresh && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	} // CacheSyncTask

	// SERVICE CONNECTIONS
	// Binds the player service.
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Get the AudioService from the binder.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

			// Set the bound/connect flags.
			serviceBound = true;

			// Update player UI based on service/playlist state.
			updatePlayerUi();

			// The service is paused on the playlist we're showing: blink the current time.
			if (audioService != null
					&& isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}

			// Set the loaded/bound playlist in the service, if necessary.
			if (currentPlaylist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service playlist is treated like a missing one and replaced.
				// setResumeOnStart(false) keeps the attach from starting playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Service has no playlist loaded - set this activity's
					// bound playlist and reset to first track.
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setResumeOnStart(false); // Do not play the track.
				} else {
					// Service has a playlist loaded.
					if (currentPlaylist.matches(servicePlaylist)) {
						// Matching lists: the activity takes the service's instance so both work
						// on one object, and the adapter is pointed at it so the rows follow the
						// service's copy.
						currentPlaylist = servicePlaylist;

						// Service's playlist is the same as this activity's. Do not play the track.
						audioService.startPosition = 0;
						audioService.setResumeOnStart(false);

						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}					
					}
				}

				// autoPlayTrack comes from the launching intent's AutoPlayTrack extra. It is reset
				// to -1 after use so a later reconnect doesn't start the track again;
				// refreshPending is also dropped, since a track was just played.
				if (autoPlayTrack >= 0) {
					// The activity was created with a track index to play.
					playTrack(autoPlayTrack);

					// Stop more performing of automatic track playback.
					autoPlayTrack = -1;

					// Turn off the refresh pending flag - we just played a track.
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			} // if (currentPlaylist
			
			// The indicators are updated even when no playlist exists yet, using the stored modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy nulls
			// it.
			serviceBound = false;
		}

	}; // audioServiceConnection

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Get the AudioCacheService from the binder.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();

			// Set the bound/connect flags.
			cacheBound = true;

			// Sync the local cache file
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio619664_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheBinding = null;
		}

	}; // cacheServiceConnection

	/**
	 * Formats a time length so it's suitable for display in the player.
	 * @param millisecs The number of milliseconds to format.
	 * @return The milliseconds formated as a string.
	 */
	private static String formatTime(int millisecs) {
		return TimeFormatter.format(millisecs);
	}

	/**
	 * Gets a string that describes a track, e.g. TITLE (ALBUM-NAME, ARTIST-NAME, YEAR)
	 * @param data
	 * @return
	 */
	private String getNowPlayingText(AudioItem data) {
		String text = "";
		if (data != null) {
			String title = data.title;
			if (title != null && title.length() > 0) {
				String album = data.album;
				String artist = data.artist;
				String year = data.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Title plus whichever of album, artist and year are non-empty, in that order,
				// inside parentheses. For example title "T", album "A", no artist and year "Y"
				// gives "T (A, Y)", artist "R" alone gives "T (R)", and none of them gives just
				// "T".
				if (hasAlbum || hasArtist || hasYear) {
					text = title + " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtist) {
						text += artist;

						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				} else {
					text = title;
				}
				// A shareable uri is appended after a space, so the result can be used as share
				// text.
				if (data.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += data.uri;
				}
			} else {
				// Without a title the uri alone is used; with neither, the text stays empty.
				String url = data.uri;
				if (url != null && url.length() > 0) {
					text = data.uri;
				}
			}
		}
		// A non-empty text is wrapped in the listening_to format.
		text = text.length() > 0 ? getString(R.string.listening_to, text) : "";

		return text;
	}

	/**
	 * Checks if "WRITE_EXTERNAL_STORAGE" permission is granted, asks for the
	 * permission if necessary, and changes the ringtone if permission has
	 * already been granted.
	 * 
	 * @param requestCode
	 * @param trackIndex
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex) {
		// Request code and track are stored first because the answer comes later, in
		// onRequestPermissionsResult or the dialog callbacks, which read them and then reset both
		// to -1.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user asynchronously; after the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(
						getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio619664.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;

								// Cancel, any other button, or dismissing the dialog drops the
								// pending request, so a later result can't act on a stale track.
								case DialogInterface.BUTTON_NEGATIVE:
									// Fall through...
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}}, 
							new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
								}});
			} else {
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}

		} else {
			// Permission has already been granted
			switch (requestCode) {
			case REQUEST_PERMISSION_CHANGE_RINGTONE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_PERMISSION_CHANGE_NOTIFICATION:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_PERMISSION_CHANGE_ALARM:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;

			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/** Asks the playlist manager service to load the saved playlist. */
	private void loadPlaylist(long maxAgeMs) {
		// Asks the manager to load Audio619664_playlist.json, passing a max age in milliseconds.
		// onCreate and onRestart pass 86400000 (24 hours); onCreate passes 0 when track info is
		// open or pending. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent loadIntent = new Intent("com.mivorio.dev873048.app1064954.Audio619664.PlaylistManager.action.LOAD", null,
				Audio619664.this, Audio619664_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME",
				"Audio619664_playlist.json");
		loadIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(loadIntent);
	}

	void showTrackInfo(final AudioItem pendingTrackItem, final ShoutcastInfo scInfo) {
		// Called from lookup callbacks. The task and the pending item are cleared at once, so a
		// recreation after this point won't restart the lookup. The parameter pendingTrackItem
		// shadows the field, so below that name means the argument and this.pendingTrackItem means
		// the field.
		infoTask = null;
		this.pendingTrackItem = null;

		if (handler != null) {
			// The dialog work is posted to the handler made on the main thread, since the caller's
			// thread isn't known here.
			handler.post(new Runnable() {	
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcastInfo = "";
					// ShoutcastInfo.empty() is compared by reference, so that instance and null
					// both fall back to the plain title. A non-empty stream title is shown after
					// two line separators below the item title.
					if (scInfo != null && scInfo != ShoutcastInfo.empty()) {
						String newline = System.getProperty("line.separator");
						trackInfoTitle = 
								(scInfo.getStreamTitle().length() > 0)
								? pendingTrackItem.title + newline + newline + scInfo.getStreamTitle()
								: pendingTrackItem.title;
								// A status of 0 shows offline. Any other value shows online.
								shoutcastInfo = 
									getString(scInfo.status != 0
												? R.string.metadata_status_online
												: R.string.metadata_status_offline) + newline 
									+ getString(R.string.metadata_current_listeners, scInfo.currentListeners, scInfo.uniqueListeners) + newline
									+ getString(R.string.metadata_peak_listeners, scInfo.peakListeners) + newline
									+ getString(R.string.metadata_max_listeners, scInfo.maxListeners) + newline
									+ getString(R.string.metadata_bitrate, scInfo.bitrate);
					} else {
						// Use track title as a fallback.
						trackInfoTitle = pendingTrackItem.title;
					}

					// Stream lookups carry no artist, album or year here, so those sections get
					// empty text and onPrepareDialog hides them.
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = pendingTrackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentHtml(pendingTrackItem.uri);
				}
			});
		}
	}

	private boolean isDifferentHtml(String htmlText) {
		// True for a non-null uri that differs from the last failed one. A null uri counts as not
		// different, so no remote lookup starts for it.
		return htmlText != null && !htmlText.equals(lastBadHtml);
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener, 
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by the which argument;
		// back or a touch outside goes to the cancel listener.
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	private void updatePlayControls(boolean tracksInList) {
		// Play and pause are never both visible. Pause shows only when the argument is true and
		// the service holds currentPlaylist; for example, a service playing some other list leaves
		// play showing. Both buttons are looked up on first use.
		boolean showPauseViaClass = tracksInList && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPauseViaClass) {
				// Playing the current playlist: hide play.
				playButton.setVisibility(View.GONE);
			} else {
				// Not playing or playing a different playlist: show play.
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPauseViaClass) {
				// Playing the current playlist: show pause.
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				// Not playing or playing a different playlist: hide pause.
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static boolean isCacheFileExisting(Audio619664 activity, String path) {
		// The cache file name is resolved to a full path by the cache service before the file
		// system check. The result is false when the service is gone or the name is null or empty.
		return activity.cacheService != null
				&& path != null
				&& path.length() > 0
				&& (new File(activity.cacheService.getItemPath(path))).exists();
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// OK opens the system write-settings screen for this package. The answer arrives in
		// onActivityResult under REQUEST_PERMISSION_MANAGE_WRITE_SETTINGS, which resumes the
		// ringtone request from the stored pending fields.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							// Ask the user to grant the WRITE_SETTINGS permission.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev873048.app1064954"));
							startActivityForResult(intent, REQUEST_PERMISSION_MANAGE_WRITE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
							// Fall through...
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}}, 
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}});
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio619664_activity_title);
	}	
	
	private static void attachPlaylistToService(Audio619664 activity, Playlist playlist) {
		// Hands a playlist to the service while keeping the service's current track. With no
		// service list the new one is attached at once. When the service holds a list that neither
		// equals currentPlaylist nor matches the new one, nothing is attached.
		if (activity.audioService != null && playlist != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.isEqualTo((Object)activity.currentPlaylist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					// The new playlist is the same as the one the service is using.
					// Find the currently playing track before we replace the service's playlist.
					int currentTrack = servicePlaylist.getCurrentIndex();
					// The service list's own index is trusted only when it points at the item the
					// service is playing. Otherwise the playing item is looked up in the new list,
					// first as an item and then by uri; for example, if it sits at 4 in the new
					// list, index 4 is set. A result of -1 leaves the new list's index unchanged.
					if (currentTrack == -1
							|| !AudioItem.same(servicePlaylist.getItem(currentTrack), activity.audioService.getCurrentItem())) {
						AudioItem trackInfo = activity.audioService.getCurrentItem();
						if (trackInfo != null) {
							currentTrack = playlist.indexOf(trackInfo);
							if (currentTrack == -1) {
								currentTrack = playlist.indexOf(trackInfo.uri);
							}
						} else {
							currentTrack = -1;
						}
					}

					if (playlist.isValidIndex(currentTrack)) {
						playlist.setCurrentIndex(currentTrack);
					}
				}

				// The service's playback state is copied so saveListPosition stores it with the
				// list.
				playlist.playerState = activity.audioService.getState();
			}

			activity.audioService.setPlaylist(playlist);
			activity.audioService.startPosition = 0;
		}
	}

	private void showToast(String text) {
		// A single Toast instance is reused and only its text replaced; null or empty text shows
		// nothing.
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

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private void applyThemeColors(int primaryColor) {
		// -1 means no color was given: the primary color then comes from the icon color of the
		// toolbar_theme style when that attribute resolves, and otherwise keeps its previous
		// value. onCreate passes -1 and onToolbarSwatchReady passes the swatch text color.
		if (primaryColor == -1) {
			// Use the toolbar_theme attribute if present.
			int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				primaryColor = ThemeUtils.getIconColor(ThemeUtils.resolveStyle(this, resId));
				this.primaryColor = primaryColor;
			}
		} else {
			this.primaryColor = primaryColor;
		}

		// The secondary color equals the primary unless the toolbar theme supplies one derived
		// from it. Transport buttons, title and both times get the primary color; the shuffle and
		// repeat indicators get the secondary one.
		this.secondaryColor = this.primaryColor;
		int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.resolveStyle(this, resId), this.primaryColor);
		}
		
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

		view = (ImageView)findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Set play mode indicators to secondary color.
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Set some other TextView colors to primary.
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Request codes for permission prompts. The three change codes also tell
	 * onRequestPermissionsResult and requestRingtonePermission which RingtoneManager type to set.
	 */
	private static final int REQUEST_PERMISSION_MANAGE_WRITE_SETTINGS = 50;
	private static final int REQUEST_PERMISSION_CHANGE_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_CHANGE_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_CHANGE_ALARM = 3;
	/**
	 * -1 in either pending field means no ringtone request is in progress.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Sets the ringtone of the specified type (e.g. Ringtone, Alarm, etc.) to
	 * the specified track.
	 * 
	 * Invokes an intent service to do the work in the background.
	 * 
	 * @param trackIndex The index of the track to use as the new ringtone.
	 * @param type One of RingtoneManager's TYPE_RINGTONE, _NOTIFICATION or
	 *            _ALARM integer constants.
	 */
	private void setRingtone(int trackIndex, int type) {
		// Checks run in order: storage mounted, a playlist present, the index gives an item, the
		// item isn't a live stream, and telephony for the ringtone type only. Each failure shows a
		// long toast and returns, so notification and alarm sounds still work on devices without
		// telephony.
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			Playlist playlist = null;
			if (currentPlaylist == null) {
				Toast.makeText(Audio619664.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			} else {
				if (currentPlaylist.isValidIndex(trackIndex)) {
					item = currentPlaylist.getItem(trackIndex);
				}
				if (item == null) {
					Toast.makeText(Audio619664.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}

				// Cannot set ringtones for live streams.
				if (item.type.isLiveStream()) {
					Toast.makeText(Audio619664.this, 
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 
							Toast.LENGTH_LONG)
							.show();
					return;
				}
				
				// Cannot set ringtones on devices without telephony.
				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(Audio619664.this, 
							R.string.unable_to_set_ringtone_on_wifi, 
							Toast.LENGTH_LONG)
							.show();
					return;
				}
				
				playlist = currentPlaylist;
			}

			// The item, the playlist's folder and the type go to SetRingtoneService, which does
			// the work away from this activity.
			Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
			setRingtoneService.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_ITEM", item);
			setRingtoneService.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			setRingtoneService.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_TYPE", type);
			startService(setRingtoneService);
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	private void setTotalTime(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	private void playTrack(int position) {
		// Update the current track in the current playlist.
		if (currentPlaylist != null) {
			// The index is set first so the list shows the chosen track even when no service is
			// available to play it.
			currentPlaylist.setCurrentIndex(position);
		}

		// Get the current track from the currently visible playlist.
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		// Nothing is sent when the adapter has no item at the position or the service isn't
		// connected.
		AudioItem data = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
		if (data != null && audioService != null) {
			// Make sure the service's playlist is the active playlist.
			audioService.setPlaylist(currentPlaylist);
			audioService.startPosition = 0;
			audioService.setResumeOnStart(false);

			// Update the service and start it playing.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, 
					Audio619664.this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", position);
			
			startService(playIntent);

			// Clearing the cached title view makes updatePlayerUi treat the title as unset and
			// refill it from the service.
			trackTitleView = null;

			// Not yet connected: bind with the same play intent and mark the bind as pending so
			// onStart won't bind again.
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE); 
			} else {
				updatePlayerUi();
			}
		}

	}

	private void setCurrentTime(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Returns the human-readable/localized name of the ringtone type.
	 * @param type One of RingtoneManager.TYPE_ALARM, TYPE_NOTIFICATION, or TYPE_RINGTONE
	 * @return
	 */
	private String getRingtoneTypeName(int type) {
		int resId = 0;
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException, so callers must pass one of them.
		switch(type) {
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		
		return getString(resId);
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when the title view can't be found, so saved state still
		// holds the latest text.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the return from the write-settings screen is handled here. With the permission
		// granted and both pending fields set, the flow goes on to the storage permission step;
		// otherwise the pending request is dropped. Other request codes go to the superclass only.
		if (requestCode == REQUEST_PERMISSION_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					// WRITE_SETTINGS is granted - continue with the ringtone request.
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);	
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

	@Override
	public void onClick(View v) {
		if (v != null) {	
			int itemId = v.getId();
			// Play always makes currentPlaylist the service's list and starts at its current
			// index, or at 0 when there is no playlist.
			if (itemId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;

					// Update the service and start it playing.
					Intent i = new Intent(audioService.getPlayAction(), null, 
							Audio619664.this, audioService.getClass());
					i.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0));
					i.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
					startService(i);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (itemId == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null, 
							Audio619664.this, audioService.getClass());
					startService(i);
				}
			} else if (itemId == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, 
							Audio619664.this, audioService.getClass());
					startService(i);
				}
			} else if (itemId == R.id.prev) {
				// While the service plays this list, previous and next go to the service.
				// Otherwise only the list's current index moves and the rows redraw; no audio
				// starts.
				if (isPlayingCurrentPlaylist()) {
					Intent i = new Intent(audioService.getPreviousAction(), null, 
							Audio619664.this, audioService.getClass());
					startService(i);
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (itemId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(), null, 
							Audio619664.this, audioService.getClass());
					startService(i);
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (itemId == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
				// naming the new state.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (itemId == R.id.indicator_repeat) {
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
				// toast for each.
				Playlist.RepeatMode mode = getRepeatMode();
				switch(mode) {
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

	/**
	 * Context menu group ids. onCreateTrackContextMenu adds items with these as the group and the
	 * track index as the item id.
	 */
	private static final int CM_RINGTONE = 1;
	private static final int CM_NOTIFICATION = 2;
	private static final int CM_ALARM = 3;
	private static final int CM_SEND = 4;
	private static final int CM_INFO = 6;
	private static final int CM_DOWNLOAD = 11;
	private static final int CM_CACHE_STREAM = 12;
	private static final int CM_RESET_PLAYBACK_STATS = 13;
	private static final int CM_PLAY = 14;
	private static final int CM_STREAM = 15;
	private static final int CM_PAUSE = 16;
	private static final int CM_STOP = 17;
	private static final int CM_STOP_ALL = 18;
	private static final int CM_UNCACHE_STREAM = 19;

	private Toast toast = null;

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		// A swatch color of -1 leaves the controls background as it is, but the text color is
		// still applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchTextColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the track index given in onCreateTrackContextMenu, and the group id holds
		// the action. Items with id -1 belong to other menus.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		Intent commandIntent = null;

		int groupId = item.getGroupId();
		switch(groupId) {
		// Handle menu actions for setting ringtones, notifications, and alarms.
		case CM_RINGTONE: // Ringtone
			// Each sound option first needs WRITE_SETTINGS, which canWriteSettings treats as
			// always granted below API 23, then the storage permission, and only then setRingtone.
			if (showRingtoneOption) {
				if (canWriteSettings()) {
					requestRingtonePermission(REQUEST_PERMISSION_CHANGE_RINGTONE, position);
				} else {
					requestWriteSettingsPermission(REQUEST_PERMISSION_CHANGE_RINGTONE, position);
				}
			}
			break;

		case CM_NOTIFICATION: // Notification sound
			if (showNotificationOption) {
				if (canWriteSettings()) {
					requestRingtonePermission(REQUEST_PERMISSION_CHANGE_NOTIFICATION, position);
				} else {
					requestWriteSettingsPermission(REQUEST_PERMISSION_CHANGE_NOTIFICATION, position);
				}
			}
			break;

		case CM_ALARM: // Alarm sound
			if (showAlarmOption) {
				if (canWriteSettings()) {
					requestRingtonePermission(REQUEST_PERMISSION_CHANGE_ALARM, position);
				} else {
					requestWriteSettingsPermission(REQUEST_PERMISSION_CHANGE_ALARM, position);
				}
			}
			break;

		case CM_SEND: // Share
			if (showShareOption) {
				Intent shareIntent = null;

				if (currentPlaylist != null) {
					AudioItem item2 = currentPlaylist.getItem(position);
					if (item2 != null) {
						String text = getNowPlayingText(item2);
						// An item that yields no text is shared as listening_to with the app name.
						if (text.length() == 0) {
							text = getString(R.string.listening_to,
									AppInfo.getAppName(this, appColor));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(Audio619664.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio619664.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;

		case CM_INFO:
			if (currentPlaylist != null) {
				AudioItem infoItem = currentPlaylist.getItem(position);
				if (infoItem != null) {
					// Only stores the item and opens the progress dialog; onPrepareDialog starts
					// the actual lookup.
					pendingTrackItem = infoItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		case CM_DOWNLOAD:
			if (currentPlaylist != null) {
				AudioItem downloadItem = currentPlaylist.getItem(position);
				if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
					// Two RequestCodes.next() values keep the play and load PendingIntents apart,
					// since PendingIntents with equal intents and equal request codes are the same
					// object.
					int requestCode = RequestCodes.next();

					Playlist playlist = this.currentPlaylist;
					String title = downloadItem.title;

					// Intent that plays the track once it has been downloaded.
					Intent playIntent = new Intent("com.mivorio.dev873048.app1064954.audio.action.PLAY", null, Audio619664.this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);

					if (playlist != null) {
						// Tell the service which playlist we're playing.
						playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_ID", playlist.id);
					}
					playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_MANAGER_PREFIX", Audio619664_PlaylistManager.getPrefix());

					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TITLE", title);
					}

					Intent loadIntent = Audio619664_PlaylistManager.createLoadIntent(Audio619664.this, "Audio619664_playlist.json");
					playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(Audio619664.this, RequestCodes.next(), loadIntent, 0));

					PendingIntent autoplayIntent = PendingIntent.getService(Audio619664.this, requestCode, playIntent, 0);

					if (autoplayIntent != null) {
						// A connected cache service is called directly; otherwise a DOWNLOAD
						// intent with the autoplay intent starts the service.
						if (cacheService != null) {
							cacheService.download(downloadItem.uri, false, true, autoplayIntent); 
						} else {
							commandIntent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD", null, 
									getApplicationContext(), AudioCacheService.class);
							commandIntent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", downloadItem.uri);
							commandIntent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", true); 
							commandIntent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY_INTENT", autoplayIntent); 
							startService(commandIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(Audio619664.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case CM_CACHE_STREAM:
			if (currentPlaylist != null) {
				AudioItem cacheItem = currentPlaylist.getItem(position);
				if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
					// Same routing as download but with AUTOPLAY false, so nothing plays once the
					// file is cached.
					if (cacheService == null) {
						commandIntent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						commandIntent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", cacheItem.uri);
						commandIntent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", false);
						startService(commandIntent);
					} else {
						cacheService.downloadFile(cacheItem.uri);
					}
				}
			}
			break;

		case CM_RESET_PLAYBACK_STATS:
			if (currentPlaylist != null && cacheService != null) {
				AudioItem resetItem = currentPlaylist.getItem(position);
				if (resetItem != null) {
					cacheService.cancelDownload(resetItem.uri);
				}
			}
			break;

		case CM_PLAY:
		case CM_STREAM:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case CM_PAUSE:
			if (audioService != null) {
				// Pause and stop act only when the service holds this list and the chosen row is
				// its current track; any other row does nothing.
				boolean okToPause = (currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist()) 
						&& currentPlaylist.isCurrentIndex(position));
				if (okToPause) { 
					audioService.startPosition = 0;
					audioService.setResumeOnStart(false);

					commandIntent = new Intent(audioService.getPauseAction(), null, 
							Audio619664.this, audioService.getClass());
					startService(commandIntent);
				}
			}
			break;

		case CM_STOP:
			if (audioService != null) {
				boolean okToStop = (currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist()) 
						&& currentPlaylist.isCurrentIndex(position));
				if (okToStop) { 
					audioService.startPosition = 0;
					audioService.setResumeOnStart(false);

					commandIntent = new Intent(audioService.getStopAction(), null, 
							Audio619664.this, audioService.getClass());
					startService(commandIntent);
				}
			}
			break;

		case CM_STOP_ALL:
			if (audioService != null && currentPlaylist != null) {
				boolean commandHandled = false;
				boolean okToHalt = currentPlaylist.matches(audioService.getPlaylist()) 
						&& currentPlaylist.isCurrentIndex(position);
				// On the current track the service rewinds to 0 and the cached size is zeroed; on
				// any other row only the size is zeroed, and only with a cache service. The list
				// redraws only when something was done.
				if (okToHalt) {
					audioService.startPosition = 0;
					audioService.setResumeOnStart(false);
					audioService.seekTo(0);

					if (cacheService != null) {
						cacheService.setItemSize(currentPlaylist.getItemUri(position), 0);
					}
					commandHandled = true;
				} else if (cacheService != null) {
					cacheService.setItemSize(currentPlaylist.getItemUri(position), 0);
					commandHandled = true;
				}

				if (commandHandled) {
					RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
					if (adapter2 != null) {
						adapter2.notifyDataSetChanged();
					}
				}
			}
			break;

		case CM_UNCACHE_STREAM:
			if (currentPlaylist != null) {
				AudioItem uncacheItem = currentPlaylist.getItem(position);
				if (uncacheItem != null) {
					// Deletion goes through a DELETE intent when the cache service isn't
					// connected, otherwise straight to deleteItem.
					if (cacheService == null) {
						commandIntent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						commandIntent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", uncacheItem.uri);
						startService(commandIntent);
					} else {
						cacheService.deleteItem(uncacheItem.uri);
					}
				}
			}
			break;
			
		default:
			// Unknown groups go to the superclass; every handled group reports true.
			return super.onContextItemSelected(item);
		}

		return true;	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio619664_activity_title);
		
		// Inflate the music controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The music controls are inflated into the stub. With inflated id -1 (View.NO_ID), the
		// stub doesn't assign a new id, so the inflated root keeps the id from its own layout.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1); 
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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

		ImageButton button = (ImageButton)findViewById(R.id.prev);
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app color as not yet known; it is then taken from AppInfo.getAppId.
		if (appColor == -1) {
			appColor = AppInfo.getAppId(this);
		}

		boolean pendingTrackInfo = false;
		// A restored pending item or an open info dialog counts as pending track info, which makes
		// the first load below ask for max age 0 instead of one day.
		if (savedInstanceState != null) {
			// Restore the track info state.
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			pendingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_INFO_HTML);
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(BUNDLE_CURRENT_TRACK_INFO);
			if (pendingTrackItem != null) {
				pendingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
		}

		// Get some more info we need.
		Intent intent = getIntent();
		// The launch extras are read only on a fresh start, so a recreated activity doesn't
		// auto-play the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		refreshPending = false;
		
		// Three paths: with the manager idle and an expandable list, the saved list is loaded;
		// with the manager idle and a fixed list, the playlist is built here from the arrays and
		// shown; with the manager busy, only the flags are set and the result comes as a
		// broadcast.
		if (!Audio619664_PlaylistManager.isLoadingOrExpanding(this)) {
			// No playlist manager loading/expanding detected.
			playlistExpandable = Playlist.isExpandable(Audio619664.this, R.array.Audio619664_track_types, R.array.Audio619664_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The activity has an automatic playlist. Try to load it first.
				long maxAge = ((!showingTrackInfo && !pendingTrackInfo) ? 86400000L : 0L);
				loadPlaylist(maxAge);
			} else {
				// The activity has a stream or list of streams.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Audio619664.this);
				playlistExpander.name = "Audio619664/playlist_7";
				Playlist.PlaylistExpander tracksExpander = playlistExpander.loadTracks(Audio619664.this,
						R.array.Audio619664_track_files, R.array.Audio619664_track_titles, 
						R.array.Audio619664_track_descriptions, R.array.Audio619664_track_types);
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.className = getClass().getName();
				currentPlaylist = tracksExpander.build();
				
				refreshPlaylistView();
			}
		} else {
			// Loading or expanding playlist...
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio619664_track_types, R.array.Audio619664_track_files);
                // After a recreation these flags already came from the saved state, so they are
                // only worked out on a fresh start.
                needRefreshAction = playlistExpandable;
			}

			// Show the refresh progress while the playlist is expanding.
			if (Audio619664_PlaylistManager.isExpanding(Audio619664.this)) {
				startRefreshProgress();
			}
		}		

		// Make the hardware volume keys affect audio.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add ads
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 takes the colors from the toolbar theme until a swatch arrives.
		applyThemeColors(-1);
	} // onCreate()

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		Context activity = this;
		switch(id) {
		// trackInfoView is replaced each time the dialog is created, so onPrepareDialog and
		// onSaveInstanceState always reach the current view; OK and cancel both clear
		// showingTrackInfo.
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(Audio619664.this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			result = new AlertDialog.Builder(activity)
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
				public void onCancel(DialogInterface arg0) {
					showingTrackInfo = false;
				}})
				.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(activity);

			// Set the dialog attributes we need.
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running lookup and drops the pending
			// item, so no info dialog follows; with no task running, cancel does nothing extra.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}});

			// Assign the dialog.
			result = progressDialog;
			break;
		default:
			result = super.onCreateDialog(id);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;

		// Menu inflater.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			item = menu.findItem(R.id.share);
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
		
		// The refresh item is kept only for expandable lists. A spinner asked for before the menu
		// existed starts now, because refreshMenuItem has just been found.
		if (needRefreshAction) {
		    refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
		    refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		// Let the parent do the rest.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Reload the banner ad(s)
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Make sure to stop the background info-getting task.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;

		if (progressBlinker != null) {
			progressBlinker.stop();
		}

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		int itemId = item.getItemId();

		if (itemId == R.id.refresh) {
		    // The scroll position is saved before expanding so refreshPlaylistView can restore it
		    // when the new list arrives.
		    saveListPosition();
			requestPlaylistExpand();
			getEventName();
			getActivityTitleForAnalytics();
			result = true;
		} else if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
		} else if (itemId == R.id.share) {
			String status = "";
			// Share text comes from the service's now-playing text plus a shareable uri when the
			// service is prepared; else from the current item of currentPlaylist; else
			// listening_to with the app name.
			if (audioService != null && audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					status = getString(R.string.listening_to, trackTitle);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.hasShareableUri()) {
					if (status.length() > 0) {
						status += " ";
					}
					status += item2.uri;
				}
			} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
				AudioItem data = currentPlaylist.getCurrentItem();
				status = getNowPlayingText(data);
			}

			if (status.length() == 0) {
				status = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
			}

			// Send status update intent.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, status);
			startActivity(intent);

			result = true;
		} else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (itemId == R.id.repeat_mode_off) {
			// Repeat changes need a playlist here; the shuffle items don't, and they leave result
			// false so the superclass also sees them.
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, 
						Audio619664.this, audioService.getClass());
				startService(i);
			}
			result = true;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause () {
		super.onPause();

		// Retain settings...
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case DIALOG_TRACK_INFO:
			// Each optional section is shown with its heading and divider line only when its text
			// is non-empty, and all three are hidden otherwise; a missing title shows
			// track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) 
							? trackInfoTitle
							: getString(R.string.track_has_no_title);
							textView.setText(title);
				}

				View v = trackInfoView.findViewById(R.id.artist_heading);
				View v2 = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.album_heading);
				v2 = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.year_heading);
				v2 = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.shoutcast_heading);
				v2 = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.description_heading);
				v2 = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// Scroll the ScrollView to original position.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the new text has been laid out,
							// restoring the offset saved in onSaveInstanceState or 0 for a fresh
							// dialog.
							scrollView.post(new Runnable() { 
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY); 
								} 
							});
						}
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams get a remote info lookup unless the uri matches the last failed
				// one, in which case the dialog opens at once with empty stream info.
				if (item.type.isLiveStream()) {
					// If the URL has changed, attempt to get the info.
					if (isDifferentHtml(item.uri)) {
						// Keep the item so the operation can continue on orientation changes.
						pendingTrackItem = item;
						
						RemoteInfoTask remoteTask = new RemoteInfoTask(new TrackInfoTask.TrackInfoListener() {

							@Override
							public void onTaskComplete(String html, ShoutcastInfo info, boolean success, boolean cancelled) {
								// A failed lookup records the uri so a later request for the same
								// stream opens the dialog without fetching again; the dialog still
								// opens with whatever info came back.
								if (!success) {
									// Remember the URL so the lookup isn't repeated.
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, info);
							}});

						// Create and execute the task.
						infoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}					
				} else {
					// Keep the item so the operation can continue on orientation changes.
					pendingTrackItem = item;

					TrackInfoListener metadataListener = new TrackInfoListener() {

						@Override
						public void onTrackInfo(TrackInfo info) {
							// A null result becomes an empty TrackInfo, so the title falls back to
							// the item's own title and the other tags come through as the empty
							// object holds them.
							final TrackInfo tags = info != null ? info : new TrackInfo();
							// Reset task ref.
							infoTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new Runnable() {	
									@Override
									public void run() {
										// Hide the progress dialog and show the info dialog.
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										trackInfoTitle = (tags.title != null && tags.title.length() > 0) ? tags.title : item.title;
										trackInfoAlbum = tags.album;
										trackInfoArtist = tags.artist;
										trackInfoYear = tags.year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}};

					// Assets are read through a file descriptor. The path is the playlist folder
					// plus "/" plus the uri when the folder is non-empty; for example folder
					// "music" and uri "a.mp3" give "music/a.mp3", and a null or empty folder gives
					// just "a.mp3".
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
						infoTask = assetTask;
						try {
							// The asset lives in the playlist's folder, if it has one.
							String fieldName = item.uri;
							String dirId = (currentPlaylist != null) ? currentPlaylist.folder : null;
							String assetPath = (dirId != null && !"".equals(dirId)) ? dirId + "/" + fieldName : fieldName;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						} catch (IOException e) {
							// A missing asset still opens the info dialog, with only the item's
							// own fields.
							e.printStackTrace();
							infoTask = null;
							pendingTrackItem = null;
							// Run the main handler.
							if (handler != null) {
								handler.post(new Runnable() {			
									@Override
									public void run() {
										// Hide the dialog.
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										
										// Show the info dialog.
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					} else {
						// Any other item is read by its uri through a remote metadata task.
						RemoteMetadataTask urlTask = new RemoteMetadataTask(metadataListener);
						infoTask = urlTask;
						urlTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no pending item, for example after a cancel, the progress dialog is simply
				// removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Hide the dialog.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Find the submenu from the top level menu.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu submenu = shuffleMenuItem.getSubMenu();
			if (submenu != null) {
				// Set the proper item as checked.
				int menuId;
				// The checked submenu items follow the stored modes, so they stay correct after a
				// recreation.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuId = R.id.shuffle_mode_off;
				} else {
					menuId = R.id.shuffle_mode_on;
				}

				MenuItem item = submenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Find the submenu from the top level menu.
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu submenu = repeatMenuItem.getSubMenu();
			if (submenu != null) {
				// Set the proper item as checked.
				int menuId;
				Playlist.RepeatMode mode = getRepeatMode();
				switch(mode) {
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					menuId = R.id.repeat_mode_off;
					break;	
				}

				MenuItem item = submenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// An empty grantResults means the prompt was cancelled. The pending fields are cleared in
		// every case, including codes passed to the superclass, so setRingtone must read
		// pendingTrackIndex before that.
		switch (requestCode) {
		case REQUEST_PERMISSION_CHANGE_RINGTONE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			} 
			break;
		}

		case REQUEST_PERMISSION_CHANGE_NOTIFICATION: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			} 
			break;
		}

		case REQUEST_PERMISSION_CHANGE_ALARM: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			} 
			break;
		}

		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	} // onRequestPermissionsResult()

	@Override
	protected void onRestart() {
		super.onRestart();

		// Coming back to an expandable list: EXPANDED status runs the expansion again, SAVED
		// reloads with a one-day max age, and other statuses change nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio619664_PlaylistManager.readStatus(Audio619664.this);

			if (status == PlaylistStatus.EXPANDED) {
				requestPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Flag the activity state as retaining our instance.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys for onSaveInstanceState and onCreate.
	 */
	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_CURRENT_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_LAST_INFO_HTML = "LastBad7Html";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_STATUS_TEXT = "StatusText";
	private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if (pendingTrackItem != null) {
			state.putParcelable(BUNDLE_CURRENT_TRACK_INFO, pendingTrackItem);
		}
		state.putString(BUNDLE_LAST_INFO_HTML, lastBadHtml);
		state.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the dialog's view only while it shows; otherwise the key
		// is left out and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				state.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		state.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		state.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		state.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		state.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
		state.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		state.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type is read from preferences on every start, so a change made elsewhere
		// applies after returning here.
		playerType = PodcastPreferences.getPlayerType(this);

		// If the service isn't bound, try to bind it.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;

			Intent serviceIntent = new Intent("com.mivorio.dev873048.app1064954.audio.action.START", null, 
					Audio619664.this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);

			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Subscribe to AudioService broadcasts.
		if (audioServiceReceiver == null) {
			// Each receiver is created and registered only when its field is null, and onStop
			// unregisters it and nulls the field, so a receiver is registered only between onStart
			// and onStop.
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
		
		// Subscribe to SetRingtoneService broadcasts.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev873048.app1064954.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
	
		// Subscribe to PlaylistManager broadcasts.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev873048.app1064954.Audio619664.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev873048.app1064954.Audio619664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev873048.app1064954.Audio619664.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev873048.app1064954.Audio619664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev873048.app1064954.Audio619664.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Update the display.
		updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// If the playlist is expandable and the playlist manager is not currently
		// saving or expanding it, save the activity-managed playlist.
		if (playlistExpandable && !Audio619664_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A pending bind is unbound too, because bindService has already been called with this
		// connection.
		if (serviceBound || serviceBindPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		// Unregister the broadcast receivers.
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

		// Cached views are dropped so the next start looks them up again; the spinner is removed
		// because the menu's action view is reset.
		trackTitleView = null;
		seekBar = null;

		// Remove the refresh progress view from the toolbar.
        stopRefreshProgress();
	} // onStop()

	protected void onToolbarRefreshRequested() {
		requestPlaylistExpand();
	}

	/**
	 * Updates the shuffle mode button icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			int color;
			switch (mode) {
			// SEQUENTIAL shows the shuffle icon in the secondary color; SHUFFLE keeps the current
			// icon and uses the primary color, so an active mode stands out.
			case SEQUENTIAL:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			case SHUFFLE:
				color = primaryColor;
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the repeat mode button icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int color;
			switch (mode) {
			// OFF shows the repeat icon in the secondary color, ONE_TRACK shows the repeat-one
			// icon in the primary color, and ALL_TRACKS shows the repeat icon in the primary
			// color.
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private SharedPreferences getPrefs() {
		// A named preferences file that holds the shuffle and repeat modes, separate from the
		// activity preferences used for the list position.
		return getSharedPreferences("com.mivorio.dev873048.app1064954.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The stored preference wins. loadRepeatMode returns OFF when nothing is stored, so the
		// playlist and service fallbacks apply only when getPrefs returns null; the same holds for
		// getShuffleMode.
		Playlist.RepeatMode result = loadRepeatMode();
		if (result == null) {
			if (currentPlaylist != null) {
				result = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = loadShuffleMode();
		if (result == null) {
			if (currentPlaylist != null) {
				result = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Applies the repeat mode, updates the mode indicator, saves the mode and
	 * shows the text, if any, as a toast message.
	 * 
	 * @param mode
	 * @param text
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text) {		
		if (audioService != null) {
			// The service, the current playlist, the indicator and the stored preference all get
			// the new mode, so the next getRepeatMode returns it.
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		saveRepeatMode(mode);

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Applies the shuffle mode, updates the mode indicator, saves the mode and
	 * shows the text, if any, as a toast message.
	 * 
	 * @param mode
	 * @param text
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
		// Choosing SHUFFLE shuffles the list at once; switching back to SEQUENTIAL only changes
		// the mode field and doesn't restore any order here.
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// Don't shuffle the same playlist twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (currentPlaylist == null || !servicePlaylist.isSameInstance(currentPlaylist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		saveShuffleMode(mode);

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * -1 until onCreate fills it from AppInfo.getAppId.
	 */
	private int appColor = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Asks the playlist manager to expand the playlist and shows the busy indicator.
	 */
	private void requestPlaylistExpand() {
		// The manager's current playlist is set to one built from the expander (name, source,
		// modes and class) before the EXPAND intent, which passes the resource array ids and asks
		// for a save to Audio619664_playlist.json afterwards.
		Intent expandIntent = new Intent("com.mivorio.dev873048.app1064954.Audio619664.PlaylistManager.action.EXPAND", null, 
		        getApplicationContext(), Audio619664_PlaylistManager.class);
		
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Audio619664.this);
		playlistExpander.name = "Audio619664/playlist_7";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.className = getClass().getName();
		
		Audio619664_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		
		expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID", R.array.Audio619664_track_files);
		expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio619664_track_titles);
		expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio619664_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio619664_track_types);
		expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audio619664_playlist.json");
		expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		
		// Show the progress indicator in the toolbar.
		startRefreshProgress();
	}

	/** Refresh the list view. */
	private void refreshPlaylistView() {
		// Make sure we have a list view.
		if (recyclerView == null) {
			return;
		}
		
		// Refresh the list adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio619664));
		} else {
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}

		restoreListPosition();
		
		// Maybe start playing a track.
		if (currentPlaylist == null || audioService == null) {
			return;
		}

		// An auto-play track plays when the service is stopped, or paused on a different list; a
		// service paused on this list is left alone. For example, a stopped service with
		// autoPlayTrack 3 plays track 3. autoPlayTrack is cleared either way.
		if (autoPlayTrack >= 0) {
			boolean serviceHasPlaylist = currentPlaylist.matches(audioService.getPlaylist());
			boolean mustPlay = audioService.isStopped();
			boolean loadingSameList = audioService.isPaused()
					&& !serviceHasPlaylist;
			if (mustPlay || loadingSameList) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else {
			// Without a pending refresh the method returns here and refreshPending stays false;
			// with one, track 0 plays under the same conditions.
			if (!refreshPending) {
				return;
			}

			boolean serviceHasPlaylist = currentPlaylist.matches(audioService.getPlaylist());
			boolean mustPlay = audioService.isStopped();
			boolean loadingSameList = audioService.isPaused()
					&& !serviceHasPlaylist;
			if (mustPlay || loadingSameList) {
				playTrack(0);
			}
		}
		refreshPending = false;
	} 

	private void saveShuffleMode(Playlist.ShuffleMode mode) {
		SharedPreferences preferences = getPrefs();
		SharedPreferences.Editor editor = (preferences != null) ? preferences.edit() : null;
		if (editor != null) {
			// Modes are stored by enum name, and commit writes at once so a following load sees
			// the value.
			editor.putString("PLAYLIST_MODE", mode.name());
			editor.commit();
		}
	}

	private void saveRepeatMode(Playlist.RepeatMode mode) {
		SharedPreferences preferences = getPrefs();
		SharedPreferences.Editor editor = (preferences != null) ? preferences.edit() : null;
		if (editor != null) {
			editor.putString("REPEAT_MODE", mode.name());
			editor.commit();
		}
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode result;

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			// valueOf throws IllegalArgumentException if the stored name isn't a ShuffleMode
			// constant.
			String value = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(value); 
		} else {
			result = null;
		}

		return result;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode result;

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String value = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(value);
		} else {
			result = null;	
		}

		return result;
	}

	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.mivorio.dev873048.app1064954.Audio619664.PlaylistManager.action.SAVE", null, 
				Audio619664.this, Audio619664_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audio619664_playlist.json");
		
		// The manager reads its static current playlist, so it must be set before the SAVE intent
		// starts.
		Audio619664_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		
		startService(savePlaylistIntent);
	}

	/**
	 * serviceBound is set on connect and cleared on disconnect or in onStop; serviceBindPending
	 * covers the time between bindService and the connection.
	 */
	private boolean serviceBound = false;
    private boolean serviceBindPending = false;
	/**
	 * Options for the context and options menus, all enabled here.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	private void updatePlayerUi() {
		// The seek bar is looked up again on every call because onStop nulls it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			// When the service holds this list, the bar is enabled and filled from the service; in
			// every other case everything resets to zero and the title shows no_track.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				// Show the UI components, and set seek bar data and current time text.
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// If the status isn't set, set it to the track title.
					boolean showTrackTitle = (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)));
					if (showTrackTitle) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getCurrentPosition();
					String timeDisplay;
					// A position or duration of -1 is shown as 0:00; while playing,
					// progressUpdater is posted to run in 1000 ms.
					if (progress != -1) {
						seekBar.setProgress(progress);
						timeDisplay = formatTime(progress);
					} else {
						seekBar.setProgress(0);
						timeDisplay = "0:00";
					}
					setCurrentTime(timeDisplay);
					progress = audioService.getDuration();
					timeDisplay = (progress != -1 ? formatTime(progress) : "0:00");
					setTotalTime(timeDisplay);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only while the service holds this list;
						// the time label follows the thumb in either case.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});

				// Set the play/pause button visibility.
				updatePlayControls(audioService.isPlaying());
				return;
			}

			// Clear the seek bar, time text views and play controls.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayControls(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");

			// Clear the status text.
			setTrackTitle(getString(R.string.no_track));
			showStatusView();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void showStatusView() {
		// Stops the blink and makes the current time visible again; nothing happens until the time
		// view has been looked up.
		if (progressBlinker != null && timeCurrentView != null) {
			this.progressBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startRefreshProgress() {
		// Before the menu exists the request is kept in startProgressWhenReady, which
		// onCreateOptionsMenu acts on.
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			pending = false;
		} else {
			// The menu isn't ready yet; start the progress once it is.
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void stopRefreshProgress() {
		// Clears the action view to remove the spinner and drops any deferred start request.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}
	
	// AudioItem click stuff.
	@Override
	public void onTrackSelected(int itemIndex) {
		// Negative indexes, which don't name a row, are ignored.
		if (itemIndex < 0) {
			return;
		}
		
		playTrack(itemIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}
	
	private int lastRotation = -1;

	/**
	 * Track index from the launching intent, or -1 when there is none or it has been played.
	 */
	private int autoPlayTrack = -1;
	// Blinks the current time while playback is paused.
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
			
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();
	// Updates the seek bar and current time once a second while playing.
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// Reads the service position once a second and posts itself again only while playing,
			// so the updates stop on pause or stop.
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int newTime = audioService.getCurrentPosition();
				if (newTime != -1) {
					seekBar.setProgress(newTime);
					setCurrentTime(formatTime(newTime));
				} else {
					seekBar.setProgress(newTime);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
		// Item ids carry the track index and group ids the action, matching onContextItemSelected.
		// An invalid index adds nothing, and the ringtone entry appears only on devices with
		// telephony.
		if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
			AudioItem item = currentPlaylist.getItem(index);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(CM_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneOption && hasTelephony()) {
				contextMenu.add(CM_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				contextMenu.add(CM_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				contextMenu.add(CM_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				contextMenu.add(CM_SEND, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony; otherwise any phone type but
		// PHONE_TYPE_NONE does.
		TelephonyManager telephony =  (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static boolean isExternalStorageMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}
	/**
	 * These views are found on first use and cached; onStop clears only seekBar and
	 * trackTitleView.
	 */
	private SeekBar seekBar;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	
	private boolean isPlayingCurrentPlaylist() {
		// Checks only that the service holds a list matching currentPlaylist, so it is also true
		// while that list is paused or stopped.
		return audioService != null 
				&& currentPlaylist != null 
				&& currentPlaylist.matches(audioService.getPlaylist());
	}

	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		} else {
			// The first fully visible row is stored, or 0 when none is; the playlist's state and
			// current track are saved alongside it.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					} 
					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			// The stored row defaults to 0, so a first launch starts at the top.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Returns whether the app may change system settings such as the ringtone.
	 * @return
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		// WRITE_SETTINGS became a special permission in API 23 (M); on earlier versions the method
		// always returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		
		return result;
	}

	private PlayerType playerType = PlayerType.STREAM;
	
	@Override
	protected void onUserLeaveHint() {
	}
} // Audio619664 class
