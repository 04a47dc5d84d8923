/*
 * Runs playlist load, save and expand requests one at a time on a background worker, driven by
 * intents whose actions are built from prefix, and reports each outcome as a local broadcast
 * carrying the file name, playlist id or status name. The status field is assigned only in
 * setStatus, which also persists it to shared preferences so the static getStatus helpers can read
 * it from any context. The loaded or expanded playlist lives in the static currentPlaylist, which
 * SAVE and EXPAND read, so a LOAD or a setCurrentPlaylist call must come first. CANCEL is acted on
 * in onStartCommand, ahead of the queue, by setting cancelled and cancelling the active loader and
 * expander.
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

public class Audioplayer_1599571255_6861559c31_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
    /**
     * Ends with a dot so action and broadcast names can be appended; with that last character
     * dropped it also names the shared preferences file holding the status.
     */
    private static final String prefix = "com.mivorio.dev873048.app1064954.Audioplayer_1599571255_6861559c31.PlaylistManager.";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set from the main thread by CANCEL and checked by the worker; it stays set for the life of
	 * this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1599571255_6861559c31_PlaylistManager() {
		super("Audioplayer_1599571255_6861559c31_PlaylistManager");
	}

    public static String getPrefix() {
        return prefix;
    }

	/**
	 * Puts a max age of 0, which loadPlaylist treats as accepting a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(prefix + "action.LOAD", null, context, Audioplayer_1599571255_6861559c31_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled while the status is SAVING, so a save
		// under way is left alone; a queued or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if ((expander != null) && (expander.isQueued() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect while a
		// long load or expand is still running on the worker; the super call still queues it, and
		// onHandleIntent then does nothing with it.
		if (intent != null) {
			String action = intent.getAction();
			if ((prefix + "action.CANCEL").equals(action)) {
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((prefix + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms (24 hours) applies only when the extra is absent.
				long maxAge = intent.getLongExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if ((fileName != null) && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just as the cancel arrived is discarded rather than published.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(prefix + "broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast goes out so receivers calling
						// getCurrentPlaylist already see the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", fileName);
						broadcast.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist left behind, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ((prefix + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING when it
                // is null or the name is missing.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME"));
            } else if ((prefix + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    int filesResId = intent.getIntExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFileName = intent.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME");
                    // An empty name disables the follow-up save, but a missing one does not, so
                    // savePlaylist then receives null and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(
                            "com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // Kept in the field so CANCEL and onDestroy can reach it while
                            // addItems runs.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The source's metadata is copied across, so the expanded playlist
                                // differs only in the items added from the four parallel resource
                                // arrays.
                                expander.filename = sourcePlaylist.filename;
                                expander.logoUrl = sourcePlaylist.logoUrl;
                                expander.subtitle = sourcePlaylist.subtitle;
                                expander.webpage = sourcePlaylist.webpage;
                                expander.className = sourcePlaylist.className;

                                expandedPlaylist = expander.addItems(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build, so a cancel during expansion discards the built
                    // playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist is replaced
                        // by it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcast = new Intent();
                        broadcast.setAction(prefix + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                        // The save runs after the broadcast, so listeners get PLAYLIST_EXPANDED
                        // before PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((prefix + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(prefix + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Always includes the current status name; the file name and playlist id extras are added only
     * when non-null, so receivers must test for their presence.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(prefix + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcast.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * Reads the persisted status because callers have no service instance; it returns UNKNOWN when
     * nothing is stored, and valueOf throws IllegalArgumentException if the stored text names no
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(prefix.substring(0, prefix.length() - 1),
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both helpers read the persisted status once and compare it against two states.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Keeps the in-memory field used by broadcasts and onDestroy in step with the persisted copy
     * read by getStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

        putStatus("STATUS", newStatus);
	}

    private void putStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = this.getSharedPreferences(prefix.substring(0, prefix.length() - 1),
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a getStatus call right after this sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeds and is fresh enough; otherwise it returns
     * null and sets status to STALE, NOT_FOUND or ERROR_LOADING, or leaves it unchanged for a
     * cancelled or failed load.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
                // Taken before the load, so time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
	        	loader.load(this, fileName);
	        	if (!loader.isCancelled() && !loader.isFailed()) {
                    // a non-positive maxAge accepts a playlist of any age
                    long age = now - loader.timestamp;
                    // Example: now 10000, timestamp 4000, maxAge 5000 gives age 6000, which is
                    // over the limit, so STALE; a timestamp later than now gives a negative age,
                    // which is stale unless maxAge is non-positive.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
				}
			} catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Null playlist, null or empty name, and an IOException all fall through to ERROR_SAVING with
	 * an error broadcast; only a completed save returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, so onDestroy and CANCEL act on this save rather
            // than on an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
}
