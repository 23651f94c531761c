/*
 * Exercises Playlist alone: stepping with next and previous under each repeat and shuffle mode,
 * the shuffle permutation and the static consistency check, identity matching, and the Builder's
 * handling of mismatched or cancelled input. tracks() builds n audio tracks whose file, title and
 * description are all "t" plus the index.
 */
package com.Caldarel.Tablawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Playlist's play order, repeat handling, identity and Builder rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist tracks(int n) {
        String[] s = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            s[i] = "t" + i;
            types[i] = "AUDIO";
        }
        // With n of 0 the arrays are empty, which gives an empty playlist for the edge cases.
        return new Playlist.Builder("id", "title").addTracks(s, s, s, types).build();
    }

    // advances and returns "result:index"
    private static String next(Playlist p, Playlist.AdvanceSource source) {
        // Shows next's result together with the index it leaves, such as "false:2" when the end is
        // reached.
        return p.next(source) + ":" + p.getCurrentIndex();
    }

    @Test
    public void nextAndPreviousFollowTheOrderAndRepeatMode() {
        Playlist.AdvanceSource manual = Playlist.AdvanceSource.MANUAL;
        Playlist.AdvanceSource auto = Playlist.AdvanceSource.AUTOMATIC;
        Playlist p = tracks(3);
        // A new list has no current track, so the first next selects index 0.
        assertEquals("true:0", next(p, manual));
        assertEquals("true:1", next(p, auto));
        assertEquals("true:2", next(p, manual));
        // Only an automatic advance stops at the end; the manual next that follows wraps to 0.
        assertEquals("false:2", next(p, auto));  // repeat OFF stops after the last
        assertEquals("true:0", next(p, manual));
        // Previous from 0 wraps to the last track, 2.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the current track on an automatic advance, but a manual next still
        // moves on and wraps from 2 to 0.
        assertEquals("true:2", next(p, auto));
        assertEquals("true:0", next(p, manual));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertEquals("true:0", next(p, auto));

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.OFF;
        // In shuffle mode the steps follow this order, 2, 0, 1, instead of the index order.
        // Starting at 2, automatic steps go to 0, then 1, then stop.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        p.setCurrentIndex(2);
        assertEquals("true:0", next(p, auto));
        assertEquals("true:1", next(p, auto));
        assertEquals("false:1", next(p, auto));
        p.previous();
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        // From 2, the first entry of the order, previous wraps to the last entry, 1.
        p.previous();
        assertEquals(1, p.getCurrentIndex());

        // items replaced: the order is renewed to cover them
        p.items.add(p.items.get(0));
        // The list now has 4 items while the order covers 3, so next rebuilds the order.
        p.next(manual);
        assertEquals(4, p.shuffleOrder.size());

        Playlist empty = tracks(0);
        // An empty list cannot advance and keeps its index at -1.
        assertEquals("false:-1", next(empty, manual));
        assertFalse(empty.previous());
    }

    @Test
    public void shuffleMakesAPermutationAndConsistencyChecksIt() {
        Playlist p = tracks(5);
        p.shuffle();
        List<Integer> sorted = new ArrayList<>(p.shuffleOrder);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), sorted);
        Audio231177_PlaylistManager.setCurrentPlaylist(p);
        // checkConsistency reads the manager's current playlist, which is why p is installed first
        // and cleared at the end.
        assertTrue(Playlist.checkConsistency());
        // Copying entry 1 over entry 0 leaves a duplicate and a missing index, so the order is no
        // longer a permutation.
        p.shuffleOrder.set(0, p.shuffleOrder.get(1));
        assertFalse(Playlist.checkConsistency());
        Audio231177_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void matchesComparesIdentityNotItems() {
        Playlist a = tracks(2);
        Playlist b = tracks(3);
        // Lists with the same id and title match although one has 2 tracks and the other 3.
        assertTrue(a.matches(b));
        b.ownerClassName = "Other";
        assertFalse(a.matches(b));
        assertFalse(a.matches(null));
    }

    @Test
    public void builderNeedsMatchingArraysAndStopsWhenCancelled() {
        String[] one = {"AUDIO"};
        Playlist.Builder b = new Playlist.Builder("id", "title");
        // The descriptions array has length 0 while the others have length 1, so no track is
        // added, yet the build still reaches COMPLETE.
        assertEquals(0, b.addTracks(one, one, new String[0], one).build().size());
        assertEquals(Playlist.Builder.BuildState.COMPLETE, b.state);

        b = new Playlist.Builder("id", "title");
        b.cancel();
        // Cancelling before adding makes the build add nothing and leave the timestamp at 0.
        Playlist p = b.addTracks(one, one, one, one).build();
        assertEquals(0, p.size());
        assertTrue(b.isCancelled());
        assertEquals(0, p.timestamp);
    }
}
