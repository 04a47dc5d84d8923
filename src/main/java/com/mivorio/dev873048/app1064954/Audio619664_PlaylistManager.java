/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reports each
 * outcome through local broadcasts, and records a status in shared preferences. onHandleIntent
 * picks a branch by action. LOAD goes through loadPlaylist. EXPAND builds a new playlist from
 * string-array resources in expandPlaylist and can then save it. SAVE writes the current playlist
 * through savePlaylist. The loaded or expanded playlist is kept in a static field, so it outlives
 * the service instance and stays readable through getCurrentPlaylist. Cancellation arrives on the
 * main thread in onStartCommand, which sets volatile flags and task state that the worker checks
 * after each step; other components read the persisted status through the static readStatus
 * helpers.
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

public class Audio619664_PlaylistManager extends IntentService {

	/**
	 * Each action string selects a branch in onHandleIntent. ACTION_CANCEL is also intercepted in
	 * onStartCommand before it is queued.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev873048.app1064954.Audio619664.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev873048.app1064954.Audio619664.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev873048.app1064954.Audio619664.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev873048.app1064954.Audio619664.PlaylistManager.action.SAVE";
	/**
	 * Names the SharedPreferences file that holds the status; getPrefix returns it with a dot
	 * appended.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev873048.app1064954.Audio619664.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev873048.app1064954.Audio619664.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev873048.app1064954.Audio619664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev873048.app1064954.Audio619664.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev873048.app1064954.Audio619664.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev873048.app1064954.Audio619664.PlaylistManager.broadcast.ERROR";

    /**
     * Used only when a LOAD intent carries no EXTRA_MAX_AGE_MILLISECS. createLoadIntent always
     * puts 0, which turns the age check off.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;  // 24 hours

	private static final String EXTRA_FILENAME = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Always set through setStatus, which also persists it. It is volatile because the worker
     * thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save; each loadPlaylist and savePlaylist call
     * replaces it. The main thread reads it to cancel.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Only ACTION_CANCEL sets this, and this class never resets it, so every later LOAD or EXPAND
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it survives the service being destroyed. A later EXPAND or SAVE, and other
     * classes through getCurrentPlaylist, see the last loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;


    public Audio619664_PlaylistManager() {
		super("Audio619664_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for this service. A max age of 0 makes loadPlaylist skip its
	 * staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio619664_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // don't check age by default
        return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled, because every result path sends through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An in-progress load is cancelled unless the status is SAVING, so a destroy during a save
		// leaves the loader's state untouched. A queued or running expansion is cancelled either
		// way.
		if (status != PlaylistStatus.SAVING 
		 && loadTask != null 
		 && (loadTask.isLoading() || loadTask.isSaving())) {
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
		if (expandTask != null && (expandTask.isQueued() || expandTask.isRunning())) {
			expandTask.cancel();
	    }
	    super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        final String action = intent.getAction();
	        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
	        // effect at once instead of waiting behind the work in progress. The intent still goes
	        // to super and later reaches onHandleIntent, where it does nothing.
	        if (ACTION_CANCEL.equals(action)) {
	            cancelled = true;
	            if (loadTask != null) {
	                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  // stop the current load ASAP
	            }
	            if (expandTask != null) {
	            	expandTask.cancel();
	            }
	            stopSelf();
	        }
        }
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
	        	// load.
	        	setStatus(PlaylistStatus.LOADING);
		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours when the extra is absent; the 0 from createLoadIntent
                // disables the check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
		        // A null or empty filename skips loading and is reported as ERROR_LOADING.
		        if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loadPlaylist returns. A cancel that arrived during the load
					// overrides whatever status the load set and is reported as CANCELLED_LOADING
					// through the error broadcast.
					if (cancelled
					 || (loadTask != null && loadTask.isCancelled())
					 || expandTask != null && expandTask.isCancelled()) {
						// canceled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent newIntent1 = new Intent();
							newIntent1.setAction(BROADCAST_PLAYLIST_LOADED);
							newIntent1.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the shared current playlist that a later
							// EXPAND or SAVE works on.
							currentPlaylist = playlist;
							newIntent1.putExtra(EXTRA_FILENAME, filename);
							newIntent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(newIntent1);
						}
					}
					else {
						// EXTRA_STATUS carries the status left by loadPlaylist, so receivers can
						// tell why nothing loaded: NOT_FOUND, STALE, ERROR_LOADING, or still
						// LOADING when the loader reported failure.
						Intent newIntent1 = new Intent();
						newIntent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent1.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent1.putExtra(EXTRA_STATUS, status.name());
						newIntent1.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(newIntent1);
					}
		        }
		        else {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
		        }
	        }
	        else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// EXPAND works on the shared current playlist. If none has been loaded, it reports
	        	// ERROR_EXPANDING with neither a filename nor an id.
	        	Playlist playlist = currentPlaylist;
	        	if (playlist == null) {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
	        		return;
	        	}
	        	String playlistId = playlist.id;
	        	// Each resource id defaults to 0 when its extra is missing. All four ids are
	        	// passed on to getStringArray.
	        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag set and a non-empty filename. A null filename passes this
                // test, but savePlaylist then rejects it and reports ERROR_SAVING.
                boolean shouldSave = ! "".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist;
					
					// Checked before expansion starts, so a cancel already received builds no
					// expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);					
						expandedPlaylist = null;
						return;
				    }
					else {
						expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}

					// The main thread can cancel the expander while expandPlaylist runs, so
					// cancellation is checked again after it returns.
					if (expandTask != null && expandTask.isCancelled()) {
						// canceled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);					
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the EXPANDED broadcast and before the
						// optional save.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent newIntent1 = new Intent();
							newIntent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent1.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later SAVE
							// writes the expanded version.
							currentPlaylist = expandedPlaylist;
							newIntent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(newIntent1);
						}
				        // Runs after the EXPANDED broadcast and moves the status on to SAVING,
				        // then to SAVED or ERROR_SAVING.
				        if (shouldSave) {					        	
				        	savePlaylist(expandedPlaylist, saveFilename);
				        }
					}
					else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);
					}
	        }
	        else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // SAVE writes whatever playlist is current. If none is, savePlaylist reports
	            // ERROR_SAVING.
	            Playlist playlist = currentPlaylist;
	        	savePlaylist(playlist, filename);
	        }
	        else if (ACTION_CANCEL.equals(action)) {
	            // nothing more to do
	        }
        }
    }

    /**
     * Returns null on cancel, loader failure, staleness, a missing file or an IO error; all but
     * the first two record a status. On success it sets FRESH and notifies AudioService before
     * returning.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
	    if (loadTask != null) {
	    	try {
	    		// The time is read before loading, so age is measured from the start of the load.
	    		// Example: with a max of 86,400,000 ms, a timestamp 90,000,000 ms before now is
	    		// stale. A negative age, meaning a timestamp in the future, is also treated as
	    		// stale.
	    		long now = System.currentTimeMillis();
	    		loadTask.load(this, filename);
		        if (loadTask.isCancelled() || loadTask.isFailed()) {
		            return playlist;
		        }
		        if (maxAgeMillis > 0L) {
		            long age = now - loadTask.timestamp;
		            if (age < 0L || age > maxAgeMillis) {
		                setStatus(PlaylistStatus.STALE);
		                return playlist;
		            }
		        }
		        playlist = loadTask.createPlaylist(this);
		        setStatus(PlaylistStatus.FRESH);
	        	AudioService.onPlaylistLoaded(playlist);
		        return playlist;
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
	 * Builds a new playlist that takes the source's id, title, filename, logo URL, subtitle,
	 * webpage and class name, with items from four string-array resources passed together to
	 * addItems. Returns null for a null source or when no Resources are available. A resource id
	 * that does not exist, including 0, makes getStringArray throw Resources.NotFoundException,
	 * which is not caught here.
	 */
	private Playlist expandPlaylist(Playlist playlistToExpand, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		if (playlistToExpand != null) {
			Playlist expandedPlaylist = null;
			Resources res = getResources();
			if (res != null) {
				// expandTask is assigned before the build so that onStartCommand or onDestroy can
				// cancel it partway through.
				expandTask = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
				if (expandTask != null) {
					String[] filePaths = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
					expandTask.filename = playlistToExpand.filename;
					expandTask.logoUrl = playlistToExpand.logoUrl;
					expandTask.subtitle = playlistToExpand.subtitle;
					expandTask.webpage = playlistToExpand.webpage;
					expandTask.className = playlistToExpand.className;
                    expandedPlaylist = expandTask.addItems(filePaths, titles, descriptions, trackTypes).build();
				}
			}
			return expandedPlaylist;
	    }
	    return null;
	}

	/**
	 * Wraps the playlist in a new loader, which replaces loadTask, and writes it. Success sets
	 * SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty filename, or an
	 * IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
	        loadTask = new Playlist.PlaylistLoader(playlist);
		    if (loadTask == null) {
		        return;
		    }
	        try {
	            loadTask.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
        		broadcastPlaylistSaved(filename);
	            return;
	        } catch (IOException e) {
	        	e.printStackTrace();
	        }
	    }
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * Reads the persisted name, so it works from any context even when the service is not running.
     * valueOf throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        return PlaylistStatus.valueOf(readPreferenceString(context, PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
	}

	/**
	 * Updates memory and preferences together. commit writes synchronously, so readStatus callers
	 * see the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		savePreference(PREFS_KEY_STATUS, status);
	}

	static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING
         	 || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING
         	 || playlistStatus == PlaylistStatus.EXPANDING);
	}

	private void savePreference(String key, PlaylistStatus value) {
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
	    	SharedPreferences.Editor prefsEditor = prefs.edit();
	    	if (prefsEditor != null) {
	        	prefsEditor.putString(key, value.name());
	        	prefsEditor.commit();
	    	}
    	}
	}

	private static String readPreferenceString(ContextWrapper context, String key, String defaultValue) {
		String value = defaultValue;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	// The contains check returns the default when the key has never been written.
    	if (prefs != null && prefs.contains(key)) {
    		value = prefs.getString(key, defaultValue);
    	}
    	return value;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent newIntent1 = new Intent();
		newIntent1.setAction(BROADCAST_PLAYLIST_SAVED);
		newIntent1.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent1.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(newIntent1);
	}

	/**
	 * Sends whatever status setStatus last recorded, so each caller sets the status first. The
	 * filename and playlist id are attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent newIntent1 = new Intent();
		newIntent1.setAction(BROADCAST_ERROR);
		newIntent1.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent1.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			newIntent1.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			newIntent1.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(newIntent1);
	}

}
