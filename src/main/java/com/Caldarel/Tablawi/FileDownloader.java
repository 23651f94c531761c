package com.Caldarel.Tablawi;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one file at a time over HTTP(S), from FROM_URI to TO_PATH, and broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR with the URI, the path and the AUTOPLAY flag
 * it was given. The file is written beside TO_PATH and renamed to it once complete, so TO_PATH
 * only ever holds a whole file. A CANCEL for the URI being downloaded is acted on in
 * onStartCommand, so it does not wait behind the download.
 */
public class FileDownloader extends IntentService
{
    public static final String ACTION_CANCEL = "com.Caldarel.Tablawi.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI = "com.Caldarel.Tablawi.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.Caldarel.Tablawi.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.Caldarel.Tablawi.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUTOPLAY = "com.Caldarel.Tablawi.extra.AUTOPLAY";
    public static final String EXTRA_OVERWRITE = "com.Caldarel.Tablawi.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Caldarel.Tablawi.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE = "com.Caldarel.Tablawi.extra.ERROR_MESSAGE";
    public static final String BROADCAST_DOWNLOADING = "com.Caldarel.Tablawi.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.Caldarel.Tablawi.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.Caldarel.Tablawi.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.Caldarel.Tablawi.FileDownloader.broadcast.ERROR";

    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    /**
     * The URI being downloaded and whether it was cancelled: written on the main thread by
     * onStartCommand and read by the worker thread between reads.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (null != intent && ACTION_CANCEL.equals(intent.getAction()))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (null != fromUri && fromUri.equals(currentUri))
            {
                cancelled = true;
            }
        }
        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (null != intent && !ACTION_CANCEL.equals(intent.getAction()))
        {
            download(intent);
        }
    }

    private void download(Intent intent)
    {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        final File target = new File(toPath);
        // Without OVERWRITE a file already at the path is whole (downloads are renamed into
        // place), so it is kept.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists())
        {
            broadcast(BROADCAST_DOWNLOADED, fromUri, toPath, autoplay, null);
            return;
        }
        final File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        cancelled = false;
        currentUri = fromUri;
        broadcast(BROADCAST_DOWNLOADING, fromUri, toPath, autoplay, null);
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (null != accept)
            {
                connection.setRequestProperty("Accept", accept);
            }
            int responseCode = connection.getResponseCode();
            if (HttpURLConnection.HTTP_OK != responseCode)
            {
                broadcast(BROADCAST_ERROR, fromUri, toPath, autoplay,
                        getString(R.string.download_http_error, fromUri, responseCode));
                return;
            }
            String mimeType = mimeTypeOf(connection.getContentType());
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (null != unacceptable && unacceptable.contains(mimeType))
            {
                broadcast(BROADCAST_ERROR, fromUri, toPath, autoplay,
                        getString(R.string.download_refused_type, fromUri, mimeType));
                return;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
            {
                byte[] buffer = new byte[8192];
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                }
            }
            if (cancelled)
            {
                part.delete();
                broadcast(BROADCAST_CANCELLED, fromUri, toPath, autoplay, null);
            }
            else if (part.renameTo(target))
            {
                broadcast(BROADCAST_DOWNLOADED, fromUri, toPath, autoplay, null);
            }
            else
            {
                throw new IOException("cannot rename " + part + " to " + target);
            }
        }
        catch (IOException e)
        {
            part.delete();
            if (cancelled)
            {
                broadcast(BROADCAST_CANCELLED, fromUri, toPath, autoplay, null);
            }
            else
            {
                broadcast(BROADCAST_ERROR, fromUri, toPath, autoplay,
                        getString(R.string.download_failed, fromUri, String.valueOf(e.getMessage())));
            }
        }
        finally
        {
            currentUri = null;
            if (null != connection)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * The media type of a Content-Type header without its parameters, in lower case: "Text/HTML;
     * charset=utf-8" gives "text/html". No header gives "".
     */
    private static String mimeTypeOf(String contentType)
    {
        if (null == contentType)
        {
            return "";
        }
        int semicolon = contentType.indexOf(';');
        String type = (semicolon >= 0) ? contentType.substring(0, semicolon) : contentType;
        return type.trim().toLowerCase();
    }

    private void broadcast(String action, String fromUri, String toPath, boolean autoplay, String errorMessage)
    {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        if (null != errorMessage)
        {
            broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        sendBroadcast(broadcastIntent);
    }
}
