/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reports each
 * outcome through local broadcasts, and records a status string in private shared preferences.
 * onHandleIntent picks a path by action. LOAD reads a file through Playlist.PlaylistLoader and
 * checks its age. EXPAND builds a new playlist from the current one plus four string-array
 * resources. SAVE writes the current playlist to a file. The static currentPlaylist carries
 * results from one intent to the next and to other classes. Cancel intents are handled in
 * onStartCommand, which sets volatile flags that the worker thread checks between steps.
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

public class Audio619666_PlaylistManager extends IntentService {

	// constants
	private static final String PREFIX =
		"com.mivorio.dev873048.app1064954.Audio619666.PlaylistManager.";
	/**
	 * Preferences file holding the single STATUS key, written by storeStatus and read by
	 * readStatus, so other components can query progress without binding to the service.
	 */
	private static final String PREFS_NAME =
		"com.mivorio.dev873048.app1064954.Audio619666.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String EXTRA_PREFIX =
		"com.mivorio.dev873048.app1064954.PlaylistManager.extra.";
	private static final String ACTION_PREFIX =
		"com.mivorio.dev873048.app1064954.Audio619666.PlaylistManager.action.";
	private static final String BROADCAST_PREFIX =
		"com.mivorio.dev873048.app1064954.Audio619666.PlaylistManager.broadcast.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Static, so it outlives any one service instance; it is set by setCurrentPlaylist and after a
	 * successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread; once set, it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for every load and save, so a cancel in onStartCommand or onDestroy reaches the
	 * most recent loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status, used for EXTRA_STATUS in broadcasts and for the SAVING
	 * check in onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio619666_PlaylistManager() {
		super("Audio619666_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
	 * maxAge > 0. Without the extra, onHandleIntent would use 86400000 ms (one day).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null, context, Audio619666_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or fails, when the file is stale, or when an
	 * exception is thrown. After a cancel or a failure, the status set by the caller (LOADING) is
	 * left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age is measured from just before load started. With maxAge 86400000, a
					// timestamp 90000000 ms earlier gives age 90000000 > maxAge, so the status is
					// STALE and null is returned; a timestamp in the future gives a negative age
					// and is also treated as stale.
					long age = startTime - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before the caller stores it in
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. The stored value comes from name() in
	 * storeStatus, so valueOf gets the same constant back.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = 
			contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Null or empty input is reported as ERROR_SAVING with an error broadcast. Otherwise the
	 * playlist is wrapped in a new loader kept in the field; success moves the status to SAVED and
	 * sends BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	/**
	 * Updates the field used in broadcasts and the persisted copy read by the static is* queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = 
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the following broadcast is sent.
				editor.commit();
			}
		}
	}

	/**
	 * All failures share one action, so EXTRA_STATUS tells receivers the cause. The filename and
	 * playlist id are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they show the last recorded state whether or not
	 * the service is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper)
				== PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
					|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The manager must exist before any broadcast; onHandleIntent runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is not cancelled while saving, so a save in progress can finish when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null
				&& (expander.isRunning() || expander.isQueued())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is set before the filename is validated, so isLoadingOrExpanding reports
			// true from the start of the request.
			setStatus(PlaylistStatus.LOADING);
			String extra = EXTRA_FILENAME;
			final String filename = intent.getStringExtra(extra);
			extra = EXTRA_MAX_AGE_MILLISECS;
			final long maxAgeMilliSeconds = intent.getLongExtra(extra,
					86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Load playlist
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
			// Cancellation takes priority over the null-result path. An expander left cancelled by
			// an earlier EXPAND on this instance also counts.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The status sent here is NOT_FOUND, STALE or ERROR_LOADING. It is still LOADING when
			// the loader itself reported a failure or a cancel without an exception.
			if (playlist == null) {
				Intent playlistNotLoadedIntent = new Intent();
				playlistNotLoadedIntent.setAction(
						BROADCAST_PLAYLIST_NOT_LOADED);
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistNotLoadedIntent.putExtra(EXTRA_STATUS,
						status.name());
				playlistNotLoadedIntent.putExtra(EXTRA_FILENAME,
						filename);
				broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				return;
			}
			if (playlist != null) {
				// Playlist assembled and successfully read
				// Send broadcast so other components know
				Intent playlistLoadedIntent = new Intent();
				playlistLoadedIntent.setAction(
						BROADCAST_PLAYLIST_LOADED);
				playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is stored before the broadcast, so receivers that call
				// getCurrentPlaylist see the new playlist.
				currentPlaylist = playlist;
				playlistLoadedIntent.putExtra(EXTRA_FILENAME,
						filename);
				playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
						playlist.id);
				broadcastManager.sendBroadcast(playlistLoadedIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expand playlist
			Resources resources = null;
			int fileRes = 0, titleRes = 0, descRes = 0, trackTypeRes = 0;
			Playlist playlist = null;
			// Expansion needs a playlist from an earlier load or from setCurrentPlaylist; without
			// one, ERROR_EXPANDING is broadcast with no id.
			Playlist sourcePlaylist = getCurrentPlaylist();
			if (sourcePlaylist != null) {
				String sourcePlaylistId = sourcePlaylist.id;
				String expandedFilename = null;
				boolean saveAfterExpanding = false;
				fileRes =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titleRes =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descRes =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypeRes =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				expandedFilename =
						intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename turns off saving. A null filename with the save flag set
				// still reaches savePlaylist, which then reports ERROR_SAVING.
				saveAfterExpanding = "".equals(expandedFilename) ? false :
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					playlist = null;
					return;
				} else if (sourcePlaylist != null) {
					resources = getResources();
					if (resources != null) {
						// The expander keeps the source id, title and metadata. It is stored in
						// the field before items are added, so a cancel arriving during addItems
						// can reach it.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
								sourcePlaylist.title);
						if (expander != null) {
							String[] audioFiles =
								resources.getStringArray(fileRes);
							String[] titles =
								resources.getStringArray(titleRes);
							String[] descriptions =
								resources.getStringArray(descRes);
							String[] trackTypes =
								resources.getStringArray(trackTypeRes);
							expander.filename = sourcePlaylist.filename;
							expander.logoUrl = sourcePlaylist.logoUrl;
							expander.subtitle = sourcePlaylist.subtitle;
							expander.webpage = sourcePlaylist.webpage;
							expander.className = sourcePlaylist.className;
							// Assemble playlist
							playlist = expander.addItems(audioFiles,
									titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// A cancel during the build is checked before the result, so a partly built
				// playlist is discarded.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				} else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist is passed here, before currentPlaylist is replaced
						// by it.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(
									BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only after the AudioService hook has
							// seen the expanded playlist.
							currentPlaylist = playlist;
							playlistExpandedIntent.putExtra(
									EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						// Saving runs within the same intent, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, expandedFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// With no current playlist, savePlaylist turns this into ERROR_SAVING and sends an
			// error broadcast.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
