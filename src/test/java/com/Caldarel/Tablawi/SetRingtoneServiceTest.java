/*
 * Starts SetRingtoneService the way the screen does and catches its single reply broadcast with a
 * temporary receiver. It then checks, through the content resolver, that the type's default sound
 * points to a MediaStore row in the right folder with the right flag set, whose bytes equal the
 * shipped asset. The tests cover each sound type, a track served over HTTP from a local server,
 * and an unreadable track that must leave nothing behind.
 */
package com.Caldarel.Tablawi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.webkit.MimeTypeMap;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService makes a track the default sound of a type, with the broadcasts the screen's
 * SetRingtoneReceiver listens for.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The first shipped track file, used both as the asset to install and as the reference bytes.
     */
    private final String track = app.getResources().getStringArray(R.array.Audio231177_track_files)[0];

    @Before
    public void knowOgg() {
        // Android's MIME table, empty under Robolectric
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("ogg", "audio/ogg");
    }

    /** Starts the service as the screen does and runs it; returns the one broadcast it sent. */
    private Intent setSound(String uri, int type) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // The default category must be in the filter for it to match the service's broadcasts.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        app.registerReceiver(receiver, filter);
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = "Low tone";
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, builder.build());
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // Settling runs the service's work, so exactly one broadcast, success or error, must have
        // arrived by the time the receiver is removed.
        app.startService(intent);
        AppHost.settle();
        app.unregisterReceiver(receiver);
        assertEquals(1, received.size());
        return received.get(0);
    }

    private byte[] shippedBytes() throws Exception {
        try (InputStream in = app.getAssets().open(track)) {
            return in.readAllBytes();
        }
    }

    /** The type's default is a MediaStore row of that kind in the type's folder, holding the track. */
    private void assertDefault(int type, String dir, String flag) throws Exception {
        ContentResolver resolver = app.getContentResolver();
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // Reads back the row's relative path and the flag column for this type, for example
        // IS_ALARM for an alarm.
        String[] columns = {MediaStore.MediaColumns.RELATIVE_PATH, flag};
        try (Cursor row = resolver.query(uri, columns, null, null, null)) {
            assertTrue(row.moveToFirst());
            // MediaStore keeps the relative path with a trailing slash.
            assertEquals(dir + "/", row.getString(0));
            assertEquals(1, row.getInt(1));
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            // The stored file must hold exactly the shipped bytes, so nothing was lost or changed
            // when copying.
            assertArrayEquals(shippedBytes(), in.readAllBytes());
        }
    }

    @Test
    public void shippedTrackBecomesTheDefaultOfEachType() throws Exception {
        // These three arrays line up by index: each type goes with its standard folder and flag
        // column.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {Media.IS_RINGTONE, Media.IS_NOTIFICATION, Media.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            Intent set = setSound(track, types[i]);
            assertEquals(SetRingtoneService.RINGTONE_SET, set.getAction());
            assertEquals(types[i], set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
            assertDefault(types[i], dirs[i], flags[i]);
        }
    }

    @Test
    public void remoteTrackIsDownloadedFromItsUrl() throws Exception {
        byte[] body = shippedBytes();
        // Port 0 makes the server pick a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The URL adds a path prefix and a query string around the track name; the row must
            // still land in the notifications folder with the shipped bytes.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/music/" + track + "?x=1";
            Intent set = setSound(url, RingtoneManager.TYPE_NOTIFICATION);
            assertEquals(SetRingtoneService.RINGTONE_SET, set.getAction());
            assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, Media.IS_NOTIFICATION);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unreadableTrackBroadcastsErrorAndSetsNothing() {
        // No asset with this name exists, so the service cannot read the track.
        Intent error = setSound("missing.ogg", RingtoneManager.TYPE_ALARM);
        assertEquals(SetRingtoneService.ERROR, error.getAction());
        assertTrue(error.getStringExtra(SetRingtoneService.MESSAGE).contains("missing.ogg"));
        // No default is set, and the media table stays empty, so a failed read leaves no partial
        // row.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        try (Cursor rows = app.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }
}
