/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * selected by the LOAD, EXPAND and SAVE actions. CANCEL is handled early in onStartCommand on the
 * main thread: it sets a volatile flag and marks the current loader and expander cancelled, and
 * the worker checks these after its work. Every status change is stored in a field and committed
 * to SharedPreferences, so static helpers such as getStatus can read it from anywhere. The static
 * currentPlaylist links the actions: a LOAD or setCurrentPlaylist must come before EXPAND or SAVE
 * has anything to use. Outcomes are sent as local broadcasts.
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

public class Audioplayer_1599571296_c7f38b6c02_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts are this prefix plus "action.X" or "broadcast.X"; getActionPrefix
	 * returns the same text so receivers can build matching filters.
	 */
	private static final String PLAYLIST_MANAGER_INTENT_PREFIX = "com.mivorio.dev873048.app1064954.Audioplayer_1599571296_c7f38b6c02.PlaylistManager.";
	// Intent extras use a shorter prefix than actions and broadcasts
	private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.mivorio.dev873048.app1064954.PlaylistManager.";
	/**
	 * Name of the preferences file that holds the last status under PREF_STATUS, stored as the
	 * enum constant's name.
	 */
	static final String PLAYLIST_PREFS_NAME = "com.mivorio.dev873048.app1064954.Audioplayer_1599571296_c7f38b6c02.PlaylistManager";
	static final String PREF_STATUS = "STATUS";
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, hence volatile; the same applies to loader and expander, which onDestroy and
	 * onStartCommand also touch.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value written to preferences; broadcastError and PLAYLIST_NOT_LOADED read
	 * it for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without the extra
	 * gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String playlistName) {
		Intent intent = new Intent(PLAYLIST_MANAGER_INTENT_PREFIX + "action.LOAD",null, context, Audioplayer_1599571296_c7f38b6c02_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME", playlistName);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	public Audioplayer_1599571296_c7f38b6c02_PlaylistManager() {
		super("Audioplayer_1599571296_c7f38b6c02_PlaylistManager");
	}
	/**
	 * Returns the built playlist or null and sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. If the
	 * loader ends cancelled or failed, it returns null and leaves the status unchanged, so it
	 * stays LOADING. Only a fresh load is passed to AudioService.
	 */
	private Playlist loadPlaylist(String playlistName, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load runs, so fileAge measures from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, playlistName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: maxAge 86,400,000 ms with a timestamp two days old gives fileAge
					// 172,800,000, which is larger, so the result is STALE. A negative age,
					// meaning a timestamp after now, is also STALE.
					long fileAge = now - loader.timestamp;
					// If the file is too old, return NULL and set a STALE status
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Returns UNKNOWN when nothing has been stored yet. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	public static String getActionPrefix() {
		return "com.mivorio.dev873048.app1064954.Audioplayer_1599571296_c7f38b6c02.PlaylistManager.";
	}
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	/**
	 * Reads the persisted status, so the answer reflects the last status written, even after the
	 * service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus playlistStatus = getStatus(cw);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus playlistStatus = getStatus(cw);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	/**
	 * Static and shared by every caller. LOAD and EXPAND replace it, and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast. Otherwise
	 * the playlist is wrapped in a loader and written, then SAVED is set and PLAYLIST_SAVED is
	 * broadcast. The parameter hides the static field of the same name.
	 */
	private void savePlaylist(Playlist currentPlaylist, String fileName) {
		if (currentPlaylist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy sees it. onDestroy skips cancelling while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(currentPlaylist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	/**
	 * Updates the field first and then commits to preferences synchronously. This runs on the
	 * worker thread, so the blocking write does not stall the UI.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_MANAGER_INTENT_PREFIX + "broadcast." + "PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	private void putStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				editor.commit();
			}
		}
	}
	/**
	 * STATUS always comes from the field, so each caller calls setStatus before this. FILENAME and
	 * PLAYLIST_ID are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_MANAGER_INTENT_PREFIX + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be ready before any broadcast is sent. onCreate runs before the first intent
		// reaches onHandleIntent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// Never cancel a save operation
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isQueued() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here one at a time on a single worker thread, so LOAD,
		// EXPAND and SAVE never overlap each other.
		if (intent != null) {
			final String action = intent.getAction();
			if ((PLAYLIST_MANAGER_INTENT_PREFIX + "action.LOAD").equals(action)) {
				// Written before the name is checked, so isLoadingOrExpanding is true for the
				// whole job.
				setStatus(PlaylistStatus.LOADING);
				String playlistName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME");
				// The default is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
				long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
				if (playlistName == null || "".equals(playlistName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistName, null);
				} else {
					Playlist playlist = loadPlaylist(playlistName, maxAge);
					// Cancellation wins over any result, even when loadPlaylist returned a
					// playlist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_MANAGER_INTENT_PREFIX + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Storing the playlist here is what gives later EXPAND and SAVE
								// intents something to work on.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME", playlistName);
								broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// This branch covers a STALE, NOT_FOUND or ERROR_LOADING result, or a
							// status still at LOADING after a failed load. The STATUS extra tells
							// receivers which one.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_MANAGER_INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.STATUS", status.name());
							broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME", playlistName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ((PLAYLIST_MANAGER_INTENT_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String currentPlaylistId = null;
				Playlist expandedPlaylist = null;
				// Takes a local copy so a concurrent setCurrentPlaylist can't swap the playlist
				// partway through expansion.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					currentPlaylistId = playlistToExpand.id;
					// A missing resource-id extra yields 0.
					int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
					String maybeFileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME");
					boolean saveAfterExpansion = false;
					// A null filename passes this check; if saving is then requested, savePlaylist
					// rejects the null name with ERROR_SAVING.
					if (!"".equals(maybeFileName)) {
						saveAfterExpansion = intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id and title and
							// copies its metadata. addItems then takes the four string arrays, and
							// build() yields the expanded playlist.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypeInts = resources.getStringArray(trackTypesResId);
								expander.filename = playlistToExpand.filename;
								expander.logoUrl = playlistToExpand.logoUrl;
								expander.subtitle = playlistToExpand.subtitle;
								expander.webpage = playlistToExpand.webpage;
								expander.className = playlistToExpand.className;
								expandedPlaylist = expander.addItems(files, titles, descriptions, trackTypeInts).build();
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported as cancelled before expanding.
					} else if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_MANAGER_INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs right away on the same thread, so its SAVED or ERROR_SAVING
						// status replaces EXPANDED.
						if (saveAfterExpansion) {
							savePlaylist(expandedPlaylist, maybeFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// There is no current playlist to expand, so the broadcast carries no playlist
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else if ((PLAYLIST_MANAGER_INTENT_PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME"));
			} else if ((PLAYLIST_MANAGER_INTENT_PREFIX + "action.CANCEL").equals(action)) {
				// do nothing
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((PLAYLIST_MANAGER_INTENT_PREFIX + "action.CANCEL").equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
	}
}
