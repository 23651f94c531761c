package com.Caldarel.Tablawi;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the status page (/7.html) of the SHOUTcast server behind a live stream URL and hands
 * what it says to a Listener. When the page can't be fetched or read, the listener first gets
 * onStatus with the stream URL and a negative event type, then onLoaded with
 * ShoutcastInfo.empty(), so the info dialog still opens.
 */
public class MetadataLoader extends TrackInfoTask<String, ShoutcastInfo> {

    /** The status page could not be fetched. */
    public static final int EVENT_UNREACHABLE = -1;
    /** The status page was fetched but is not one. */
    public static final int EVENT_UNPARSEABLE = -3;

    private static final int TIMEOUT_MILLIS = 10000;
    // A status page is one short line; a server that answers with audio instead is cut off here.
    private static final int MAX_PAGE_CHARS = 8192;

    /**
     * Called on the main thread, unless the task was cancelled.
     */
    public interface Listener {
        void onLoaded(ShoutcastInfo info);

        void onStatus(String title, int eventType);
    }

    private final Listener listener;
    private String streamUrl;
    private int eventType;

    public MetadataLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        streamUrl = params[0];
        String page;
        try {
            page = fetchStatusPage(streamUrl);
        } catch (IOException e) {
            e.printStackTrace();
            eventType = EVENT_UNREACHABLE;
            return ShoutcastInfo.empty();
        }
        ShoutcastInfo info = ShoutcastInfo.parse(page);
        if (info == null) {
            eventType = EVENT_UNPARSEABLE;
            return ShoutcastInfo.empty();
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (eventType != 0) {
            listener.onStatus(streamUrl, eventType);
        }
        listener.onLoaded(info);
    }

    /**
     * The page lives at the root of the stream's host and port: "http://radio.example:8000/live"
     * gives "http://radio.example:8000/7.html".
     */
    private static String fetchStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server sends the page only to browsers; to other clients it sends the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + page);
            }
            Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
            try {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[1024];
                int count;
                while ((text.length() < MAX_PAGE_CHARS) && ((count = reader.read(buffer)) != -1)) {
                    text.append(buffer, 0, count);
                }
                return text.toString();
            } finally {
                reader.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
