package com.Caldarel.Tablawi;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio items with a current position, the play order used in shuffle mode and
 * the repeat mode. Built by {@link Builder}, written to and read from a JSON file by
 * {@link PlaylistStore}. The fields are public and callers assign them directly.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ExpandMode {AUTOMATIC}

    /**
     * Who asks for the next track: the user (MANUAL) or the player at the end of a track
     * (AUTOMATIC). See {@link #next(AdvanceSource)}.
     */
    public enum AdvanceSource {MANUAL, AUTOMATIC}

    public String id;
    public String name;
    public String title;
    public String description;
    public String source;
    public String type;
    public String options;
    /** Asset folder of the items; null or "" means the assets root. */
    public String folder;
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** When the items were built, in milliseconds since the epoch. */
    public long timestamp;
    public List<AudioItem> items = new ArrayList<>();
    /** The play order in SHUFFLE mode: a permutation of the item indexes. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    // index into items, -1 when no item is current
    private int currentIndex = -1;

    private Playlist(Builder builder) {
        id = builder.id;
        title = builder.title;
        description = builder.description;
        source = builder.source;
        type = builder.type;
        options = builder.options;
        ownerClassName = builder.ownerClassName;
        shuffleMode = builder.shuffleMode;
        expandMode = builder.expandMode;
        repeatMode = builder.repeatMode;
        timestamp = builder.timestamp;
        if (builder.items != null) {
            items = new ArrayList<>(builder.items);
        }
        shuffle();
    }

    /**
     * Rebuilds the playlist a store has loaded (or was made from), items, modes and current index
     * included.
     */
    public Playlist(PlaylistStore store, Context context) {
        try {
            JSONObject o = store.json;
            id = getString(o, "id");
            name = getString(o, "name");
            title = getString(o, "title");
            description = getString(o, "description");
            source = getString(o, "source");
            type = getString(o, "type");
            options = getString(o, "options");
            folder = getString(o, "folder");
            ownerClassName = getString(o, "ownerClassName");
            shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            expandMode = ExpandMode.valueOf(o.getString("expandMode"));
            repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            timestamp = o.getLong("timestamp");
            playerState = AudioService.PlaybackState.valueOf(o.getString("playerState"));
            JSONArray a = o.getJSONArray("items");
            for (int i = 0; i < a.length(); i++) {
                JSONObject item = a.getJSONObject(i);
                AudioItem.Builder b = new AudioItem.Builder();
                b.uri = getString(item, "uri");
                b.title = getString(item, "title");
                b.description = getString(item, "description");
                b.artist = getString(item, "artist");
                b.album = getString(item, "album");
                b.year = getString(item, "year");
                b.mediaType = AudioItem.MediaType.valueOf(item.getString("mediaType"));
                items.add(b.build());
            }
            a = o.getJSONArray("shuffleOrder");
            for (int i = 0; i < a.length(); i++) {
                shuffleOrder.add(a.getInt(i));
            }
            currentIndex = o.getInt("currentIndex");
        } catch (JSONException ex) {
            // PlaylistStore.load only accepts content this constructor can read
            throw new IllegalStateException(ex);
        }
    }

    private static String getString(JSONObject o, String key) throws JSONException {
        return o.isNull(key) ? null : o.getString(key);
    }

    /**
     * The app setting R.bool.playlist_expandable: true when the playlist is expanded from the
     * resource arrays by Audio231177_PlaylistManager and kept in a file, false when the screen
     * builds it itself.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Checks the playlist Audio231177_PlaylistManager holds: its play order must be a permutation
     * of its item indexes and its current index -1 or valid. Logs a warning when it is not.
     *
     * @return true when there is no such playlist or it is consistent
     */
    public static boolean checkConsistency() {
        Playlist p = Audio231177_PlaylistManager.getCurrentPlaylist();
        if (p == null) {
            return true;
        }
        List<Integer> sorted = new ArrayList<>(p.shuffleOrder);
        Collections.sort(sorted);
        boolean consistent = (p.currentIndex == -1) || p.isValidIndex(p.currentIndex);
        for (int i = 0; i < sorted.size(); i++) {
            consistent &= (sorted.get(i) == i);
        }
        consistent &= (sorted.size() == p.size());
        if (!consistent) {
            Log.w(TAG, "inconsistent playlist " + p.id);
        }
        return consistent;
    }

    public int size() {
        return (items == null) ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    public boolean isCurrentIndex(int index) {
        return (index != -1) && (index == currentIndex);
    }

    /** The item at index, or null when the index is not valid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at index, or null when the index is not valid. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** The current item, or null when none is current. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of the current item in items, -1 when none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes index current; an index that is not valid leaves no item current (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /**
     * Moves the current index to the following item of the play order: shuffleOrder in SHUFFLE
     * mode, items in sequence otherwise. With no current item the first of the order becomes
     * current. At the end of the order a MANUAL advance wraps to the first; an AUTOMATIC advance
     * follows repeatMode: ONE_TRACK keeps the current index, ALL_TRACKS wraps, OFF stays on the
     * last item and returns false.
     *
     * @return true when the current index now names the item to play, false when the playlist is
     *         empty or an AUTOMATIC advance with repeat OFF has passed the last item (index unchanged)
     */
    public boolean next(AdvanceSource advanceSource) {
        int size = size();
        if (size == 0) {
            return false;
        }
        if ((advanceSource == AdvanceSource.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK)
                && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= size) {
            if ((advanceSource == AdvanceSource.AUTOMATIC) && (repeatMode == RepeatMode.OFF)) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves the current index to the preceding item of the play order (as {@link #next}), from
     * the first (or from none) to the last.
     *
     * @return false only when the playlist is empty
     */
    public boolean previous() {
        int size = size();
        if (size == 0) {
            return false;
        }
        int position = positionOf(currentIndex) - 1;
        currentIndex = indexAt((position < 0) ? size - 1 : position);
        return true;
    }

    /** Puts a new random permutation of the item indexes into shuffleOrder. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Whether other is the same playlist: the same id and owner class, whatever its items.
     */
    public boolean matches(Playlist other) {
        return (other != null) && ObjectUtils.equal(id, other.id)
                && ObjectUtils.equal(ownerClassName, other.ownerClassName);
    }

    // position of index in the play order, -1 when index is -1 or not in it
    private int positionOf(int index) {
        if (usesShuffleOrder()) {
            return shuffleOrder.indexOf(index);
        }
        return isValidIndex(index) ? index : -1;
    }

    private int indexAt(int position) {
        return usesShuffleOrder() ? shuffleOrder.get(position) : position;
    }

    // In SHUFFLE mode an order that no longer covers the items (they were replaced) is renewed.
    private boolean usesShuffleOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if ((shuffleOrder == null) || (shuffleOrder.size() != size())) {
            shuffle();
        }
        return true;
    }

    /**
     * Collects a playlist's fields, builds its items from the four resource arrays, then makes the
     * Playlist. A cancel() from another thread stops addTracks between items.
     */
    public static class Builder {

        public enum BuildState {NEW, IN_PROGRESS, COMPLETE, CANCELLED}

        public String id;
        public String title;
        public volatile BuildState state = BuildState.NEW;
        public List<AudioItem> items;
        public long timestamp;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String source;
        public String type;
        public String options;

        /** A builder for a playlist owned by context's class. */
        public Builder(Context context) {
            ownerClassName = context.getClass().getName();
        }

        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one item per entry of the arrays, which must have the same length (otherwise nothing
         * is added). Each type must be an AudioItem.MediaType constant name. Stops when cancelled.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == BuildState.NEW) {
                state = BuildState.IN_PROGRESS;
            }
            if ((files.length == titles.length) && (files.length == descriptions.length)
                    && (files.length == types.length)) {
                if (items == null) {
                    items = new ArrayList<>(files.length);
                }
                for (int i = 0; (i < files.length) && (state != BuildState.CANCELLED); i++) {
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.uri = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    itemBuilder.mediaType = AudioItem.MediaType.valueOf(types[i]);
                    items.add(itemBuilder.build());
                }
            }
            return this;
        }

        /**
         * Makes the Playlist from the fields, with a new shuffle order. Unless cancelled, stamps
         * the time and marks the build COMPLETE; a cancelled build still returns what it holds.
         */
        public Playlist build() {
            if (state != BuildState.CANCELLED) {
                timestamp = System.currentTimeMillis();
                state = BuildState.COMPLETE;
            }
            return new Playlist(this);
        }

        public void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }
    }

    /**
     * A playlist as JSON text in one of the app's files: savedAt (when it was written) and every
     * field of the playlist. The manager sets state around write(); load() sets it itself.
     */
    public static class PlaylistStore {

        public enum StoreState {NEW, IN_PROGRESS, DONE, FAILED, CANCELLED}

        public volatile StoreState state = StoreState.NEW;
        /** When the playlist was written, in milliseconds since the epoch. */
        public long savedAt;
        // the playlist to write, or the one loaded
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist p) {
            try {
                json = toJson(p);
            } catch (JSONException ex) {
                // only thrown for non-finite numbers, which a playlist does not hold
                throw new IllegalStateException(ex);
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject()
                    .put("id", p.id)
                    .put("name", p.name)
                    .put("title", p.title)
                    .put("description", p.description)
                    .put("source", p.source)
                    .put("type", p.type)
                    .put("options", p.options)
                    .put("folder", p.folder)
                    .put("ownerClassName", p.ownerClassName)
                    .put("shuffleMode", p.shuffleMode.name())
                    .put("expandMode", p.expandMode.name())
                    .put("repeatMode", p.repeatMode.name())
                    .put("timestamp", p.timestamp)
                    .put("playerState", p.playerState.name())
                    .put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (int i = 0; i < p.size(); i++) {
                AudioItem item = p.items.get(i);
                items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year)
                        .put("mediaType", item.mediaType.name()));
            }
            o.put("items", items);
            o.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            return o;
        }

        /** Writes the playlist with savedAt set to now, as UTF-8 JSON text. */
        public void write(DataOutputStream out) throws IOException {
            savedAt = System.currentTimeMillis();
            try {
                json.put("savedAt", savedAt);
            } catch (JSONException ex) {
                throw new IllegalStateException(ex);
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Reads the app's file filename. Leaves state DONE with savedAt and the playlist read,
         * FAILED when the content is not a playlist, or CANCELLED when cancelled meanwhile.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            state = StoreState.IN_PROGRESS;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                while (((n = in.read(buffer)) != -1) && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject o = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                json = o;
                // reading the playlist here proves the content complete before it counts as DONE
                new Playlist(this, context);
                savedAt = o.getLong("savedAt");
                state = StoreState.DONE;
            } catch (JSONException | IllegalStateException | IllegalArgumentException ex) {
                json = null;
                state = StoreState.FAILED;
            }
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }
    }
}
