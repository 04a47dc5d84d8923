/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, reporting each
 * outcome through local broadcasts and through a status kept in SharedPreferences. onHandleIntent
 * picks the job by intent action and hands it to loadPlaylist, to the expander path or to
 * savePlaylist. Each path calls setStatus before broadcasting, because every error and not-loaded
 * broadcast carries the current status name. A CANCEL intent is caught in onStartCommand on the
 * main thread; it sets volatile flags and cancels the live loader or expander, and the worker
 * checks these after its long steps. The latest loaded or expanded playlist sits in a static field
 * read through getLoadedPlaylist, and static helpers read the stored status so callers need no
 * service instance.
 */
package com.mivorio.dev873048.app1064954;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// Playlist manager service
public class Audioplayer_1599571563_37dff7f597_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance; it is assigned just before the
	 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast is sent, so receivers of either broadcast
	 * find the new playlist here.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker thread creates it while onStartCommand and onDestroy read it and
	 * cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only in onStartCommand and never reset in this class, so once it is set, later LOAD or
	 * EXPAND jobs in the same instance report a cancel.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Stays UNKNOWN until the first setStatus; sendNotLoadedBroadcast and sendErrorBroadcast read
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audioplayer_1599571563_37dff7f597_PlaylistManager() {
		// set name for debugging
		super(Audioplayer_1599571563_37dff7f597_PlaylistManager.class.getSimpleName());
	}
	
    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so the stored playlist is used
     * whatever its timestamp; leaving the extra out instead gives a one-day limit.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599571563_37dff7f597.PlaylistManager.action.LOAD", null, c, Audioplayer_1599571563_37dff7f597_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); 
        
        return intent;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();		
		// get local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A running save is left to finish so the file write is not cut short; a queued or running
	 * expand is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		// if not saving then stop playlist loader
		if (status != PlaylistStatus.SAVING)
			if (playlistLoader != null)
				if (playlistLoader.isLoading() || playlistLoader.isSaving())
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		// if expand is in pending or running state then abort it
		if (playlistExpander != null)
			if (playlistExpander.isQueued() || playlistExpander.isRunning())
				playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571563_37dff7f597.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (playlistExpander != null)
					playlistExpander.cancel();
				
				stopSelf();
			}			
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
		
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571563_37dff7f597.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
				long expire = intent.getLongExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A null or empty filename fails with ERROR_LOADING and no loader is created.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, expire);
					// check for cancel
					if (cancelRequested || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						// The cancel test runs after loadPlaylist returns, so a cancel during the
						// load wins even when a playlist was built and AudioService was already
						// told of it.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
						return;
					}
					
					if (playlist != null) {
						sendLoadedBroadcast(playlist, filename);
					} else {
						// A null result means loadPlaylist left a status such as STALE or
						// NOT_FOUND, and that status goes out with the broadcast.
						sendNotLoadedBroadcast(filename);
					}	
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571563_37dff7f597.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getLoadedPlaylist();
				if (playlist != null) {
					// The id is captured here so the later error broadcasts can name the playlist.
					String errorPlaylistId = playlist.id;
					
					// Each resource ID defaults to 0 when its extra is missing.
					int filesResId = intent.getIntExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String saveFilename = intent.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME");
					
					// Saving after expand needs both a filename that is not the empty string and
					// the SAVE_AFTER_EXPANDING flag.
					boolean saveAfterExpand = false;
					if (!"".equals(saveFilename))
						saveAfterExpand = intent.getBooleanExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					

					Playlist newPlaylist = null;
									
					// check for cancel
					if (cancelRequested) {
						// This cancel comes before any expander work, so nothing is built.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						return;
					} else if (playlist != null) {
						
						Resources r = getResources();
						if (r != null) {
							// create playlist expander
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							if (playlistExpander != null) {
							
								// get data from passed resource IDs
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId); 
								String[] trackTypes = r.getStringArray(trackTypesResId);
								
								// configure expander
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.filename = playlist.filename;
								expander.logoUrl = playlist.logoUrl;
								expander.subtitle = playlist.subtitle;
								expander.webpage = playlist.webpage;
								expander.className = playlist.className;
								
								// create new playlist from array items
								newPlaylist = expander.addItems(files, titles, descriptions, trackTypes).build();
							}							
						} 
					}
					
					// check for cancel
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// A cancel seen after building throws away newPlaylist, and loadedPlaylist
						// keeps its old value.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, errorPlaylistId);
						return;
					}
					
					// transfer newPlaylist to loadedPlaylist
					if (newPlaylist != null) {
						// Order: AudioService is told first, then the broadcast stores newPlaylist
						// as loadedPlaylist, then the optional save replaces EXPANDED with SAVING,
						// then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						sendExpandedBroadcast(newPlaylist);
						
						if (saveAfterExpand)
							savePlaylist(newPlaylist, saveFilename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, errorPlaylistId);
					}
				} else {
					// No playlist is loaded, so the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571563_37dff7f597.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);				
			} else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571563_37dff7f597.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and passed the age
	 * check; otherwise it returns null and the status explains why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {		
			try {
				long now;
				// The time is read before the load, so time spent loading does not count toward
				// the age.
				now = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				
				// skip if cancelled or discarded
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long age = now - playlistLoader.timestamp;
					// if maxAgeMillis <= 0 then no refresh check
					if (maxAgeMillis <= 0L || age >= 0 && age <= maxAgeMillis) {
						newPlaylist = playlistLoader.createPlaylist(this); 
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(newPlaylist);						
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		
		return newPlaylist;
	}
    
    private void savePlaylist(Playlist playlist, String saveFilename) {
		if (playlist != null) {
			if (saveFilename != null && !"".equals(saveFilename)) {
				setStatus(PlaylistStatus.SAVING);
				// The field is replaced with a loader that wraps the playlist, so CANCEL and
				// onDestroy act on this save.
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				
				if (playlistLoader == null)
					return;
				try {
					playlistLoader.save(this, saveFilename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(saveFilename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Every failure path ends here: a null playlist, a null or empty filename, or an
		// IOException; success returns early after PLAYLIST_SAVED.
		setStatus(PlaylistStatus.ERROR_SAVING);				
		sendErrorBroadcast(saveFilename, null);
	}
    
	// status is preserved in prefs
	private void setStatus(PlaylistStatus status) {
		// The field serves this instance; the preference, written with commit, lets loadStatus and
		// the static helpers see the status from any context.
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}

    private void sendLoadedBroadcast(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571563_37dff7f597.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			// category required to receive implicit broadcasts
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Stored before sending so a receiver that calls getLoadedPlaylist gets this playlist
			// and not the previous one.
			loadedPlaylist = playlist;
			intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.PLAYLIST_ID", playlist.id);		
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void sendExpandedBroadcast(Playlist newPlaylist) {
		if (newPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571563_37dff7f597.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			
			// category required to receive implicit broadcasts
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			loadedPlaylist = newPlaylist;
			// only the playlist ID is broadcast
			intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);		
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void sendNotLoadedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571563_37dff7f597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		// category required to receive implicit broadcasts
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);		
	}
	
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571563_37dff7f597.PlaylistManager.broadcast.ERROR");
		// category required to receive implicit broadcasts
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Filename and id are added only when they are not null, so receivers must expect either
		// one to be missing.
		intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);		
	}

    private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571563_37dff7f597.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);		
	}
	
	/**
	 * All action and broadcast strings in this class start with this prefix.
	 */
	public static String getActionPrefix() {
        return "com.mivorio.dev873048.app1064954.Audioplayer_1599571563_37dff7f597.PlaylistManager.";		
	}
	
	private static final String PREFS_NAME = "com.mivorio.dev873048.app1064954.Audioplayer_1599571563_37dff7f597.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	private void saveStatusPref(String pref, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(pref, status.name());
				editor.commit();
			}
		}		
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (sp != null) {
			if (sp.contains(PREF_STATUS)) {
				String statusName = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}

	/**
	 * Like the two checks below, this reads the stored preference and not the field, so it works
	 * without a running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);		
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Lets other code replace the shared playlist directly, skipping the broadcasts.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
}
