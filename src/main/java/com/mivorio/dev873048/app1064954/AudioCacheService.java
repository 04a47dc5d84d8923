/*
 * Keeps a map of cached audio items, keyed by source URI, for the current named cache file, and
 * runs the helper services that do the real work: FileDownloader fetches files, AudioCacheLoader
 * and AudioCacheSaver read and write maps by name, and AudioCacheUpdater marks items in a cache
 * file that is not current. Requests arrive as start intents in onStartCommand or as direct calls
 * from bound clients. Results come back as local broadcasts to four inner receivers, which update
 * the map, keep the pending-download set and the activeDownloads count, and re-broadcast this
 * service's own BROADCAST_* intents. A static registry holds maps by file name. Each status change
 * stamps lastChangeTime, and a save runs when that is newer than lastSaveTime.
 */
package com.mivorio.dev873048.app1064954;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheBinding
{
    /**
     * Public actions handled by onStartCommand; the package-private ACTION_START and
     * ACTION_LOAD_CACHE further down are dispatched there as well.
     */
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev873048.app1064954.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev873048.app1064954.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev873048.app1064954.AudioCache.action.DELETE";

    /**
     * Extra keys shared with the helper services and with clients: EXTRA_TO_PATH carries an item's
     * full local path, and EXTRA_FILE carries the key or file name in error and status broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev873048.app1064954.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev873048.app1064954.extra.STATUS";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev873048.app1064954.extra.OVERWRITE";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev873048.app1064954.extra.FROM_URI";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev873048.app1064954.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev873048.app1064954.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev873048.app1064954.extra.TO_PATH";
    public static final String EXTRA_FILE = "com.mivorio.dev873048.app1064954.extra.FILE";

    /**
     * Actions this service sends through LocalBroadcastManager, so only receivers in the same
     * process get them; every one is sent with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev873048.app1064954.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev873048.app1064954.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev873048.app1064954.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_LOADED = "com.mivorio.dev873048.app1064954.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev873048.app1064954.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev873048.app1064954.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_SAVED = "com.mivorio.dev873048.app1064954.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_DELETED = "com.mivorio.dev873048.app1064954.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev873048.app1064954.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * SharedPreferences file that holds the "notfound_" flags written by markNotFound and read by
     * isMarkedNotFound.
     */
    private static final String PREFERENCE_NAME = "AudioCacheService";

    /**
     * URIs whose download was started here or reported as DOWNLOADING and has had no final reply
     * yet. The field is set back to null each time its last entry is removed, so every reader
     * checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Both times start at 0. lastSaveTime is stamped when the saver reports SAVED for the pending
     * name. lastChangeTime is stamped on every status change and after each load.
     * hasChangedSinceSave compares the two.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Set in onCreate before any receiver is registered; every broadcast and registration in this
     * class goes through it.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates change the same
     * notification instead of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Name of the save in flight, or empty for none. startSaver will not start a second save for
     * the same name until a SAVED, CANCELLED or ERROR reply clears it.
     */
    private String pendingSaveFilename;
    /**
     * Name of the plain load in flight, or empty for none. startLoader refuses that name again
     * until a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR reply clears it.
     */
    private String loadingFilename;
    /**
     * Name of a load to start once the pending save replies. The saver receiver starts it and
     * clears it, and startLoader clears it when it loads that name directly.
     */
    private String queuedFilename = "";
    /**
     * Name of the cache file the map in use belongs to; empty until setCurrentFile runs. Downloads
     * are tagged with it, so their replies can be matched to the map in use.
     */
    private String currentFilename = "";

    static final String ACTION_START = "com.mivorio.dev873048.app1064954.AudioCache.action.START";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev873048.app1064954.extra.MERGE_AND_DELETE";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev873048.app1064954.extra.ERROR_MESSAGE";
    static final String ACTION_LOAD_CACHE = "com.mivorio.dev873048.app1064954.AudioCache.action.LOAD_CACHE";
    static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev873048.app1064954.extra.ONLY_IF_CHANGED";

    /**
     * Size argument passed to every AudioCacheMap this class creates.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Bound clients receive a ServiceBinder built around this instance and call the public
        // methods of CacheBinding on it directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The broadcast manager must exist before the receivers below are registered. NetworkState
        // must be initialised before download or deleteItem query it. The audio directory under
        // the app's files dir is a static field, so every AudioCacheMap shares it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();
        notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);

        // From API 26 a notification needs a channel. The "audio_cache" channel must exist before
        // getNotificationBuilder posts to it, and it is low importance, hidden on the lock screen
        // and has no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map. Only a null map or the shared EMPTY map
        // is replaced here. The status listener is attached afterwards in either case, because
        // that listener field is initialized after cache and was still null when the first map was
        // built.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
        }
        cache.statusListener = statusListener;

        // Each receiver is registered only when none is held, and onDestroy unregisters it and
        // nulls the field, so a service created again starts with one registration of each. This
        // one takes the five FileDownloader replies.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev873048.app1064954.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev873048.app1064954.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev873048.app1064954.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev873048.app1064954.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev873048.app1064954.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Saver replies. pendingSaveFilename is reset here so no earlier name blocks startSaver.
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev873048.app1064954.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev873048.app1064954.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev873048.app1064954.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                pendingSaveFilename = "";
            }
        }

        // Loader replies, including FILE_NOT_FOUND. loadingFilename is reset so the first
        // startLoader call is not refused.
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev873048.app1064954.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev873048.app1064954.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev873048.app1064954.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev873048.app1064954.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // Replies from AudioCacheUpdater, which marks items downloaded into a cache file other
        // than the current one.
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev873048.app1064954.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev873048.app1064954.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev873048.app1064954.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first, so helper replies that arrive later are no longer handled.
        // The save started by saveIfChanged below therefore runs without its reply being seen
        // here.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Listeners are detached because the static registry can keep this map alive after the
        // service is gone. Without this, the map would keep calling into the destroyed instance.
        // The registry entries themselves stay in place.
        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind, instead of onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action string. ACTION_START only gets the service running.
        // START_NOT_STICKY stops the system from recreating the service after it is killed unless
        // new start intents are waiting.
        String action = intent.getAction();
        if (action.equals(ACTION_START))
        {
        } else if (action.equals(ACTION_SAVE_CACHE))
        {
            // An empty or missing EXTRA_FILENAME falls back to the current cache file. If neither
            // is set, startSaver ignores the empty name.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            // With EXTRA_ONLY_IF_CHANGED set, the save runs only when a status change is newer
            // than the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasChangedSinceSave())
            {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE))
        {
            // Same fallback to currentFilename as for saving. startLoader then ignores an empty
            // name or one that is already loading.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM))
        {
        } else if (action.equals(ACTION_DOWNLOAD))
        {
            // The autoplay PendingIntent is passed through the downloader and fired when the file
            // arrives.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // The delete key is read from EXTRA_FROM_URI, the same key used for downloads.
            deleteItem(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Returns an empty string once onDestroy has nulled the map.
     */
    public final String getCacheDirectory()
    {
        if (cache != null)
        {
            return cache.getDirectory();
        } else
        {
            return "";
        }
    }

    /**
     * Shorthand for a download with no overwrite and no autoplay; returns download's result.
     */
    public final boolean downloadFile(String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    /**
     * Sends CANCEL to FileDownloader only when the item is QUEUED or DOWNLOADING. Nothing changes
     * here: the CANCELLED reply later sets the status, clears the pending entry and lowers
     * activeDownloads.
     */
    public final void cancelDownload(String fromUri)
    {
        if (cache != null)
        {
            if (fromUri != null && fromUri.length() > 0)
            {
                CacheItem.CacheState state = cache.getStatus(fromUri);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                {
                    Intent intent = new Intent("com.mivorio.dev873048.app1064954.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra("com.mivorio.dev873048.app1064954.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev873048.app1064954.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    this.startService(intent);
                }
            }
        }
    }

    /**
     * Returns true when a map exists, the key is non-empty, NetworkState reports a network and the
     * item is cached. It returns true even if the path is empty or the later file delete fails. It
     * returns false whenever there is no network, whatever the cache holds. When the file exists,
     * the outcome arrives asynchronously through the FileDeleteTask callback.
     */
    public final boolean deleteItem(final String fileName)
    {
        boolean result = false;

        if (cache != null)
        {
            if (fileName != null && fileName.length() > 0)
            {
                if (NetworkState.isAvailable())
                {
                    if (cache.isCached(fileName))
                    {
                        final String path = cache.getPath(fileName);
                        if (path != null && path.length() > 0)
                        {
                            if (new File(path).exists())
                            {
                                // Delete the file
                                final AudioCacheMap deleteCache = cache;
                                FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback()
                                {
                                    @Override
                                    public void onComplete(boolean success)
                                    {
                                        // This runs after the task finishes and updates the map
                                        // that held the item when the delete was requested.
                                        if (success)
                                        {
                                            deleteCache.setDownloaded(fileName, false);
                                            deleteCache.setStatus(fileName, CacheItem.CacheState.READY);

                                            // Generate deleted message
                                            broadcastDeleted(fileName, path);
                                        } else
                                        {
                                            broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                };
                                // The task is handed the path and reports a success flag to the
                                // callback above, which then sends DELETED or an error message.
                                new FileDeleteTask(callback).execute(path);
                            } else
                            {
                                // The file is already gone, so the entry is reset at once. No
                                // DELETED broadcast is sent on this branch.
                                cache.setDownloaded(fileName, false);
                                cache.setStatus(fileName, CacheItem.CacheState.READY);
                            }
                        }

                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * With no map, an empty CacheItem is returned instead of null, so callers need no null check.
     */
    public final CacheItem getItem(String filename)
    {
        if (cache != null)
        {
            return cache.getItem(filename);
        } else
        {
            return CacheItem.empty();
        }
    }

    /**
     * This and the query methods below answer false or an empty string after onDestroy has nulled
     * the map. hasItem uses contains, while isItemCached uses isCached.
     */
    public final boolean hasItem(String filename)
    {
        if (cache != null)
        {
            return cache.contains(filename);
        } else
        {
            return false;
        }
    }

    public final boolean isItemCached(String fromUri)
    {
        if (cache != null)
        {
            return cache.isCached(fromUri);
        } else
        {
            return false;
        }
    }

    public final String getItemPath(String fromUri)
    {
        if (cache != null)
        {
            return cache.getPath(fromUri);
        } else
        {
            return "";
        }
    }

    public final String getItemFileName(String fromUri)
    {
        if (cache != null)
        {
            return cache.getFileName(fromUri);
        } else
        {
            return "";
        }
    }

    /**
     * This and the setters below do nothing when there is no map. Status changes reach the map's
     * statusListener, which stamps lastChangeTime and broadcasts.
     */
    public final void setItemSize(String filename, int size)
    {
        if (cache != null)
        {
            cache.setSize(filename, size);
        }
    }

    public final void setItemSizeAndStatus(String filename, int size, CacheItem.CacheState status)
    {
        if (cache != null)
        {
            cache.setSizeAndStatus(filename, size, status);
        }
    }

    public final void setItemStatus(String filename, CacheItem.CacheState status)
    {
        if (cache != null)
        {
            cache.setStatus(filename, status);
        }
    }

    /**
     * The flag is the map's downloaded marker, the same one download replies and deleteItem set.
     */
    public final void setItemFlag(String filename, boolean flag)
    {
        if (cache != null)
        {
            cache.setDownloaded(filename, flag);
        }
    }

    /**
     * Optional extra observer; statusListener calls it after sending the STATUS_CHANGE broadcast,
     * only when it is non-null.
     */
    private CacheBinding.ItemListener listener;

    /**
     * An empty name is ignored and the current name returns at once. If a cache file is already
     * current, its map is registered and saved before the switch, and no entries are merged. If
     * none is current, the switch merges the map in use into the new one, so downloads made before
     * any file was chosen are kept. For example, with currentFilename empty, setCurrentFile("a")
     * finds no map for "a", builds one holding the old entries, registers it and starts its load.
     */
    public final void setCurrentFile(String filename)
    {
        if (filename.length() > 0)
        {
            boolean needCache = false;

            if (cache != null)
            {
                // Do nothing if the file is already the current one
                if (filename.equals(currentFilename))
                {
                    return;
                }

                if (currentFilename != null && currentFilename.length() > 0)
                {
                    saveCurrentCache();
                } else
                {
                    needCache = true;
                }
            }

            switchToCache(filename, needCache);
        }
    }

    /**
     * Starts a load whose LOADED reply, recognised by EXTRA_MERGE_AND_DELETE, folds the current
     * map into the loaded one and deletes the loaded file. It skips empty names, the current name,
     * and names flagged not found by an earlier merge or FILE_NOT_FOUND. It leaves loadingFilename
     * alone, so it never blocks startLoader.
     */
    public final void loadAndMerge(String filename)
    {
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            this.startService(intent);
        }
    }

    /**
     * Null-safe for both the set and the key, so it can be called before any download was started.
     */
    final boolean isDownloadPending(String fromUri)
    {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * The set is created lazily. Adding a URI that is already pending changes nothing.
     */
    private void markPending(String fromUri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    private void saveCache(String filename)
    {
        startSaver(filename, cache);
    }

    /**
     * The comparison is strict, so it stays false until the first status change after a save. For
     * example, a change at 1000 and a save at 1200 give false; a further change at 1300 gives
     * true.
     */
    private boolean hasChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Registering before the save lets a later switch back to this name find the map in memory
     * instead of loading it from disk.
     */
    private void saveCurrentCache()
    {
        registerCache(currentFilename, cache);
        saveCache(currentFilename);
    }

    /**
     * With no map registered for the name, a new map is installed and registered at once and a
     * load is started; with saveCurrent true it first takes the entries of the map in use. The
     * LOADED reply calls this again while the name is still current. With
     * saveCurrent true and a different registered map, the entries of the map in use are merged
     * into it before it becomes current.
     */
    private void switchToCache(String filename, boolean saveCurrent)
    {
        // Looks the name up in the static registry, which also holds maps registered by earlier
        // saves or by earlier instances of the service.
        AudioCacheMap newCache = getRegisteredCache(filename);

        if (newCache == null)
        {
            AudioCacheMap oldCache = cache;
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), cacheDeleteListener);
            cache.statusListener = statusListener;
            if (saveCurrent && oldCache != null)
            {
                cache.merge(oldCache);
            }
            // The new map is registered before the load starts, so the LOADED reply's second call
            // to this method takes the else branch and finds it.
            registerCache(filename, cache);
            startLoader(filename);
        } else
        {
            newCache.deleteListener = cacheDeleteListener;
            newCache.statusListener = statusListener;

            // The identity check stops a map from being merged into itself when the LOADED reply
            // re-enters with the registered map already in use.
            if (saveCurrent && cache != null && newCache != cache)
            {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        // Set in both branches, after the map swap, so download replies compare against the name
        // of the map now in use.
        currentFilename = filename;
    }

    final void startLoader(String filename)
    {
        // Guards against starting a second load of the name already loading; loadingFilename is
        // set before the intent is sent. A matching queued name is cleared because the load now
        // runs.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);

            if (filename.equals(queuedFilename))
            {
                queuedFilename = "";
            }
        }
    }

    /**
     * Static and lazily created, so it outlives any single service instance and survives
     * onDestroy. ConcurrentHashMap rejects null keys and values, which is why the methods below
     * filter empty names and turn a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Registering a null map removes the entry for that name. Empty or null names are ignored.
     */
    public static void registerCache(String filename, AudioCacheMap audioCache)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheRegistry == null)
            {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null)
            {
                if (audioCache != null)
                {
                    cacheRegistry.put(filename, audioCache);
                } else
                {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, when no registry exists yet, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getRegisteredCache(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheRegistry != null)
            {
                return cacheRegistry.get(filename);
            }
        }

        return null;
    }

    /**
     * Re-broadcasts a finished download with its key and full local path. It is called directly
     * for the current map and from the updater receiver for other cache files.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass the deleted file's path, which goes out under EXTRA_TO_PATH.
     */
    final void broadcastDeleted(String fromUri, String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic failure with an empty EXTRA_FILE and no message; used for saver, loader and
     * message-less download errors.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with a readable message, used when a file delete fails.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(FileDownloaderReceiver receiver, String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Mode 0 is MODE_PRIVATE. For example, the name "a.cache" is looked up under the key
     * "notfound_a.cache", and a missing key reads as false.
     */
    private static boolean isMarkedNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, 0);
            if (preferences != null)
            {
                return preferences.getBoolean("notfound_" + fileName, false);
            }
        }

        return false;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background.
     * Nothing in this class clears the flag, so once set, loadAndMerge skips that name for good.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, 0);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Ignores empty names and null maps. The map is registered under the name before the saver
     * starts. A repeat request for the pending name is dropped. A different name replaces
     * pendingSaveFilename, so the earlier save's reply then no longer matches and is ignored by
     * the saver receiver.
     */
    private void startSaver(String fileName, AudioCacheMap saveCache)
    {
        if (fileName != null && fileName.length() > 0 && saveCache != null)
        {
            if (!fileName.equals(pendingSaveFilename))
            {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCache(fileName, saveCache);
                intent.putExtra(EXTRA_FILENAME, fileName);
                pendingSaveFilename = fileName;

                AudioCacheService.startService(this, intent);
            }
        }
    }

    /**
     * From API 26 the platform limits background service starts, so the foreground variant is used
     * there. The started service is then expected to call startForeground soon after.
     */
    private static void startService(Context context, Intent intent)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            context.startService(intent);
        } else
        {
            ContextCompat.startForegroundService(context, intent);
        }
    }

    /**
     * Takes the text after the last '/' and falls back to the last '\\' only when there is no '/'.
     * For example, "/files/audio/abc.mp3" gives "abc.mp3" and "C:\\x\\b.mp3" gives "b.mp3". A name
     * with neither separator comes back whole, and null gives "".
     */
    private static String getItemFileNameFromPath(String fromPath)
    {
        String fileName = "";
        if (fromPath != null)
        {
            // Extract file name from path
            fileName = fromPath;
            int slashPos = fileName.lastIndexOf('/');
            if (slashPos < 0)
            {
                slashPos = fileName.lastIndexOf('\\');
            }
            if (slashPos >= 0)
            {
                fileName = fileName.substring(slashPos + 1);
            }
        }

        return fileName;
    }

    /**
     * Uses the "audio_cache" channel created in onCreate. It is ongoing and alerts only once, so
     * repeated progress updates do not sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(this.getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false)
                    ;
        }

        return notificationBuilder;
    }

    private void showForegroundNotification(Notification notification)
    {
        // Every download call that gets past the pending check raises this count and enters the
        // foreground; download lowers it again when no transfer was started. DOWNLOADED,
        // CANCELLED and ERROR replies for a current or pending item lower it. The service leaves
        // the foreground only when the count reaches zero.
        activeDownloads++;
        // The same id is used for every start, so the progress updates posted through
        // notificationManager replace this notification instead of adding new ones.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Number of transfers this instance expects a final reply for. Every decrement clamps it at 0
     * before the service leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Returns true when the URI is already pending, when its file is already on disk and overwrite
     * is false, or when a FileDownloader request was sent. It returns false with no map, an empty
     * URI or no network. The do-while(false) only provides a break target. For example, a cached
     * item whose file exists becomes READY and gets ALREADY_IN_CACHE, and because nothing is
     * pending, the count raised above is taken back at the end.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Check for download already pending
        if (isDownloadPending(fromUri))
        {
            return true;
        }

        // Show the download notification and run in the foreground
        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        boolean result = false;
        if (cache != null)
        {
            if (fromUri != null && fromUri.length() > 0)
            {
                do
                {
                    // A cached entry whose file has vanished falls through to a fresh download
                    // instead of reporting ALREADY_IN_CACHE.
                    if (!overwrite && cache.isCached(fromUri))
                    {
                        String toPath = cache.getPath(fromUri);
                        if (new File(toPath).exists())
                        {
                            cache.setStatus(fromUri, CacheItem.CacheState.READY);
                            broadcastAlreadyInCache(fromUri, toPath);

                            result = true;
                            break;
                        }
                    }

                    if (NetworkState.isAvailable())
                    {
                        cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                        // The directory must exist, and the entry must have its generated file
                        // name, before getPath can supply the full target path for the downloader.
                        new File(cache.getDirectory()).mkdirs();

                        String fileName = cache.createFileName(fromUri);
                        cache.setFileName(fromUri, fileName);

                        // Start download intent
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra(EXTRA_FROM_URI, fromUri);
                        intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));  // full path
                        intent.putExtra("com.mivorio.dev873048.app1064954.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                        // The downloader receiver compares the AUDIO_CACHE_FILENAME extra of each
                        // reply with currentFilename to decide whether the reply belongs to the
                        // map in use.
                        intent.putExtra("com.mivorio.dev873048.app1064954.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        intent.putExtra("com.mivorio.dev873048.app1064954.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null)
                        {
                            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                        }
                        // The downloader always gets overwrite false. The overwrite argument only
                        // decides whether the existing-file check above is skipped.
                        intent.putExtra(EXTRA_OVERWRITE, false);

                        ArrayList<String> types = new ArrayList<>();
                        types.add("text/html");
                        intent.putStringArrayListExtra("com.mivorio.dev873048.app1064954.extra.UNACCEPTABLE_MIME_TYPES", types);

                        startService(intent);
                        // Marking after the request is sent is what the pending check below reads
                        // to decide whether to keep the foreground count.
                        markPending(fromUri);

                        result = true;
                    }
                    break;
                }
                while ((false));
            }
        }

        if (!isDownloadPending(fromUri))
        {
            // No transfer was started, so no reply will lower the count raised above.
            activeDownloads--;
            if (activeDownloads <= 0)
            {
                activeDownloads = 0;
                stopForeground(true);
            }
        }

        return result;
    }

    /**
     * isCurrent is worked out once per reply. Each branch acts when the reply carries the current
     * cache file name or when the map in use already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (fileName != null && fileName.equals(currentFilename));

            if ("com.mivorio.dev873048.app1064954.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Update the cache map
                    if (isCurrent || cache.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // Marks the key pending so its final reply lowers the count. A key already
                        // pending is not added twice.
                        markPending(fromUri);

                        // Re-broadcast
                        broadcastDownloading(this, fromUri, toPath);
                    }
                }
            }

            if ("com.mivorio.dev873048.app1064954.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Update the cache map
                    if (isCurrent || cache.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // A reply for another cache file is forwarded to the updater below, whose
                        // SAVED reply sends the autoplay intent and the DOWNLOADED broadcast.
                        boolean forwarded = !isCurrent && fileName != null && !fileName.isEmpty() && toPath != null && !toPath.isEmpty();

                        // Mark saved
                        boolean newFile = true;
                        // The map in use is updated even for a forwarded reply, because it holds
                        // the key.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Handle autoplay if requested
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay && !forwarded)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored)
                                {
                                }
                            }
                        }

                        // Read before the key is removed from the pending set below. Only a
                        // transfer this instance expects lowers the count, so stray replies leave
                        // it unchanged.
                        newFile = isCurrent || isDownloadPending(fromUri);

                        // Remove from pending
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        // Re-broadcast
                        if (!forwarded)
                        {
                            broadcastDownloaded(fromUri, toPath);
                        }

                        // When the last expected transfer ends, a changed map is saved and the
                        // notification is removed along with the foreground state.
                        if (newFile)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Replies tagged with another cache file go to AudioCacheUpdater whether or
                    // not the map in use holds the key. All reply extras are copied and then KEY,
                    // PATH and the file name are set. For example, if the current map holds the
                    // key, the count was already lowered above, and the updater's SAVED reply
                    // finds nothing pending and only broadcasts DOWNLOADED.
                    if (!isCurrent)
                    {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty())
                        {
                            Intent i = new Intent("com.mivorio.dev873048.app1064954.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null)
                            {
                                Bundle extras = intent.getExtras();
                                i.putExtras(extras);
                            }
                            i.putExtra("com.mivorio.dev873048.app1064954.extra.AUDIO_CACHE_FILENAME", fileName);
                            i.putExtra("com.mivorio.dev873048.app1064954.extra.KEY", fromUri);
                            i.putExtra("com.mivorio.dev873048.app1064954.extra.PATH", toPath);
                            AudioCacheService.startService(AudioCacheService.this, i);
                        }
                    }
                }
            }

            // Progress only refreshes the notification. The content text is the file name from the
            // target path, and the byte counts are narrowed to int for setProgress.
            if ("com.mivorio.dev873048.app1064954.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cache.contains(fromUri))
                    {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev873048.app1064954.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev873048.app1064954.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // Build notification
                        String notificationText = getItemFileNameFromPath(toPath);
                        Notification notification = getNotificationBuilder()
                                .setContentText(notificationText)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // The status is always set to CANCELLED. The pending entry and count change only for
            // the current file or a pending key.
            if ("com.mivorio.dev873048.app1064954.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Update the cache map
                    if (isCurrent || cache.contains(fromUri))
                    {
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        // Check if expected active download
                        boolean isActive = isCurrent || isDownloadPending(fromUri);
                        if (isActive)
                        {
                            // Remove from pending
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // Sends ERROR with the downloader's message and key when a message is present, or the
            // generic error otherwise. Bookkeeping then follows the same rule as for CANCELLED.
            if ("com.mivorio.dev873048.app1064954.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Update the cache map
                    if (isCurrent || cache.contains(fromUri))
                    {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            errorIntent.putExtra(EXTRA_FILE, fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else
                        {
                            broadcastError();
                        }

                        // Check if expected active download
                        boolean isActive = isCurrent || isDownloadPending(fromUri);
                        if (isActive)
                        {
                            // Remove from pending
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on replies for pendingSaveFilename, so a reply for a superseded save is ignored.
     * Each of the three outcomes clears the pending name and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev873048.app1064954.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveFilename))
                {
                    // Stamped at reply time, so status changes made while the save ran still count
                    // as saved.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    pendingSaveFilename = "";

                    // Start queued load if needed
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.mivorio.dev873048.app1064954.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveFilename))
                {
                    broadcastCancelled(filename);
                    pendingSaveFilename = "";

                    // Start queued load if needed
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.mivorio.dev873048.app1064954.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveFilename))
                {
                    broadcastError();
                    pendingSaveFilename = "";

                    // Start queued load if needed
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies for downloads into another cache file. SAVED fires autoplay and always
     * broadcasts DOWNLOADED. CANCELLED and ERROR send nothing and only settle the pending entry
     * and count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev873048.app1064954.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.PATH");

                    // Handle autoplay if requested
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored)
                            {
                            }
                        }
                    }

                    // Remove from pending
                    boolean newFile = isDownloadPending(key);
                    // A key still pending here was never counted down by the downloader receiver,
                    // because the map in use did not hold it. This reply finishes it.
                    if (newFile)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        // Re-broadcast
                        broadcastDownloaded(key, path);

                        if (newFile)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    } else
                    {
                        broadcastDownloaded(key, path);
                    }

                }
            }

            if ("com.mivorio.dev873048.app1064954.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    boolean newFile = isDownloadPending(key);
                    if (newFile)
                    {
                        // Remove from pending
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev873048.app1064954.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    boolean newFile = isDownloadPending(key);
                    if (newFile)
                    {
                        // Remove from pending
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the map in use under currentFilename when a status change is newer than the last
     * confirmed save. startSaver ignores the call while no cache file is current.
     */
    private void saveIfChanged()
    {
        if (hasChangedSinceSave())
        {
            System.currentTimeMillis();
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Handles loader replies. A plain LOADED is honoured only while its name is still current.
     * Merge replies are recognised by EXTRA_MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev873048.app1064954.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete)
                    {
                        // Merge the current cache into the loaded one
                        if (!filename.equals(currentFilename))
                        {
                            // Merge path: the loaded map takes the entries of the map in use and
                            // becomes current under currentFilename. Its own file is then deleted
                            // and flagged, and its registry entry is dropped. For example, with
                            // "main" current, loadAndMerge("old") leaves one map registered as
                            // "main" holding both sets, with "old" gone from disk and skipped from
                            // then on.
                            AudioCacheMap newCache = AudioCacheService.getRegisteredCache(filename);
                            if (newCache != null)
                            {
                                newCache.deleteListener = cacheDeleteListener;
                                newCache.statusListener = statusListener;

                                if (newCache != cache && cache != null)
                                {
                                    newCache.merge(cache);
                                }
                                cache = newCache;
                                registerCache(currentFilename, cache);

                                // Delete old file
                                File file = getFileStreamPath(filename);
                                final String deleteFileName = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public void onComplete(boolean success)
                                        {
                                            // The result is ignored
                                        }
                                    };
                                    new FileDeleteTask(callback).execute(deleteFileName);
                                }

                                // Mark merge done
                                markNotFound(AudioCacheService.this, filename);

                                if (filename.length() > 0 && AudioCacheService.cacheRegistry != null)
                                {
                                    AudioCacheService.cacheRegistry.remove(filename);
                                }

                                // Stamping a change lets the next saveIfChanged write the merged
                                // map out under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else
                    {
                        // A load for a name that is no longer current is ignored.
                        if (filename.equals(currentFilename))
                        {
                            // The registered map is now found. If it differs from the one in use,
                            // the in-use entries are merged into it before it becomes current.
                            switchToCache(filename, true);
                            if (filename.equals(queuedFilename))
                            {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }

            // Only the load in flight is reported as cancelled and cleared.
            if ("com.mivorio.dev873048.app1064954.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.mivorio.dev873048.app1064954.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A failed merge flags the name so loadAndMerge does not try it again. A plain
                // load for the loading name reports a generic error instead.
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            if ("com.mivorio.dev873048.app1064954.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge loads are dropped and leave the name unflagged, so a later
                // loadAndMerge can try it again.
                if (!mergeAndDelete)
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Declared before the cache field because field initializers run in text order. The cache
     * initializer below passes this listener, and it would be null if declared later. It turns a
     * map's file-delete result into DELETED or an error message.
     */
    private final AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDeleteComplete(final String key, final String path, boolean success)
        {
            if (success)
            {
                broadcastDeleted(key, path);
            } else
            {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);

    /**
     * Attached to whichever map is current. Every change stamps lastChangeTime, which drives
     * saveIfChanged. It then broadcasts STATUS_CHANGE with the state's enum name and the key, and
     * finally tells the optional listener.
     */
    private final CacheBinding.ItemListener statusListener = new CacheBinding.ItemListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();

            // Broadcast status changed
            Intent intent = new Intent();
            intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.EXTRA_STATUS, state.name());
            intent.putExtra(AudioCacheService.EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null)
            {
                listener.onStatusChanged(key, state);
            }
        }
    };
}
