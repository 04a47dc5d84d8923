/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts whose actions start with getActionPrefix().
 * Every step records a PlaylistStatus in the volatile status field and in a private
 * SharedPreferences file, so the static getStatus helpers can read progress from other components.
 * A playlist that loads or expands successfully is kept in the static currentPlaylist, which later
 * EXPAND and SAVE requests read, so those only do work after an earlier successful LOAD. A CANCEL
 * intent is acted on in onStartCommand as soon as it arrives, by setting flags that the worker
 * checks.
 */
package com.mivorio.dev873048.app1064954;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1599571426_848964d280_PlaylistManager extends IntentService {
	// Action parameters
	private static final String EXTRA_FILENAME = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME";
	/**
	 * Staleness limit in milliseconds; onHandleIntent uses 86400000 when it is absent, and a value
	 * of 0 or less turns the check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Resource ids of four string arrays read by EXPAND; a missing extra reads as 0.
	 */
	private static final String EXTRA_FILES_RESOURCE_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only honoured when the EXPAND intent's filename is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcasts
	private static final String RESULT_ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String RESULT_ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String RESULT_ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";

	// Broadcast parameters
	private static final String RESULT_EXTRA_PLAYLIST_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries status.name() in ERROR and PLAYLIST_NOT_LOADED broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS";

	// State
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String PREFS_KEY_STATUS = "STATUS";
	/**
	 * Static so the playlist outlives a single service instance between queued intents.
	 */
	private static Playlist currentPlaylist;
	/**
	 * loader, expander and cancelled are volatile because onStartCommand and onDestroy touch them
	 * on the main thread while the worker uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Set in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1599571426_848964d280_PlaylistManager() {
		super("Audioplayer_1599571426_848964d280_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev873048.app1064954.Audioplayer_1599571426_848964d280.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets max age 0, so loads started through this intent skip the staleness check.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1599571426_848964d280_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; a stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper caller) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = caller.getSharedPreferences("com.mivorio.dev873048.app1064954.Audioplayer_1599571426_848964d280.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREFS_KEY_STATUS))) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper caller) {
		return getStatus(caller) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper caller) {
		PlaylistStatus status = getStatus(caller);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = getStatus(caller);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}  // onCreate

	@Override
	public void onDestroy() {
		// A loader is left alone while status is SAVING, so a save in progress can finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isQueued())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancelled is only ever set to true, so it holds for the rest of this service instance;
		// the CANCEL intent still goes to super, which queues it, and onHandleIntent then does
		// nothing with it.
		if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// Set before the filename is checked, so observers see LOADING even when the
				// request fails at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Any of three cancel signals discards the loaded result, even when loading
					// itself succeeded.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent resultIntent = new Intent();
								resultIntent.setAction(getActionPrefix() + RESULT_ACTION_PLAYLIST_LOADED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers calling
								// getCurrentPlaylist already see the new playlist.
								setCurrentPlaylist(loadedPlaylist);
								resultIntent.putExtra(EXTRA_FILENAME, filename);
								resultIntent.putExtra(RESULT_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(resultIntent);
							}
						} else {
							// Send "not loaded" broadcast.
							Intent resultIntent = new Intent();
							// Status here is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader reported failure
							// without throwing.
							resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							resultIntent.putExtra(EXTRA_STATUS, status.name());
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(resultIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// First check if we have anything to expand.
				Playlist loadedPlaylist = getCurrentPlaylist();

				if (loadedPlaylist != null) {
					// Kept so error broadcasts name the playlist that was being expanded.
					String originalPlaylistId = loadedPlaylist.id;

					// Actually expand the loaded playlist.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then treats it as an error
					// and broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Assigned to the field before the arrays are read, so onDestroy or a
							// CANCEL can reach it mid-expansion.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);

							if (expander != null) {
								// An id left at 0 makes getStringArray throw
								// Resources.NotFoundException, which nothing here catches.
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypesList = resources.getStringArray(trackTypesResourceId);

								expander.filename = loadedPlaylist.filename;
								expander.logoUrl = loadedPlaylist.logoUrl;
								expander.subtitle = loadedPlaylist.subtitle;
								expander.webpage = loadedPlaylist.webpage;
								expander.className = loadedPlaylist.className;
								playlist = expander.addItems(files, titles, descriptions, trackTypesList).build();
							}
						}
					}
					// Cancellation takes precedence over a built playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, originalPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Hand the expanded playlist to the audio service.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							// Notify listeners that the playlist was expanded.
							Intent resultIntent = new Intent();
							resultIntent.setAction(getActionPrefix() + RESULT_ACTION_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

							setCurrentPlaylist(playlist);
							resultIntent.putExtra(RESULT_EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
						// Status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a null or empty filename ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	// Playlist methods

	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		// Returns null when the file is stale, the loader is cancelled or failed, or an exception
		// occurs, and sets status on each path except cancel and failure.
		PlaylistStatus failStatus = PlaylistStatus.ERROR_LOADING;
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age counts from when this load started, not from when it ended.
					long age = startTime - loader.timestamp;
					// A negative age (timestamp after startTime) also counts as stale. Example:
					// with a 24 h limit, a file loaded 25 h earlier has age 90000000 > 86400000,
					// so it returns null without reading.
					if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}

					result = loader.createPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(result);
				}
				// A cancelled or failed loader returns null here with status still LOADING.
				return result;
			} catch (FileNotFoundException e) {
				failStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failStatus);
		}
		return result;
	} // loadPlaylist

	private void savePlaylist(Playlist playlist, String fileName) {
		boolean error = true;
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees this saving loader; the SAVING status
			// set just before keeps onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				error = false;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Ends with either an ERROR broadcast carrying ERROR_SAVING or a SAVED broadcast.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(fileName);
		}
	} // savePlaylist

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

// State methods

	private void setStatus(PlaylistStatus status) {
		// The field is updated before the preferences, so sendErrorBroadcast, which reads the
		// field, reports the new status.
		this.status = status;
		saveStatus(PREFS_KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev873048.app1064954.Audioplayer_1599571426_848964d280.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a getStatus call made after
				// it returns sees the new value.
				editor.commit();
			}
		}
	}

// Broadcasts

	private void sendErrorBroadcast(String fileName, String playlistId) {
		Intent resultIntent = new Intent();
		// status.name() is always added; filename and playlist id only when non-null.
		resultIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			resultIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			resultIntent.putExtra(RESULT_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(resultIntent);
	}

	private void sendSavedBroadcast(String fileName) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(getActionPrefix() + RESULT_ACTION_PLAYLIST_SAVED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(resultIntent);
	}

}
