/*
 * Holds a podcast's ordered AudioItems with a current index that previous and next move as the
 * repeat and shuffle modes say. Builder gathers items from resource arrays, fetching and parsing
 * any podcast RSS feed into episodes on a worker thread, and build hands over a copy of the
 * collected list; cancel from another thread stops the result. PlaylistFile writes a playlist as
 * JSON into the app's private files and reads it back in two steps, load then toPlaylist. Its
 * state field can be set to CANCELLED from another thread to stop either step.
 */
package com.pelvemex.JWEs;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The episodes of one podcast, with a current index that the player and the screens share. Built
 * by Builder from the four resource arrays of a podcast (files, titles, descriptions, track types);
 * a podcast feed among them is expanded into its episodes. PlaylistFile saves and reads it.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlayTrigger { MANUAL }

    /** MANUAL: the user moves. AUTOMATIC: the player moves on at the end of a track. */
    public enum TrackAdvance { MANUAL, AUTOMATIC }

    private static final Random RANDOM = new Random();

    public String id;
    public String etag;
    public String title;
    public String description;
    public String link;
    public String author;
    public String imageUrl;
    /** Assets sub-folder of the asset items; null for none. */
    public String folder;
    /** The detail screen's class name. */
    public String className;
    /** Part of the owner's class names: the id up to '/', e.g. "Podcast32296". Never null or empty. */
    public String classNameFragment;
    /** When the items were built or fetched. */
    public long updatedMillis;
    public long age;
    public long maxAge;
    /** True when the list comes from a feed and can be refreshed. */
    public boolean updatable;
    public PlayTrigger playTrigger = PlayTrigger.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Fixed at construction; Builder and toPlaylist each pass a list of their own.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current item; every method here leaves it either -1 or a valid index.
     */
    private int currentIndex = -1;

    private Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        // E.g. "Podcast32296/feed" gives "Podcast32296", "Podcast32296" stays whole, and null or
        // "" gives "/"; an id starting with "/" has slash 0 and is kept whole.
        int slash = (id == null) ? -1 : id.indexOf('/');
        // "/" is in no class name, so a list without an owner matches no screen.
        this.classNameFragment = (slash > 0) ? id.substring(0, slash) : (TextUtils.isEmpty(id) ? "/" : id);
    }

    public int size() { return items.size(); }

    public boolean isValidIndex(int index) { return (index >= 0) && (index < items.size()); }

    public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

    public String getUri(int index) { return isValidIndex(index) ? items.get(index).uri : null; }

    public int getCurrentIndex() { return currentIndex; }

    /**
     * An index out of range clears the current item rather than throwing.
     */
    public void setCurrentIndex(int index) { currentIndex = isValidIndex(index) ? index : -1; }

    /**
     * -1 never counts as current, even while no item is current.
     */
    public boolean isCurrentIndex(int index) { return (index != -1) && (index == currentIndex); }

    public AudioItem getCurrentItem() { return getItem(currentIndex); }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Uses AudioItem.matches, so the first item it accepts wins.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item that
            // has none.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves back one item; from the first it wraps only when repeating all. Returns the new index. */
    public int previous() {
        // E.g. with five items at index 0, ALL_TRACKS gives 4 and the other modes keep 0; from -1
        // the same branch applies, and an empty list leaves the index as it is.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (!items.isEmpty()) {
            currentIndex = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
        return currentIndex;
    }

    /**
     * Moves on one item as the repeat and shuffle modes say. Past the last item it wraps when
     * repeating all, ends (-1) when the player advances, and stays when the user does.
     */
    public int next(TrackAdvance advance) {
        if (items.isEmpty()) {
            return currentIndex = -1;
        }
        // ONE_TRACK repeats only when the player advances; a manual next still moves on.
        if ((advance == TrackAdvance.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // Shuffling needs a second item; with a single item the sequential steps below apply.
        if ((shuffleMode == ShuffleMode.SHUFFLE) && (items.size() > 1)) {
            // Adding 1 plus a random 0 to size-2 skips the current item: with five items at index
            // 2 the result is 3, 4, 0 or 1, never 2. With no current item any index may come, and
            // shuffle never returns -1 whatever the repeat mode.
            return currentIndex = isValidIndex(currentIndex)
                    ? (currentIndex + 1 + RANDOM.nextInt(items.size() - 1)) % items.size() : RANDOM.nextInt(items.size());
        }
        // From -1 this gives 0, the first item.
        if (currentIndex + 1 < items.size()) {
            return ++currentIndex;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            return currentIndex = 0;
        }
        // E.g. five items at index 4 with repeat off: AUTOMATIC gives -1 and ends, MANUAL keeps 4.
        return (advance == TrackAdvance.AUTOMATIC) ? (currentIndex = -1) : currentIndex;
    }

    /** The same list (same id), even as another object. */
    public boolean isSameAs(Playlist other) {
        // Two lists without an id are the same only when they are one object.
        return (other != null) && ((other == this) || ((id != null) && id.equals(other.id)));
    }

    /** The very same object. */
    public boolean matches(Object other) { return other == this; }

    /**
     * True when the "Playlist" log tag is enabled at DEBUG level.
     */
    static boolean isDebug() { return Log.isLoggable("Playlist", Log.DEBUG); }

    /** True when the arrays hold a podcast feed, which must be expanded off the main thread. */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources r = context.getResources();
        String[] types = r.getStringArray(typesArrayRes);
        String[] files = r.getStringArray(filesArrayRes);
        // Only pairs up to the shorter of the two arrays are checked, and an empty file entry does
        // not count.
        for (int i = 0; (i < types.length) && (i < files.length); i++) {
            if ((AudioItem.Source.fromType(types[i]) == AudioItem.Source.PODCAST) && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects items and settings, then build() makes the playlist. addTracks may fetch feeds, so
     * it runs on a worker thread; cancel() may be called from any thread and stops it.
     */
    public static class Builder {
        public String playlistId;
        public String etag;
        public String title;
        public String description;
        public String link;
        public String author;
        public String imageUrl;
        public String itemClassName;
        public PlayTrigger playTrigger = PlayTrigger.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public long updatedMillis;
        public long age;
        public long maxAge;
        public boolean updatable;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These volatile fields let cancel and the is-methods work from another thread while
         * addTracks runs.
         */
        private volatile boolean cancelled;
        private volatile boolean adding;
        private volatile boolean building;
        private volatile HttpURLConnection connection;
        private boolean failed;

        /**
         * Takes nothing from the Context; playlistId and etag stay null until set.
         */
        public Builder(Context context) {
        }

        public Builder(String id, String etag) {
            this.playlistId = id;
            this.etag = etag;
        }

        public boolean isCancelled() { return cancelled; }

        public boolean isAdding() { return adding; }

        public boolean isBuilding() { return building; }

        public void cancel() {
            cancelled = true;
            // Read once into a local, since addFeed clears the field from its own thread; whatever
            // the fetch then does, build returns null because cancelled is set.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        /** Adds the entries of the arrays as they are, without fetching anything. */
        public Builder loadTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources r = context.getResources();
            String[] files = r.getStringArray(filesRes);
            String[] titles = r.getStringArray(titlesRes);
            String[] descriptions = r.getStringArray(descriptionsRes);
            String[] types = r.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                // Entries keep the source their type names, PODCAST included, and no feed is
                // fetched; a missing title, description or type is passed as null.
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Source.fromType(at(types, i))));
            }
            return this;
        }

        /**
         * Adds the entries of the arrays; a podcast feed is fetched and replaced by its episodes.
         * A feed that cannot be read makes build() return null.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // True only while this method runs, for isAdding; cleared in finally even when an
            // unexpected exception leaves the loop.
            adding = true;
            try {
                // Stops at a cancel or at the first feed that fails; entries after it are not
                // added.
                for (int i = 0; (i < files.length) && !cancelled && !failed; i++) {
                    AudioItem.Source source = AudioItem.Source.fromType(at(types, i));
                    if (source != AudioItem.Source.PODCAST) {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), source));
                        continue;
                    }
                    // The podcast entry's own title and description serve only when none is set
                    // yet; parseRss then overwrites both with the channel's when the feed has
                    // them.
                    title = (title != null) ? title : at(titles, i);
                    description = (description != null) ? description : at(descriptions, i);
                    try {
                        addFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        Log.w("Playlist", "Cannot expand " + files[i], e);
                        // Only recorded here; build sees it and returns null.
                        failed = true;
                    }
                }
            } finally {
                adding = false;
            }
            return this;
        }

        /** Null when cancelled or when a feed could not be read. */
        public Playlist build() {
            // True only while build runs, for isBuilding.
            building = true;
            try {
                if (cancelled || failed) {
                    return null;
                }
                // A copy, so tracks added to the builder later do not reach this playlist.
                Playlist pl = new Playlist(playlistId, new ArrayList<AudioItem>(items));
                pl.etag = etag;
                pl.title = title;
                pl.description = description;
                pl.link = link;
                pl.author = author;
                pl.imageUrl = imageUrl;
                pl.className = itemClassName;
                pl.playTrigger = playTrigger;
                pl.shuffleMode = shuffleMode;
                pl.repeatMode = repeatMode;
                // 0 means never fetched or set, so the build time is used.
                pl.updatedMillis = (updatedMillis > 0) ? updatedMillis : System.currentTimeMillis();
                pl.age = age;
                pl.maxAge = maxAge;
                pl.updatable = updatable;
                return pl;
            } finally {
                building = false;
            }
        }

        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published so cancel can disconnect it from another thread.
            connection = c;
            try {
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                // Any other status, 304 included, throws and so fails the whole build.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + feedUrl);
                }
                InputStream in = c.getInputStream();
                try {
                    parseRss(in);
                } finally {
                    in.close();
                }
                // Null when the server sends no ETag.
                etag = c.getHeaderField("ETag");
                updatedMillis = System.currentTimeMillis();
                updatable = true;
            } finally {
                // Cleared before the disconnect so that cancel no longer reaches a finished
                // connection.
                connection = null;
                c.disconnect();
            }
        }

        /** Channel fields go to the playlist, each item with an enclosure becomes an episode. */
        private void parseRss(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(in, null);
            AudioItem item = null;
            boolean inImage = false;
            String channelTitle = null;
            // cancelled is checked at each event, so a cancel stops mid-feed; the items parsed so
            // far stay in the builder's list, but build returns null.
            for (int e = p.getEventType(); (e != XmlPullParser.END_DOCUMENT) && !cancelled; e = p.next()) {
                // Gives names such as "itunes:duration" whether or not the parser splits off
                // prefixes, which is the form the string tests below expect.
                String tag = (p.getPrefix() == null) ? p.getName() : p.getPrefix() + ":" + p.getName();
                if (e == XmlPullParser.END_TAG) {
                    if ("item".equals(tag) && (item != null)) {
                        // An item without an enclosure URL is dropped.
                        if (item.uri != null) {
                            // author and channelTitle hold the channel's values only if those came
                            // before this item in the feed.
                            item.artist = (item.artist != null) ? item.artist : author;
                            item.album = channelTitle;
                            items.add(item);
                        }
                        item = null;
                    } else if ("image".equals(tag)) {
                        inImage = false;
                    }
                } else if (e == XmlPullParser.START_TAG) {
                    // A new item starts as REMOTE with no URI until its enclosure is read.
                    if ("item".equals(tag)) {
                        item = new AudioItem(null, null, null, AudioItem.Source.REMOTE);
                    } else if (item != null) {
                        if ("title".equals(tag)) {
                            // nextText reads up to the element's end tag, so the next event comes
                            // after it.
                            item.title = p.nextText().trim();
                        } else if ("description".equals(tag)) {
                            item.description = p.nextText().trim();
                        } else if ("itunes:summary".equals(tag) && (item.description == null)) {
                            // A summary fills in only when no description was read yet; a later
                            // description still replaces it.
                            item.description = p.nextText().trim();
                        } else if ("pubDate".equals(tag)) {
                            item.date = p.nextText().trim();
                        } else if ("enclosure".equals(tag)) {
                            // Null when the enclosure has no url attribute, which drops the item
                            // at its end tag.
                            item.uri = p.getAttributeValue(null, "url");
                        } else if ("itunes:duration".equals(tag)) {
                            item.duration = parseDuration(p.nextText());
                        } else if ("itunes:author".equals(tag) || "author".equals(tag)) {
                            item.artist = p.nextText().trim();
                        }
                    } else if ("image".equals(tag)) {
                        inImage = true;
                    } else if (inImage) {
                        // Every tag inside <image> lands in this branch, so the image's own title
                        // and link do not overwrite the channel's.
                        if ("url".equals(tag)) {
                            imageUrl = p.nextText().trim();
                        }
                    } else if ("title".equals(tag)) {
                        // The channel title goes both to the playlist and to the album of each
                        // item that follows.
                        title = channelTitle = p.nextText().trim();
                    } else if ("description".equals(tag)) {
                        description = p.nextText().trim();
                    } else if ("link".equals(tag)) {
                        link = p.nextText().trim();
                    } else if ("itunes:author".equals(tag)) {
                        author = p.nextText().trim();
                    } else if ("itunes:image".equals(tag)) {
                        // Whichever image element comes last sets imageUrl.
                        imageUrl = p.getAttributeValue(null, "href");
                    }
                }
            }
        }

        /** "SS", "MM:SS" or "HH:MM:SS" to seconds; 0 when unreadable. */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    // E.g. "1:02:03" gives (1*60+2)*60+3 = 3723 and "90" gives 90; an empty part
                    // or "12.5" throws and gives 0.
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        private static String at(String[] values, int i) {
            // A missing array, or one shorter than i, gives null.
            return (values != null) && (i < values.length) ? values[i] : null;
        }
    }

    /**
     * A playlist saved as JSON in the app's files, with the time its items were made. state may be
     * set to CANCELLED from another thread; reading and converting then stop.
     */
    public static class PlaylistFile {
        public enum FileState { IDLE, READING, CONVERTING, DONE, ERROR, CANCELLED }

        /**
         * volatile so that a CANCELLED set from another thread is seen by the read and convert
         * loops.
         */
        public volatile FileState state = FileState.IDLE;
        /** When the saved playlist's items were made (its updatedMillis), not when the file was written. */
        public long createdMillis;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() { return state == FileState.CANCELLED; }

        public boolean hasError() { return state == FileState.ERROR; }

        public boolean isReading() { return state == FileState.READING; }

        public boolean isConverting() { return state == FileState.CONVERTING; }

        private void moveTo(FileState next) {
            // CANCELLED is final: no later step moves the state out of it.
            if (state != FileState.CANCELLED) {
                state = next;
            }
        }

        /** Reads the file; an unreadable content sets ERROR. FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            // Moves to READING, then to DONE or ERROR below, unless cancelled.
            moveTo(FileState.READING);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                // Stops early on a cancel; the partial text is still parsed, and moveTo keeps the
                // state CANCELLED whatever the outcome.
                for (int n; !isCancelled() && ((n = in.read(buffer)) != -1); ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            try {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without "created" is an error too, since getLong throws.
                createdMillis = json.getLong("created");
                moveTo(FileState.DONE);
            } catch (JSONException e) {
                moveTo(FileState.ERROR);
            }
        }

        /** The playlist read by load, or null when cancelled. */
        public Playlist toPlaylist(Context context) throws IOException {
            // Needs a successful load first, since json is set only there.
            moveTo(FileState.CONVERTING);
            try {
                JSONObject o = json.getJSONObject("playlist");
                JSONArray a = o.getJSONArray("items");
                List<AudioItem> list = new ArrayList<AudioItem>();
                for (int i = 0; (i < a.length()) && !isCancelled(); i++) {
                    JSONObject j = a.getJSONObject(i);
                    // getString throws for a missing source, so one such item fails the whole read
                    // with IOException; a missing duration reads as 0.
                    AudioItem item = new AudioItem(text(j, "uri"), text(j, "title"), text(j, "description"),
                            AudioItem.Source.fromType(j.getString("source")));
                    item.date = text(j, "date");
                    item.artist = text(j, "artist");
                    item.album = text(j, "album");
                    item.duration = j.optInt("duration");
                    list.add(item);
                }
                if (isCancelled()) {
                    return null;
                }
                Playlist pl = new Playlist(text(o, "id"), list);
                pl.etag = text(o, "etag");
                pl.title = text(o, "title");
                pl.description = text(o, "description");
                pl.link = text(o, "link");
                pl.author = text(o, "author");
                pl.imageUrl = text(o, "imageUrl");
                pl.folder = text(o, "folder");
                pl.className = text(o, "className");
                pl.updatedMillis = o.getLong("updatedMillis");
                pl.age = o.getLong("age");
                pl.maxAge = o.getLong("maxAge");
                pl.updatable = o.getBoolean("updatable");
                // Repeat and shuffle modes and the current index are not stored, so a read
                // playlist has OFF, SEQUENTIAL and -1.
                pl.playTrigger = PlayTrigger.valueOf(o.getString("playTrigger"));
                moveTo(FileState.DONE);
                return pl;
            } catch (JSONException e) {
                moveTo(FileState.ERROR);
                // Wrapped so callers handle one exception type; the state is ERROR unless
                // cancelled.
                throw new IOException("Unreadable playlist", e);
            }
        }

        /** Writes the playlist given to the constructor. */
        public void save(Context context, String filename) throws IOException {
            moveTo(FileState.CONVERTING);
            String data;
            try {
                JSONArray a = new JSONArray();
                // playlist is null after the no-argument constructor, so save needs the other one.
                for (AudioItem item : playlist.items) {
                    a.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("date", item.date)
                            .put("artist", item.artist).put("album", item.album)
                            .put("duration", item.duration).put("source", item.source.name()));
                }
                JSONObject o = new JSONObject().put("id", playlist.id).put("etag", playlist.etag)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("link", playlist.link).put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl).put("folder", playlist.folder)
                        .put("className", playlist.className).put("updatedMillis", playlist.updatedMillis)
                        .put("age", playlist.age).put("maxAge", playlist.maxAge)
                        .put("updatable", playlist.updatable).put("playTrigger", playlist.playTrigger.name())
                        .put("items", a);
                // The created stamp is the playlist's updatedMillis, which load reads back into
                // createdMillis.
                createdMillis = playlist.updatedMillis;
                data = new JSONObject().put("created", createdMillis).put("playlist", o).toString();
            } catch (JSONException e) {
                moveTo(FileState.ERROR);
                throw new IOException("Cannot write playlist", e);
            }
            // MODE_PRIVATE replaces any earlier file of that name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            moveTo(FileState.DONE);
        }

        // JSONObject.put leaves out nulls, so a missing key reads back as null.
        private static String text(JSONObject o, String key) {
            // isNull is true both for a missing key and for a JSON null.
            return o.isNull(key) ? null : o.optString(key);
        }
    }
}
