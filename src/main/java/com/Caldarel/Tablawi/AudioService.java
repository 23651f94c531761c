package com.Caldarel.Tablawi;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Bound and started service that plays the tracks of a playlist with Android's MediaPlayer: asset
 * items from the app's assets, remote items from their URL. It answers the play, pause, stop,
 * previous and next actions, moves on by the repeat mode and play order at the end of a track,
 * and reports its state, the now-playing text, seeks and errors as broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    public enum PlaybackState {Playing, Paused, Stopped, Preparing}

    public static final String ACTION_START = "com.example.player.audio.action.START";
    public static final String ACTION_PLAY = "com.example.player.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.example.player.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.example.player.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.example.player.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.example.player.audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = "com.example.player.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.example.player.extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = "com.example.player.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.example.player.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.example.player.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.example.player.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.example.player.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.example.player.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.example.player.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.example.player.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.example.player.broadcast.ERROR";

    /**
     * Where the next prepared track starts, in milliseconds. It is used once and then reset to 0.
     */
    public int startPosition = 0;

    MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared = false;
    private boolean autoStart = false;
    private int playerType = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
                        (playlist != null) ? playlist.getCurrentIndex() : -1);
                play(index);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                if ((playlist != null) && playlist.previous()) {
                    startTrack(playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if ((playlist != null) && playlist.next(Playlist.AdvanceSource.MANUAL)) {
                    startTrack(playlist.getCurrentIndex());
                }
            }
            // ACTION_START only creates the service.
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        super.onDestroy();
    }

    /**
     * Plays the track at index, or the first of the play order when index names no track. When
     * that track is already loaded, a paused one resumes and a playing or preparing one carries on.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(-1);
            if (!playlist.next(Playlist.AdvanceSource.MANUAL)) {
                return;
            }
            index = playlist.getCurrentIndex();
        }
        if ((state != PlaybackState.Stopped) && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            startTrack(index);
        }
    }

    /**
     * Loads the track at index from the start (or startPosition) and plays it once prepared.
     */
    private void startTrack(int index) {
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        prepared = false;
        try {
            if (currentItem.isRemote()) {
                player.setDataSource(currentItem.uri);
            } else {
                String folder = playlist.folder;
                String path = ((folder != null) && (folder.length() > 0))
                        ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            }
            player.prepareAsync();
        } catch (IOException e) {
            failed();
            return;
        }
        setState(PlaybackState.Preparing);
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (player != null) {
            player.reset();
        }
        prepared = false;
        setState(PlaybackState.Stopped);
    }

    // Stops and reports that the current item could not be played.
    private void failed() {
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, getNowPlayingText()));
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK keeps the index, ALL_TRACKS wraps, OFF stops after the last of the play order.
        if ((playlist != null) && playlist.next(Playlist.AdvanceSource.AUTOMATIC)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed();
        // Handled here, so the player does not also report completion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // The screen's receiver filter names the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands over the playlist to play from. The track being played carries on; with auto start the
     * playlist's current track starts playing.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if ((playlist != null) && autoStart) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The playing position in milliseconds, -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * The track's length in milliseconds, -1 when no track is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True when the current item is played from its URL.
     */
    public boolean isStreaming() {
        return (currentItem != null) && currentItem.isRemote();
    }

    /**
     * Seeks the prepared track; with none prepared, the next one starts there.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        } else {
            startPosition = position;
        }
    }

    /**
     * The current item's title, or its uri when it has no title; "" with no current item.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        String title = currentItem.title;
        return ((title != null) && (title.length() > 0)) ? title : currentItem.uri;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
