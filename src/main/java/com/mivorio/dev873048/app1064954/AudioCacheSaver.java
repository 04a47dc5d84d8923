package com.mivorio.dev873048.app1064954;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under a cache index file's name (extra
 * FILENAME) to that file in the app's private files and answers SAVED or ERROR with FILENAME.
 * Started in the foreground on Android O and later, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST = "com.mivorio.dev873048.app1064954.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Enters the foreground, as a service started by startForegroundService must; the channel is the cache service's. */
    static void startForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_cache_notification,
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setContentTitle(service.getString(R.string.status_saving_cache))
                            .setSmallIcon(android.R.drawable.stat_notify_sync)
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }

        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
