/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a status in SharedPreferences,
 * so the static query helpers can read it from any component even when the service is not running.
 * Cancel intents are caught in onStartCommand on the main thread. There they set a flag and cancel
 * the active loader or expander, which the worker checks after loading or building. The loaded
 * playlist is kept in a static field that EXPAND and SAVE read, so a successful LOAD (or
 * setCurrentPlaylist) must come first.
 */
package com.mivorio.dev873048.app1064954;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev873048.app1064954.Playlist.PlaylistExpander;
import com.mivorio.dev873048.app1064954.Playlist.PlaylistLoader;
import com.mivorio.dev873048.app1064954.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1599571146_e2c311c663_PlaylistManager extends IntentService {
	
	/**
	 * The trailing dot lets this act as a prefix for every action and broadcast name; with the dot
	 * stripped it also names the SharedPreferences file used for the status.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev873048.app1064954.Audioplayer_1599571146_e2c311c663.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	private static final String PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = ACTION_BASE + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
    private static final String STATUS = "STATUS";
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand run on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only in onStartCommand and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives the service instance, which stops once its queue is empty;
	 * it is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	public Audioplayer_1599571146_e2c311c663_PlaylistManager() {
		super("Audioplayer_1599571146_e2c311c663_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
	 * maxAgeMillis > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599571146_e2c311c663_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader reports cancelled or failed, or when the file is stale, missing
	 * or unreadable; each case except cancelled/failed sets its own status, so a cancelled or
	 * failed load leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Kept in a field so that onStartCommand and onDestroy can cancel it while load() is still
		// running.
		loader = new PlaylistLoader();
		Playlist playlist = null;
		if(loader != null) {
			try {
				// The time is taken before load(). With maxAge 500 ms and a timestamp 1000 ms
				// before now, age is 1000 and the result is STALE; a timestamp in the future gives
				// a negative age, which is also STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
	    	    if(loader.isCancelled() == false && loader.isFailed() == false) {
	    	    	long age = now - loader.timestamp;
	    	    	if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
	    	    		setStatus(PlaylistStatus.STALE);
	    	    		return playlist;
	    	    	}
	    	    	playlist = loader.createPlaylist(this);
	    	    	setStatus(PlaylistStatus.FRESH);

	    	    	// AudioService hears about the playlist here, before onHandleIntent sets
	    	    	// currentPlaylist and broadcasts PLAYLIST_LOADED.
	    	    	AudioService.onPlaylistLoaded(playlist);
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
	 * Reads the status that setStatus persisted; valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus getSavedStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(ACTION_BASE.substring(0, ACTION_BASE.length() - 1), MODE_PRIVATE);
        if(settings != null && settings.contains(STATUS))
        	status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
	 * broadcast. Otherwise the status moves SAVING then SAVED with PLAYLIST_SAVED, or to
	 * ERROR_SAVING on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename) == true) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String)null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(playlist);
		if(loader == null)
			return;

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
    	} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String)null);
	}

	/**
	 * Updates the field and the persisted copy together, so that broadcasts and the static helpers
	 * agree on the current state.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS, status);
	}
	
	private void broadcastSaved(String filename) {
        Intent toBroadcast = new Intent();
        toBroadcast.setAction(PLAYLIST_SAVED);
        toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        toBroadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(toBroadcast);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(ACTION_BASE.substring(0, ACTION_BASE.length() - 1), MODE_PRIVATE);
        if(settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if(editor != null) {
        		editor.putString(key,  value.name());
        		// commit() writes synchronously on the worker thread, so a caller querying right
        		// after sees the new value.
        		editor.commit();
        	}
        }
	}
	
	/**
	 * The broadcast carries the current status name, which is how receivers tell which kind of
	 * failure occurred; callers must set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent toBroadcast = new Intent();
        toBroadcast.setAction(ERROR);
        toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        toBroadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        	toBroadcast.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
        	toBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(toBroadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getSavedStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getSavedStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getSavedStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method depends on it being
        // non-null.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
    	// A save in progress is left to finish; a load in progress and a running or queued
    	// expander are cancelled.
    	if(status != PlaylistStatus.SAVING) {
    		if(loader != null && (loader.isLoading() == true || loader.isSaving() == true))
    			loader.state = LoaderState.CANCELLED;
    	}
    	if(expander != null && (expander.isRunning() == true || expander.isQueued() == true))
    		expander.cancel();
    	
        super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null)
			return;
		
		final String action = intent.getAction();

		if(ACTION_LOAD.equals(action)) {
    		setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means a one-day limit (86,400,000 ms); createLoadIntent always
			// supplies 0 instead.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
			Playlist playlist = null;
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, (String)null);
				return;
			}

			playlist = loadPlaylist(filename, maxAge);

			// Any of the three cancel sources discards the result and reports CANCELLED_LOADING
			// instead of a load outcome.
			if(cancelled == false
					&& (loader == null || (loader.isCancelled() == false))
					&& (expander == null || (expander.isCancelled() == false))) {

				if(playlist != null) {
					if(playlist != null) {
				    	Intent toBroadcast = new Intent();
				    	toBroadcast.setAction(PLAYLIST_LOADED);
				        toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            		currentPlaylist = playlist;
				        toBroadcast.putExtra(EXTRA_FILENAME, filename);
				        toBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

				    	broadcastManager.sendBroadcast(toBroadcast);
					}
				} else {
			    	// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
			    	// apart; it stays LOADING when the loader failed without throwing.
			    	Intent toBroadcast = new Intent();
			    	toBroadcast.setAction(PLAYLIST_NOT_LOADED);
			        toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        toBroadcast.putExtra(EXTRA_STATUS, status.name());
			        toBroadcast.putExtra(EXTRA_FILENAME, filename);

			    	broadcastManager.sendBroadcast(toBroadcast);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, (String)null);
			}
		} else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			// Expanding builds on the playlist from an earlier load; without one, the request
			// fails at once.
			Playlist oldPlaylist = currentPlaylist;
			if(oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String)null, (String)null);
				return;
			}
			String playlistId = oldPlaylist.id;
			// All four resource ids must be supplied, because getStringArray throws
			// Resources.NotFoundException for the default 0.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still reads the flag, because "".equals(null) is false; savePlaylist
			// then rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = "".equals(filename) == false ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String)null, oldPlaylist.id);
				return;
			} else if(oldPlaylist != null) {
				Resources resources = getResources();
				if(resources != null) {
					expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
					if(expander != null) {
 						// The four arrays are handed to addItems side by side as parallel item
 						// data.
 						String[] paths = resources.getStringArray(filesResId);
				        String[] titles = resources.getStringArray(titlesResId);
				        String[] descriptions = resources.getStringArray(descriptionsResId);
				        String[] trackTypes = resources.getStringArray(trackTypesResId);

				        // Copies the old playlist's metadata, so the expanded playlist keeps its
				        // filename, logo, subtitle, webpage and class name.
				        PlaylistExpander incompleteExpander = expander;
				        incompleteExpander.filename = oldPlaylist.filename;
				        incompleteExpander.logoUrl = oldPlaylist.logoUrl;
				        incompleteExpander.subtitle = oldPlaylist.subtitle;
				        incompleteExpander.webpage = oldPlaylist.webpage;
				        incompleteExpander.className = oldPlaylist.className;
				        playlist = incompleteExpander.addItems(paths, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after build, so a cancel that arrives during addItems discards the result.
			if(expander != null && expander.isCancelled() == true) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String)null, oldPlaylist.id);
				return;
			}

			if(playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService gets the expanded playlist, before currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(playlist);

				if(playlist != null) {
					Intent toBroadcast = new Intent();
					toBroadcast.setAction(PLAYLIST_EXPANDED);
					toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					toBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(toBroadcast);
				}

				// The save runs within this same request, after the EXPANDED broadcast, and moves
				// the status on to SAVING and then SAVED or ERROR_SAVING.
				if(saveAfterExpanding)
					savePlaylist(playlist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String)null, playlistId);
			}
		} else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever playlist is current when this request is reached in the queue.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);
		} else if(ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
	    }
	}

	/**
	 * Runs on the main thread as soon as the intent arrives; super still queues the intent, so
	 * CANCEL later reaches onHandleIntent, where it does nothing. stopSelf ends the service, and
	 * onDestroy then repeats the cancellation for any active loader or expander.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle cancellation intents immediately, so they can kick in before the intent queue gets to it from an earlier start command
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null)
					loader.state = LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent,  flags, startId);
	}
}
