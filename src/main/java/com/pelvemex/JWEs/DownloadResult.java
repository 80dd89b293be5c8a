/*
 * Holds a stream server's figures as read from its status page. parse strips HTML tags, splits the
 * text on commas and reads six numbers and the song title, giving null for any other page.
 */
package com.pelvemex.JWEs;

/**
 * A stream server's status as its status page (SHOUTcast's 7.html) gives it: whether the stream
 * is up, its listeners, its bitrate and the song on air. empty() is the one result without figures.
 */
public class DownloadResult {
    /**
     * Built once, with all figures 0 and an empty title.
     */
    private static final DownloadResult EMPTY = new DownloadResult();

    /** 0 when the stream is off air. */
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** kbit/s */
    public int bitrate;
    private String songTitle = "";

    /** The result without figures; callers compare with it by identity. */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /**
     * Reads the body of a 7.html page: "current,status,peak,max,unique,bitrate,song title" (the
     * title may hold commas). Returns null for any other text.
     */
    static DownloadResult parse(String page) {
        // E.g. "<html><body>12,1,40,100,9,128,Band - Song, Live</body></html>" loses its tags and
        // splits at most seven ways, so the last field is "Band - Song, Live" with its comma kept.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        DownloadResult result = new DownloadResult();
        try {
            // The page's order is current, status, peak, max, unique, bitrate, which differs from
            // the order of the fields above.
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.serverStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.songTitle = fields[6].trim();
        return result;
    }

    /** Never null; empty when the server names no song. */
    public String getSongTitle() {
        return songTitle;
    }
}
