/*
 * Runs one audio playlist screen: a list of tracks, a control bar with play, pause, previous,
 * next, shuffle, repeat and a seek bar, and a per-track context menu. The activity builds its
 * Playlist straight from four resource arrays, or for an expandable playlist asks
 * Audio231177_PlaylistManager to load or expand it and takes the result from that service's
 * broadcasts. Playback runs in a bound AudioService and downloads in a bound AudioCacheService;
 * onStart binds both and registers four receivers, and onStop saves, unbinds and unregisters them.
 * Shuffle and repeat modes are stored in shared preferences, so menus, icons and new playlists
 * read them back. CacheSyncTask runs in the background after each cache connection to bring stored
 * cache states in line with storage and the player.
 */
package com.Caldarel.Tablawi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Receives clicks from the control bar through onClick, row taps through onTrackClick, and context
 * menu creation for rows through onCreateTrackContextMenu. Item ids and group ids set there come
 * back through onContextItemSelected.
 */
public class Audio231177 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean autoplayEnabled = true;
    /**
     * Shared by every instance; isParentReachable hands it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set only when onToolbarSwatchReady gets a real background color, and then used as the
     * control bar's background.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists yet, so it
     * survives recreation through the "StatusText" key and can be compared with the no_track
     * placeholder.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the return value of bindService from onStart, and is set again on connection, so a
     * failed bind leaves it false and onStop skips the unbind.
     */
    private boolean cacheServiceBound = false;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created anew on each cache connection and cancelled in onStop, so at most one sync from this
     * activity runs at a time.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The track info dialog's content; onSaveInstanceState writes these and onCreate reads them
     * back, so a dialog shown across a rotation keeps its text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while info for this item is being fetched; saved as a parcelable so a recreated
     * activity can tell that a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The loader that fetches track info; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares live stream URIs with this value; it is volatile so a write from another
     * thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or audio service connection starts track 0 and
     * clears it again; onCreate sets it to false.
     */
    private boolean needsPlaybackSync;
    /**
     * Set when a configuration-change instance is retained and cleared in each onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog is dismissed with OK or cancelled;
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheStore pendingCacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it from SourceResolver, and the share actions use
     * its name when a track gives no text.
     */
    int defaultSourceId = -1;
    /**
     * The request code (1 ringtone, 2 notification sound, 3 alarm sound) and track index of a
     * permission flow in progress; -1 means none. They carry the choice across the permission
     * dialogs, the system settings screen and onRequestPermissionsResult.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * rather than queueing behind it.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors with a color taken from the toolbar theme or from the toolbar
     * swatch.
     */
    private int controlColor = -536870913;
    private int inactiveControlColor = -536870913;
    /**
     * audioServiceBinding is set before each bindService call so onStart does not bind twice while
     * the first connection is still pending; onStop clears both flags after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * These four context menu entries, and the share action for showShareAction, appear only when
     * their flag is true; all start false.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean showShareAction = false;
    /**
     * Flipped by each blinker run, so consecutive runs alternate between showing and hiding the
     * current time.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * even when posted from a loader callback.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * On connection the binder is cast to ServiceBinder and the service is taken from its
     * reference; nothing here waits for this, so every use of audioService elsewhere first checks
     * for null.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;

            // Refresh the seek bar and labels now that the service's position and duration can be
            // read.
            updateProgressControls();

            // A service that was paused before this activity bound shows the blinking time right
            // away.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist or an empty one gets this activity's playlist
                    // without starting playback.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                    } else {
                        // When the service already holds a matching playlist, the activity adopts
                        // the service's instance, so the current index and player state seen by
                        // the list are the ones the service changes; the adapter is pointed at the
                        // same instance.
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // A playback start that waited for the service runs now and is cleared so it
                    // happens once.
                    if (needsPlaybackSync) {
                        playTrack(0);
                        needsPlaybackSync = false;
                    }
                }
            }
            // Icons come from the stored preferences, not from either playlist, so they stay
            // correct whichever instance was kept above.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag changes; audioService still refers to the last instance.
            audioServiceBound = false;
        }
    };

    /**
     * On connection the cache service is told which cache file this screen uses, and a
     * CacheSyncTask is started to reconcile that cache with storage.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            if ("Audio231177_cache.dat".length() > 0) {
                // With no file loaded yet the cache file is loaded directly. If another screen's
                // file is loaded, this file's name goes into pendingFileName and the loaded file
                // is saved first. If this file is already loaded, pendingFileName is emptied.
                if ((cacheService.loadedFileName == null) || (cacheService.loadedFileName.length() == 0)) {
                    cacheService.loadCache("Audio231177_cache.dat");
                } else if (!"Audio231177_cache.dat".equals(cacheService.loadedFileName)) {
                    cacheService.pendingFileName = "Audio231177_cache.dat";
                    cacheService.saveCache(cacheService.loadedFileName);
                } else {
                    cacheService.pendingFileName = "";
                }
            }
            // The activity reference is set before execute because doInBackground reads the
            // playlist and both services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio231177.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // A null view means the controls were not inflated or onStop dropped the reference,
            // and then the run does nothing.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Reads the service position every second while playing. It reposts itself only while
     * isPlaying is true, so the updates stop by themselves on pause or stop;
     * updateProgressControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position is known, and the label then
                    // reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio231177.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share and status line. For example, title "Song", artist "A" and year "1999" give
     * "Song (A, 1999)". A remote item has " " and its URI appended, and with no title the URI
     * alone is used. The result is wrapped in the listening_to string, or empty when the item has
     * neither title nor URI.
     */
    private String formatTrackText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if ((text != null) && (text.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // With only a year the result is "Song (1999)"; with none of the three the title
                // stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the request so later callbacks can finish it. If storage writing is already granted
     * the chosen sound is set at once and the pending values are cleared. Otherwise the permission
     * is requested, after an explanation dialog when the platform says one should be shown, and
     * onRequestPermissionsResult completes the work.
     */
    private void ensureStoragePermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // OK in the explanation dialog requests the permission; Cancel, any other button or
            // cancelling the dialog drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code becomes the request code, so
                                        // onRequestPermissionsResult's switch picks the same sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audio231177.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does
            // nothing but still clears the pending values.
            switch (requestCode) {
                case 1:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingRequestIndex = -1;
        }
    }

    /**
     * Starts a LOAD for the saved playlist file with the given maximum age; the outcome comes back
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second makes
     * PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.example.player.Audio231177.PlaylistManager.action.LOAD", null, this,
                Audio231177_PlaylistManager.class);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio231177_playlist.json");
        intent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Turns an item and its stream status into the info dialog's fields. Info counts as empty when
     * null or the same object that ShoutcastInfo.empty() returns; then only the item's title and
     * description are used and the stream section is emptied.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            // Title "Radio" with song "Tune" gives "Radio", a blank line and "Tune", using the
            // platform's line separator.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, each from a formatted string resource.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // These three are always emptied, so onPrepareDialog hides the artist, album and year
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a loader has results. The task and pending item are cleared first, so a later
     * onSaveInstanceState no longer records a fetch in progress.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        // The dialog work is posted to the main-thread handler, so it runs on the UI thread
        // whatever thread called this method.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog 3 is removed, not just dismissed, so the next info
                    // request builds a fresh one; then the fields are filled, scrolling starts at
                    // the top and dialog 2 is shown.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Empties the info fields, so that no section of an earlier track shows.
     */
    void clearTrackInfo() {
        trackInfoTitle = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
    }

    /**
     * onPrepareDialog fills dialog 2's views from the fields and hides the empty sections; the new
     * info starts at the top.
     */
    void fillTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops an info dialog made for an earlier track, so that showDialog(2) creates it with fresh
     * views.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * SEQUENTIAL and any other mode get the standard shuffle drawable in the dimmed color; SHUFFLE
     * keeps the current drawable and uses the full control color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on this activity's playlist and on the service's playlist, updates the icon,
     * stores the mode under PLAYLIST_MODE and shows the message if there is one.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reshuffles the activity's playlist; turning it off only changes
            // the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's playlist may be the same instance as the activity's or a separate one, so
        // both are set.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean orderCopied;
                Playlist current = this.playlist;
                // The service reuses the activity's shuffle order when its item count matches or
                // it has no items, so both lists play in the same order. For example, an order of
                // 5 entries is copied to a service list of 5 items, while a service list of 7
                // items shuffles itself instead.
                if ((current != null) && (current.shuffleOrder != null)
                        && ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0)
                        || (current.shuffleOrder.size() == servicePlaylist.items.size()))) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(current.shuffleOrder);
                    orderCopied = true;
                } else {
                    orderCopied = false;
                }
                if (!orderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // The same preferences file is read by loadShuffleMode and loadRepeatMode; commit writes
        // synchronously, so the new mode is there for the next read.
        SharedPreferences sharedPreferences = getSharedPreferences("com.example.player.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The options menu passes a null message, so only the control bar buttons produce a toast.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF and any other mode show the plain repeat drawable dimmed; ONE_TRACK shows the repeat-one
     * drawable and ALL_TRACKS the plain one, both in the full control color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode first, then the activity's playlist, then the icon; the mode is
     * stored under REPEAT_MODE for loadRepeatMode.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.example.player.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One listener handles both buttons, so it must switch on the button id it receives;
     * cancelling through back or outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playback is running and this activity's playlist is the one
     * in the service; otherwise play shows. Both buttons are looked up once and kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or for a null or empty URI; otherwise tests whether a
     * file exists at the path the cache service gives for that URI. CacheSyncTask calls it from
     * its background thread.
     */
    private boolean isItemFileExisting(String uri) {
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getItemPath(uri)).exists();
    }

    /**
     * True for any non-null string that differs from lastBadHtml, so with lastBadHtml null every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Always asks first. OK opens the system screen that grants writing system settings for the
     * package given in the URI data, with request code 50; onActivityResult then continues with
     * the storage permission. Cancel or cancelling the dialog clear the pending request.
     */
    private void ensureWriteSettingsPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.example.player"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                Playlist current = playlist;
                boolean samePlaylist;
                // The lists count as the same when they are one instance or when every listed
                // field is equal; then no index search is needed and only the player state is
                // copied.
                if (current == servicePlaylist) {
                    samePlaylist = true;
                } else if (current != null) {
                    samePlaylist = ObjectUtils.equal(servicePlaylist.id, current.id)
                            && ObjectUtils.equal(servicePlaylist.name, current.name)
                            && ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                            && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.expandMode, current.expandMode)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                            && ObjectUtils.equal(servicePlaylist.items, current.items)
                            && ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                } else {
                    samePlaylist = false;
                }
                if (!samePlaylist) {
                    // A service playlist that does not match the new one belongs elsewhere, so the
                    // method returns without handing anything to the service.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // If the new list holds the item the service is playing at the service's
                    // current index, that index is reused as is. Otherwise the playing item is
                    // looked up in the new list, first with equals() and then by URI ignoring
                    // case. If neither finds it, index ends as -1.
                    int index = servicePlaylist.getCurrentIndex();
                    findIndex:
                    {
                        // Example: the service plays the item at index 3 and the new list has it
                        // at 5. The item at 3 in the new list differs, so the equals search runs
                        // and stops at 5.
                        if ((index == -1)
                                || !AudioItem.isSameItem(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                findItem:
                                {
                                    if ((newPlaylist.items != null) && (currentItem != null)) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (currentItem.equals(newPlaylist.items.get(index))) {
                                                break findItem;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                                if (index == -1) {
                                    String uri = currentItem.uri;
                                    if ((newPlaylist.items != null) && (uri != null)) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                                break findIndex;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }
                    // An index of -1, or any index the new list rejects, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playing, paused or stopped state, so rows
                // show the same state after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist or the lists agreed; the service takes the
            // new list and restarts from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null messages are ignored; the shared toast is made once with empty text and reused
     * afterwards.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means none was supplied, and then the control color comes from the toolbar
     * theme's primary text color if the theme resolves; any other value is used as given.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.controlColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            this.controlColor = color;
        }
        // The dimmed color starts equal to the control color and becomes the toolbar theme's
        // secondary text color only when that theme resolves.
        inactiveControlColor = this.controlColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveControlColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemedContext(this, toolbarTheme), this.controlColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.controlColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start dimmed here; updateShuffleIcon and updateRepeatIcon later
        // brighten them for active modes.
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.controlColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists and that the index
     * gives an item, and shows a long toast naming the failure otherwise. Live streams cannot be
     * used, and the ringtone type is refused on a device without telephony. The work itself is
     * passed to SetRingtoneService with the item, the playlist folder and the type.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.mediaType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.player.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.player.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.player.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the total time view on first use and keeps it; nothing is shown if the layout lacks
     * it.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the track current, then checks that the adapter's playlist has an item at that index
     * and that a service exists; without both nothing more happens.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is assigned in onCreate, so this must not run before onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null)
                ? ((adapter.playlist != null) ? adapter.playlist.getItem(trackIndex) : null)
                : null;
        // The service gets the whole playlist and a play intent carrying the track index, with
        // startPosition 0 and autostart off.
        if ((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.player.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the title view makes updateProgressControls call setTrackTitle again, since
            // it does so only when the view is unset, so the new track's now-playing text appears.
            trackTitleView = null;
            // Without a bound service the same intent is used to bind, and the connection
            // refreshes the controls; with one the controls refresh now.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressControls();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private final static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Only the three RingtoneManager types are named; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private final String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * statusText is set even when no title view exists, so it is still saved in
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds the list again from the resource arrays through Audio231177_PlaylistManager rather
     * than from the saved file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.player.Audio231177.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio231177_PlaylistManager.class);
        // An empty playlist with this screen's id, stored modes and owner class is set as the
        // manager's current playlist before the intent is sent.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio231177/playlist_713232_350134_231177";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The intent carries the resource ids of the four parallel arrays, not their contents.
        Audio231177_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", R.array.Audio231177_track_files);
        intent.putExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio231177_track_titles);
        intent.putExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio231177_track_descriptions);
        intent.putExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio231177_track_types);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio231177_playlist.json");
        // The manager is asked to save once it has expanded; the spinner runs until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        intent.putExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into the existing one,
     * then scrolls to the position that saveViewState stored.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // listIndex defaults to 0, so a first visit starts at the top.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // A waiting playback start runs here once a playlist and service exist, and is cleared
            // either way.
            if (needsPlaybackSync && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so track 0 starts when the service is stopped, or when
                // it is paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                needsPlaybackSync = false;
            }
        }
    }

    /**
     * getString with a default never yields null, so valueOf returns a mode and the fallback chain
     * runs only when no preferences object is returned; the stored text must name a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.example.player.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // The fallback prefers the activity's playlist, then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as loadRepeatMode under PLAYLIST_MODE, with SEQUENTIAL as the default and last
     * fallback.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.example.player.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under listIndex, for refreshPlaylistView to scroll back
     * to, along with the playlist's player state and current index.
     */
    private void saveViewState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example on an empty list, and is stored as 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gates the transport controls, seeking and every service broadcast: they apply only when the
     * service's playlist matches this activity's.
     */
    private boolean isCurrentPlaylistActive() {
        return ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())));
    }

    /**
     * Before Android 6.0 no runtime grant exists for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Removes the pending blink and leaves the time visible, so stopping never leaves it hidden
     * halfway through a blink.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only PHONE_TYPE_NONE means no telephony; if no TelephonyManager is returned the device is
     * treated as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the refresh item present a ProgressBar replaces it as its action view; without it the
     * request is remembered in progressPending.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the normal refresh icon and drops any remembered request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Used when playback stops: the bar goes back to 0 and the label to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks the seek bar up again because onStop drops it. The bar is enabled only when
     * this activity's playlist is the service's; otherwise it is disabled and left unchanged.
     */
    private void updateProgressControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                // Before the service is prepared only the progress is zeroed; once prepared, the
                // maximum becomes the track duration in milliseconds, the labels are set and the
                // once-per-second updater starts if playing.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position or duration, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.formatMillis(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call; only drags by the user seek,
                // and only while the playlist is active, though the label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.formatMillis(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager's current playlist is set before the SAVE intent is sent, so the service saves
     * this instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.player.Audio231177.PlaylistManager.action.SAVE", null, this,
                Audio231177_PlaylistManager.class);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio231177_playlist.json");
        Audio231177_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Posts only when not already running, so repeated Paused broadcasts do not stack blink
     * runnables.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Reads the stored modes, so the icons follow the preferences rather than any one playlist.
     */
    private void updateModeIcons() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the row position and its group id selects the action;
     * onContextItemSelected reads both back. Group 6 is track info, 1 ringtone (only with
     * telephony), 2 notification sound, 3 alarm sound and 4 share.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Code 50 is the return from the write-settings screen opened by
     * ensureWriteSettingsPermission. If writing is now allowed and a request is pending, the
     * storage permission step follows; if not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestIndex != -1)) {
                    ensureStoragePermission(pendingRequestCode, pendingRequestIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the activity's playlist to the service and starts the current track, or
            // track 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.example.player.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // With this playlist active, previous and next go to the service; otherwise only
                // the list's own current index moves and the rows are redrawn, so nothing starts
                // playing.
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceSource.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index set in onCreateTrackContextMenu; an id of -1, or a group not
     * handled here, is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // The item is kept in pendingTrackInfoItem and dialog 3 is shown; onPrepareDialog
                // for dialog 3 then starts the loader for it.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.mediaType.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Setting a sound needs both grants: writing system settings first, then storage,
                // so without the first the settings dialog comes first and onActivityResult
                // continues.
                case 1: // set ringtone
                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, trackIndex);
                        } else {
                            ensureWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2: // set notification sound
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, trackIndex);
                        } else {
                            ensureWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3: // set alarm sound
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, trackIndex);
                        } else {
                            ensureWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                case 4: // share
                    if (this.shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String trackTitle = formatTrackText(audioItem);
                                // An item with neither title nor URI formats to empty text, and
                                // then the share text names the default source instead.
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to,
                                            SourceResolver.getName(this, defaultSourceId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Only cacheable, non-live items are downloaded. With the cache service bound the
                // URI is queued directly; otherwise an intent starts the service.
                // AudioCacheServiceReceiver plays the matching track when a cache broadcast
                // carries AUTOPLAY true.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.mediaType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.Caldarel.Tablawi.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.Caldarel.Tablawi.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.Caldarel.Tablawi.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                // Same as download and play, but with AUTOPLAY false, so the file is only cached.
                case 12: // download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.mediaType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.Caldarel.Tablawi.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.Caldarel.Tablawi.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.Caldarel.Tablawi.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Needs the cache service and its cache map. Only an item in DOWNLOADING state
                // gets a cancel intent, sent to FileDownloader through the cache service's
                // context; queued items and any other state are left as they are.
                case 13: // cancel download
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if ((cacheService.cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
                                CacheItem.Status itemStatus = cacheService.cacheMap.getItemStatus(fromUri);
                                if (itemStatus != CacheItem.Status.QUEUED) {
                                    if (itemStatus == CacheItem.Status.DOWNLOADING) {
                                        Intent intent = new Intent(
                                                "com.Caldarel.Tablawi.FileDownloader.action.CANCEL", null,
                                                cacheService.getApplicationContext(), FileDownloader.class);
                                        intent.putExtra("com.Caldarel.Tablawi.extra.FROM_URI", fromUri);
                                        cacheService.startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                // Deletion goes straight to the bound cache service, or through a DELETE intent
                // that starts the service when none is bound.
                case 19: // delete cached item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.Caldarel.Tablawi.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Caldarel.Tablawi.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Groups 14 and 15 both start the chosen track through playTrack.
                case 14: // play this track
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15: // play this track now
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop apply only when the chosen row is the current track of the
                // playlist playing in the service.
                case 16: // pause this track
                    if ((audioService != null) && (playlist != null) && isCurrentPlaylistActive()
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                    break;

                case 17: // stop this track
                    if ((audioService != null) && (playlist != null) && isCurrentPlaylistActive()
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                    break;

                // On the current track of the active playlist, playback seeks to 0 and the stored
                // progress is reset. On any other track only the stored progress is reset, which
                // needs the cache service. The rows are redrawn when something changed.
                case 18: // reset this track
                    if ((audioService != null) && (playlist != null)) {
                        boolean needsDataSetChanged = false;
                        if (isCurrentPlaylistActive() && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            needsDataSetChanged = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                                needsDataSetChanged = true;
                            }
                        }
                        if (needsDataSetChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Returns directly, skipping the handled flag, so unknown groups are left to the
                // superclass.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Wires the controls and the list, restores state, then gets the playlist by one of three
     * paths: a load or expansion through the manager, a build straight from resources, or waiting
     * for a manager job already running. Ads, volume stream, rotation and colors are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio231177_activity_title);

        // The control bar comes from a ViewStub that is replaced by the music_controls layout when
        // inflated.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();

            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons changes
        // their visibility later.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; it is used without a null check here and in
        // several other methods.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);
        if (defaultSourceId == -1) {
            defaultSourceId = SourceResolver.getDefaultId(this);
        }

        boolean started = false;
        // Restores everything onSaveInstanceState wrote, under the same keys, including the track
        // info dialog fields and the refresh and expansion flags.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track info fetch was pending or the info dialog was open, which makes
            // the playlist load skip the freshness limit below.
            started = (pendingTrackInfoItem != null) || showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.needsPlaybackSync = false;

        // A manager job still running from an earlier instance is not started again; its
        // broadcasts will deliver the playlist.
        if (!Audio231177_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                needRefreshAction = true;
                boolean freshnessReqd = false;
                // While a track info dialog is being restored, 0 is passed as the maximum age
                // instead of one day.
                if (showingTrackInfo || started) {
                    freshnessReqd = false;
                } else {
                    freshnessReqd = true;
                }
                // Reload a saved playlist only if it is younger than one day.
                long maxAgeMillisecs = (freshnessReqd ? DateUtils.DAY_IN_MILLIS : 0L);
                loadPlaylist(maxAgeMillisecs);
            } else {
                // For a playlist that is not expandable, the list is built synchronously from the
                // four resource arrays.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio231177/playlist_713232_350134_231177";
                builder.state = Playlist.Builder.BuildState.IN_PROGRESS;

                Resources rsrc = this.getResources();
                String[] tracks = rsrc.getStringArray(R.array.Audio231177_track_files);
                String[] titles = rsrc.getStringArray(R.array.Audio231177_track_titles);
                String[] descriptions = rsrc.getStringArray(R.array.Audio231177_track_descriptions);
                String[] types = rsrc.getStringArray(R.array.Audio231177_track_types);

                builder.items = null;
                builder.state = Playlist.Builder.BuildState.IN_PROGRESS;
                buildItems:
                {
                    // The four arrays must have the same length; otherwise the items stay null,
                    // yet the timestamp and COMPLETE state are still set. For example, 4 files, 4
                    // titles and 3 descriptions give a playlist without items.
                    if ((tracks != null) && (titles != null) && (descriptions != null) && (types != null) &&
                            (tracks.length == titles.length) &&
                            (tracks.length == descriptions.length) &&
                            (tracks.length == types.length)) {
                        builder.items = new ArrayList<>(tracks.length);
                        int trackno = 0;
                        for (String trackFile : tracks) {
                            if (builder.state == Playlist.Builder.BuildState.CANCELLED) {
                                break buildItems;
                            }
                            String trackTitle = titles[trackno];
                            String trackDescription = descriptions[trackno];
                            // Each type string must name an AudioItem.MediaType constant, since
                            // valueOf throws IllegalArgumentException for anything else.
                            AudioItem.MediaType trackType = AudioItem.MediaType.valueOf(types[trackno]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = trackFile;
                            itemBuilder.title = trackTitle;
                            itemBuilder.description = trackDescription;
                            itemBuilder.mediaType = trackType;
                            AudioItem item = itemBuilder.build();
                            builder.items.add(item);
                            trackno += 1;
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.BuildState.COMPLETE;
                }

                // The stored modes are applied at build time, so a new list starts with the last
                // chosen shuffle and repeat.
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // A fresh start copies the expandable flag; after recreation the restored flags are
            // kept.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this);
                playlistExpandable = needRefreshAction;
            }
            // A running expansion shows the spinner, or records it for when the menu exists.
            if (Audio231177_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupAds(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 means take the colors from the toolbar theme; onToolbarSwatchReady can replace them
        // later.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs: 3 is an indeterminate progress dialog shown while track info
     * loads, 2 is the info dialog itself.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the loader, clears the pending
                        // item and removes the dialog so it is built fresh next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both clear showingTrackInfo, so a later rotation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is shown as an always-visible icon when enabled and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed starts here.
        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the three-argument onCreateOptionsMenu that AndromoActivity provides, passing the
        // inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A running info loader is cancelled so it cannot deliver results after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles the overflow menu. message stays null, so mode changes from here show no toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String message = null;
        Intent shareIntent;
        switch (item.getItemId()) {
            // The shuffle items leave handled false, so super.onOptionsItemSelected also receives
            // them.
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                break;

            // The repeat items act only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, message);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    handled = true;
                }
                break;

            // Scrolls to the current track, or tells the user there is none when the index is -1.
            case R.id.goto_current_track:
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            // Share text comes from the service's now-playing text when prepared, unless it is the
            // no_track placeholder, followed by the URI for remote items; without a prepared
            // service it is the formatted current item of the activity's playlist.
            case R.id.share:
                String trackTitle = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0)
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (trackTitle.length() > 0) {
                                trackTitle = trackTitle + " ";
                            }
                            trackTitle = trackTitle + audioItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1) {
                            trackTitle = formatTrackText(playlist.getCurrentItem());
                        }
                    }
                }
                // With no text from either source, the share names the default source.
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, SourceResolver.getName(this, defaultSourceId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;

            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // to it once the new list arrives.
            case R.id.refresh:
                saveViewState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                break;
        }
        // Cases that leave handled false still go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveViewState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the info fields; dialog 3 starts the loader for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be showing and its view was
            // inflated.
            if (this.showingTrackInfo && (trackInfoView != null)) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // Without a title the dialog shows the track_has_no_title text.
                    boolean fieldHasData = (trackInfoTitle != null && trackInfoTitle.length() > 0);
                    if (fieldHasData) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section is a heading, a divider line and a text view; all three show when
                // the field has text and are gone otherwise. Artist, album, year, stream and
                // description follow the same pattern.
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                boolean fieldHasData = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                if (fieldHasData) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                fieldHasData = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                if (fieldHasData) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                fieldHasData = (trackInfoYear != null && trackInfoYear.length() > 0);
                if (fieldHasData) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                fieldHasData = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                if (fieldHasData) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                fieldHasData = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                if (fieldHasData) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll position is restored only in this branch, so it applies
                        // only when a description is present.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog has been laid out with
                            // its new text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // With no pending item a GetInfoMissed runnable is posted instead of starting a
            // loader.
            AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                AudioItem.MediaType mediaType = audioItem.mediaType;
                // Live streams fetch stream metadata by URI unless the URI equals lastBadHtml;
                // then the dialog opens at once with empty stream info.
                if (mediaType.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        MetadataCallback callback = new MetadataCallback(this, audioItem);
                        trackInfoTask = new MetadataLoader(callback);
                        ((MetadataLoader) trackInfoTask).execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);
                    // Assets are opened through the asset manager and the loader gets the file
                    // descriptor; remote and other items use StreamInfoLoader with the URI.
                    if (audioItem.isAsset()) {
                        trackInfoTask = new AssetInfoLoader(callback);
                        try {
                            String uri = audioItem.uri;
                            // The asset path joins the playlist folder and the item URI: folder
                            // "music" and URI "a.mp3" give "music/a.mp3", while a null or empty
                            // folder gives "a.mp3".
                            String assetPath = playlist.folder;
                            if ((assetPath == null) || ("".equals(assetPath))) {
                                assetPath = uri;
                            } else {
                                assetPath += "/" + uri;
                            }
                            ((AssetInfoLoader) trackInfoTask).execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the task and pending item and
                            // posts GetInfoFailed for the item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new GetInfoFailed(this, audioItem));
                            }
                        }
                    } else {
                        trackInfoTask = new StreamInfoLoader(callback);
                        ((StreamInfoLoader) trackInfoTask).execute(audioItem.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new GetInfoMissed(this));
                }
            }
        }
    }

    /**
     * Checks the radio items that match the stored modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = submenu.findItem(menuItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = submenu.findItem(menuItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses the index stored when the request began; a denied or empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    /**
     * For an expandable playlist, resumes ads and checks the manager's recorded status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            // EXPANDED builds the list again from resources; SAVED reloads the file if it is at
            // most a day old; any other status does nothing.
            PlaylistStatus status = Audio231177_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that an instance is being retained for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only while a fetch is running.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is shown; otherwise the
        // field's last value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh spinner request and the playlist flags survive recreation so the restored
        // menu matches.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds both services, registers the four receivers that are not yet
     * registered and refreshes the progress controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // The binding flag blocks a second bind while the first connection is still pending, for
        // example after playTrack has already bound.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.example.player.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            Intent intent = new Intent("com.Caldarel.Tablawi.AudioCache.action.START", null, this, AudioCacheService.class);
            // Storing bindService's result means a failed bind is not unbound in onStop.
            cacheServiceBound = this.bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The service receiver takes state, now-playing text, position, track and error
        // broadcasts; each receiver is registered only when its field is null, and onStop clears
        // the fields.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.broadcast.STATE_CHANGED");
            filter.addAction("com.example.player.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.player.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.player.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.player.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.player.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Caldarel.Tablawi.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.Caldarel.Tablawi.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheServiceReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.player.Audio231177.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.player.Audio231177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.player.Audio231177.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.player.Audio231177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.player.Audio231177.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The service may not be connected yet; the connection calls this again when it is.
        updateProgressControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving it, cancels the cache
     * sync, unbinds both services and unregisters all receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio231177_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancelling lets doInBackground stop at its next isCancelled check between tracks.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending, or one whose service disconnected, is released too.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views cached in fields are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Receives the toolbar's colors; -1 as the background leaves the control bar unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // The body text color goes to applyThemeColors, where -1 again means derive from the
        // theme.
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout that AndromoActivity sets as this screen's content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio231177_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The parent activities come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is checked through the shared parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.checkReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Applies the audio service's broadcasts to the controls, but only while this activity's
     * playlist is the one in the service, so other screens' playback leaves this one alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistActive()) {
                if ("com.example.player.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.example.player.extra.STATE");
                    intent.getIntExtra("com.example.player.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name an AudioService.PlaybackState constant for valueOf
                    // to succeed.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        case Playing:
                            updateProgressControls();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On stop the title is blanked unless it already shows the no_track
                            // placeholder.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // While preparing, the title shows the new now-playing text, the pause
                        // button shows, blinking stops and the time resets to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws the rows so their playing or paused marks follow.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.example.player.broadcast.POSITION_CHANGED".equals(action)) {
                    // POSITION_CHANGED moves the bar and label to the position from the extra, or
                    // 0 if it is missing.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.example.player.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.formatMillis(position));
                    }
                } else if ("com.example.player.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track placeholder; real text is replaced by blank
                    // while the service is stopped and the title shows something other than the
                    // placeholder.
                    String nowPlayingText = intent.getStringExtra("com.example.player.extra.NOW_PLAYING_TEXT");
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) &&
                                (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.example.player.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.example.player.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message changes nothing.
                    String text = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.player.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes the manager's results: a loaded or expanded playlist replaces the activity's and is
     * synced with the service, a missing saved file leads to an expansion, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.Audio231177.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because matches must compare the
                // service's list with the old one. With no service it is false, so the service is
                // not touched later.
                boolean isCurrentPlaylist =
                        ((audioService != null) && ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager's current playlist gets the stored modes before it reaches the
                // service and the list view.
                Playlist managerPlaylist = Audio231177_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // A loaded list is saved again right away; the expanded case below relies on
                    // the manager saving after expansion.
                    savePlaylist();
                    // When the service held this screen's list or none, it gets the new instance
                    // with start position 0.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateProgressControls();
                    if (audioService != null) {
                        if (isCurrentPlaylistActive()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.example.player.Audio231177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is built again from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.example.player.Audio231177.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist =
                        ((audioService != null) && ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The same hand-over as for a loaded list, without the save, followed by stopping
                // the spinner.
                Playlist managerPlaylist = Audio231177_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.example.player.Audio231177.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.example.player.Audio231177.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect.
                String statusCode = intent.getStringExtra("com.example.player.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusCode);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download asked to play when done plays the playlist's track with that URI.
            String fromUri = intent.getStringExtra("com.Caldarel.Tablawi.extra.FROM_URI");
            if (intent.getBooleanExtra("com.Caldarel.Tablawi.extra.AUTOPLAY", false) && (fromUri != null)
                    && (playlist != null)) {
                // Stops at the first track whose URI equals the downloaded one exactly, so
                // duplicates later in the list are not played.
                for (int index = 0; index < playlist.size(); index++) {
                    if (fromUri.equals(playlist.getUri(index))) {
                        playTrack(index);
                        break;
                    }
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files on storage and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute and read from the background thread.
         */
        Audio231177 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Needs a playlist and a cache service and returns whether any cache entry changed.
         * Read-only storage also counts as mounted, since only the files' presence matters.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            boolean didWork = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean isMounted = false;
                String externalStorageState = Environment.getExternalStorageState();
                isMounted = Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                // Whether caching is enabled decides if queued items are queued again below.
                boolean isCachingEnabled = CacheSettings.isEnabled();
                if (activity.audioService != null) {
                    AudioItem playingItem;
                    // Without the service's playlist matching, the playing item is
                    // AudioItem.empty(), so no track is treated as current.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    int trackNo = 0;
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked before each track, so a cancel in onStop ends the
                    // loop between tracks.
                    while ((trackNo < trackCount) &&
                            !isCancelled()) {
                        AudioItem audioItem = activity.playlist.getItem(trackNo);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            // A track counts as current when the file names that
                            // AudioItem.getFileName takes from the two URIs are equal ignoring
                            // case.
                            boolean isCurrentTrack = false;
                            if ((playingItem != null) && (audioItem.uri != null) &&
                                    (playingItem.uri != null)) {
                                String pathFileName = AudioItem.getFileName(audioItem.uri);
                                String currentFileName = AudioItem.getFileName(playingItem.uri);
                                isCurrentTrack = pathFileName.equalsIgnoreCase(currentFileName);
                            }
                            // Only items the cache already knows are checked; others are skipped
                            // apart from the current-track step below.
                            if (activity.cacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);
                                // An item marked downloaded is unmarked when storage is not
                                // mounted or its file is missing.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = (isMounted && activity.isItemFileExisting(fileName));
                                    if (!fileExists) {
                                        activity.cacheService.setItemDownloaded(fileName, false);
                                        didWork = true;
                                    }
                                }
                                CacheItem.Status cacheStatus = cacheItem.status;
                                // Queued items are queued again only with caching enabled and only
                                // if cacheable and not live.
                                if (isCachingEnabled && (cacheStatus == CacheItem.Status.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.mediaType.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(audioItem.uri, false, false);
                                    }
                                } else if ((cacheStatus == CacheItem.Status.PLAYING) ||
                                        (cacheStatus == CacheItem.Status.STREAMING)) {
                                    // A PLAYING or STREAMING mark on anything but the service's
                                    // current track is stale and becomes STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setItemStatus(fileName, CacheItem.Status.STOPPED);
                                        didWork = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged when stopped.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fileName, CacheItem.Status.STREAMING);
                                        didWork = true;
                                    } else {
                                        activity.cacheService.setItemStatus(fileName, CacheItem.Status.PLAYING);
                                        didWork = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fileName, CacheItem.Status.PAUSED);
                                    didWork = true;
                                }
                            }
                        }
                        trackNo++;
                    }
                } else {
                    // Without a service only the downloaded flags are checked against storage.
                    int trackNo = 0;
                    int trackCount = activity.playlist.size();
                    while ((trackNo < trackCount) &&
                            !isCancelled()) {
                        AudioItem audioItem = activity.playlist.getItem(trackNo);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            if (activity.cacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);
                                if (cacheItem.downloaded) {
                                    boolean exists = (isMounted && activity.isItemFileExisting(fileName));
                                    if (!exists) {
                                        activity.cacheService.setItemDownloaded(fileName, false);
                                        didWork = true;
                                    }
                                }
                            }
                        }
                        trackNo++;
                    }
                }
            }
            // A true result makes onPostExecute redraw the list.
            return didWork;
        }

        /**
         * The rows are redrawn only when the task was not cancelled and changed at least one
         * entry.
         */
        @Override
        protected void onPostExecute(Object obj) {
            boolean wasDone = false;
            if (!isCancelled()) {
                wasDone = (Boolean) obj;
                if (wasDone) {
                    RecyclerView rv = activity.recyclerView;
                    if (rv != null) {
                        RecyclerView.Adapter playlistAdapter = rv.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
