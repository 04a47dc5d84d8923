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

/**
 * Service handling playlist LOAD, EXPAND, SAVE and CANCEL requests.
 */
public class Audioplayer_1599570907_538977084b_PlaylistManager extends IntentService
{

    /**
     * Written by the worker thread in onHandleIntent and read from the main thread in
     * onStartCommand and onDestroy, so it is volatile. setStatus also persists every change to
     * SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
    /**
     * Static, so the loaded or expanded playlist outlives each service instance. EXPAND and SAVE
     * both work on it, and getPlaylist hands it to callers.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    /** action string identifying the LOAD playlist request */
    static final String LOAD_ACTION =
            "com.mivorio.dev873048.app1064954.Audioplayer_1599570907_538977084b.PlaylistManager.action.LOAD";

    /** action string identifying the EXPAND playlist request */
    static final String EXPAND_ACTION =
            "com.mivorio.dev873048.app1064954.Audioplayer_1599570907_538977084b.PlaylistManager.action.EXPAND";

    /** action string identifying the SAVE playlist request */
    static final String SAVE_ACTION =
            "com.mivorio.dev873048.app1064954.Audioplayer_1599570907_538977084b.PlaylistManager.action.SAVE";

    /**
     * action string identifying the CANCEL playlist op request to stop the current activity
     */
    static final String CANCEL_ACTION =
            "com.mivorio.dev873048.app1064954.Audioplayer_1599570907_538977084b.PlaylistManager.action.CANCEL";

    /**
     * intent extra filename for LOAD, EXPAND and SAVE requests
     */
    static final String EXTRA_FILENAME =
            "com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME";

    /**
     * intent extra maximum age of the playlist file for LOAD requests
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** default maximum age of a playlist file for LOAD requests: one day */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * intent extra resource id of the R.array resource listing the track files for EXPAND
     * requests
     */
    static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID";

    /**
     * intent extra resource id of the R.array resource defining the track titles for EXPAND
     * requests
     */
    static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * intent extra resource id of the R.array resource defining the track descriptions for
     * EXPAND requests
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * intent extra resource id specifying the resource id of R.array resource defining our
     * track types for EXPAND requests
     */
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * intent extra flag telling whether the expanded playlist should be saved to the given
     * filename for EXPAND requests
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** SharedPreferences file name used to store the last known status */
    private static final String PREFS_NAME =
            "com.mivorio.dev873048.app1064954.Audioplayer_1599570907_538977084b.PlaylistManager";

    /**
     * SharedPreferences Bundle key used to store the last saved status
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * LocalBroadcastManager broadcast action string advertising that we loaded a playlist OK.
     */
    public static final String PLAYLIST_LOADED_ACTION =
            "com.mivorio.dev873048.app1064954.Audioplayer_1599570907_538977084b.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * LocalBroadcastManager broadcast action string advertising that we failed to load a playlist
     */
    public static final String PLAYLIST_NOT_LOADED_ACTION =
            "com.mivorio.dev873048.app1064954.Audioplayer_1599570907_538977084b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * LocalBroadcastManager broadcast action string advertising that we expanded a playlist
     */
    public static final String PLAYLIST_EXPANDED_ACTION =
            "com.mivorio.dev873048.app1064954.Audioplayer_1599570907_538977084b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * LocalBroadcastManager broadcast action string advertising that we saved a playlist
     */
    public static final String PLAYLIST_SAVED_ACTION =
            "com.mivorio.dev873048.app1064954.Audioplayer_1599570907_538977084b.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * LocalBroadcastManager broadcast action string advertising that a playlist op failed
     */
    public static final String ERROR_ACTION =
            "com.mivorio.dev873048.app1064954.Audioplayer_1599570907_538977084b.PlaylistManager.broadcast.ERROR";

    /**
     * intent extra status re last playlist op
     */
    static final String EXTRA_STATUS =
            "com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS";

    /**
     * intent extra playlist id identifying a playlist
     */
    static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev873048.app1064954.PlaylistManager.extra.PLAYLIST_ID";

    public Audioplayer_1599570907_538977084b_PlaylistManager() {
        super("Audioplayer_1599570907_538977084b_PlaylistManager");
    }

	/**
	 * Gets the prefs name followed by a dot.
	 * 
	 * @return The prefs name followed by a dot.
	 */
	public static final String getPrefsName() {
		return PREFS_NAME + ".";
	}

	/**
	 * Sets the current playlist.  
	 * 
	 * @param playlist The playlist to set as the current playlist.
	 */
	static final void setPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Gets the current playlist.  
	 * 
	 * @return The playlist that we previously loaded and expanded or null if there is none loaded
	 *             yet.
	 */
	static final Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Gets the last known status.
	 * 
	 * @param context A context we use to discover the last known status.
	 * 
	 * @return The last known status.
	 */
	static final PlaylistStatus readStatus(final ContextWrapper context) {
		// preset
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs =
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key, or prefs that came back null, leaves the result as UNKNOWN.
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			final String statusString =
					prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			// Enum valueOf throws IllegalArgumentException if the stored text names no
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}

	/**
	 * Determines whether the current or last playlist expand op is in progress.
	 * 
	 * @param context A context we use to discover the last known status.
	 * 
	 * @return True if the current or last expand op is in progress.
	 */
	static final boolean isExpanding(final ContextWrapper context) {
		// Reads the persisted status, so this reflects the last request even after the service has
		// stopped.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines whether the current or last playlist request is still loading.
	 * 
	 * @param context A context we use to discover the last known status.
	 * 
	 * @return True if the current or last request is still loading.
	 */
	static final boolean isLoading(final ContextWrapper context) {
		// EXPANDING counts as loading as well.
		final PlaylistStatus lastStatus = readStatus(context);
		return ((lastStatus == PlaylistStatus.LOADING)
				|| (lastStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * Determines whether the current or last playlist request action is one of busy doing something
	 * like saving, etc.
	 * 
	 * @param context A context we use to discover the last known status.
	 * 
	 * @return True if the current or last request is still busy.
	 */
	static final boolean isBusy(final ContextWrapper context) {
		// LOADING does not count as busy here; only SAVING and EXPANDING do.
		final PlaylistStatus lastStatus = readStatus(context);
		return ((lastStatus == PlaylistStatus.SAVING)
				|| (lastStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
        // During SAVING the loader field holds the saver created in savePlaylist, so it is not
        // cancelled then.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isRunning() || expander.isQueued())) {
            expander.cancel();
        }
        super.onDestroy();
    }

	/**
	 * Creates an Intent to LOAD a given file.
	 * 
	 * @param context     A context.
	 * @param playlistFile The file which we would like to LOAD.
	 * 
	 * @return An Intent to start this service as an IntentService to LOAD the given playlist file.
	 */
	static final Intent createLoadIntent(final Context context, final String playlistFile) {
        // A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
        // extra gets the one-day default instead.
        return (new Intent(LOAD_ACTION, null, context,
                Audioplayer_1599570907_538977084b_PlaylistManager.class))
                .putExtra(EXTRA_FILENAME, playlistFile)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }

	/**
	 * Broadcast a message advertising PLAYLIST_SAVED_ACTION
	 * 
	 * @param playlistFilename  The filename that the playlist was saved under.
	 */
	private final void broadcastSaved(final String playlistFilename) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcast a message advertising ERROR_ACTION with the current status.
	 * 
	 * @param filename Our playlist filename or null.
	 * @param playlistId Our playlist ID or null.
	 */
	private final void broadcastError( final String filename, final String playlistId ) {
		final Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status that was set just before, such as CANCELLED_LOADING or ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null ) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if ( playlistId != null ) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Set the current status.
	 * 
	 * @param status The status to set.
	 */
	private final void setStatus( final PlaylistStatus status ) {
		// commit() writes synchronously, so readStatus in other components sees the new status as
		// soon as this returns.
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}

	/**
	 * Save the current status.
	 * 
	 * @param key The SharedPreferences Bundle key to use to save the status with.
	 * @param status The status to save.
	 */
	private final void saveStatus( final String key, final PlaylistStatus status ) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ( prefs != null ) {
			final SharedPreferences.Editor ed = prefs.edit();
			if ( ed != null ) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Tries to load a given playlist.
	 * 
	 * @param filename The file to load the playlist from.
	 * @param maxAgeMillisecs Maximum age of file that may be loaded.
	 * 
	 * @return The playlist loaded or null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// preset
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Example: with a max age of 86400000 and a timestamp 90000000 ms before now, the
				// file is STALE. A timestamp in the future gives a negative age and is also STALE.
				final long nowMillisecs = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
					final long ageMillisecs = nowMillisecs - this.loader.timestamp;
					// A max age of 0 or less skips the age test entirely.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = this.loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// inform
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// Must come before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Returns null when the file is stale, missing or unreadable, or when the loader was
		// cancelled or failed. In the last two cases the status stays as the caller set it.
		return result;
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename;
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// Persisted before any work starts, so isLoading reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				Playlist playlist = null;
				// A null or empty filename gives ERROR_LOADING and an error broadcast, and nothing
				// is read.
				if (filename != null && (!"".equals(filename))) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after reading, so a playlist already read is dropped
					// if a CANCEL arrived. An expander left from an earlier EXPAND counts too.
					if ((!cancelled)
							&& (loader == null
									|| !loader.isCancelled())
							&& (expander == null
									|| !expander.isCancelled()))
					{
						if (playlist != null) {

							if (playlist != null) {
								// inform listeners that we completed ok
				                final Intent loadIntent = new Intent();
				                loadIntent.setAction(PLAYLIST_LOADED_ACTION);
				                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
				                // Stored before broadcasting, so receivers that call getPlaylist
				                // get this playlist.
				                currentPlaylist = playlist;
				                loadIntent.putExtra(EXTRA_FILENAME, filename);
				                loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				                broadcaster.sendBroadcast(loadIntent);
							}
						} else {
							final Intent loadIntent = new Intent();
							loadIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
							// the loader reported failure.
							loadIntent.putExtra(EXTRA_STATUS, status.name());
							loadIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(loadIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				// EXPAND works on the static current playlist. Without an earlier LOAD or
				// setPlaylist it ends in ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = getPlaylist();
				String playlistId = null;
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				Resources res;
				boolean isSave;
				Playlist expanded;
				if (playlist != null) {
					playlistId = playlist.id;
					// Missing resource ids default to 0, which is not a valid resource id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. With the flag set, savePlaylist then
					// rejects the null name and reports ERROR_SAVING.
					isSave = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// cancelled?
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// let whoever care that we have failed
						broadcastError(null, playlist.id);

						expanded = null;
						return;
					} else if (playlist != null) {
						res = getResources();
						if (res != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								expander.filename = playlist.filename;
								expander.logoUrl = playlist.logoUrl;
								expander.subtitle = playlist.subtitle;
								expander.webpage = playlist.webpage;
								expander.className = playlist.className;
								// The four arrays are passed as read. Their lengths are not
								// compared here.
								expanded =
										expander.addItems(files, titles, descriptions, trackTypes).build();
							} else {
								expanded = null;
							}
						} else {
							expanded = null;
						}
					} else {
						expanded = null;
					}

					// cancelled?
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// let whoever care that we have failed
						broadcastError(null, playlistId);

						// exit
						return;
					}
				} else {
					filename = null;
					isSave = false;
					expanded = null;
				}

				// inform listeners whether we completed ok or not
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// inform
					AudioService.onPlaylistExpanded(expanded);
			    	if (expanded != null) {
		                final Intent loadIntent = new Intent();
		                loadIntent.setAction(PLAYLIST_EXPANDED_ACTION);
		                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                // Replaces the current playlist with the expanded one before broadcasting.
		                currentPlaylist = expanded;
		                loadIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
		        		broadcaster.sendBroadcast(loadIntent);
			    	}
					if (isSave) {
						// Saving runs after the EXPANDED broadcast, so the final persisted status
						// is SAVED or ERROR_SAVING.
						savePlaylist( expanded, filename );
					}
			    } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current: the last one loaded, expanded or passed to
				// setPlaylist.
				savePlaylist( currentPlaylist, intent.getStringExtra(EXTRA_FILENAME) );
			} else if (CANCEL_ACTION.equals(action)) {
				// cancelling is handled in onStartCommand
        	}
		}
	}

	/**
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL takes effect at
		// once instead of waiting behind queued work.
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if ( loader != null ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				// onDestroy follows and cancels any loader or expander still running.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Save a given playlist.
	 * 
	 * @param playlist  The playlist to save.
	 * @param filename  The file to save it to.
	 */
	private final void savePlaylist( final Playlist playlist, final String filename ) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING with an
		// error broadcast.
		if ((playlist != null)
				&& (filename != null)
				&& !"".equals(filename))
		{
			setStatus( PlaylistStatus.SAVING );
			// Reuses the loader field, which is why onDestroy leaves the loader alone while
			// saving.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returns so the error status and broadcast below are skipped.
				return;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

}
