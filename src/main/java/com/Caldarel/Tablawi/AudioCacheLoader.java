package com.Caldarel.Tablawi;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache map back from the named file in the app's files, one request at a time,
 * and broadcasts LOADED with the file name and the map, or ERROR with the file name. A file that
 * does not exist yet (the first start) loads as an empty map, so that AudioCacheService takes the
 * name as its file and saves the cache there later.
 */
public class AudioCacheLoader extends IntentService
{
    public static final String EXTRA_AUDIO_CACHE = "com.Caldarel.Tablawi.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.Caldarel.Tablawi.extra.FILENAME";
    public static final String BROADCAST_LOADED = "com.Caldarel.Tablawi.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.Caldarel.Tablawi.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName))))
        {
            map = AudioCacheMap.read(in);
        }
        catch (FileNotFoundException e)
        {
            map = new AudioCacheMap();
        }
        catch (IOException | IllegalArgumentException e)
        {
            // A short or damaged file, or a status name this version does not know.
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent(null != map ? BROADCAST_LOADED : BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (null != map)
        {
            broadcastIntent.putExtra(EXTRA_AUDIO_CACHE, map);
        }
        sendBroadcast(broadcastIntent);
    }
}
