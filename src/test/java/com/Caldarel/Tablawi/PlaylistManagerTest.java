/*
 * Drives Audio231177_PlaylistManager directly through onHandleIntent and records the broadcasts
 * each intent produces as a short action and status string. The current playlist is static and is
 * cleared before each test. It is then filled from a template, a saved JSON file or the resource
 * arrays. Status is read back through the manager's helpers, and the file's presence shows whether
 * a save happened. The final tests start the real screen through AppHost and check that a first
 * start expands, a later start loads the saved file, and refresh rebuilds the list without losing
 * the playing track.
 */
package com.Caldarel.Tablawi;

import static com.Caldarel.Tablawi.Audio231177_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Audio231177_PlaylistManager's intents, their broadcasts and statuses, and the screen's starts
 * through it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "Audio231177_playlist.json";
    private Application app;
    private Audio231177_PlaylistManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static, so it must be cleared or one test's list would carry
        // into the next.
        setCurrentPlaylist(null);
        manager = Robolectric.buildIntentService(Audio231177_PlaylistManager.class).create().get();
    }

    // runs one intent on the manager; returns the broadcasts it sent
    private List<Intent> handle(Intent intent) {
        // Counting first means only broadcasts from this intent are returned, even though the
        // application keeps every earlier one.
        int before = shadowOf(app).getBroadcastIntents().size();
        manager.onHandleIntent(intent);
        // Work the manager posts to the main looper runs only when the looper is idled; without
        // this, replies could be missed.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        return new ArrayList<>(all.subList(before, all.size()));
    }

    private static String actions(List<Intent> broadcasts) {
        StringBuilder s = new StringBuilder();
        for (Intent i : broadcasts) {
            // Keeps the part of the action after its last dot and adds the status extra when there
            // is one. For example, an error broadcast carrying ERROR_EXPANDING becomes "ERROR
            // ERROR_EXPANDING".
            s.append(i.getAction().replaceAll(".*\\.", "")).append(' ')
                    .append(i.hasExtra(EXTRA_STATUS) ? i.getStringExtra(EXTRA_STATUS) + " " : "");
        }
        return s.toString().trim();
    }

    private static Intent load(long maxAge) {
        // The max age is in milliseconds; 86400000 is 24 hours, and the tests pass 0 to accept a
        // file of any age.
        return new Intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, FILE).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    private static Intent expand(boolean save) {
        return new Intent(ACTION_EXPAND).putExtra(EXTRA_FILENAME, FILE).putExtra(EXTRA_SAVE_AFTER_EXPANDING, save)
                .putExtra(EXTRA_FILES_RES_ID, R.array.Audio231177_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio231177_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio231177_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio231177_track_types);
    }

    private static void template() {
        // Expanding needs a current playlist to act as the template; this one gives the id and
        // title and holds no tracks.
        setCurrentPlaylist(new Playlist.Builder("list", "Tones").build());
    }

    @Test
    public void expandBuildsFromTheArraysAndSavesOnlyWhenAsked() {
        // Without a template there is nothing to expand, so the request fails before any save is
        // attempted.
        assertEquals("ERROR ERROR_EXPANDING", actions(handle(expand(true))));  // no template

        template();
        // With saving off, the list is built but no file is written.
        assertEquals("PLAYLIST_EXPANDED", actions(handle(expand(false))));
        assertEquals(PlaylistStatus.EXPANDED, readStatus(manager));
        assertFalse(isExpanding(manager) || isLoading(manager) || isSaving(manager));
        assertFalse(app.getFileStreamPath(FILE).exists());
        Playlist p = getCurrentPlaylist();
        assertEquals("list", p.id);
        // Three tracks come from the resource arrays; index 1's title and index 2's file are
        // checked to confirm they line up by position.
        assertEquals(3, p.size());
        assertEquals("Middle tone", p.getItem(1).title);
        assertEquals("tone_high.ogg", p.getUri(2));

        // The same expand with saving on sends the saved broadcast after the expanded one and
        // leaves the status at SAVED.
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", actions(handle(expand(true))));
        assertEquals(PlaylistStatus.SAVED, readStatus(manager));
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void saveThenLoadRebuildsEveryField() {
        Playlist.Builder b = new Playlist.Builder("list", "Tones");
        b.ownerClassName = "Owner";
        b.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The arrays are files, titles, descriptions and track types, taken by index. The second
        // track is a live stream with a non-ASCII description, so the round trip covers both types
        // and UTF-8 text.
        Playlist p = b.addTracks(new String[]{"a.ogg", "http://h/b"}, new String[]{"A", "B"},
                new String[]{"", "B é"}, new String[]{"AUDIO", "LIVE_STREAM"}).build();
        p.folder = "tones";
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.playerState = AudioService.PlaybackState.Paused;
        p.items.get(0).artist = "Someone";
        p.setCurrentIndex(1);
        setCurrentPlaylist(p);
        assertEquals("PLAYLIST_SAVED", actions(handle(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, FILE))));
        assertEquals(PlaylistStatus.SAVED, readStatus(manager));
        assertFalse(isSaving(manager));

        setCurrentPlaylist(null);
        // A file saved moments ago is well inside the 24-hour limit, so it loads and the status is
        // FRESH.
        assertEquals("PLAYLIST_LOADED", actions(handle(load(86400000L))));
        assertEquals(PlaylistStatus.FRESH, readStatus(manager));
        assertFalse(isLoading(manager));
        Playlist q = getCurrentPlaylist();
        assertTrue(q.matches(p));
        assertEquals(p.items, q.items);
        assertEquals(p.shuffleOrder, q.shuffleOrder);
        assertEquals(p.timestamp, q.timestamp);
        assertEquals(1, q.getCurrentIndex());
        assertEquals("tones", q.folder);
        // The builder was given no description, so it stays null after the round trip.
        assertNull(q.description);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals(AudioService.PlaybackState.Paused, q.playerState);

        setCurrentPlaylist(null);
        // With no current playlist there is nothing to save, which is reported as ERROR_SAVING.
        assertEquals("ERROR ERROR_SAVING", actions(handle(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, FILE))));
    }

    @Test
    public void loadReportsMissingStaleAndCorruptFilesAsNotLoaded() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", actions(handle(load(86400000L))));
        assertEquals(PlaylistStatus.NOT_FOUND, readStatus(manager));

        template();
        handle(expand(true));
        JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()),
                StandardCharsets.UTF_8));
        // Moves the save time back 25 hours, one hour past the 24-hour limit used by the next
        // load.
        json.put("savedAt", System.currentTimeMillis() - 25 * 3600 * 1000L);
        write(json.toString());
        setCurrentPlaylist(null);
        assertEquals("PLAYLIST_NOT_LOADED STALE", actions(handle(load(86400000L))));
        // A stale file is rejected and leaves the current playlist null.
        assertNull(getCurrentPlaylist());
        assertEquals("PLAYLIST_LOADED", actions(handle(load(0))));  // any age

        setCurrentPlaylist(null);
        // The first content is not valid JSON, and the second is valid JSON holding only a save
        // time. Each must fail as ERROR_LOADING and leave no playlist behind.
        for (String content : new String[]{"{oops", "{\"savedAt\": 1}"}) {
            write(content);
            assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", actions(handle(load(0))));
            assertFalse(isLoading(manager));
            assertNull(getCurrentPlaylist());
        }
    }

    private void write(String content) throws Exception {
        // Mode 0 overwrites the file, so each call replaces what was written before.
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void cancelStopsLaterLoadsAndExpansions() {
        template();
        // The cancel goes through onStartCommand, not the handler, and it affects the intents
        // handled after it.
        manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
        assertEquals("ERROR CANCELLED_EXPANDING", actions(handle(expand(true))));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(manager));
        // The cancelled expansion leaves the template in place: same id and still no tracks.
        assertEquals("list", getCurrentPlaylist().id);
        assertEquals(0, getCurrentPlaylist().size());
        // The cancel still applies to a later load of a different kind.
        assertEquals("ERROR CANCELLED_LOADING", actions(handle(load(0))));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(manager));
    }

    @Test
    public void expandingCountsAsLoadingAndSaving() {
        // Writing STATUS as EXPANDING into this preferences file makes all three predicates true,
        // so an expansion counts as loading and saving.
        app.getSharedPreferences("com.example.audioapp.Audio231177.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        assertTrue(isExpanding(manager) && isLoading(manager) && isSaving(manager));
    }

    @Test
    public void firstStartExpandsAndTheNextLoadsTheSavedFile() {
        Audio231177 first = AppHost.start();
        assertEquals(3, ((RecyclerView) first.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(app.getFileStreamPath(FILE).exists());
        // The build timestamp is kept to show later that the second start reused this list instead
        // of rebuilding it.
        long built = getCurrentPlaylist().timestamp;
        AppHost.controller().pause().stop().destroy();
        AppHost.settle();

        shadowOf(app).clearBroadcastIntents();
        Audio231177 second = AppHost.start();
        String sent = actions(shadowOf(app).getBroadcastIntents());
        // The sent actions are the assertion message, so a failure shows what was actually
        // broadcast.
        assertTrue(sent, sent.contains("PLAYLIST_LOADED") && !sent.contains("EXPANDED"));
        assertEquals(3, ((RecyclerView) second.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(built, getCurrentPlaylist().timestamp);
    }

    @Test
    public void refreshExpandsAgainWithProgressOnItsItem() {
        Audio231177 activity = AppHost.start();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(app).clearBroadcastIntents();
        assertTrue(activity.onOptionsItemSelected(refresh));
        // While the refresh runs, its menu item shows a ProgressBar, and the item's action view is
        // cleared once the refresh ends.
        assertTrue(refresh.getActionView() instanceof ProgressBar);

        AppHost.settle();
        assertNull(refresh.getActionView());
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", actions(shadowOf(app).getBroadcastIntents()));
        assertEquals(PlaylistStatus.SAVED, readStatus(activity));
    }

    @Test
    public void refreshKeepsThePlayingTrackWhereTheNewListHasIt() {
        // Every source is reported as 150 seconds long, so the player can prepare any track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150000, 0));
        Audio231177 activity = AppHost.start();
        // Rotating by one gives high, low, middle, so clicking index 2 plays the middle tone.
        Collections.rotate(getCurrentPlaylist().items, 1);  // high, low, middle
        activity.onTrackClick(2);
        AppHost.settle();
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        AppHost.settle();

        Playlist refreshed = AppHost.service(AudioService.class).getPlaylist();
        // The refreshed list is back to low, middle, high, so the middle tone being kept means the
        // index moves to 1.
        assertEquals(1, refreshed.getCurrentIndex());  // low, middle, high
        activity.findViewById(R.id.next).performClick();
        AppHost.settle();
        // Next from index 1 of the new order reaches the high tone, which shows the order and
        // index were both updated.
        assertEquals("High tone", AppHost.service(AudioService.class).getNowPlayingText());
    }
}
