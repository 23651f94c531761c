/*
 * Keeps one CacheItem per track URI in a HashMap guarded by the object's own lock. Setters go
 * through itemFor, so they create a missing item, while getters fall back to CacheItem.empty() and
 * never add an entry. Status setters change the item under the lock and then notify through
 * statusChanged with the lock released. The stream form (write and read) and the parcel form
 * (writeToParcel and CREATOR) both store the same five fields per item in the same order, so each
 * reader must mirror its writer field for field.
 */
package com.Caldarel.Tablawi;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from track URI to CacheItem. Tracks are downloaded into a folder of
 * the app on external storage. The map is parcelled to pass between the cache services and is
 * written to and read from a stream by the saver and loader; its listener goes with neither.
 * Its methods are synchronized because the screen's CacheSyncTask uses it off the main thread.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Relative to the external storage root; getCacheDirectory joins the two each time it is
     * called.
     */
    private static final String CACHE_FOLDER = "Android/data/com.Caldarel.Tablawi/cache/audio";

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Null means status changes are made silently; it is read and written only under the lock.
     */
    private StatusListener statusListener;

    public AudioCacheMap()
    {
    }

    /**
     * Callers must hold the lock. A URI never seen before gets a new item stored, so even
     * setItemProgress on an unknown URI makes hasItem true afterwards.
     */
    private CacheItem itemFor(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        if (null == item)
        {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    private void statusChanged(String fromUri, CacheItem.Status status)
    {
        StatusListener listener;
        // Copying the field under the lock gives a consistent reference even if setStatusListener
        // runs on another thread meanwhile.
        synchronized (this)
        {
            listener = statusListener;
        }
        // Called outside the lock: the listener sends broadcasts and may call back in.
        if (null != listener)
        {
            listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public synchronized void setItemProgress(String fromUri, int progress)
    {
        itemFor(fromUri).progress = progress;
    }

    @Override
    public void setItemStatusAt(String fromUri, int progress, CacheItem.Status status)
    {
        // Progress and status change in one locked block, so no reader sees the new status with
        // the old progress.
        synchronized (this)
        {
            CacheItem item = itemFor(fromUri);
            item.progress = progress;
            item.status = status;
        }
        statusChanged(fromUri, status);
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.Status status)
    {
        synchronized (this)
        {
            itemFor(fromUri).status = status;
        }
        statusChanged(fromUri, status);
    }

    @Override
    public synchronized void setItemPath(String fromUri, String toPath)
    {
        itemFor(fromUri).path = toPath;
    }

    @Override
    public synchronized void setItemDownloaded(String fromUri, boolean downloaded)
    {
        itemFor(fromUri).downloaded = downloaded;
    }

    @Override
    public synchronized boolean hasItem(String fromUri)
    {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isDownloaded(String fromUri)
    {
        // getItem's fallback means an unknown URI answers with the empty item's flag rather than
        // throwing.
        return getItem(fromUri).downloaded;
    }

    @Override
    public synchronized CacheItem.Status getItemStatus(String fromUri)
    {
        return getItem(fromUri).status;
    }

    @Override
    public synchronized String getItemPath(String fromUri)
    {
        return getItem(fromUri).path;
    }

    @Override
    public synchronized CacheItem getItem(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        return null != item ? item : CacheItem.empty();
    }

    @Override
    public synchronized String getItemFileName(String fromUri)
    {
        // File.getName keeps the text after the last separator: a path ending in "/audio/b.mp3"
        // gives "b.mp3".
        return new File(getItem(fromUri).path).getName();
    }

    @Override
    public String getCacheDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
    }

    @Override
    public String createItemPath(String fromUri)
    {
        return getCacheDirectory() + "/" + AudioItem.getFileName(fromUri);
    }

    @Override
    public synchronized void setStatusListener(StatusListener listener)
    {
        statusListener = listener;
    }

    /**
     * Writes the items as: their count, then per item its URI, path, progress, downloaded flag
     * and status name.
     */
    public synchronized void write(DataOutputStream out) throws IOException
    {
        // The count comes first so read knows how many entries follow; entries go out in the
        // HashMap's own order, and read does not depend on that order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeInt(item.progress);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
        }
    }

    /**
     * Reads a map written by write. An unknown status name throws IllegalArgumentException.
     */
    public static AudioCacheMap read(DataInputStream in) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap();
        // A stream that ends mid-item throws EOFException, an IOException; a count of zero or
        // below yields an empty map.
        int count = in.readInt();
        for (int i = 0; i < count; i++)
        {
            CacheItem item = new CacheItem();
            String fromUri = in.readUTF();
            item.path = in.readUTF();
            item.progress = in.readInt();
            item.downloaded = in.readBoolean();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            // A URI that appears twice in the stream keeps the later item, since put replaces the
            // earlier one.
            map.items.put(fromUri, item);
        }
        return map;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags)
    {
        // The field order here must match createFromParcel exactly; the flag goes out as an int, 1
        // or 0.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.progress);
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.status.name());
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            AudioCacheMap map = new AudioCacheMap();
            int count = in.readInt();
            for (int i = 0; i < count; i++)
            {
                CacheItem item = new CacheItem();
                String fromUri = in.readString();
                item.path = in.readString();
                item.progress = in.readInt();
                // Any nonzero value reads as downloaded.
                item.downloaded = in.readInt() != 0;
                item.status = CacheItem.Status.valueOf(in.readString());
                map.items.put(fromUri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
