/*
 * Holds one playlist's tracks as AudioItems, together with the resource arrays they came from, the
 * current track index, the playback position and the shuffle and repeat modes. Navigation goes
 * through a play order: in SEQUENTIAL mode order position and track index are the same, in SHUFFLE
 * mode the order array maps positions to tracks. Builder makes a playlist straight from four
 * parallel string arrays. PlaylistExpander does the same but replaces each podcast entry with its
 * RSS feed's episodes, fetched over HTTP. PlaylistLoader writes a playlist to a private JSON file
 * and reads it back, and verifyState guards the main-thread handover to the player.
 */
package com.mivorio.dev914653.app1066587;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen, with the current track, the play order and the playback modes.
 */
public class Playlist {

    /**
     * SHUFFLE makes next and previous walk the order array; SEQUENTIAL walks track indices
     * directly.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK keeps the current track when it ends; ALL_TRACKS wraps around both ends of the
     * play order.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL is a skip asked for by the user; TRACK_ENDED is the end of the current track, which
     * keeps a track that repeats and runs out at the end of the list when nothing repeats.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Identity used by matches and isSameAs, compared with AudioItem.equal.
     */
    public String id;
    public String title;
    /** The assets folder that asset tracks lie in. */
    public String folder;
    public String path;
    public String source;
    public String extra;
    /** The resource arrays the tracks were read from. */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    /** Index of the current track; -1 when there is none. */
    public int currentTrack = -1;
    /** Where playback of the current track stands, in milliseconds. */
    public int position;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * Fixed at construction; the list passed in is kept as it is, not copied.
     */
    private final List<AudioItem> items;
    /** The shuffled order, as track indices; followed only in SHUFFLE mode. */
    private int[] order;

    Playlist(List<AudioItem> items) {
        this.items = items;
        // Starts as the identity order 0, 1, 2 and so on, so a playlist that is never shuffled
        // keeps tracks in list order.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public static boolean isExpandable(Context context, int trackTypesId, int filesId) {
        String[] types = context.getResources().getStringArray(trackTypesId);
        String[] files = context.getResources().getStringArray(filesId);
        // Only indices present in both arrays are looked at, so a PODCAST type past the end of the
        // files array does not count. One podcast entry is enough for true.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * A screen and the player share playlist instances, so they may only be handed over on the
     * main thread.
     */
    public static void verifyState() {
        // Compares loopers, so a worker thread with its own looper still throws.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are shared with the player on the main thread only");
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        // Rejects -1, so the no-current-track value is never a valid index.
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentTrack;
    }

    public void setCurrentIndex(int index) {
        currentTrack = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentTrack;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    public int indexOf(AudioItem item) {
        // Linear search with AudioItem.isSameAs. The first match wins, so a duplicated track gives
        // its lower index, and -1 means absent.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // Linear search by uri with AudioItem.equal; the first match wins, and -1 means no track
        // has that uri.
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.equal(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same id and the same tracks in the same places. */
    public boolean isSameAs(Playlist other) {
        // A different id or length fails before the track-by-track comparison. The play order,
        // modes and current track are not compared.
        if (!matches(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Same id. */
    public boolean matches(Playlist other) {
        return other != null && AudioItem.equal(id, other.id);
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the order arrays, which stay the identity until shuffle runs, so two unshuffled
        // playlists of equal length always match here.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Makes a new random play order. */
    public void shuffle() {
        // Fisher–Yates shuffle of the order array: each pass swaps position i with a random
        // position from 0 to i, so every permutation is equally likely. With 3 tracks, i=2 swaps
        // with 0..2, then i=1 swaps with 0..1. currentTrack is left alone, so the playing track
        // keeps playing but its place in the order changes.
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    /**
     * Moves to the next track of the play order. Past the last one it starts again when all
     * tracks repeat; otherwise a skip stays on the last track and a track's end leaves no current
     * track.
     */
    public void next(AdvanceReason reason) {
        // An empty list has nothing to move to. A track that ends in ONE_TRACK mode stays current,
        // but a manual skip in that mode still advances.
        if (items.isEmpty() || (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentTrack))) {
            return;
        }
        // With no current track orderPosition gives -1 (directly in SEQUENTIAL, by a failed search
        // in SHUFFLE), so next starts at order position 0.
        int at = orderPosition(currentTrack) + 1;
        // Example with 3 tracks in SEQUENTIAL and current track 2: at is 3. With ALL_TRACKS it
        // wraps to 0; otherwise TRACK_ENDED clears the current track to -1 and MANUAL leaves 2 in
        // place.
        if (at >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                if (reason == AdvanceReason.TRACK_ENDED) {
                    currentTrack = -1;
                }
                return;
            }
            at = 0;
        }
        currentTrack = trackAt(at);
    }

    /** Moves to the previous track of the play order; before the first one only when all repeat. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // No current track counts as before the first position, and so does a track that is
        // missing from the shuffled order.
        int at = currentTrack == -1 ? -1 : orderPosition(currentTrack) - 1;
        if (at < 0) {
            // Stepping back from the first position goes to the last one with ALL_TRACKS and stays
            // on the first otherwise. With 3 tracks and current track 0, ALL_TRACKS gives 2 and
            // OFF gives 0.
            at = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentTrack = trackAt(at);
    }

    private int trackAt(int orderPosition) {
        // In SHUFFLE the position indexes the shuffled order; otherwise position and track index
        // are the same number.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[orderPosition] : orderPosition;
    }

    private int orderPosition(int track) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return track;
        }
        // Linear search in SHUFFLE; a track not in the order, including -1, gives -1.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == track) {
                return i;
            }
        }
        return -1;
    }

    static List<AudioItem> items(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        // The four arrays are parallel: track i takes files[i], titles[i], descriptions[i] and
        // trackTypes[i]. The files array sets the count, so each other array must be at least as
        // long or the loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.parse(trackTypes[i])));
        }
        return items;
    }

    /**
     * Builds a screen's playlist from its four parallel track arrays.
     */
    public static class Builder {
        /** The assets folder of the asset tracks; it becomes the playlist's folder. */
        public String assetPath;
        public String id;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Empty until addTracks is called, so a builder without tracks builds an empty playlist.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] trackTypes = new String[0];

        public Builder(Context context) {
        }

        /**
         * Replaces the tracks of any earlier call rather than adding to them.
         */
        public Builder addTracks(Context context, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
            Resources resources = context.getResources();
            files = resources.getStringArray(filesId);
            titles = resources.getStringArray(titlesId);
            descriptions = resources.getStringArray(descriptionsId);
            trackTypes = resources.getStringArray(trackTypesId);
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(items(files, titles, descriptions, trackTypes));
            playlist.id = id;
            playlist.folder = assetPath;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The shuffle happens once here, after the mode is copied. A SEQUENTIAL playlist keeps
            // the identity order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist from track arrays, putting the episodes of each podcast feed (RSS 2.0
     * items with an enclosure) in the feed's place. The fields are carried into the result.
     */
    public static class PlaylistExpander {
        /**
         * Copied unchanged into the playlist that create builds, so they must be set before
         * create.
         */
        public String folder;
        public String path;
        public String source;
        public String extra;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        public int currentTrack = -1;
        public int position;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        private final String id;
        private final String title;
        /**
         * Volatile so that flags written by the thread running create are seen by threads that
         * poll them or cancel.
         */
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Only stores the arrays; no feed is fetched until create.
         */
        public PlaylistExpander build(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** Fetches the feeds; null when one can't be read or the expansion was cancelled. */
        public Playlist create() {
            // running is set before any fetch and cleared in finally, so isPending turns false at
            // once and finished becomes true however create ends.
            running = true;
            try {
                List<AudioItem> expanded = new ArrayList<AudioItem>();
                for (AudioItem item : items(files, titles, descriptions, trackTypes)) {
                    // A podcast entry's uri is its feed URL. Its episodes take its place in feed
                    // order, and entries of other types are kept as they are.
                    if (item.type == AudioItem.TrackType.PODCAST) {
                        expanded.addAll(readFeed(item.uri));
                    } else {
                        expanded.add(item);
                    }
                    // Cancellation is checked after each entry, so a cancel during a fetch takes
                    // effect once that fetch returns, and everything read so far is dropped.
                    if (cancelled) {
                        return null;
                    }
                }
                // The expander's fields pass straight through; currentTrack is carried over as an
                // index into the expanded list.
                Playlist playlist = new Playlist(expanded);
                playlist.id = id;
                playlist.title = title;
                playlist.folder = folder;
                playlist.path = path;
                playlist.source = source;
                playlist.extra = extra;
                playlist.files = files;
                playlist.titles = titles;
                playlist.descriptions = descriptions;
                playlist.trackTypes = trackTypes;
                playlist.currentTrack = currentTrack;
                playlist.position = position;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                return playlist;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } finally {
                running = false;
                finished = true;
            }
        }

        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                // Any response other than 200 counts as failure, with the code put into the
                // exception message.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Feed " + feedUrl + " answered " + connection.getResponseCode());
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the pull parser detect the encoding from the stream itself.
                parser.setInput(connection.getInputStream(), null);
                // The first tag must be rss; a document with any other root element is rejected.
                if (parser.nextTag() != XmlPullParser.START_TAG || !"rss".equals(parser.getName())) {
                    throw new IOException("Feed " + feedUrl + " is not RSS");
                }
                String episodeTitle = null;
                String episodeDescription = null;
                String enclosure = null;
                boolean inItem = false;
                // Walks every event until the document ends or the expansion is cancelled. A
                // cancel stops the walk early and returns the episodes found so far, which create
                // then discards.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                        // Clearing the fields at each item keeps one episode's title or
                        // description from carrying into the next.
                        inItem = true;
                        episodeTitle = episodeDescription = enclosure = null;
                    } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(parser.getName())) {
                        episodeTitle = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(parser.getName())) {
                        episodeDescription = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(parser.getName())) {
                        // Only the url attribute of the enclosure is read.
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        inItem = false;
                        // An item without an enclosure yields no episode. Each episode becomes a
                        // REMOTE track whose uri is the enclosure URL.
                        if (enclosure != null) {
                            episodes.add(new AudioItem(episodeTitle, episodeDescription, enclosure, AudioItem.TrackType.REMOTE));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            return episodes;
        }

        public boolean isPending() {
            // Pending means create has not started and cancel has not been called.
            return !running && !finished && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isFinished() {
            return finished;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            // Only sets the flag; create and readFeed notice it at their next check.
            cancelled = true;
        }
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's files, with the time it
     * was saved.
     */
    public static class PlaylistLoader {

        /**
         * LOADING and SAVING mark work in progress; FINISHED, FAILED and CANCELLED mark how it
         * ended.
         */
        public enum State { PENDING, LOADING, SAVING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED state set from another thread is seen by the read loop and
         * by end.
         */
        public volatile State state = State.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Set only by the one-argument constructor, and save reads from it.
         */
        private Playlist playlist;
        /**
         * The JSON that load parsed, kept for parse to read.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing one throws FileNotFoundException, an unreadable one fails. */
        public void load(Context context, String fileName) throws IOException {
            state = State.LOADING;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks and stops early once the state is CANCELLED. The partial
                // text then fails to parse, but end keeps the CANCELLED state.
                for (int read = in.read(buffer); read != -1 && state != State.CANCELLED; read = in.read(buffer)) {
                    text.write(buffer, 0, read);
                }
                // Decoded as UTF-8, the charset that save writes.
                json = new JSONObject(text.toString("UTF-8"));
                // A file without a timestamp counts as unreadable.
                timestamp = json.getLong("timestamp");
                end(State.FINISHED);
            } catch (JSONException e) {
                end(State.FAILED);
            } catch (IOException e) {
                end(State.FAILED);
                throw e;
            }
        }

        /** The playlist that load read. */
        public Playlist parse(Context context) {
            try {
                // Reads the JSON that load kept, so it must follow a load that finished.
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // uri and type are required, and type must be a TrackType name. Title and
                    // description fall back to null when absent.
                    AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
                            track.getString("uri"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.folder = json.optString("folder", null);
                // currentTrack, position, repeatMode and shuffleMode are required; any missing one
                // fails the whole parse.
                loaded.currentTrack = json.getInt("currentTrack");
                loaded.position = json.getInt("position");
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // The order array is not stored, so a loaded playlist starts with the identity
                // order until shuffle is called.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                return loaded;
            } catch (JSONException e) {
                // A parse failure returns null and sets FAILED directly, without going through
                // end.
                state = State.FAILED;
                return null;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = State.SAVING;
            // MODE_PRIVATE replaces any earlier file of this name with one only this app can read.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONObject saved = new JSONObject();
                // The save time goes into the file, so load can hand it back through timestamp.
                saved.put("timestamp", System.currentTimeMillis());
                saved.put("id", playlist.id);
                saved.put("title", playlist.title);
                saved.put("folder", playlist.folder);
                saved.put("currentTrack", playlist.currentTrack);
                saved.put("position", playlist.position);
                // Modes are stored by enum name and read back with valueOf, so a renamed constant
                // no longer loads from older files.
                saved.put("repeatMode", playlist.repeatMode.name());
                saved.put("shuffleMode", playlist.shuffleMode.name());
                JSONArray tracks = new JSONArray();
                // Each track is written with all its fields; the play order and the resource
                // arrays are not written.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("type", item.type.name()).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year));
                }
                saved.put("items", tracks);
                out.write(saved.toString().getBytes("UTF-8"));
                end(State.FINISHED);
            } catch (JSONException e) {
                end(State.FAILED);
                // A JSON error is rethrown as an IOException, so callers of save deal with one
                // failure type.
                throw new IOException(e);
            } catch (IOException e) {
                end(State.FAILED);
                throw e;
            }
        }

        /** A cancelled loader stays cancelled. */
        private void end(State end) {
            if (state != State.CANCELLED) {
                state = end;
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            // Both LOADING and SAVING count as running.
            return state == State.LOADING || state == State.SAVING;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }
    }
}
