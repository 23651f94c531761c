/*
 * Picks the share item on the running screen and reads the text of the ACTION_SEND intent it
 * starts. It first runs with the service not yet prepared, so the playlist's current track decides
 * the text. It then starts playback so the playing track decides it.
 */
package com.Caldarel.Tablawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The share item sends a "listening to" text: the playing track's, else the playlist's current
 * track's, else the app's name.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private static String share(Audio231177 activity) {
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        // The share intent is started directly, so it is the next started activity and has
        // text/plain type.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsTheTrackListenedTo() {
        Audio231177 activity = AppHost.start();
        assertFalse(AppHost.service(AudioService.class).isPrepared());
        // The screen's playlist is a private field read by reflection, so its current index can be
        // changed in place.
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        playlist.setCurrentIndex(1);
        assertEquals("Listening to Middle tone", share(activity));
        // With no current track, the text falls back to the app's name.
        playlist.setCurrentIndex(-1);
        assertEquals("Listening to Tablawi", share(activity));

        // The phone's player takes any track; play starts the first one
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity.findViewById(R.id.play).performClick();
        AppHost.settle();
        assertTrue(AppHost.service(AudioService.class).isPrepared());
        playlist.setCurrentIndex(2);
        // Once the service is prepared, the playing track, the first or low tone, is shared even
        // though the playlist's index now points at 2.
        assertEquals("Listening to Low tone", share(activity));
    }
}
