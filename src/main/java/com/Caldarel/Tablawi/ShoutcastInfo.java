package com.Caldarel.Tablawi;

import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a SHOUTcast server's status page (/7.html) tells about a live stream: whether a source is
 * on the air, the listener counts, the bitrate and the song playing. The page's body is one line,
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** 1 when a source is connected to the server, 0 when the stream is off the air. */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int online, int currentListeners, int uniqueListeners, int peakListeners,
                  int maxListeners, int bitrate, String songTitle) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one instance that stands for "nothing known"; Audio231177 recognises it by reference.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The song playing, "" when the server names none.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page. The song title is everything after the sixth comma, so it may hold
     * commas itself. Returns null when the page is not a status page.
     */
    @SuppressWarnings("deprecation")
    static ShoutcastInfo parse(String page) {
        Matcher matcher = BODY.matcher(page);
        if (!matcher.find()) {
            return null;
        }
        String[] fields = matcher.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // The server escapes the title as HTML ("AC&amp;DC").
        String songTitle = Html.fromHtml(fields[6]).toString().trim();
        return new ShoutcastInfo(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3],
                numbers[5], songTitle);
    }
}
