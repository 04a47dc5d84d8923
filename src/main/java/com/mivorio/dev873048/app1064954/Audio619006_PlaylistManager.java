/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome to the app through local broadcasts. Each request sets a status that is kept in a
 * field and also written to shared preferences, so static helpers such as readStatus can answer
 * from any context without a service instance. Loading reads a file through a PlaylistLoader and
 * hands the result to AudioService. Expanding builds a new playlist from the static current
 * playlist plus four resource string arrays, and may then save it; saving writes the current
 * playlist to a file. A CANCEL intent is caught on the main thread in onStartCommand, where it
 * flags the running loader or expander before the worker reaches it.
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

public class Audio619006_PlaylistManager extends IntentService {
  private static final String ACTION_LOAD = "com.mivorio.dev873048.app1064954.Audio619006.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.mivorio.dev873048.app1064954.Audio619006.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.mivorio.dev873048.app1064954.Audio619006.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.mivorio.dev873048.app1064954.Audio619006.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev873048.app1064954.Audio619006.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev873048.app1064954.Audio619006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev873048.app1064954.Audio619006.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev873048.app1064954.Audio619006.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.mivorio.dev873048.app1064954.Audio619006.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_FILENAME = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev873048.app1064954.Audio619006.PlaylistManager";
  private static final String PREF_STATUS_KEY = "STATUS";

  /**
   * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
   * broadcast send its name as EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only in onStartCommand and never reset here, so once true it makes every later load or
   * expand handled by this instance end as cancelled.
   */
  private volatile boolean cancelled;

  // The playlist we are currently working with
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
   * read them on the main thread to cancel them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Assigned in onCreate, so it exists before any intent reaches onHandleIntent; every broadcast
   * stays inside the app's process.
   */
  private LocalBroadcastManager broadcaster;

  public Audio619006_PlaylistManager() {
    // The name is passed to IntentService, which uses it for its worker thread.
    super("Audio619006_PlaylistManager");
  }

  /**
   * Convenience method to create an intent that signals this service to load a playlist file.
   * @param context the context used to address this service
   * @param playlistFile the current playlist filename
   * @return a new intent ready to be sent to this service.
   */
  static Intent createLoadIntent(Context context, String playlistFile) {
    // The action selects the branch in onHandleIntent, and the class makes the intent explicit.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio619006_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistFile);
    // A max age of 0 turns off the freshness check in loadPlaylistFile, overriding the 24-hour
    // default that onHandleIntent uses when this extra is absent.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }

  /**
   * Every action and broadcast name above starts with this string, but the extra names do not.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev873048.app1064954.Audio619006.PlaylistManager.";
  }

  /**
   * Loads a playlist.
   * @param filename the file to load from local storage
   * @param maxAge maximum age in milliseconds. If zero, we don't consider max age and
   *               always load from file.
   * @return a new playlist, or null if not successful
   */
  private Playlist loadPlaylistFile(String filename, long maxAge) {
    Playlist playlist = null;

    // Stored in the field rather than a local so a CANCEL arriving on the main thread can mark
    // this loader cancelled while load runs.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();
        // The clock is read before loading, so the time spent reading the file does not count
        // toward the age.
        loader.load(this, filename);
        // A cancelled or failed load returns null without changing the status. A cancelled load is
        // reported by the caller's cancellation check, while a failed one is reported as not
        // loaded with status still LOADING.
        if (loader.isCancelled() || loader.isFailed()) {
          // Nothing to return
        } else {
          // Example: with maxAge 86,400,000 and a file stamped 2 days ago, age is 172,800,000 >
          // maxAge, so the status becomes STALE and null is returned. A timestamp in the future
          // gives a negative age, which is treated as stale too.
          long age = now - loader.timestamp;
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified before onHandleIntent stores the playlist in
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        // A missing file gets its own status so receivers of the not-loaded broadcast can tell it
        // from a read error.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Reads the status of the Playlist Manager from shared preferences and returns it.
   *
   * @param context necessary to read from shared preferences
   * @return the status of the playlist manager. If we don't know about the status, we return
   * UNKNOWN.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains(PREF_STATUS_KEY)) {
        // The default is never used because contains was checked first. A stored name that matches
        // no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }

  /**
   * The field is static, so the value is shared by every service instance in the process, and a
   * later SAVE intent writes whatever playlist was set here.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Saves a playlist to local storage. The status value is changed in the process.
   *
   * @param playlist the playlist to save. If null, an error is broadcast.
   * @param filename the file to save to. If null or empty, an error is broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // The error broadcast carries ERROR_SAVING as its status. When filename is null,
    // broadcastError leaves out the filename extra.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      // This is set again even when ACTION_SAVE already set it, so an expand-then-save also passes
      // through SAVING before SAVED.
      setStatus(PlaylistStatus.SAVING);
      // The loader wraps the playlist to be written and replaces the field, so onDestroy and
      // CANCEL act on this save rather than on an earlier load.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Both copies change together. Because saveStatus uses commit, the new value is on disk before
   * this returns, and readStatus in other components sees it.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatus(PREF_STATUS_KEY, newStatus);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_FILENAME, filename);

    broadcaster.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, which is acceptable here because this runs on the worker
        // thread.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();

    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    // Callers set the status before calling, so this name tells receivers which step failed or was
    // cancelled.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * @param context used to read the status from shared preferences
   * @return true if we are currently expanding a playlist.
   */
  static boolean isExpanding(ContextWrapper context) {
    // Reads the persisted status, not the field, so it reports what the last setStatus in any
    // instance wrote, even after the service has stopped.
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * @param context used to read the status from shared preferences
   * @return true if we are currently loading or expanding a playlist.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * @param context used to read the status from shared preferences
   * @return true if we are currently saving or expanding a playlist.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, a running loader is not marked cancelled. Any expander that is running or
    // queued is still cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isLoading() || loader.isSaving())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if (expander != null && (expander.isRunning() || expander.isQueued())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // IntentService delivers intents here one at a time on its worker thread, so load, expand and
    // save never overlap.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Set before validation, so even an empty filename passes through LOADING before
        // ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra is
        // absent; createLoadIntent always supplies 0.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylistFile(filename, maxAge);
          // Checked after loading, so a cancel that arrives mid-load reports CANCELLED_LOADING
          // even if a playlist was produced. The expander check also catches an expansion
          // cancelled earlier in this instance.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);

              // The static current playlist changes only on a successful load, and it is set
              // before the broadcast goes out.
              currentPlaylist = playlist;
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(broadcast);
            }
          } else {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // The status here may be STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
            // loader failed without throwing.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // This local shadows the static field of the same name; the static field is assigned
        // explicitly further down.
        Playlist currentPlaylist = getCurrentPlaylist();

        String currentPlaylistId;
        Playlist expandedPlaylist = null;
        if (currentPlaylist != null) {
          currentPlaylistId = currentPlaylist.id;
          // An absent extra gives resource id 0, for which getStringArray throws
          // Resources.NotFoundException.
          final int namesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int typesResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int locationsResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns off the save. A null filename keeps the flag from the intent,
          // so savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // A cancel that arrived before expansion began ends the request here, before any
          // resources are read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          } else if (currentPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The expander takes the current id and title, and the remaining metadata is copied
              // below, so the expanded playlist keeps the identity of the one it extends.
              expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

              if (expander != null) {
                String[] filenames = resources.getStringArray(namesResId);
                String[] titles = resources.getStringArray(descriptionsResId);
                String[] descriptions = resources.getStringArray(typesResId);
                String[] trackTypes = resources.getStringArray(locationsResId);

                Playlist.PlaylistExpander currentExpander = expander;
                currentExpander.filename = currentPlaylist.filename;
                currentExpander.logoUrl = currentPlaylist.logoUrl;
                currentExpander.subtitle = currentPlaylist.subtitle;
                currentExpander.webpage = currentPlaylist.webpage;
                currentExpander.className = currentPlaylist.className;
                // The expanded playlist is the result of build after the four arrays are added,
                // passed to addItems as filenames, titles, descriptions and track types.
                expandedPlaylist = currentExpander.addItems(filenames, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Cancellation is checked before the result, because onStartCommand or onDestroy may
          // cancel the expander while addItems runs on this thread.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // Receives the expanded playlist, although the static field is switched only below.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);

              // The static field is qualified with the class name because the local
              // currentPlaylist shadows it.
              Audio619006_PlaylistManager.currentPlaylist = expandedPlaylist;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

              broadcaster.sendBroadcast(broadcast);
            }

            // The save runs after the expanded broadcast, so receivers see EXPANDED first and
            // then, through savePlaylist, SAVED or an error.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, currentPlaylistId);
          }
        } else {
          // Without a current playlist there is nothing to expand, so the error broadcast carries
          // neither a filename nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves the static current playlist, which may have been set by a load, an expansion or
        // setCurrentPlaylist.
        savePlaylist(getCurrentPlaylist(), filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
   * CANCEL can reach a loader or expander that the worker is still using.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null) {
          expander.cancel();
        }

        // stopSelf ends the service once the worker finishes, and onDestroy then cancels any
        // expander still running or queued.
        stopSelf();
      }
    }
    // The super call still queues the CANCEL intent, so it also reaches onHandleIntent, where it
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
