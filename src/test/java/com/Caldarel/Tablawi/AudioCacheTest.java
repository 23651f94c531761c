/*
 * Serves a 20000-byte random track from a JDK HttpServer on loopback and drives the audio cache
 * through the screen's context menu, the cache service's intents and AppHost's settling, then
 * checks files on storage, cache item status and the broadcasts sent. Each test starts the app
 * with AppHost, adds remote tracks to the screen's playlist by reflection and picks menu actions
 * by group id. The server answers paths starting with /missing with 404, .html paths as text/html,
 * and /slow paths in two halves held apart by latches, so a download can be caught midway.
 */
package com.Caldarel.Tablawi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache as the screen uses it: tracks served on loopback are downloaded, refused,
 * cancelled, deleted, saved, loaded and synced with the files on storage.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Refilled in serve from a Random seeded with 6, so every test serves the same bytes.
     */
    private static final byte[] TRACK = new byte[20000];
    /**
     * slowStarted opens once the first half of a /slow answer is sent; slowRelease lets the second
     * half go, and stopServing counts it down too so a held handler never outlives the test.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    private HttpServer server;
    /**
     * The Accept header of the latest request, written on a server thread and read by the test
     * only after the download has settled.
     */
    private String acceptSeen;
    private Audio231177 activity;

    @Before
    public void serve() throws Exception {
        new java.util.Random(6).nextBytes(TRACK);
        // Port 0 lets the system pick a free port, which addRemoteTrack reads back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(serverThreads);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Recorded before the 404 branch, so a refused path updates it too.
            acceptSeen = exchange.getRequestHeaders().getFirst("Accept");
            if (path.startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The announced length is the whole track even for /slow, so a client that has read
            // the first half keeps waiting for the rest.
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    // Half the track, then a pause until the test lets it go on.
                    out.write(TRACK, 0, TRACK.length / 2);
                    out.flush();
                    slowStarted.countDown();
                    // The wait is capped at 10 seconds, so a test that never releases still lets
                    // the handler end.
                    slowRelease.await(10, TimeUnit.SECONDS);
                    out.write(TRACK, TRACK.length / 2, TRACK.length / 2);
                } else {
                    out.write(TRACK);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        // External storage is marked mounted before any test starts the app.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServing() {
        // Releasing the latch first lets a held /slow handler finish before the server and its
        // threads are stopped.
        slowRelease.countDown();
        server.stop(0);
        serverThreads.shutdownNow();
    }

    /** Adds a remote track named name to the screen's playlist and returns its index. */
    private int addRemoteTrack(String name) {
        // playlist is a private field of the activity, so it is read by reflection; tracks added
        // to it are the ones the context menu indexes.
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        AudioItem.Builder b = new AudioItem.Builder();
        b.uri = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/" + name;
        b.title = name;
        playlist.items.add(b.build());
        // The new track is appended last, so its index is the size minus one.
        return playlist.size() - 1;
    }

    private String uri(int index) {
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        return playlist.getUri(index);
    }

    /**
     * The menu item's id is the track index and its group id the action number;
     * onContextItemSelected is called directly, as a context menu choice would.
     */
    private void select(int action, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(action);
        activity.onContextItemSelected(item);
    }

    /**
     * Walks every broadcast sent so far and keeps the last one with the action, or null when none
     * matched.
     */
    private static Intent lastBroadcast(String action) {
        Application app = RuntimeEnvironment.getApplication();
        Intent found = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    @Test
    public void contextMenuDownloadsFindsInCacheResetsProgressAndDeletes() throws Exception {
        activity = AppHost.start();
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        int track = addRemoteTrack("track.mp3");
        String uri = uri(track);

        // Any data source reports a 1000 ms track with no preparation delay, so the player can
        // take the downloaded file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService player = AppHost.service(AudioService.class);
        select(12, track); // download
        AppHost.settle();
        assertFalse(player.isPlaying());
        File file = new File(cache.getItemPath(uri));
        // The cached file takes the URL's last path segment as its name inside the cache
        // directory.
        assertEquals(cache.getCacheDirectory() + "/track.mp3", file.getPath());
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", acceptSeen);
        assertTrue(cache.isDownloaded(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItemStatus(uri));
        assertEquals(uri, lastBroadcast("com.Caldarel.Tablawi.AudioCache.broadcast.DOWNLOADED")
                .getStringExtra("com.Caldarel.Tablawi.extra.FROM_URI"));

        // Action 11 on a track already downloaded sends ALREADY_IN_CACHE with autoplay set instead
        // of fetching again, and playback starts on that uri.
        select(11, track); // download and play: already there
        AppHost.settle();
        Intent inCache = lastBroadcast("com.Caldarel.Tablawi.AudioCache.broadcast.ALREADY_IN_CACHE");
        assertNotNull(inCache);
        assertTrue(inCache.getBooleanExtra("com.Caldarel.Tablawi.extra.AUTOPLAY", false));
        assertTrue(player.isPlaying());
        assertEquals(uri, player.getCurrentItem().uri);
        // Once the cached copy has gone to the player, the item's status has moved from DOWNLOADED
        // to READY.
        assertEquals(CacheItem.Status.READY, cache.getItemStatus(uri));

        // Progress 4000 is set directly so action 18 has a value to reset to 0.
        cache.setItemProgress(uri, 4000);
        select(18, track); // reset progress
        assertEquals(0, cache.getItem(uri).progress);

        // Action 19 removes the file and clears the downloaded flag while the status stays READY.
        select(19, track); // delete
        AppHost.settle();
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(uri));
        assertEquals(CacheItem.Status.READY, cache.getItemStatus(uri));
        assertNotNull(lastBroadcast("com.Caldarel.Tablawi.AudioCache.broadcast.DELETED"));
    }

    @Test
    public void cancelStopsARunningDownloadAndAnHtmlAnswerIsRefused() throws Exception {
        activity = AppHost.start();
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        Application app = RuntimeEnvironment.getApplication();
        int slow = addRemoteTrack("slow.mp3");
        String uri = uri(slow);

        // FileDownloader is taken from AppHost so that the later settle works on this same
        // instance.
        select(12, slow);
        // The download is run by hand: settling would wait for it to end.
        FileDownloader downloader = AppHost.service(FileDownloader.class);
        // The worker looper runs on its own thread, so the download starts there and the test
        // waits until the server has sent the first half.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        // Idling the main looper lets status updates posted there land before the DOWNLOADING
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getItemStatus(uri));
        select(13, slow); // cancel
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.Caldarel.Tablawi.FileDownloader.action.CANCEL", cancel.getAction());
        // The cancel is handed in while the download is still held, and only afterwards is the
        // second half released.
        downloader.onStartCommand(cancel, 0, 2);
        slowRelease.countDown();
        // Idling the worker looper lets the download and the cancel finish there before settle
        // runs what they started.
        Looper worker = ReflectionHelpers.getField(downloader, "mServiceLooper");
        shadowOf(worker).idle();
        AppHost.settle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItemStatus(uri));
        assertFalse(cache.isDownloaded(uri));
        String path = cache.getItemPath(uri);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());

        // page.html is answered 200 as text/html, so the download is refused on its content type;
        // the FileDownloader error names that type and the cache service passes the same message
        // on with the track's uri.
        int html = addRemoteTrack("page.html");
        select(12, html);
        AppHost.settle();
        assertEquals(CacheItem.Status.ERROR, cache.getItemStatus(uri(html)));
        assertFalse(new File(cache.getItemPath(uri(html))).exists());
        String message = lastBroadcast("com.Caldarel.Tablawi.FileDownloader.broadcast.ERROR")
                .getStringExtra("com.Caldarel.Tablawi.extra.ERROR_MESSAGE");
        assertTrue(message, message.contains("text/html"));
        Intent error = lastBroadcast("com.Caldarel.Tablawi.AudioCache.broadcast.ERROR");
        assertEquals(message, error.getStringExtra("com.Caldarel.Tablawi.extra.ERROR_MESSAGE"));
        assertEquals(uri(html), error.getStringExtra("com.Caldarel.Tablawi.extra.FILE"));

        // missing.mp3 gets a 404 and ends in ERROR with no file written.
        int missing = addRemoteTrack("missing.mp3");
        select(12, missing);
        AppHost.settle();
        assertEquals(CacheItem.Status.ERROR, cache.getItemStatus(uri(missing)));
        assertFalse(new File(cache.getItemPath(uri(missing))).exists());
    }

    @Test
    public void parcelledMapKeepsItsItemsAndADamagedCacheFileIsAnError() throws Exception {
        // On a device the map reaches the saver, and comes back from the loader, in a parcel.
        AudioCacheMap map = new AudioCacheMap();
        // One item with a path, the downloaded flag and a status at progress 77, so every field
        // can be checked after the round trip.
        map.setItemPath("http://host/a.mp3", "/cache/a.mp3");
        map.setItemDownloaded("http://host/a.mp3", true);
        map.setItemStatusAt("http://host/a.mp3", 77, CacheItem.Status.PAUSED);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinding to 0 is needed before CREATOR can read back what writeToParcel wrote.
        parcel.setDataPosition(0);
        CacheItem item = AudioCacheMap.CREATOR.createFromParcel(parcel).getItem("http://host/a.mp3");
        assertEquals("/cache/a.mp3", item.path);
        assertTrue(item.downloaded);
        assertEquals(77, item.progress);
        assertEquals(CacheItem.Status.PAUSED, item.status);

        // A cache file cut short: one item announced, none there.
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Audio231177_cache.dat", 0)) {
            // Written before AppHost.start, under the file name the start's load reads.
            out.write(new byte[] {0, 0, 0, 1});
        }
        activity = AppHost.start();
        // After the failed load loadedFileName is empty, and the loader has broadcast its ERROR.
        assertEquals("", AppHost.service(AudioCacheService.class).loadedFileName);
        assertNotNull(lastBroadcast("com.Caldarel.Tablawi.AudioCacheLoader.broadcast.ERROR"));
    }

    @Test
    public void cacheIsSavedLoadedWhenTheScreenBindsAndSyncedWithTheFiles() throws Exception {
        activity = AppHost.start();
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        // No cache file yet: it loads as empty and becomes the file the service saves to.
        assertEquals("Audio231177_cache.dat", cache.loadedFileName);
        int track = addRemoteTrack("kept.mp3");
        String uri = uri(track);
        select(12, track);
        AppHost.settle();
        cache.setItemProgress(uri, 1234);
        Application app = RuntimeEnvironment.getApplication();
        // Earlier broadcasts are cleared, so the SAVED and LOADED checks below can only match this
        // save and load.
        shadowOf(app).clearBroadcastIntents();
        // Both intents go straight into onStartCommand; the work they start is left to the settle
        // below.
        cache.onStartCommand(new Intent("com.Caldarel.Tablawi.AudioCache.action.SAVE_CACHE", null, app,
                AudioCacheService.class).putExtra("com.Caldarel.Tablawi.extra.FILENAME", "Audio231177_cache.dat"), 0, 1);
        // A load asked for during the save waits until the save ends.
        cache.onStartCommand(new Intent("com.Caldarel.Tablawi.AudioCache.action.LOAD_CACHE")
                .putExtra("com.Caldarel.Tablawi.extra.FILENAME", "Audio231177_cache.dat"), 0, 2);
        // pendingFileName holds the waiting load's file name until the save ends.
        assertEquals("Audio231177_cache.dat", cache.pendingFileName);
        AppHost.settle();
        assertNotNull(lastBroadcast("com.Caldarel.Tablawi.AudioCache.broadcast.SAVED"));
        assertNotNull(lastBroadcast("com.Caldarel.Tablawi.AudioCache.broadcast.LOADED"));
        assertEquals(1234, cache.getItem(uri).progress);

        // The file goes behind the app's back; the screen's next start unmarks it.
        String path = cache.getItemPath(uri);
        assertTrue(new File(path).delete());
        // pause, stop, restart, start and resume take the same activity through onRestart and
        // onStart without recreating it.
        AppHost.controller().pause().stop().restart().start().resume();
        AppHost.settle();
        assertFalse(cache.isDownloaded(uri));

        // A new cache service loads the saved items when the screen binds it.
        activity = AppHost.start();
        AudioCacheService loaded = AppHost.service(AudioCacheService.class);
        assertTrue(loaded != cache);
        CacheItem item = loaded.getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(path, item.path);
        assertEquals(1234, item.progress);
    }
}
