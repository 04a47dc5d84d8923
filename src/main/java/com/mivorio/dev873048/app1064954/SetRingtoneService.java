/*
 * onHandleIntent runs on the IntentService worker thread, one intent at a time. It opens the
 * source stream first, then fills one set of ContentValues for the media row. On Android Q and
 * later, MediaStore creates the file and the bytes are written into the row's URI. Before Q, the
 * file is written into the public folder and then registered by its path. Every outcome goes
 * through finish, which broadcasts locally and posts a toast to the main thread.
 */
package com.mivorio.dev873048.app1064954;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies it (an asset of
 * the playlist's folder or a remote file) to the public folder of that kind of sound, adds it to
 * MediaStore as that kind and sets it as the default with RingtoneManager. Broadcasts RINGTONE_SET
 * or ERROR, and tells the user with a toast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev873048.app1064954.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";
    public static final String EXTRA_ERROR_MESSAGE = AudioService.EXTRA_ERROR_MESSAGE;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing extra means ringtone. Any type other than alarm or notification gets the
        // ringtone label and folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String label = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // A null title becomes empty, so the length check and string formatting below have a
        // value. The stored title then falls back to the file name.
        String title = item.title != null ? item.title : "";
        // For example, a URI ending in sounds/bell.mp3 gives bell.mp3, which is used both as the
        // file name and as the fallback title.
        String name = Uri.parse(item.uri).getLastPathSegment();
        try {
            // The stream is opened here, so each failure path below that skips copy must close it,
            // because only copy closes it on success.
            InputStream in = open(item, folder);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, title.length() > 0 ? title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore makes the file in the sound type's folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(table, values);
                // If the insert fails, the input is closed here and the null URI throws at the
                // check below.
                if (uri != null) {
                    copy(in, getContentResolver().openOutputStream(uri));
                } else {
                    in.close();
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The folder is created only when it does not exist yet, and failing to create it
                // is reported as an IOException.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    in.close();
                    throw new IOException("Cannot make " + dir);
                }
                File file = new File(dir, name);
                OutputStream out;
                try {
                    out = new FileOutputStream(file);
                } catch (IOException | SecurityException e) {
                    in.close();
                    throw e;
                }
                copy(in, out);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Deleting any row with the same path first keeps an overwritten file from being
                // registered twice.
                getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
                uri = getContentResolver().insert(table, values);
            }
            if (uri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            // A SecurityException from here or from storage access is caught below and reported
            // like an I/O failure.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            finish(new Intent(BROADCAST_RINGTONE_SET), getString(R.string.ringtone_set, title, label));
        } catch (IOException | SecurityException e) {
            // The error broadcast carries the same text as the toast.
            e.printStackTrace();
            String message = getString(R.string.unable_to_set_sound, title, label);
            finish(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message), message);
        }
    }

    /** @return the track's bytes: an asset of the playlist's folder or a remote file */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Asset paths are relative to the asset root. The playlist folder is prefixed when one is
        // given, so folder sounds and uri bell.mp3 open sounds/bell.mp3.
        if (item.isAsset()) {
            return getAssets().open(folder != null ? folder + "/" + item.uri : item.uri);
        }
        HttpURLConnection http = (HttpURLConnection) new URL(item.uri).openConnection();
        http.setConnectTimeout(15000);
        http.setReadTimeout(30000);
        // Reading the response code sends the request. Any status but 200 disconnects and fails
        // before any body is read.
        int status = http.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            http.disconnect();
            throw new IOException("HTTP " + status + " for " + item.uri);
        }
        return http.getInputStream();
    }

    /**
     * Closes both streams in the finally block even when a read or write fails, so a caller that
     * calls copy gives up ownership of both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private void finish(Intent broadcast, final String message) {
        // LocalBroadcastManager delivers only to filters that list every category of the intent,
        // so receivers must include CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // The toast is posted to the main looper because this method runs on the worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
