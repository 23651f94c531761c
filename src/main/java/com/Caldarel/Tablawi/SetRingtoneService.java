package com.Caldarel.Tablawi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Started service that makes a playlist track the default ringtone, notification sound or alarm
 * sound. The track is copied into the matching public folder, added to MediaStore as that kind of
 * sound and set through RingtoneManager; the result is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.example.player.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.example.player.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.example.player.SetRingtoneService.RINGTONE_TYPE";
    public static final String MESSAGE = "com.example.player.SetRingtoneService.MESSAGE";

    public static final String RINGTONE_SET = "com.example.player.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.example.player.SetRingtoneService.ERROR";

    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            setRingtone(item, folder, type);
            result.setAction(RINGTONE_SET);
            result.putExtra(AUDIO_ITEM, item);
            result.putExtra(RINGTONE_TYPE, type);
        } catch (IOException | RuntimeException e) {
            // Any failed step (a missing asset, a network error, MediaStore refusing the row, no
            // permission to write settings) ends here, so the screen hears about it.
            String name = ((item.title != null) && (item.title.length() > 0))
                    ? item.title : AudioItem.getFileName(item.uri);
            result.setAction(ERROR);
            result.putExtra(MESSAGE, getString(R.string.set_ringtone_failed, name, e.toString()));
        }
        sendBroadcast(result);
    }

    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flagColumn;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flagColumn = MediaStore.Audio.Media.IS_RINGTONE;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flagColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;

            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flagColumn = MediaStore.Audio.Media.IS_ALARM;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String fileName = AudioItem.getFileName(item.uri);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
                ((item.title != null) && (item.title.length() > 0)) ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
        values.put(flagColumn, true);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri;
        // The track is opened first, so one that can't be read leaves nothing behind.
        InputStream in = openTrack(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 MediaStore places the file: the row names its folder and the
                // track is written through the row's URI. Paths in DATA are refused there.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                uri = insert(table, values);
                try {
                    copy(in, getContentResolver().openOutputStream(uri));
                } catch (IOException e) {
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
            } else {
                // Before Android 10 the app writes the public folder itself and MediaStore
                // records the file's path.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, fileName);
                try {
                    copy(in, new FileOutputStream(file));
                } catch (IOException e) {
                    file.delete();
                    throw e;
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = insert(table, values);
            }
        } finally {
            in.close();
        }
        // Only a MediaStore URI will do: RingtoneManager ignores URIs without a content type, so a
        // file:// URI is no fallback.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private Uri insert(Uri table, ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null) {
            throw new IOException("MediaStore did not add " + values.getAsString(MediaStore.MediaColumns.TITLE));
        }
        return uri;
    }

    /**
     * Opens the track: an asset in the playlist's folder (the assets root when there is none), or
     * a remote one from its URL.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            return connection.getInputStream();
        } else if ((folder != null) && (folder.length() > 0)) {
            return getAssets().open(folder + "/" + item.uri);
        } else {
            return getAssets().open(item.uri);
        }
    }

    /** Copies everything from in to out, and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String extension = (dot >= 0) ? fileName.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
