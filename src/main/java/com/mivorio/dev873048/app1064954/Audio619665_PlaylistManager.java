/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome as a local broadcast. Each step records a PlaylistStatus both in the status field
 * and in private shared preferences, so the static readStatus helpers can query progress from
 * other components. A successful load or expand stores its result in the static lastPlaylist,
 * which later expand and save requests read, so a load must succeed before either can work. Cancel
 * requests are caught in onStartCommand on the main thread and reach the worker through the
 * volatile cancelled, loader and expander fields.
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

public class Audio619665_PlaylistManager extends IntentService {

	/**
	 * An {@link android.app.IntentService} subclass that loads, expands and
	 * saves playlists for other activities.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = getActionPrefix()
			+ "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Computed in int arithmetic as 86,400,000, which fits in an int before widening to long; used
	 * only when a load intent carries no max-age extra.
	 */
	public static final long DEFAULT_PLAYLIST_TTL_MILLISECS = 43200000 * 2; // 1
																			// day
	public static final long SKIP_TTL_CHECK_MILLISECS = 0;

	/**
	 * Static, so it outlives each service instance and is shared across the process; set by the
	 * loaded and expanded broadcasts and read by EXPAND and SAVE.
	 */
	private static Playlist lastPlaylist = null;

	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true here, so once a cancel arrives every intent still queued in this
	 * instance sees it.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/*********************** Static methods *************************/

	static PlaylistStatus readStatus(ContextWrapper c) {
		// Falls back to UNKNOWN when the preference is absent; a stored name that is not a
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(
				"com.mivorio.dev873048.app1064954.Audio619665.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		// EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving
		// both return true.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev873048.app1064954.Audio619665.PlaylistManager.";
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, c, Audio619665_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// Zero is SKIP_TTL_CHECK_MILLISECS, so loadPlaylist accepts the file however old its
		// timestamp is, unlike an intent without this extra, which gets the one-day default.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, SKIP_TTL_CHECK_MILLISECS);
		return i;
	}

	public Audio619665_PlaylistManager() {
		super("Audio619665_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Skipped while the status is SAVING, so a save under way is not marked cancelled when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isQueued() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the worker's
		// current job at once instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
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
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives the one-day default; createLoadIntent always sets zero to
				// skip the age check.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_TTL_MILLISECS);
				if (filename == null || "".equals(filename)) {
					// The filename is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				} else {
					// Try to load the playlist.
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillis);
					// Checked after loading because loadPlaylist returns null without changing the
					// status when its loader was cancelled; an expander left from an earlier
					// expand in this instance also counts.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					} else {
						if (playlist != null) {
							// If the loader returned a playlist then broadcast
							// a PLAYLIST_LOADED message.
							sendPlaylistLoaded(filename, playlist);
						} else {
							// If the loader did not return a playlist then
							// broadcast a PLAYLIST_NOT_LOADED message with
							// the current status (e.g. not found or stale).
							sendPlaylistNotLoaded(filename, status);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final Playlist playlist2add = getLastPlaylist();
				// Expanding needs a playlist already stored by a successful load or expand;
				// otherwise the outer else reports ERROR_EXPANDING with no filename or id.
				if (playlist2add != null) {
					// Expand the last loaded playlist.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent
							.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a null filename still lets the flag
					// through, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(saveFilename)) ? false
							: intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist2add.id);
						return;
					} else {
						if (playlist2add != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander starts from the stored playlist's id and title and
								// copies its other metadata, then appends the four resource arrays
								// before build creates the new playlist.
								expander = new Playlist.PlaylistExpander(
										playlist2add.id, playlist2add.title);
								if (expander != null) {
									String[] files = res
											.getStringArray(filesResId);
									String[] titles = res
											.getStringArray(titlesResId);
									String[] descriptions = res
											.getStringArray(descriptionsResId);
									String[] trackTypes = res
											.getStringArray(trackTypesResId);

									expander.filename = playlist2add.filename;
									expander.logoUrl = playlist2add.logoUrl;
									expander.subtitle = playlist2add.subtitle;
									expander.webpage = playlist2add.webpage;
									expander.className = playlist2add.className;
									playlist = expander.addItems(files, titles,
											descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation wins over a built playlist, so a cancelled expand is never
					// broadcast as expanded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist2add.id);

					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast, and the save comes last,
						// so the EXPANDED broadcast is sent even if saving then fails.
						AudioService.onPlaylistExpanded(playlist);
						sendPlaylistExpanded(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlist2add.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist2add = getLastPlaylist();
				final String saveFilename = intent.getStringExtra(
						EXTRA_FILENAME);
				// Saves whatever playlist the last load or expand stored; savePlaylist reports an
				// error if there is none.
				savePlaylist(playlist2add, saveFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// The ACTION_CANCEL was handled in onStartCommand() already
			}
		}
	}

	/**
	 * Wraps the playlist in a new loader held in the loader field so a cancel can reach it, writes
	 * it under saveFilename and reports SAVED or ERROR_SAVING; a null playlist or a null or empty
	 * name fails before any write.
	 */
	private void savePlaylist(Playlist playlist, String saveFilename) {
		if (playlist == null || saveFilename == null
				|| "".equals(saveFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(saveFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, saveFilename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(saveFilename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendError(saveFilename, null);
				}
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before loading, so age = now - timestamp; e.g. a file stamped 10
				// hours earlier with maxAge 86,400,000 gives age 36,000,000 and is FRESH, while
				// one 30 hours old is STALE.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null and leaves the status as the caller set
				// it.
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long last = loader.timestamp;
					final long age = now - last;
					// A timestamp later than now gives a negative age, which counts as stale
					// unless the check is skipped with a max age of zero or less.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException, its superclass, so a missing
				// file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void sendPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Storing the playlist here is what makes it available to later expand and save
			// requests.
			lastPlaylist = playlist;
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void sendPlaylistNotLoaded(String filename, PlaylistStatus status) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void sendPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			lastPlaylist = playlist;
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void sendPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Sends the current status field, so each caller sets the error status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void sendError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Updates the in-memory field and the shared preference together, so readStatus in other
	 * components matches what broadcasts report.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		putStatus("STATUS", status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		// First get the correct shared preferences instance.
		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev873048.app1064954.Audio619665.PlaylistManager",
				MODE_PRIVATE);

		if (prefs != null) {
			// Open them for writing.
			SharedPreferences.Editor ed = prefs.edit();
			// commit writes synchronously, so the status is stored before the broadcast that
			// usually follows.
			if (ed != null) {
				// Set the property.
				ed.putString(key, status.name());
				// .. and save the preferences
				ed.commit();
			}
		}
	}

}
