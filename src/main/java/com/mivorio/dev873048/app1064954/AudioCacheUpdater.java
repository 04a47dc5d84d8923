package com.mivorio.dev873048.app1064954;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks the item KEY as downloaded to PATH in the cache index file
 * AUDIO_CACHE_FILENAME (the map registered under that name, else the file's contents) and saves
 * that file. Answers SAVED or ERROR with all the request's extras (KEY, PATH and the autoplay
 * ones). Started in the foreground on Android O and later.
 */
public class AudioCacheUpdater extends IntentService {
    static final String BROADCAST = "com.mivorio.dev873048.app1064954.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.PATH");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.readFrom(file, AudioCacheService.getDefaultCacheSize())
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.writeTo(file);
            result = "SAVED";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
