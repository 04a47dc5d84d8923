package com.mivorio.dev873048.app1064954;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A page's list of tracks with a cursor (the current index) that moves following the repeat and
 * shuffle modes. Built from the page's four track arrays by a {@link PlaylistExpander}, kept in
 * the app's private files by a {@link PlaylistLoader}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the cursor moves: the user asked (MANUAL) or the current track ended (AUTOMATIC). */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /** Where a playlist comes from: AUTOMATIC is built by its page from the page's track arrays. */
    public enum PlaylistSource { AUTOMATIC }

    private static final Random RANDOM = new Random();

    /** The list's name, "&lt;Page&gt;/playlist_N": the same list keeps it after a reload or expansion. */
    public String id;
    public String title;
    /** The assets folder that asset items' uris are relative to: the part of the id before '/'. */
    public String folder;
    /** The page's class name. */
    public String className;
    public String filename;
    public String logoUrl;
    public String subtitle;
    public String webpage;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** When the items were built (epoch ms); a saved file keeps it so its age counts from then. */
    long created;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** The play order shuffle() made: item indices in the order SHUFFLE walks them. */
    private int[] order;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Playlists keep no state shared between instances, so there is nothing to check.
     */
    public static void checkState() {
    }

    /**
     * @return true when one of the page's tracks is a remote list, which needs expanding
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(trackFilesRes);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.fromWord(at(types, i), files[i]) == AudioItem.TrackType.LIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** @return true when other is the same logical list (same id), whatever its items */
    public boolean matches(Playlist other) {
        return other != null && (other == this || id != null && id.equals(other.id));
    }

    /** @return true when other is this list or the same list with the same items in the same order */
    public boolean isEqualTo(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist) || !matches((Playlist) other)) {
            return false;
        }
        Playlist list = (Playlist) other;
        if (list.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).sameAs(list.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /** @return the current index, or -1 when there is no current track */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** @return the item, or null when the index is out of range */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** @return the index of the same track, or -1 */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).sameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the index of the first track with this uri, or -1 */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. ONE_TRACK replays the current track when it ended by itself;
     * ALL_TRACKS goes from the last track to the first; OFF stops after the last. SHUFFLE walks
     * the order shuffle() made.
     *
     * @return false, leaving the cursor where it is, when there is no next track
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = indexAt(0);
            return true;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.AUTOMATIC) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track: ALL_TRACKS goes from the first track to the last, the other
     * modes stay at the first. SHUFFLE walks the order shuffle() made.
     *
     * @return false, leaving the cursor where it is, when there is no previous track
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = indexAt(0);
            return true;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Makes a new random play order, starting with the current track; the items keep their order.
     */
    public void shuffle() {
        int size = items.size();
        order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        for (int i = size - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        for (int i = 0; i < size; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    private boolean isShuffled() {
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
            return false;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return true;
    }

    private int indexAt(int position) {
        return isShuffled() ? order[position] : position;
    }

    private int positionOf(int index) {
        if (isShuffled()) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
        }
        return index;
    }

    private static String at(String[] array, int index) {
        return array != null && index < array.length ? array[index] : null;
    }

    /**
     * Builds a playlist from a page's four parallel track arrays: files (asset names or URLs),
     * titles, descriptions and track type words. On the playlist manager's worker thread
     * {@link #addItems} fetches each entry whose type is "list" (an extended M3U file on a server)
     * and puts the tracks it holds in its place.
     */
    public static class PlaylistExpander {
        private enum State { QUEUED, RUNNING, DONE, FAILED, CANCELLED }

        public String name;
        public String title;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public String filename;
        public String logoUrl;
        public String subtitle;
        public String webpage;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile State state = State.QUEUED;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.name = id;
            this.title = title;
        }

        /** Adds the tracks of the four arrays as they stand, with no fetching. */
        public PlaylistExpander loadTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            String[] fileArray = resources.getStringArray(files);
            String[] titleArray = resources.getStringArray(titles);
            String[] descriptionArray = resources.getStringArray(descriptions);
            String[] typeArray = resources.getStringArray(types);
            for (int i = 0; i < fileArray.length; i++) {
                items.add(new AudioItem(fileArray[i], at(titleArray, i), at(descriptionArray, i),
                        AudioItem.TrackType.fromWord(at(typeArray, i), fileArray[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the four arrays, fetching each remote list over HTTP and adding the
         * tracks it holds in its place. Blocks; a failed fetch makes build() return null.
         */
        public PlaylistExpander addItems(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state != State.QUEUED) {
                return this;
            }
            state = State.RUNNING;
            try {
                for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromWord(at(types, i), files[i]);
                    if (type == AudioItem.TrackType.LIST) {
                        fetchList(files[i], at(descriptions, i));
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
                if (state == State.RUNNING) {
                    state = State.DONE;
                }
            } catch (IOException e) {
                if (state == State.RUNNING) {
                    e.printStackTrace();
                    state = State.FAILED;
                }
            } catch (RuntimeException e) {
                // Some HTTP stacks fail this way when cancel() disconnects in the middle of a call.
                if (state != State.CANCELLED) {
                    throw e;
                }
            }
            return this;
        }

        /**
         * Reads an extended M3U list: "#EXTINF:seconds,Title" before each URL (relative URLs
         * count from the list's own). A length below zero marks a live stream.
         */
        private void fetchList(String url, String description) throws IOException {
            URL base = new URL(url);
            HttpURLConnection http = (HttpURLConnection) base.openConnection();
            connection = http;
            try {
                http.setConnectTimeout(15000);
                http.setReadTimeout(30000);
                if (state != State.RUNNING) {
                    return;
                }
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8));
                String itemTitle = null;
                AudioItem.TrackType itemType = AudioItem.TrackType.FILE;
                String line;
                while ((line = reader.readLine()) != null && state == State.RUNNING) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        String length = (comma < 0 ? line.substring(8) : line.substring(8, comma)).trim().split(" ")[0];
                        itemTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                        itemType = length.startsWith("-") ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = new URL(base, line).toString();
                        items.add(new AudioItem(uri, itemTitle != null ? itemTitle : line, description, itemType));
                        itemTitle = null;
                        itemType = AudioItem.TrackType.FILE;
                    }
                }
            } finally {
                connection = null;
                http.disconnect();
            }
        }

        /** @return the playlist, or null when a fetch failed or the expander was cancelled */
        public Playlist build() {
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(name, title);
            playlist.folder = name != null && name.indexOf('/') > 0 ? name.substring(0, name.indexOf('/')) : name;
            playlist.className = className;
            playlist.filename = filename;
            playlist.logoUrl = logoUrl;
            playlist.subtitle = subtitle;
            playlist.webpage = webpage;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.created = System.currentTimeMillis();
            playlist.items.addAll(items);
            return playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isQueued() {
            return state == State.QUEUED;
        }

        /** Stops the expansion, also in the middle of a fetch. */
        public void cancel() {
            state = State.CANCELLED;
            HttpURLConnection http = connection;
            if (http != null) {
                http.disconnect();
            }
        }
    }

    /**
     * Saves a playlist to, and loads it from, a JSON file in the app's private files. The file
     * keeps the time the items were built, which load() gives as {@link #timestamp}.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;
        /** After load(): when the saved items were built, in epoch ms. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; createPlaylist then makes the playlist from it.
         *
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read or is no playlist file
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            try {
                InputStream in = context.openFileInput(filename);
                StringBuilder text = new StringBuilder();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    char[] buffer = new char[4096];
                    int count;
                    while ((count = reader.read(buffer)) > 0 && state == LoaderState.LOADING) {
                        text.append(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                if (state != LoaderState.LOADING) {
                    return;
                }
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                state = LoaderState.LOADED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** @return the playlist load() read, or null when nothing was loaded */
        public Playlist createPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            Playlist result = new Playlist(json.optString("id", null), json.optString("title", null));
            result.folder = json.optString("folder", null);
            result.className = json.optString("className", null);
            result.filename = json.optString("filename", null);
            result.logoUrl = json.optString("logoUrl", null);
            result.subtitle = json.optString("subtitle", null);
            result.webpage = json.optString("webpage", null);
            result.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
            result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            result.created = timestamp;
            JSONArray array = json.optJSONArray("items");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                        entry.optString("description", null), AudioItem.TrackType.valueOf(entry.optString("type")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                result.items.add(item);
            }
            result.setCurrentIndex(json.optInt("currentIndex", -1));
            return result;
        }

        /** Writes the playlist given to the constructor, keeping the time its items were built. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                JSONObject out = new JSONObject();
                out.put("timestamp", playlist.created > 0 ? playlist.created : System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("folder", playlist.folder);
                out.put("className", playlist.className);
                out.put("filename", playlist.filename);
                out.put("logoUrl", playlist.logoUrl);
                out.put("subtitle", playlist.subtitle);
                out.put("webpage", playlist.webpage);
                out.put("source", playlist.source.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("type", item.type.name());
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    array.put(entry);
                }
                out.put("items", array);
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    stream.close();
                }
                state = LoaderState.SAVED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }
    }
}
