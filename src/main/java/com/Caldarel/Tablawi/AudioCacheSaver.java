package com.Caldarel.Tablawi;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map it is given to the named file in the app's files, one request at a
 * time, and broadcasts SAVED or ERROR with the file name. The map is written to a temporary file
 * that then replaces the named one, so a save cut short leaves the previous file whole.
 */
public class AudioCacheSaver extends IntentService
{
    public static final String EXTRA_AUDIO_CACHE = "com.Caldarel.Tablawi.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.Caldarel.Tablawi.extra.FILENAME";
    public static final String BROADCAST_SAVED = "com.Caldarel.Tablawi.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.Caldarel.Tablawi.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        final File target = getFileStreamPath(fileName);
        final File temp = new File(target.getPath() + ".tmp");
        boolean saved = false;
        try
        {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp))))
            {
                map.write(out);
            }
            saved = temp.renameTo(target);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        if (!saved)
        {
            temp.delete();
        }
        Intent broadcastIntent = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcastIntent);
    }
}
