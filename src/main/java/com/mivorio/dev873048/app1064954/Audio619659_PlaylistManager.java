package com.mivorio.dev873048.app1064954;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL acts
 * in onStartCommand on the main thread, which is why the flag and task fields it touches are
 * volatile. Status is also persisted to SharedPreferences, so readStatus works without a service
 * instance.
 */
public class Audio619659_PlaylistManager extends IntentService {
	// // Playlist Loading Intent-related constants // //
	/** Action to load a playlist. */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * All action and broadcast names share this prefix. The EXTRA_ names use a different prefix
	 * without the Audio619659 part, so receivers must use the constants rather than rebuilding
	 * names.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev873048.app1064954.Audio"+619659+".PlaylistManager.";
	}

	private static final String EXTRA_FILENAME = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/** Action to expand an already-loaded playlist. */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	// // General-purpose Intent-related constants // //
	private static final String EXTRA_STATUS = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS";

	/** Broadcast action sent if an error occurs during loading, expanding, or saving. */
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/** Action to save the playlist being managed by this Service. */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	private static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";

	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.PLAYLIST_ID";

	/** The Playlist currently being handled by this Service. */
	private static Playlist loadedPlaylist;
	/** The current status of the Playlist Manager (Loading, Expanding, Saving, or doing nothing...). */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** LocalBroadcastManager instance. */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/** Playlist Loader Task. */
	private volatile Playlist.PlaylistLoader loader;
	/** Playlist Expander Task. */
	private volatile Playlist.PlaylistExpander expander;
	/** If true, the Playlist Load/Expand Task has been cancelled. */
	private volatile boolean cancelled;

	/**
	 * SharedPreferences file name for PlaylistManager-related data.
	 */
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev873048.app1064954.Audio"+619659+".PlaylistManager";

	/**
	 * IntentService requires a name for its worker thread.
	 */
	public Audio619659_PlaylistManager() {
		super("Audio619659_PlaylistManager");
	}

	/**
	 * Method to create an Intent to trigger the loading of a playlist.  Useful when creating these Intents elsewhere
	 * in the app.
	 * @param context The Context to be used for the Intent.
	 * @param plistName The name (not the path) of the location of the Playlist to be loaded.
	 * @return An Intent.
	 */
	static Intent createLoadIntent(final Context context, final String plistName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio619659_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, plistName);
		// A max age of zero skips the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist specified.
	 * <p>Assumes that the PlaylistManager's status has already been set, in order to avoid the need to pass
	 * extra parameters.
	 * @param fileName File name for the playlist.
	 * @param maxAgeMillisecs Maximum age in milliseconds for the loaded copy to be accepted; zero or less
	 * accepts any age.
	 * @return The loaded Playlist, or null if it was stale, cancelled or could not be loaded.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		// Kept in a field so onStartCommand and onDestroy can cancel a load in progress.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so age is measured from the start of the load rather than
				// its end.
				final long currTime = System.currentTimeMillis();
				loader.load(this, fileName);
				Playlist result = null;
				if ((loader.isCancelled()) || (loader.isFailed())) {
					// Cancelled or failed; no playlist is returned.
				} else {
					final long ageMillisecs = currTime - loader.timestamp;
					// Example: maxAge 86400000 and a timestamp 90000000 ms old gives STALE and
					// null. A negative age (timestamp in the future) is also rejected unless
					// maxAge is zero or less.
					if ((maxAgeMillisecs <= 0L) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent caches the playlist and
						// broadcasts LOADED.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				return result;
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Reads the SharedPreferences file and retrieves the last saved status for PlaylistManager.
	 * @return A PlaylistStatus representing either what PlaylistManager is doing or its last-saved status.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			// The stored string must match a PlaylistStatus constant name for valueOf to accept
			// it, so renaming a constant affects values already saved.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sets the (cached) Playlist managed by PlaylistManager.
	 * @param plist The Playlist managed by PlaylistManager.
	 */
	static void setLoadedPlaylist(final Playlist plist) {
		Audio619659_PlaylistManager.loadedPlaylist = plist;
	}

	/**
	 * Saves the specified Playlist under the given file name.
	 * @param plist The Playlist to be saved.
	 * @param fileName (Base) name of the file to save the Playlist to.
	 */
	private void savePlaylist(final Playlist plist, final String fileName) {
		// A null playlist, or a null or empty file name, falls through to ERROR_SAVING and an
		// error broadcast.
		if ((plist != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy leaves a loader alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(plist);
			if (loader == null) return;
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Changes the status of PlaylistManager and saves the change (only) to local shared preferences.
	 * Does not broadcast status changes.
	 * @param status The new PlaylistStatus for PlaylistManager.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is set before persisting so that broadcastError, which reads the field,
		// reports this status.
		this.status = status;
		saveStatusToPrefs("STATUS", status);
	}

	/**
	 * Broadcasts the "Playlist Saved" LocalBroadcastManager Intent to registered Receivers.
	 * @param fileName The base filename for the location to which the Playlist was saved.
	 */
	private void broadcastPlaylistSaved(final String fileName) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Saves state to a local SharedPrefs file.
	 * @param key Key for the value to be saved.
	 * @param status Value to be saved.
	 */
	private void saveStatusToPrefs(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit is synchronous, so readStatus elsewhere sees the new value once setStatus
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts the "Playlist Error" LocalBroadcastManager Intent to registered Receivers.
	 * @param fileName The base filename, if any, for the location being used for the Playlist.
	 * @param plistId The ID, if any, of the Playlist involved.
	 */
	private void broadcastError(final String fileName, final String plistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Always send up PlaylistManager's status when an error occurs...
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Extras are only added when non-null; receivers must cope with a missing file name or id.
		if (fileName != null) broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (plistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, plistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist() {
		return Audio619659_PlaylistManager.loadedPlaylist;
	}

	/**
	 * These read the persisted status, not the field, so they can be called from any component
	 * with a Context.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish; only a pending or running load is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && ((loader.isLoading()) || (loader.isSaving()))) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if ((expander.isQueued()) || (expander.isRunning())) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load the playlist
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The 86400000 ms (24 h) default applies only when the extra is absent;
				// createLoadIntent always supplies 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((fileName == null) || ("".equals(fileName))) {
					// Didn't get required info; report the problem
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist plist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked after load returns. If the flag, the loader or the
					// expander shows cancellation, CANCELLED_LOADING is reported instead of a
					// loaded or not-loaded broadcast.
					if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
						if (plist != null) {
							if (plist != null) {
								final Intent notLoadedIntent = new Intent();
								notLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The cache is replaced only on success and before the broadcast,
								// so receivers calling getLoadedPlaylist see the new playlist.
								Audio619659_PlaylistManager.loadedPlaylist = plist;
								notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
								notLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, plist.id);
								broadcaster.sendBroadcast(notLoadedIntent);
							}
						} else {
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status tells receivers why nothing was loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcaster.sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the playlist
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works only on a playlist cached by an earlier load; without one,
				// ERROR_EXPANDING is sent with no id.
				final Playlist loaded = Audio619659_PlaylistManager.loadedPlaylist;
				if (loaded != null) {
					Playlist playlist = null;
					final String plistId;
					final int filesResId;
					final int titlesResId;
					final int descriptionsResId;
					final int trackTypesResId;
					final String fileName;
					final boolean saveAfterExpanding;
					plistId = loaded.id;
					// All four resource ids are required; 0, the default, is not a valid resource
					// id.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, so saving can be requested with no name;
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = ((!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loaded.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so CANCEL can reach it while expand runs.
							this.expander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
							if (this.expander != null) {
								final String[] fileNames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander expander = this.expander;
								// Populate expander data based on loaded playlist before expanding
								expander.filename = loaded.filename;
								expander.logoUrl = loaded.logoUrl;
								expander.subtitle = loaded.subtitle;
								expander.webpage = loaded.webpage;
								expander.className = loaded.className;
								playlist = expander.addItems(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a playlist produced by a
					// cancelled expander is discarded.
					if ((this.expander != null) && (this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent notExpandedIntent = new Intent();
							notExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							notExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache holds the expanded playlist before listeners are notified.
							Audio619659_PlaylistManager.loadedPlaylist = playlist;
							notExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(notExpandedIntent);
						}
						if (saveAfterExpanding) {
							// Saving follows the EXPANDED broadcast, so listeners see EXPANDED and
							// then SAVED or an error.
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save the Playlist
				setStatus(PlaylistStatus.SAVING);
				// We already have it, so no need to extract it from the loader.
				savePlaylist(Audio619659_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// The cancelled flag is never reset, so any LOAD or EXPAND this instance handles
		// afterwards reports cancellation.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping leads to onDestroy, which cancels any task still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
