/*
 * Drives playback through the activity's views and menus and checks AudioService's state and the
 * on-screen controls, with every ShadowMediaPlayer data source reporting a 150000 ms track. setUp
 * starts the app before each test; the helpers lay out the list to reach a row, click a view or
 * menu item and then settle, advance the main looper's clock for timed updates, and start the play
 * action with a track index. restart destroys the activity and starts the app again, to check
 * which settings are kept.
 */
package com.Caldarel.Tablawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

/**
 * Playback from the screen: the track list, the music controls and the options menu driving
 * AudioService, whose MediaPlayer is Robolectric's ShadowMediaPlayer with 2:30 tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private Audio231177 activity;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // 150000 ms is 2:30; the 0 is the preparation delay, so preparing ends at once.
                return new ShadowMediaPlayer.MediaInfo(150000, 0);
            }
        });
        activity = AppHost.start();
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowItsTimeAndSeeks() {
        // Row 1 is the second shipped track; the click starts it and settle delivers the service
        // work it caused.
        row(1).performClick();
        AppHost.settle();

        AudioService service = service();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Middle tone", text(R.id.track_title));
        assertEquals("2:30", text(R.id.time_total));
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(150000, bar.getMax());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());

        // 5500 ms of clock carries the position past 5 s; the seek bar counts milliseconds, hence
        // the division by 1000.
        idle(5500);
        assertEquals("0:05", text(R.id.time_current));
        assertEquals(5, bar.getProgress() / 1000);

        // Calling the listener with fromUser true acts as a drag to 60000 ms, which the screen
        // passes on as a seek.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        AppHost.settle();
        assertEquals(60000, service.getCurrentPosition());
        assertEquals("1:00", text(R.id.time_current));
    }

    @Test
    public void timesFromAnHourOnShowTheHours() {
        // Just under an hour stays as minutes and seconds; 3723000 ms is 1 h 2 min 3 s and gains
        // an hours field.
        assertEquals("59:59", TimeFormat.formatMillis(3599999));
        assertEquals("1:02:03", TimeFormat.formatMillis(3723000));
    }

    @Test
    public void longPressOpensTheRowMenuWhoseChoiceReachesTheScreen() {
        assertTrue(row(1).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Middle tone", shadowOf(menu).getTitle().toString());
        assertEquals("Track info", shadowOf(menu).getAdapter().getItem(0).toString());

        shadowOf(menu).clickOnItem(0);
        AppHost.settle();
        // The latest dialog changes only when another one is shown, so the choice has opened a new
        // dialog.
        assertNotSame(menu, ShadowDialog.getLatestDialog());
    }

    @Test
    public void pauseBlinksPlayResumesNextPreviousStepAndMenuStopStops() {
        row(0).performClick();
        AppHost.settle();
        // 2000 ms of playback gives the resume check a position that must be kept.
        idle(2000);
        AudioService service = service();

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // While paused the current time blinks: hidden after 500 ms, shown again after another
        // 500.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Resuming keeps the position reached before the pause rather than starting the track
        // over.
        assertTrue(service.getCurrentPosition() >= 2000);

        click(R.id.next);
        assertEquals("Middle tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low tone", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // A stopped service reports -1 as its position, and the title is cleared.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleButtonAndMenuSetTheModeTheServicePlaysInItsOrderAndItIsKept() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        Playlist playlist = service().getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        // The order is set by hand so that next is predictable: from index 1 it goes to index 0,
        // Low tone.
        playlist.shuffleOrder = Arrays.asList(1, 0, 2);
        row(1).performClick();
        AppHost.settle();
        click(R.id.next);
        assertEquals("Low tone", service().getNowPlayingText());

        restart();
        assertTrue(checked(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertTrue(checked(R.id.shuffle_mode_off));
    }

    @Test
    public void repeatButtonCyclesMenuSetsItAndItIsKept() {
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());

        menu(R.id.repeat_mode_single);
        restart();
        assertTrue(checked(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());

        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        // With a track playing, the menu scrolls a list one row high to that track's row.
        row(2).performClick();
        AppHost.settle();
        int toasts = ShadowToast.shownToastCount();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // A list 1 pixel high shows one row at a time, so its first visible position tells which
        // row it was scrolled to.
        list.setLayoutParams(new LinearLayout.LayoutParams(480, 1));
        // Idling lets the new layout params take effect before the first check.
        idle(100);
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        menu(R.id.goto_current_track);
        assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        // No toast this time: the no-track message appears only when nothing plays.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void finishedTrackMovesOnByTheRepeatMode() {
        AudioService service = service();
        row(2).performClick();
        AppHost.settle();
        // 150500 ms runs past the 150000 ms end of the last track; with repeat off playback stops
        // and stays at index 2.
        idle(150500);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        menu(R.id.repeat_mode_single);
        click(R.id.play);
        idle(150500);
        // With repeat one the same track starts over, so the position is back near its start.
        assertEquals("High tone", service.getNowPlayingText());
        assertTrue(service.getCurrentPosition() < 1000);

        menu(R.id.repeat_mode_all);
        // With repeat all, the end of the last track wraps round to the first, Low tone.
        idle(150000);
        assertEquals("Low tone", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void remoteItemStreamsFromItsUrlAndAnAssetIsOpenedInThePlaylistFolder() {
        Playlist playlist = new Playlist.Builder("other", "Other").build();
        playlist.folder = "music";
        // The first uri is a URL, streamed as given; the second is a bare asset name, looked up in
        // the playlist's folder.
        playlist.items = Arrays.asList(item("http://localhost/radio.mp3", "Radio"), item("tone_low.ogg", "Low"));
        AudioService service = service();
        service.setPlaylist(playlist);

        play(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource("http://localhost/radio.mp3"), shadowOf(service.player).getDataSource());

        play(1);
        // Opening the asset fails here, so the service stops and broadcasts an error that names
        // the item's title.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        Intent error = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.example.player.broadcast.ERROR".equals(intent.getAction())) {
                error = intent;
            }
        }
        assertEquals("Unable to play Low", error.getStringExtra("com.example.player.extra.ERROR_MESSAGE"));
    }

    private AudioService service() {
        return AppHost.service(AudioService.class);
    }

    /**
     * The list is laid out by hand at 480x800 on each call, so that its child rows exist to be
     * returned.
     */
    private View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        AppHost.settle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        AppHost.settle();
    }

    /**
     * idleFor moves the main looper's clock forward and runs the timed callbacks that fall due;
     * settle then delivers any services they started.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppHost.settle();
    }

    private void play(int index) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(service().getPlayAction(), null, app, AudioService.class);
        app.startService(intent.putExtra("com.example.player.extra.TRACK_INDEX", index));
        AppHost.settle();
    }

    /**
     * AppHost.start clears its service map, so the checks after a restart see newly created
     * services.
     */
    private void restart() {
        AppHost.controller().pause().stop().destroy();
        activity = AppHost.start();
    }

    private boolean checked(int id) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // onPrepareOptionsMenu runs first so the check marks match the current modes before they
        // are read.
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    private int repeatIcon() {
        ImageView view = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // getCreatedFromResId gives the resource the drawable was made from, telling which repeat
        // icon is shown.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static AudioItem item(String uri, String title) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = title;
        builder.description = "";
        builder.mediaType = AudioItem.MediaType.AUDIO;
        return builder.build();
    }
}
