/*
 * Runs playlist load, expand and save requests as an IntentService, handling one request intent at
 * a time on a worker thread, and reports each outcome through local broadcasts. Every status
 * change goes through setStatus, which also writes it to shared preferences, so the static
 * isLoading, isExpanding and isSaving queries can read it from any context without a service
 * reference. The last loaded or expanded playlist is kept in a static field that expansion and
 * saving read as their input. A CANCEL intent is handled in onStartCommand on the main thread, so
 * it can flag the loader or expander the worker thread is currently using.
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

public class Audioplayer_1599571397_6be1cd8ab1_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev873048.app1064954.Audioplayer_1599571397_6be1cd8ab1.PlaylistManager.";	// used for broadcasts as well 
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_PREFIX = "com.mivorio.dev873048.app1064954.PlaylistManager.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String PREFERENCES_NAME = "com.mivorio.dev873048.app1064954.Audioplayer_1599571397_6be1cd8ab1.PlaylistManager";
	private static final String STATUS = "STATUS";

	// State
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared, so once true every later LOAD or EXPAND
	 * handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the most recent load or save; volatile because onStartCommand and
	 * onDestroy on the main thread mark it cancelled while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Shared by all instances and both threads; set when a load or expansion is broadcast or
	 * through setCurrentPlaylist, and read as the input of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599571397_6be1cd8ab1_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// ensure that the cache is used, regardless of its age
		
		return intent;
	}

	public Audioplayer_1599571397_6be1cd8ab1_PlaylistManager()
	{
		super("Audioplayer_1599571397_6be1cd8ab1_PlaylistManager");
	}
	
	/**
	 * Reads the persisted status rather than the status field, so it works without a running
	 * service; a stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences storage = context.getSharedPreferences(PREFERENCES_NAME, 0);
		if (storage != null && storage.contains(STATUS))
		{
			playlistStatus = PlaylistStatus.valueOf(storage.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return playlistStatus;
	}
	
	/**
	 * Returns the same string as ACTION_PREFIX, which differs from EXTRA_PREFIX.
	 */
	public static String getPackagePrefix()
	{
		return "com.mivorio.dev873048.app1064954.Audioplayer_1599571397_6be1cd8ab1.PlaylistManager.";	
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expansion can end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// The loader is not marked cancelled while status is SAVING, so stopping the service does
		// not flag a save in progress; only a loader still loading or saving is touched.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving()))
		{
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isQueued()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the cache may be at most one day old: 24 * 60 * 60 * 1000 =
				// 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes priority over the result: even a loaded playlist is not
					// broadcast as loaded, and the error carries status CANCELLED_LOADING.
					if (cancelled || ((storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							broadcastPlaylistLoaded(filename, playlist);
						}
						else
						{
							// The broadcast carries the status loadPlaylist left behind, such as
							// STALE or NOT_FOUND.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
				else
				{
					// A null or empty filename skips loading entirely.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String unexpandedPlaylistId = playlistToExpand.id;
				// Each resource id comes from an int extra defaulting to 0, so an EXPAND request
				// must supply real string-array resource ids.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else if (playlistToExpand != null)
				{	
					Resources resources = getResources();
					if (resources != null)
					{
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);
							
							// Carry over the properties of the unexpanded playlist.
							expander.filename = playlistToExpand.filename;
							expander.logoUrl = playlistToExpand.logoUrl;
							expander.subtitle = playlistToExpand.subtitle;
							expander.webpage = playlistToExpand.webpage;
							expander.className = playlistToExpand.className;
							// currentPlaylist is not changed here; it switches to the expanded
							// playlist only when the expansion is broadcast below.
							expandedPlaylist = expander.addItems(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// An expander cancelled from onStartCommand during the build wins over any result,
				// and the error reports the id the playlist had before expansion.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
				}
				else
				{
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which the broadcast makes
						// current.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (save)
						{
							// Saving runs after the expanded broadcast, so receivers already have
							// the new playlist while the status moves on to SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this intent is handled, not when it
				// was sent.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Ignore. Handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so it can interrupt the request the
		// worker thread is handling; the CANCEL intent still reaches onHandleIntent, which ignores
		// it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (storage != null)
			{
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// Assigned to the field before loading so that a CANCEL arriving meanwhile can mark this
		// loader.
		storage = new Playlist.PlaylistLoader();
		if (storage != null)
		{
			try
			{
				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				long now = System.currentTimeMillis();;
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.isFailed())
				{
					// Check if the saved playlist is too old.
					long ageMillis = now - storage.timestamp;
					// A max age of 0 or less skips the check. Example: max age 86,400,000 and a
					// timestamp 90,000,000 ms ago gives STALE and a null result; a timestamp in
					// the future, giving a negative age, is stale too.
					if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
	
					playlist = storage.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			}
			catch (FileNotFoundException ffnex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		String savedPlaylistId = null;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field so that a CANCEL during the save reaches this saver, while
			// onDestroy leaves it alone because status is SAVING.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null)
			{
				try
				{
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException ff)
				{
					ff.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, savedPlaylistId);
	}
	
	private void setStatus(PlaylistStatus st)
	{
		// Field and stored copy are updated together; commit writes synchronously, so a status
		// read right after sees the new value.
		status = st;
		saveStatus(STATUS, st);
	}

	private void saveStatus(String key, PlaylistStatus st)
	{
		SharedPreferences storage = getSharedPreferences(PREFERENCES_NAME, 0);
		if (storage != null)
		{
			SharedPreferences.Editor editor = storage.edit();
			if (editor != null)
			{
				editor.putString(key, st.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Setting currentPlaylist here makes a successful load the input of later EXPAND and SAVE
		// requests.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell errors apart, such as ERROR_LOADING or
		// CANCELLED_EXPANDING; filename and playlist id are added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
