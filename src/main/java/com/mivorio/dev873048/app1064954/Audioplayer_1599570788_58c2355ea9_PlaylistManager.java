/*
 * Background worker that loads, expands and saves a playlist one request at a time, driven by
 * LOAD, EXPAND, SAVE and CANCEL intents, and reports each outcome as a local broadcast.
 * onHandleIntent dispatches on the action and records progress through setStatus. setStatus
 * updates the instance field and also writes the value to shared preferences. The worker then
 * broadcasts success, or an error that carries that status. The playlist from a successful load or
 * expansion is kept in a static field, so EXPAND and SAVE work on whatever an earlier request left
 * there. CANCEL is acted on in onStartCommand, because the worker only reaches a queued intent
 * after the running one finishes.
 */
package com.mivorio.dev873048.app1064954;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1599570788_58c2355ea9_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev873048.app1064954.Audioplayer_1599570788_58c2355ea9.PlaylistManager.";
	
	private static final String ACTION_LOAD                 = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND               = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE                 = ACTION_PREFIX  + "action.SAVE";
	private static final String ACTION_CANCEL               = ACTION_PREFIX  + "action.CANCEL";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	private static final String BROADCAST_ERROR                                      = BROADCAST_PREFIX + "ERROR"; /* data extras: STATUS, FILENAME, PLAYLIST_ID */
	private static final String BROADCAST_PLAYLIST_LOADED                            = BROADCAST_PREFIX + "PLAYLIST_LOADED"; /* data extras: FILENAME, PLAYLIST_ID */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED                        = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; /* data extras: STATUS, FILENAME */
	private static final String BROADCAST_PLAYLIST_EXPANDED                          = BROADCAST_PREFIX + "PLAYLIST_EXPANDED"; /* data extras: PLAYLIST_ID */
	private static final String BROADCAST_PLAYLIST_SAVED                             = BROADCAST_PREFIX + "PLAYLIST_SAVED"; /* data extras: FILENAME */
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.";
	
	private static final String EXTRA_FILENAME                    = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID                = EXTRA_PREFIX + "FILES_RES_ID"; /* ACTION_EXPAND */
	private static final String EXTRA_TITLES_RES_ID               = EXTRA_PREFIX + "TITLES_RES_ID"; /* ACTION_EXPAND */
	private static final String EXTRA_DESCRIPTIONS_RES_ID         = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; /* ACTION_EXPAND */
	private static final String EXTRA_TRACK_TYPES_RES_ID          = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; /* ACTION_EXPAND */
	private static final String EXTRA_SAVE_AFTER_EXPANDING        = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; /* ACTION_EXPAND */
	
	private static final String EXTRA_MAX_AGE_MILLISECS           = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; /* ACTION_LOAD */
	
	private static final String EXTRA_STATUS                      = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID                 = EXTRA_PREFIX + "PLAYLIST_ID";
	
	private static final String SHARED_PREFERENCES_NAME          = "com.mivorio.dev873048.app1064954.Audioplayer_1599570788_58c2355ea9.PlaylistManager";
	private static final String SHARED_PREFERENCES_STATUS        = "STATUS";
	
	/* The loaded playlist. Static, so it outlives the service instance. */
	private static Playlist loadedPlaylist;
	
	/**
	 * Set on the worker thread but read and cancelled from onStartCommand and onDestroy on the
	 * main thread, hence volatile; each load or save replaces it with a new loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Once a CANCEL intent sets this, it stays true for this service instance, so any later LOAD
	 * or EXPAND handled by the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * In-memory copy of the last status. sendErrorBroadcast and the not-loaded broadcast copy it
	 * into their STATUS extra, so a status must be set before either is sent. onDestroy reads it
	 * to leave a running save alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audioplayer_1599570788_58c2355ea9_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1599570788_58c2355ea9_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist of any
	 * age is accepted; without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599570788_58c2355ea9_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Returns the built playlist only when the loader neither cancels nor fails and the data is
	 * fresh. Otherwise it returns null and leaves the reason in status: STALE, NOT_FOUND or
	 * ERROR_LOADING. If the loader reports cancelled or failed without throwing, status stays
	 * unchanged at the LOADING that onHandleIntent set.
	 */
	private Playlist loadPlaylist(String filename, long max_age)
	{
		Playlist ret = null;
		PlaylistStatus status2 = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				long start_time = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// Age is measured from when this load started. Example: with max_age
					// 86,400,000 and a timestamp 172,800,000 ms before the start, age is
					// 172,800,000, which is over the limit, so the result is STALE and null. A
					// timestamp later than the start gives a negative age, which also counts as
					// stale.
					long age = start_time - loader.timestamp;
					if (max_age > 0 && (age < 0 || age > max_age))
					{
						/* Stale */
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						ret = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told here, before onHandleIntent stores and broadcasts
						// the playlist.
						AudioService.onPlaylistLoaded(ret);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Exceptions only record a status in status2, which is set once after the try; a
				// missing file becomes NOT_FOUND and any other read error becomes ERROR_LOADING.
				status2 = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				status2 = PlaylistStatus.ERROR_LOADING;
			}
			
			if (status2 != null)
			{
				setStatus(status2);
			}
		}
		
		return ret;
	}
	
	/**
	 * Reads the status that setStatus persisted, so callers can check progress without a service
	 * instance; the result is UNKNOWN when nothing is stored. valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		if (prefs != null)
		{
			if (prefs.contains(SHARED_PREFERENCES_STATUS) )
			{
				String name = prefs.getString(SHARED_PREFERENCES_STATUS,PlaylistStatus.UNKNOWN.name());
				ret = PlaylistStatus.valueOf(name);
			}
		}
		return ret;
	}
	
	private void persistStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key,status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		persistStatus(SHARED_PREFERENCES_STATUS,newStatus);
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so during an expansion both
	 * checks return true.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		/* Create the LocalBroadcastManager */
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader that is loading or saving is marked CANCELLED directly through its state field, but
	 * only when this instance's status is not SAVING. A save already underway is therefore left to
	 * finish. The expander is cancelled either way.
	 */
	@Override
	public void onDestroy()
	{
		/* Stop a running load unless a save is in progress */
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isLoading() || loader.isSaving()) )
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		/* Kill the running expander */
		if (expander != null && (expander.isRunning() || expander.isQueued()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Called after a successful load and after a successful expansion; EXPAND and SAVE both work
	 * on what is stored here.
	 */
	static void setLoadedPlaylist(Playlist new_playlist)
	{
		loadedPlaylist = new_playlist;
	}
	
	private void sendPlaylistSavedBroadcast(String filename)
	{
		Intent intent = new Intent(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Saves through a new loader built around the given playlist and broadcasts PLAYLIST_SAVED on
	 * success. A null playlist, a null or empty filename, or an IOException all end in
	 * ERROR_SAVING and an error broadcast that carries the filename as given.
	 */
	private void savePlaylist(Playlist loadedPlaylist2, final String filename)
	{
		if (loadedPlaylist2 != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(loadedPlaylist2);
			if (loader == null)
			{
				return;
			}
			
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSavedBroadcast(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// setStatus has to run before sendErrorBroadcast, which copies the status field into the
		// STATUS extra.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename,null);
	}
	
	/**
	 * STATUS is always attached; filename and playlist id are added only when non-null, so
	 * receivers must allow for either being absent.
	 */
	private void sendErrorBroadcast(String filename, String playlist_id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS,status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME,filename);
		}
		if (playlist_id != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID,playlist_id);
		}
		broadcastManager.sendBroadcast(intent);
		
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time; a null intent or an unknown
	 * action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to one day (1000 * 60 * 60 * 24 = 86,400,000 ms);
				// createLoadIntent always sets 0, which disables the age check.
				final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				
				if (filename != null && !"".equals(filename))
				{
					
					final Playlist playlist = loadPlaylist(filename,max_age);
					
					// Checked after the load returns, so a cancel that arrived during the load
					// stops the result from being stored or broadcast, even if a playlist was
					// built. That case is reported as CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()) )
					{
						if (playlist != null)
						{
							/* Broadcast the playlist */
							if (playlist != null)
							{
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_LOADED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Stored before the broadcast, so a receiver that calls
								// getLoadedPlaylist gets the new playlist.
								setLoadedPlaylist(playlist);
								
								intent2.putExtra(EXTRA_FILENAME, filename);
								intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(intent2);
							}
							
							return;
						}
						else
						{
							// A null result without a cancel means the status is STALE, NOT_FOUND,
							// ERROR_LOADING or the unchanged LOADING, and that value goes out in
							// the STATUS extra.
							Intent notfound_intent = new Intent();
							notfound_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notfound_intent.addCategory(Intent.CATEGORY_DEFAULT);
							notfound_intent.putExtra(EXTRA_STATUS, status.name());
							notfound_intent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notfound_intent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename,null);
					}
				}
				else
				{
					// A null or empty filename is reported as ERROR_LOADING without creating a
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename,null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expansion rebuilds the currently loaded playlist with items taken from four
				// string-array resources.
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist expanded;
				
				final Playlist loaded_playlist = getLoadedPlaylist();
				
				if (loaded_playlist != null)
				{
					final String playlist_id = loaded_playlist.id;
					
					// Missing ids default to 0, yet all four arrays are read below, so callers
					// supply every id.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename_here = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename keeps the flag as sent,
					// and savePlaylist then reports ERROR_SAVING.
					boolean save_after_expanding = "".equals(filename_here) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null,loaded_playlist.id);
						expanded = null;
						return;
					}
					else if (loaded_playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// A new expander for each request, seeded with the loaded playlist's
							// id and title and, below, its filename, logo, subtitle, webpage and
							// class name.
							expander = new Playlist.PlaylistExpander(loaded_playlist.id,loaded_playlist.title);
							
							if (expander != null)
							{
								// getStringArray throws Resources.NotFoundException for an id that
								// names no string array.
								String[] files = resources.getStringArray(files_res_id);
								String[] titles = resources.getStringArray(titles_res_id);
								String[] descriptions = resources.getStringArray(descriptions_res_id);
								String[] track_types = resources.getStringArray(track_types_res_id);
								
								/* Pass the playlist's defaults on to the expander */
								expander.filename = loaded_playlist.filename;
								expander.logoUrl = loaded_playlist.logoUrl;
								expander.subtitle = loaded_playlist.subtitle;
								expander.webpage = loaded_playlist.webpage;
								expander.className = loaded_playlist.className;
								
								expanded = expander.addItems(files,titles,descriptions,track_types).build();
							}
							else
							{
								expanded = null;
							}
						}
						else
						{
							expanded = null;
						}
					}
					else
					{
						expanded = null;
					}
					
					// Checked after build, so a cancel from onStartCommand during expansion
					// discards the result instead of storing it.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist_id);
						return;
					}
					
					// On success AudioService is told first. Then the result replaces the loaded
					// playlist before PLAYLIST_EXPANDED is broadcast. Only after that is it saved,
					// if saving was requested.
					if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expanded);
						
						if (expanded != null)
						{
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(expanded);
							result.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(result);
						}
						
						if (save_after_expanding)
						{
							savePlaylist(expanded, filename_here);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null,playlist_id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null,null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVE writes whatever is loaded at the moment; with nothing loaded, savePlaylist
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getLoadedPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				/* Cancellation is handled in onStartCommand(). */
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so CANCEL takes effect while the worker is
	 * still busy with an earlier intent. The CANCEL intent is still passed on to super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()) )	
		{
			cancelled = true;
			
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			/* Kill the running expander */
			if (expander != null)
			{
				expander.cancel();
			}
			
			// stopSelf ends the service, and its onDestroy repeats the cancellation checks.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
