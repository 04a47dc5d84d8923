/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. CANCEL is caught in onStartCommand on the
 * main thread, where it can stop the loader or expander the worker is using right now. Each step
 * records a PlaylistStatus in the field and in a private SharedPreferences file, so the static
 * helpers can read progress from any Context. The last playlist loaded or expanded is kept in a
 * static field, and EXPAND and SAVE work from it, so one of those (or setCurrentPlaylist) must
 * come first.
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

public class Audio619663_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate; every broadcast method depends on it, and the broadcasts stay inside this
	 * app's process.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read or cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so it outlives a single service instance; broadcastLoaded and broadcastExpanded
	 * replace it.
	 */
	private static Playlist currentPlaylist;

    public Audio619663_PlaylistManager() {
        super("Audio619663_PlaylistManager");
    }
    
    /**
     * Action strings share this prefix, but extra keys use the shorter
     * "com.mivorio.dev873048.app1064954.PlaylistManager." form.
     */
    public static String getPrefix() {
    	return "com.mivorio.dev873048.app1064954.Audio619663.PlaylistManager.";
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// Don't interrupt a save in the middle
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// An expander that is queued and not yet running is also cancelled.
		if (expander != null && (expander.isRunning() || expander.isQueued())) {
			expander.cancel();
		}
    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev873048.app1064954.Audio619663.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME");
				// Without the extra, the maximum age is 24 hours (24 × 60 × 60 × 1000 = 86400000
				// ms); createLoadIntent passes 0, which turns off the staleness check.
				long maxAge_ms = intent.getLongExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge_ms);
					
					// Cancellation is checked after loading returns and wins over a loaded
					// playlist, overwriting FRESH with CANCELLED_LOADING.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null playlist carries the status loadPlaylist left (STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader failed or was
						// cancelled).
						if (playlist != null) {	
							broadcastLoaded(playlist, filename);
						} else {
							broadcastNotLoaded(filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev873048.app1064954.Audio619663.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps the source fixed even if another thread replaces the static
				// field meanwhile.
				final Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist result = null;
				// Get IDs for expanding
				String id = source.id;
				// All four IDs must name string-array resources; an absent extra gives 0.
				int filesResId = intent.getIntExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME");
				// A null filename still passes this test when the flag is set, and savePlaylist
				// then reports ERROR_SAVING.
				boolean saveToFile = !"".equals(filename)
						&& intent.getBooleanExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				// Expand current playlist
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);					
					return;
				} else {
					Resources resources = getResources();
					// The expander is stored in the field before addItems runs, so a CANCEL
					// arriving during the build can reach it.
					if (resources != null
							&& (expander = new Playlist.PlaylistExpander(source.id, source.title)) != null) {
						
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						Playlist.PlaylistExpander playlistExpander = expander;
						// The source's metadata is copied so the expanded playlist keeps the same
						// file, logo, subtitle, webpage and class.
						playlistExpander.filename = source.filename;
						playlistExpander.logoUrl = source.logoUrl;
						playlistExpander.subtitle = source.subtitle;
						playlistExpander.webpage = source.webpage;
						playlistExpander.className = source.className;
						result = playlistExpander
								.addItems(files, titles, descriptions, trackTypes).build();
					}
				}
				
				// A cancellation seen after the build wins over a built result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told first, then broadcastExpanded makes the result the
					// current playlist; saving comes last, so receivers get EXPANDED before SAVED
					// or an error.
					AudioService.onPlaylistExpanded(result);
					
					broadcastExpanded(result);
					
					if (saveToFile) {
						savePlaylist(result, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if ("com.mivorio.dev873048.app1064954.Audio619663.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = Audio619663_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev873048.app1064954.Audio619663.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAge_ms) {
		// Kept in the field so onStartCommand can mark it cancelled during load.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// Taken before load so that age is measured from the start of the request.
			long start = System.currentTimeMillis();
    		loader.load(this, filename);
	    	if (!loader.isCancelled() && !loader.isFailed()) {
	    		// With maxAge_ms 86400000 and a file stamped 25 hours before start, age is
	    		// 90000000 ms, which exceeds the limit, so the result is STALE; a timestamp after
	    		// start gives a negative age and is also stale.
	    		long age = start - loader.timestamp;
	    		// With a positive max age, files older than it or dated in the future are stale
				if (maxAge_ms > 0L && (age < 0L || age > maxAge_ms)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// A cancelled or failed loader skips this block, so null is returned and the
				// status is not changed.
				playlist = loader.createPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
			}
			return playlist;
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the field lets onDestroy see this saving loader, and onDestroy leaves it
		// running while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVED is reached only when save returns without throwing.
		setStatus(PlaylistStatus.SAVED);
	    broadcastSaved(filename);
	}
	
	static Intent createLoadIntent(final Context ctx, final String filename) {
		Intent intent = new Intent("com.mivorio.dev873048.app1064954.Audio619663.PlaylistManager.action.LOAD",
				null,
	    		ctx,
	    		Audio619663_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}
	
	/**
	 * Reads the same preferences file and key that putStatus writes, and gives UNKNOWN when
	 * nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sp = ctx.getSharedPreferences(("com.mivorio.dev873048.app1064954." + "Audio619663" + ".PlaylistManager"), Context.MODE_PRIVATE);
		
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading here, and also as saving in isSaving, because an expand can
	 * end in a save.
	 */
	static boolean isLoading(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void setStatus(final PlaylistStatus s) {
		status = s;
		putStatus("STATUS", s);
	}
	
	private void putStatus(final String key, final PlaylistStatus s) {
		final SharedPreferences sp = getSharedPreferences(("com.mivorio.dev873048.app1064954." + "Audio619663" + ".PlaylistManager"), Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(key, s.name());
				// commit writes synchronously, so the stored status is in place before the
				// broadcast that usually follows.
				e.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String id) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev873048.app1064954.Audio619663.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell error kinds apart by this status name; the filename and playlist ID are
		// added only when known.
		intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev873048.app1064954.Audio619663.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Set before sending, so a receiver that calls getCurrentPlaylist gets the playlist
			// just announced.
			Audio619663_PlaylistManager.setCurrentPlaylist(playlist);
			
			intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastNotLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev873048.app1064954.Audio619663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status so receivers can tell a stale file from a missing or unreadable one.
		intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev873048.app1064954.Audio619663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			Audio619663_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev873048.app1064954.Audio619663.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it can interrupt a running
		// job. The cancelled flag is never cleared, so later requests handled by this instance
		// report as cancelled. The CANCEL intent is still passed on to super and does nothing in
		// onHandleIntent.
		if (intent != null && "com.mivorio.dev873048.app1064954.Audio619663.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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
}
