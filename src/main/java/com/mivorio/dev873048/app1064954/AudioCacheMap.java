package com.mivorio.dev873048.app1064954;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache: a map from an item's URI to its CacheItem, holding at most capacity items.
 * When a new item goes past the capacity the least recently used one is dropped, its file is
 * deleted and the deletion reported to deleteListener. Every status change is reported to
 * statusListener. The audio files live in one directory, set by the cache service. A map is kept
 * in a cache index file as JSON: {"items": [{"key", "state", "cached", "fileName", "size"}, ...]}.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteComplete(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The directory of the audio files, set by the cache service from its private files. */
    static String directory = "";

    public CacheBinding.ItemListener statusListener;
    public DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                if (eldest.getValue().cached) {
                    deleteFile(eldest.getKey(), getPath(eldest.getValue().fileName));
                }
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onComplete(boolean success) {
                if (deleteListener != null) {
                    deleteListener.onDeleteComplete(key, path, success);
                }
            }
        }).execute(path);
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The full path of the item's file. The key is the item's URI or, for a key that is no URI,
     * the file name itself (the pages pass CacheItem.fileName).
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        String fileName = item != null ? item.fileName : (key.indexOf('/') < 0 ? key : "");
        return fileName.length() > 0 ? new File(directory, fileName).getPath() : "";
    }

    /** A name for the item's file: a hash of the URI, to keep names apart, and the URL's file name. */
    public String createFileName(String fromUri) {
        return String.format(Locale.ROOT, "%08x-%s", fromUri.hashCode(), URLUtil.guessFileName(fromUri, null, null));
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized void setDownloaded(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public void setSizeAndStatus(String key, int size, CacheItem.CacheState state) {
        setSize(key, size);
        setStatus(key, state);
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            item(key).state = state;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    /** Takes in other's items; where both hold a key, other's item wins. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /** Reads a map from a cache index file. */
    static AudioCacheMap readFrom(File file, int capacity) throws IOException, JSONException {
        InputStream in = new FileInputStream(file);
        byte[] data;
        try {
            data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } finally {
            in.close();
        }
        JSONArray array = new JSONObject(new String(data, Charset.forName("UTF-8"))).getJSONArray("items");
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = map.item(object.getString("key"));
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.cached = object.getBoolean("cached");
            item.fileName = object.getString("fileName");
            item.size = object.getInt("size");
        }
        return map;
    }

    /** Writes the map to a cache index file, through a temporary file so a failed write leaves the old one. */
    synchronized void writeTo(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("state", item.state.name())
                    .put("cached", item.cached).put("fileName", item.fileName).put("size", item.size));
        }
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(new JSONObject().put("items", array).toString().getBytes(Charset.forName("UTF-8")));
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}
