/*
 * Opens the "track info" dialog from a track's context menu and checks what it shows, with track
 * tags given to Robolectric's metadata shadow by data source. A loopback HTTP server stands in for
 * a live stream's host and serves the status page only at /7.html. A latch can hold each request
 * to keep a task running while it is cancelled. savePlaylist writes the playlist the screen loads
 * at its next start. The last tests run MetadataLoader directly and record its events as text,
 * covering how status pages are parsed and which errors are reported.
 */
package com.Caldarel.Tablawi;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * "Track info" from a track's context menu: an asset's tags (also after rotation), a remote track's
 * tags, an asset that can't be opened, a live stream's server status (served on loopback),
 * cancelling, a missing item, and the status page reader's rules and error events.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The dialog joins title, song and status lines with the platform line separator, so expected
     * strings use it too.
     */
    private static final String NL = System.getProperty("line.separator");

    private HttpServer server;
    private String stream;
    /**
     * Volatile because the server thread reads these while the test thread sets them.
     */
    private volatile String page;
    /**
     * A count of zero lets requests through at once; a test sets 1 to block the handler until it
     * counts down.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);

    @Before
    public void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    // The wait is capped at 10 seconds, so a request that is never released still
                    // gets an answer.
                    hold.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                // Any other path, or no page set, gets a 404, which the loader reports as an
                // error.
                boolean found = (page != null) && exchange.getRequestURI().getPath().equals("/7.html");
                byte[] body = (found ? page : "Not found").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(found ? 200 : 404, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        // The stream URL's path is /live, which is never served; the loader's request for the
        // status page on the same host is what reaches /7.html.
        stream = "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/live";
    }

    @After
    public void stop() {
        // Releasing the latch lets a held request finish, so stopping the server is not stuck
        // behind it.
        hold.countDown();
        server.stop(0);
    }

    @Test
    public void assetTrackShowsItsTagsAndDescriptionAlsoAfterRotation() throws IOException {
        long offset = RuntimeEnvironment.getApplication().getAssets().openFd("tone_low.ogg").getStartOffset();
        // Asset file descriptors are turned into "asset@" plus their start offset, so tags can be
        // registered for a single asset by its offset.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long start) {
                return "asset@" + start;
            }
        });
        DataSource tone = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_YEAR, "2021");
        Dialog info = showTrackInfo(AppHost.start(), 0);

        // The description comes from the playlist, while the artist, album and year come from the
        // registered tags.
        assertEquals("Low tone", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals("Test Tones", text(info, R.id.album_text));
        assertEquals("2021", text(info, R.id.year_text));
        assertEquals("A short low tone.", text(info, R.id.description_text));

        // Robolectric's ShadowActivity keeps showDialog's dialogs out of Activity.mManagedDialogs, so the
        // framework's save and restore of managed dialogs finds none: the test plays that part
        // (the old activity's dialog dismissed, dialog 2 created and prepared on the new one).
        AppHost.controller().recreate();
        info.dismiss();
        AppHost.controller().get().showDialog(2);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != info && again.isShowing());
        assertEquals("Low tone", text(again, R.id.title_text));
        assertEquals("Tone Maker", text(again, R.id.artist_text));
        assertEquals("A short low tone.", text(again, R.id.description_text));
    }

    @Test
    public void remoteTrackShowsItsTagsAndAnAssetThatCantBeOpenedOnlyItsTitle() throws IOException {
        String song = stream.replace("live", "song.mp3");
        // The artist, album and year for the remote track are registered under its URL.
        DataSource source = DataSource.toDataSource(song);  // what setDataSource(url, headers) keys on
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Songs");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
        // Eight values make two tracks: a remote song and an asset name that does not exist.
        savePlaylist(song, "Song", "A song.", "AUDIO", "missing.ogg", "Lost", "Not shipped.", "AUDIO");
        Audio231177 activity = AppHost.start();
        Dialog info = showTrackInfo(activity, 0);
        assertEquals("Song", text(info, R.id.title_text));
        assertEquals("Singer", text(info, R.id.artist_text));
        assertEquals("Songs", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));

        info.cancel();
        info = showTrackInfo(activity, 1);
        assertEquals("Lost", text(info, R.id.title_text));
        assertEquals("Not shipped.", text(info, R.id.description_text));
        for (int id : new int[]{R.id.artist_heading, R.id.artist_text, R.id.album_heading, R.id.album_text,
                R.id.year_heading, R.id.year_text, R.id.shoutcast_heading, R.id.shoutcast_text}) {
            // A track whose file can't be opened shows only its title and description; every tag
            // and stream-status row is hidden.
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
    }

    @Test
    public void liveStreamShowsTheServersStatusAndSong() throws IOException {
        // The page's seven fields are current listeners, online flag, peak, maximum, unique
        // listeners, bitrate and song. The song keeps its commas, and its HTML entity is decoded.
        page = "<html><body>12,1,40,100,9,128,Band, The - Song &amp; Dance</body></html>";
        savePlaylist(stream, "Radio", "A radio.", "LIVE_STREAM");
        Dialog info = showTrackInfo(AppHost.start(), 0);

        // For a live stream the song is added below the title after a blank line.
        assertEquals("Radio" + NL + NL + "Band, The - Song & Dance", text(info, R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 40" + NL
                + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        page = "<html><body>1,1,1,1,1,64,Song</body></html>";
        // Holds the request so the task is still running when its dialog is cancelled.
        hold = new CountDownLatch(1);
        savePlaylist(stream, "Radio", "A radio.", "LIVE_STREAM");
        Audio231177 activity = AppHost.start();
        // Runs the task on a real thread pool so it can block on the network while the main looper
        // keeps running.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        chooseTrackInfo(activity, 0);
        AsyncTask<?, ?, ?> task = activity.trackInfoTask;

        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        hold.countDown();
        // Polls for at most about 10 seconds, in 10 ms steps, idling the looper each time so the
        // task's callbacks on the main thread can run.
        for (int i = 0; (i < 1000) && (task.getStatus() != AsyncTask.Status.FINISHED); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(task.isCancelled());
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        // After a cancel, the activity's flag is cleared and the dialog is closed.
        assertFalse(activity.showingTrackInfo);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void progressWithoutPendingItemToastsUnableToGetTrackInfo() {
        Audio231177 activity = AppHost.start();
        // Dialog 3 is opened with no track chosen first, so there is nothing to fetch.
        activity.showDialog(3);
        AppHost.settle();
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusPageRules() throws Exception {
        page = "<HTML><BODY bgcolor=\"#000\">\n 5 , 0 ,7,50,4,64,\n</BODY></HTML>";
        // Output order is online, current, unique, peak, max, bitrate. Tag case, attributes,
        // spaces around numbers and a trailing empty song are all accepted, so "5 , 0 ,7,50,4,64,"
        // gives online 0, current 5, unique 4.
        assertEquals("loaded 0 5 4 7 50 64 []", load(stream));
        page = "<html><body>2,1,3,9,2,96, a,b ,c </body></html>";
        // The song keeps its inner commas and spaces, and only the outer whitespace is trimmed.
        assertEquals("loaded 1 2 2 3 9 96 [a,b ,c]", load(stream));
    }

    @Test
    public void statusPageErrorsReportTheStreamAndStillLoadEmptyInfo() throws Exception {
        // The three pages fail in three ways: a field is missing, the peak value is not a number,
        // or there is no HTML around the fields. Each gives event -3 for the stream URL.
        String[] notStatusPages = {"<html><body>3,1,5,10,2,128</body></html>",
                "<html><body>3,1,x,10,2,128,Song</body></html>", "3,1,5,10,2,128,Song"};
        for (String notStatus : notStatusPages) {
            page = notStatus;
            assertEquals("status " + stream + " -3; loaded empty", load(stream));
        }
        page = null;
        // A 404 and a server that is no longer listening both give event -1, and the empty info is
        // still delivered.
        assertEquals("status " + stream + " -1; loaded empty", load(stream));
        server.stop(0);
        assertEquals("status " + stream + " -1; loaded empty", load(stream));
    }

    private String load(String url) throws Exception {
        final StringBuilder events = new StringBuilder();
        MetadataLoader loader = new MetadataLoader(new MetadataLoader.Listener() {
            @Override
            public void onLoaded(ShoutcastInfo i) {
                // The empty case is checked by identity against the value returned by
                // ShoutcastInfo.empty().
                events.append("loaded ").append(i == ShoutcastInfo.empty() ? "empty" : i.online + " "
                        + i.currentListeners + " " + i.uniqueListeners + " " + i.peakListeners + " "
                        + i.maxListeners + " " + i.bitrate + " [" + i.getSongTitle() + "]");
            }

            @Override
            public void onStatus(String title, int eventType) {
                events.append("status ").append(title).append(' ').append(eventType).append("; ");
            }
        });
        // Waits up to 20 seconds for the background work, then idles the main looper so the
        // listener callbacks posted there run.
        loader.execute(url).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return events.toString();
    }

    // saves, for the next start, a playlist of tracks given as uri, title, description, type, ...
    private static void savePlaylist(String... tracks) throws IOException {
        String[][] columns = new String[4][tracks.length / 4];
        for (int i = 0; i < tracks.length; i++) {
            // Arguments come in groups of four, so argument i goes to field i % 4 of track i / 4.
            // For example, the 6th argument (index 5) is the second track's title.
            columns[i % 4][i / 4] = tracks[i];
        }
        Playlist playlist = new Playlist.Builder("list", "List")
                .addTracks(columns[0], columns[1], columns[2], columns[3]).build();
        Application app = RuntimeEnvironment.getApplication();
        // The same file name the screen loads at start, so the next AppHost.start() uses this
        // list.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio231177_playlist.json", 0))) {
            new Playlist.PlaylistStore(playlist).write(out);
        }
    }

    private static void chooseTrackInfo(Audio231177 activity, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        // Group 6 with the track index as the item id is what onContextItemSelected treats as a
        // track info request for that track.
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    private static Dialog showTrackInfo(Audio231177 activity, int track) {
        chooseTrackInfo(activity, track);
        // The dialog appears only after the queued work has run, so settling comes before taking
        // the latest dialog.
        AppHost.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
