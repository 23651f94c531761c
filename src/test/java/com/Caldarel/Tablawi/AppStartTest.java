/*
 * Starts the app through AppHost the way a launcher does and checks the first screen it opens: the
 * application class, the toolbar title, the music controls' background colour, and the track list
 * with its three shipped rows and the first row's title.
 */
package com.Caldarel.Tablawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, as a phone's launcher makes it: the README's start command runs this test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensThePlaylistScreenWithTheShippedTracks() {
        Audio231177 activity = AppHost.start();

        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals("Audio", toolbar.getTitle().toString());
        // the music controls take the toolbar's colours
        ColorDrawable controls = (ColorDrawable) activity.findViewById(R.id.music_controls).getBackground();
        // Resources.getColor(int) is the theme-less form; the controls' ColorDrawable must carry
        // exactly that value of the primary colour.
        assertEquals(activity.getResources().getColor(R.color.primary), controls.getColor());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        // The list is not laid out on its own here, so it is measured and laid out by hand at
        // 480x800; without this getChildAt(0) would have no row to return.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        TextView firstTitle = (TextView) list.getChildAt(0).findViewById(android.R.id.text1);
        assertEquals("Low tone", firstTitle.getText().toString());
        // Prints a one-line summary, so a run of the start command shows what the screen came up
        // with.
        System.out.println("First screen: " + toolbar.getTitle() + ", tracks: " + list.getAdapter().getItemCount());
    }
}
