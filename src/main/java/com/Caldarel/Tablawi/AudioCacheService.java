/*
 * Keeps a map from remote audio URIs to cached local files and coordinates three other services:
 * FileDownloader fetches files, AudioCacheSaver writes the map to a named file, and
 * AudioCacheLoader reads one back. Clients either send action intents to onStartCommand or bind
 * and call the AudioCacheStore methods, which forward to cacheMap and return fixed defaults once
 * it is null. Results come back as broadcasts caught by the three inner receivers registered in
 * onCreate, which update item state or swap in a loaded map and then rebroadcast under AudioCache
 * actions. The saving and loading fields track the save and load in flight, and pendingFileName
 * holds a load asked for during a save until that save reports back. Status changes the map
 * reports go out both as a STATUS_CHANGE broadcast and to an optional listener.
 */
package com.Caldarel.Tablawi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore
{
    /**
     * Name of the last file whose load completed; onDestroy saves the map back under this name. It
     * stays empty until a load succeeds, and saveCache ignores an empty name.
     */
    String loadedFileName = "";
    /**
     * A load deferred because a save was running; empty means nothing is waiting.
     */
    String pendingFileName = "";

    /**
     * The single store behind every delegating method. A successful load replaces it as a whole
     * and onDestroy sets it to null, which is why each delegate checks for null.
     */
    AudioCacheStore cacheMap = new AudioCacheMap();
    private final Handler handler = new Handler();

    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver cacheSaverReceiver;
    private AudioCacheLoaderReceiver cacheLoaderReceiver;

    /**
     * Set by saveCache and cleared by AudioCacheSaverReceiver only when the reply names
     * savingFileName; loadCache reads saving to decide whether to defer.
     */
    private boolean saving;
    private String savingFileName;
    /**
     * Set by loadCache; loadingFileName both blocks a second load of the same name and filters
     * which loader replies are acted on.
     */
    private boolean loading;
    private String loadingFileName;

    /**
     * Optional outside listener, given each status change after the STATUS_CHANGE broadcast is
     * sent.
     */
    private StatusListener statusListener;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Hands a bound client a ServiceBinder built around this instance so it can call the
        // public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate()
    {
        // Replaces the map only when it is null or the shared AudioCacheMap.EMPTY instance, so an
        // existing map with real content is kept.
        if(null == cacheMap || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap();
        }
        // The listener sends the STATUS_CHANGE broadcast first and then calls the outside listener
        // if one is set. AudioCacheLoaderReceiver installs the same listener on every newly loaded
        // map, because the listener does not come along with the replacement map.
        cacheMap.setStatusListener(new StatusListener() {
            @Override
            public final void onStatusChanged(final String fromUri, final CacheItem.Status status)
            {
                broadcastStatusChange(fromUri, status);
                if(null != statusListener)
                {
                    statusListener.onStatusChanged(fromUri, status);
                }
            }
        });
        // Each receiver is created and registered only while its field is null; onDestroy
        // unregisters it and clears the field again.
        if(null == fileDownloaderReceiver) {
            IntentFilter filter;
            filter = new IntentFilter("com.Caldarel.Tablawi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Caldarel.Tablawi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Caldarel.Tablawi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Caldarel.Tablawi.FileDownloader.broadcast.ERROR");
            // An intent carrying a category only matches a filter that lists it, and every
            // broadcast built in this file adds CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(null != fileDownloaderReceiver) {
                registerAppReceiver(fileDownloaderReceiver, filter);
            }
        }
        if(null == cacheSaverReceiver) {
            IntentFilter filter;
            filter = new IntentFilter("com.Caldarel.Tablawi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Caldarel.Tablawi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Caldarel.Tablawi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheSaverReceiver = new AudioCacheSaverReceiver();
            if(null != cacheSaverReceiver) {
                registerAppReceiver(cacheSaverReceiver, filter);
                // The save state is reset together with registering, so the service starts with no
                // save in flight.
                saving = false;
                savingFileName = "";
            }
        }
        if(null == cacheLoaderReceiver)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.Caldarel.Tablawi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Caldarel.Tablawi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Caldarel.Tablawi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheLoaderReceiver = new AudioCacheLoaderReceiver();
            if(null != cacheLoaderReceiver) {
                registerAppReceiver(cacheLoaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From API level 33 (TIRAMISU), the receiver is registered as not exported, so broadcasts from
     * other apps do not reach it; older levels have no such flag and use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so no downloader, saver or loader
        // result is handled after this point.
        if (null != fileDownloaderReceiver) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if(null != cacheSaverReceiver)
        {
            unregisterReceiver(cacheSaverReceiver);
            cacheSaverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if(null != cacheLoaderReceiver)
        {
            unregisterReceiver(cacheLoaderReceiver);
            cacheLoaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Runs while cacheMap is still set, because saveCache does nothing with a null map. If no
        // load ever completed, loadedFileName is empty and nothing is saved.
        this.saveCache(loadedFileName);
        if(null != cacheMap)
        {
            // Detaches the listener so the map no longer calls back into this service.
            cacheMap.setStatusListener(null);
        }
        cacheMap = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action string. An action matching none of the branches does nothing,
        // and START and SET_ITEM have empty branches.
        String action = intent.getAction();
        if(action.equals("com.Caldarel.Tablawi.AudioCache.action.START")) {
            // start service
        } else if(action.equals("com.Caldarel.Tablawi.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.Caldarel.Tablawi.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name;
            // SAVE_CACHE and LOAD_CACHE use the same default.
            if(null == fileName || fileName.length() == 0)
            {
                fileName = "com.Caldarel.Tablawi_cache.dat";
            }
            saveCache(fileName);
        } else if(action.equals("com.Caldarel.Tablawi.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.Caldarel.Tablawi.extra.FILENAME");
            if(null == fileName || fileName.length() == 0)
            {
                fileName = "com.Caldarel.Tablawi_cache.dat";
            }
            loadCache(fileName);
        } else if(action.equals("com.Caldarel.Tablawi.AudioCache.action.SET_ITEM")) {
        } else if(action.equals("com.Caldarel.Tablawi.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.Caldarel.Tablawi.extra.FROM_URI");
            // Both OVERWRITE and AUTOPLAY default to false when the sender leaves them out.
            final boolean overwrite = intent.getBooleanExtra("com.Caldarel.Tablawi.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.Caldarel.Tablawi.extra.AUTOPLAY", false);
            enqueueDownload(fromUri, overwrite, autoplay);
        } else if(action.equals("com.Caldarel.Tablawi.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.Caldarel.Tablawi.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until another start request arrives.
        return Service.START_NOT_STICKY;
    }


    /**
     * Applies downloader outcomes only to URIs the map already holds; a broadcast with a missing
     * or empty URI, or one the map does not know, is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // This test stands apart from the else-if chain below, but the four actions are
            // distinct, so at most one branch runs for any intent.
            if("com.Caldarel.Tablawi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.Caldarel.Tablawi.extra.FROM_URI");
                if(null != fromUri && fromUri.length() > 0 && cacheMap.hasItem(fromUri)) {
                    final String toPath = intent.getStringExtra("com.Caldarel.Tablawi.extra.TO_PATH");
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if("com.Caldarel.Tablawi.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.Caldarel.Tablawi.extra.FROM_URI");
                if(null != fromUri && fromUri.length() > 0 && cacheMap.hasItem(fromUri))
                {
                    final String toPath = intent.getStringExtra("com.Caldarel.Tablawi.extra.TO_PATH");
                    // The downloaded flag is set along with the DOWNLOADED status. The AUTOPLAY
                    // value from the downloader is passed on so the receiver of DOWNLOADED can
                    // decide whether to start playback.
                    cacheMap.setItemDownloaded(fromUri, true);
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    final boolean startPlayback = intent.getBooleanExtra("com.Caldarel.Tablawi.extra.AUTOPLAY", false);
                    broadcastDownloaded(fromUri, toPath, startPlayback);
                }
            }
            else if("com.Caldarel.Tablawi.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.Caldarel.Tablawi.extra.FROM_URI");
                if(null != fromUri && fromUri.length() > 0 && cacheMap.hasItem(fromUri))
                {
                    // Only the status changes here; the one notice sent is whatever the map's
                    // status listener produces.
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
                }
            }
            else if("com.Caldarel.Tablawi.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.Caldarel.Tablawi.extra.FROM_URI");
                if(null != fromUri && fromUri.length() > 0 && cacheMap.hasItem(fromUri))
                {
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.ERROR);
                    final String errorMessage = intent.getStringExtra("com.Caldarel.Tablawi.extra.ERROR_MESSAGE");
                    // With a message, both the text and the URI are broadcast. Without one, the
                    // no-argument overload sends an empty FILE extra, so the URI is not passed on.
                    if(null != errorMessage && errorMessage.length() > 0)
                    {
                        broadcastError(errorMessage, fromUri);
                    }
                    else
                    {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * A reply is handled only when its FILENAME equals savingFileName, so replies for a save that
     * has since been replaced are ignored. All three outcomes clear the save state and then start
     * any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if("com.Caldarel.Tablawi.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.Caldarel.Tablawi.extra.FILENAME");
                if(null != fileName && fileName.equals(savingFileName))
                {
                    broadcastSaved(fileName);
                    saving = false;
                    savingFileName = "";
                    // saving must already be false here; otherwise loadCache would defer the same
                    // name again instead of starting the loader.
                    if(null != pendingFileName && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);
                        // Cleared even when loadCache did not start a loader, for example because
                        // that name is already loading, so a deferred name is tried only once.
                        pendingFileName = "";
                    }
                }
            }
            else if("com.Caldarel.Tablawi.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.Caldarel.Tablawi.extra.FILENAME");
                if(null != fileName && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if(null != pendingFileName && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if("com.Caldarel.Tablawi.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.Caldarel.Tablawi.extra.FILENAME");
                if(null != fileName && fileName.equals(savingFileName))
                {
                    // The no-argument error broadcast sends an empty FILE, so the failed file name
                    // is not reported.
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if(null != pendingFileName && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Acts only on replies whose FILENAME equals loadingFileName. Example: loadCache("a") during a
     * save of "b" sets pendingFileName to "a"; SAVED for "b" starts the load of "a"; LOADED for
     * "a" then lands here.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if("com.Caldarel.Tablawi.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.Caldarel.Tablawi.extra.FILENAME");
                if(null != fileName && fileName.equals(loadingFileName))
                {
                    // Recorded so that onDestroy saves back to the same file.
                    loadedFileName = fileName;
                    // The whole map is replaced by the one carried in the broadcast, and the
                    // previous map's items are discarded.
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.Caldarel.Tablawi.extra.AUDIO_CACHE");
                    // A deferred request for this same name has just been satisfied, so it is
                    // dropped.
                    if(fileName.equals(pendingFileName))
                    {
                        pendingFileName = "";
                    }
                    // The new map arrives without this service's listener, so the same forwarding
                    // listener as in onCreate is installed again.
                    cacheMap.setStatusListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(final String fromUri, final CacheItem.Status status)
                        {
                            broadcastStatusChange(fromUri, status);
                            if (null != statusListener) {
                                statusListener.onStatusChanged(fromUri, status);
                            }
                        }
                    });
                    broadcastLoaded(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if("com.Caldarel.Tablawi.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.Caldarel.Tablawi.extra.FILENAME");
                if(null != fileName && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if("com.Caldarel.Tablawi.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.Caldarel.Tablawi.extra.FILENAME");
                if(null != fileName && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Every AudioCacheStore method below forwards to cacheMap. Setters do nothing once the map is
     * null after onDestroy, and getters then return false, Status.NONE, an empty string or
     * CacheItem.empty().
     */
    @Override
    public final void setItemProgress(String fromUri, int progress) {
        if(null != cacheMap) {
            cacheMap.setItemProgress(fromUri, progress);
        }
    }

    @Override
    public final void setItemStatusAt(String fromUri, int progress, CacheItem.Status status) {
        if(null != cacheMap) {
            cacheMap.setItemStatusAt(fromUri, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if(null != cacheMap) {
            cacheMap.setItemStatus(fromUri, status);
        }
    }

    @Override
    public final void setItemPath(String fromUri, String toPath) {
        if(null != cacheMap) {
            cacheMap.setItemPath(fromUri, toPath);
        }
    }

    @Override
    public final void setItemDownloaded(String fromUri, boolean downloaded) {
        if(null != cacheMap) {
            cacheMap.setItemDownloaded(fromUri, downloaded);
        }
    }

    @Override
    public final boolean hasItem(String fromUri) {
        return null != cacheMap ? cacheMap.hasItem(fromUri) : false;
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        return null != cacheMap ? cacheMap.isDownloaded(fromUri) : false;
    }

    @Override
    public final CacheItem.Status getItemStatus(String fromUri) {
        return null != cacheMap ? cacheMap.getItemStatus(fromUri) : CacheItem.Status.NONE;
    }

    @Override
    public final String getItemPath(String fromUri) {
        return null != cacheMap ? cacheMap.getItemPath(fromUri) : "";
    }

    @Override
    public final CacheItem getItem(String fileName)
    {
        // The argument goes straight to the map's getItem unchanged.
        return null != cacheMap ? cacheMap.getItem(fileName) : CacheItem.empty();
    }

    @Override
    public final String getItemFileName(String fromUri) {
        return null != cacheMap ? cacheMap.getItemFileName(fromUri) : "";
    }

    /**
     * Returns true when the file is already cached or a download request was sent. It returns
     * false for a null map, an empty URI, or when CacheSettings.isAllowed() is false. The
     * cache-hit check runs before that setting, so files already on disk are still reported when
     * downloads are not allowed.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean startPlayback) {
        if(null != cacheMap) {
            if(null == fromUri || fromUri.length() == 0) return false;
            // check if downloaded
            if(!overwrite && cacheMap.isDownloaded(fromUri)) {
                // check if file exists
                String toPath = getItemPath(fromUri);
                // The map's downloaded flag alone is not enough: the file must still exist at the
                // stored path. If it is gone, control falls through to a fresh download.
                File f = new File(toPath);
                if(f.exists())
                {
                    // Marks the item READY and sends ALREADY_IN_CACHE with the existing path and
                    // the caller's autoplay choice; no downloader is started.
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath, startPlayback);
                    return true;
                }
            }
            if(!CacheSettings.isAllowed())
            {
                return false;
            }
            // Marked QUEUED before the request is sent; FileDownloaderReceiver moves it on to
            // DOWNLOADING and then DOWNLOADED, CANCELLED or ERROR.
            cacheMap.setItemStatus(fromUri, CacheItem.Status.QUEUED);
            File dir = new File(cacheMap.getCacheDirectory());
            // Creates the cache directory if it is missing; the boolean result is not checked.
            dir.mkdirs();
            // A target path is generated for every new download and stored in the map; the intent
            // then reads it back through getItemPath.
            String toPath = cacheMap.createItemPath(fromUri);
            cacheMap.setItemPath(fromUri, toPath);
            final Intent downloaderIntent = new Intent(this, FileDownloader.class);
            downloaderIntent.putExtra("com.Caldarel.Tablawi.extra.FROM_URI", fromUri);
            downloaderIntent.putExtra("com.Caldarel.Tablawi.extra.TO_PATH", getItemPath(fromUri));
            // The downloader is asked for audio content, and text/html is listed as an
            // unacceptable MIME type for the reply.
            downloaderIntent.putExtra("com.Caldarel.Tablawi.extra.ACCEPT_HEADER", "audio/*");

            downloaderIntent.putExtra("com.Caldarel.Tablawi.extra.AUTOPLAY", startPlayback);
            downloaderIntent.putExtra("com.Caldarel.Tablawi.extra.OVERWRITE", false);
            final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");

            downloaderIntent.putStringArrayListExtra("com.Caldarel.Tablawi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            // The result comes back asynchronously as one of the FileDownloader broadcasts handled
            // by FileDownloaderReceiver.
            startService(downloaderIntent);
            return true;
        }
        return false;
    }



    /**
     * Skips an empty name, a null map, or a name that is already being saved. A save under a
     * different name starts another saver and replaces savingFileName, after which the earlier
     * save's reply is ignored.
     */
    void saveCache(String fileName) {
        if(null != fileName && fileName.length() > 0 && null != cacheMap) {
            if(!fileName.equals(savingFileName)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                // The cast selects the Parcelable overload of putExtra; the loader's reply is read
                // back the same way, with getParcelableExtra.
                saverIntent.putExtra("com.Caldarel.Tablawi.extra.AUDIO_CACHE", (AudioCacheMap)cacheMap);
                saverIntent.putExtra("com.Caldarel.Tablawi.extra.FILENAME", fileName);
                saving = true;
                savingFileName = fileName;
                startService(saverIntent);
            }
        }
    }
    void loadCache(String fileName) {
        if(null != fileName && fileName.length() > 0 && null != cacheMap) {
            // A load asked for during a save waits as pendingFileName until the save ends. A load
            // already running for this name is not started twice. If the pending name is the one
            // being loaded, it is cleared so it is not loaded again.
            if(saving) {
                pendingFileName = fileName;
            } else if(!fileName.equals(loadingFileName)) {
                // The loader receives only the file name; the map it reads comes back in the
                // LOADED broadcast's AUDIO_CACHE extra.
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.Caldarel.Tablawi.extra.FILENAME", fileName);
                loading = true;
                loadingFileName = fileName;
                startService(loaderIntent);
                if(fileName.equals(pendingFileName))
                {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Returns false for a null map, an empty URI, a disallowed cache, or an item not marked
     * downloaded. Otherwise it returns true at once, even if the asynchronous delete later fails;
     * that outcome is reported by broadcast.
     */
    public final boolean deleteItem(final String fromUri) {
        if(null == cacheMap || null == fromUri || fromUri.length() == 0 || !CacheSettings.isAllowed() || !cacheMap.isDownloaded(fromUri))
        {
            return false;
        }
        final String toPath = cacheMap.getItemPath(fromUri);
        // With an empty stored path, nothing is changed, yet the method still returns true.
        if(null != toPath && toPath.length() > 0) {
            final File f = new File(toPath);
            if (f.exists()) {
                // The callback runs after FileDeleter finishes. On success the item goes back to
                // READY, not downloaded, and DELETED is sent; on failure an error carrying a
                // localized message with the path is broadcast.
                FileDeleter.DeleteCallback deleteCallback = new FileDeleter.DeleteCallback() {
                    @Override
                    public final void onDeleteResult(boolean success) {
                        if(success)
                        {
                            // The service's own setters skip the map once onDestroy has dropped it.
                            setItemDownloaded(fromUri, false);
                            setItemStatus(fromUri, CacheItem.Status.READY);
                            broadcastDeleted(fromUri, toPath);
                        } else {
                            broadcastError(getString(R.string.unable_to_delete_file, toPath), fromUri);
                        }
                    }
                };
                FileDeleter deleter = new FileDeleter(deleteCallback);
                deleter.execute(toPath);
            } else {
                // The file is already gone, so the map is updated directly and no DELETED
                // broadcast is sent.
                cacheMap.setItemDownloaded(fromUri, false);
                cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
            }
        }
        return true;
    }

    @Override
    public final String getCacheDirectory()
    {
        return null != cacheMap ? cacheMap.getCacheDirectory() : "";
    }

    @Override
    public final String createItemPath(String fromUri) {
        return null != cacheMap ? cacheMap.createItemPath(fromUri) : "";
    }

    /**
     * The broadcast helpers below each build an intent with only an action, CATEGORY_DEFAULT and
     * extras. The AudioCache actions keep them apart from the FileDownloader and saver/loader
     * actions this service listens for.
     */
    final void broadcastAlreadyInCache(final String fromUri, final String toPath, boolean startPlayback) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Caldarel.Tablawi.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Caldarel.Tablawi.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.Caldarel.Tablawi.extra.TO_PATH", toPath);
        broadcastIntent.putExtra("com.Caldarel.Tablawi.extra.AUTOPLAY", startPlayback);
        sendBroadcast(broadcastIntent);
    }

    /**
     * The status travels as its enum name string, and the URI goes under the FILE key rather than
     * FROM_URI.
     */
    final void broadcastStatusChange(final String fromUri, CacheItem.Status status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Caldarel.Tablawi.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Caldarel.Tablawi.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.Caldarel.Tablawi.extra.FILE", fromUri);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloading(final String fromUri, final String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Caldarel.Tablawi.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Caldarel.Tablawi.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.Caldarel.Tablawi.extra.TO_PATH", toPath);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath, boolean startPlayback) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Caldarel.Tablawi.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Caldarel.Tablawi.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.Caldarel.Tablawi.extra.TO_PATH", toPath);
        broadcastIntent.putExtra("com.Caldarel.Tablawi.extra.AUTOPLAY", startPlayback);
        sendBroadcast(broadcastIntent);
    }


    final void broadcastSaved(final String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Caldarel.Tablawi.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Caldarel.Tablawi.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(final String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Caldarel.Tablawi.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Caldarel.Tablawi.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Carries only the given name under FILE, without an ERROR_MESSAGE extra.
     */
    final void broadcastError(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Caldarel.Tablawi.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Caldarel.Tablawi.extra.FILE", fileName);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastError(String errorMessage, String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Caldarel.Tablawi.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Caldarel.Tablawi.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.Caldarel.Tablawi.extra.FILE", fileName);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Used when no file or message is available; FILE is set to an empty string, so receivers
     * always find that key.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Caldarel.Tablawi.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Caldarel.Tablawi.extra.FILE", "");
        sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(final String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Caldarel.Tablawi.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Caldarel.Tablawi.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Caldarel.Tablawi.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Caldarel.Tablawi.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.Caldarel.Tablawi.extra.TO_PATH", toPath);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding, while STATUS_CHANGE broadcasts
     * continue.
     */
    @Override
    public final void setStatusListener(StatusListener listener)
    {
        this.statusListener = listener;
    }

}
