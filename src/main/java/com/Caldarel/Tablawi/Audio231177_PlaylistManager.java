/*
 * Runs playlist loading, expanding and saving as queued background requests and reports each
 * outcome as a broadcast, while a status string in shared preferences lets other components poll
 * progress. onHandleIntent handles one request at a time on the worker thread: a load reads a
 * stored file and accepts it only if it is recent enough; an expand builds a larger playlist from
 * the current one plus string-array resources; a save writes the current playlist to a private
 * file. The static current playlist links these steps, so an expand or save needs a playlist set
 * earlier by a load, an expand or setCurrentPlaylist. A cancel is handled in onStartCommand on the
 * main thread, where it marks the running store or builder cancelled.
 */
package com.Caldarel.Tablawi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The volatile fields are written on the main thread by onStartCommand and onDestroy and read on
 * the worker thread, so each thread sees the other's latest values.
 */
public class Audio231177_PlaylistManager extends IntentService {
	// actions this IntentService can perform
	public static final String ACTION_LOAD
    		= "com.example.player.Audio231177.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND
			= "com.example.player.Audio231177.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE
	= "com.example.player.Audio231177.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL
			= "com.example.player.Audio231177.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME
			= "com.example.player.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID
			= "com.example.player.PlaylistManager.extra.FILES_RES_ID";   
    public static final String EXTRA_TITLES_RES_ID
			= "com.example.player.PlaylistManager.extra.TITLES_RES_ID";  
    public static final String EXTRA_DESCRIPTIONS_RES_ID
			= "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";  
    public static final String EXTRA_TRACK_TYPES_RES_ID
			= "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";  
    public static final String EXTRA_MAX_AGE_MILLISECS
			= "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";  
	public static final String EXTRA_SAVE_AFTER_EXPANDING
			= "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID
			= "com.example.player.PlaylistManager.extra.PLAYLIST_ID";   
	public static final String EXTRA_STATUS
			= "com.example.player.PlaylistManager.extra.STATUS"; 
	public static final String BROADCAST_PLAYLIST_LOADED
			= "com.example.player.Audio231177.PlaylistManager.broadcast.PLAYLIST_LOADED"; 
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
			= "com.example.player.Audio231177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED
			= "com.example.player.Audio231177.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; 
	public static final String BROADCAST_PLAYLIST_SAVED
			= "com.example.player.Audio231177.PlaylistManager.broadcast.PLAYLIST_SAVED"; 
	public static final String BROADCAST_ERROR
			= "com.example.player.Audio231177.PlaylistManager.broadcast.ERROR"; 
	/**
	 * Preference key under which setStatus stores the status enum name and readStatus reads it
	 * back.
	 */
	private static final String SHARED_PREFS_STATUS  = "STATUS";
	private static final String SHARED_PREFS_NAME = "com.example.audioapp.Audio231177.PlaylistManager";
	/**
	 * Used when a load request has no max-age extra: 24 × 60 × 60 × 1000 = 86400000 ms.
	 */
	private static final long DEFAULT_PLAYLIST_FILE_MAX_AGE_MILLISECS = 86400000L; // 1 day

	// the Playlist object representing the current playlist
	private static Playlist currentPlaylist = null;
	/**
	 * Mirrors the stored preference value and supplies the status name placed in error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the store of the load or save in progress, so a cancel or onDestroy can mark it
	 * CANCELLED while it runs.
	 */
	private volatile Playlist.PlaylistStore    store = null;
	/**
	 * Holds the builder of the expand in progress, so a cancel or onDestroy can stop it.
	 */
	private volatile Playlist.Builder    expander = null;
	/**
	 * Set by ACTION_CANCEL in onStartCommand; load and expand check it after their work and report
	 * a cancel instead of a result.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Shared by every instance because it is static; stays null until a load or expand succeeds or
	 * setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {return currentPlaylist;}
    
	// a method to load current playlist from stored playlist file:
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		// A playlist is returned only when the store finishes without cancel or failure and passes
		// the age check; every other path returns null and records the reason as STALE,
		// ERROR_LOADING or NOT_FOUND, or, on a cancel, leaves the caller's LOADING status
		// unchanged.
		Playlist p = null;
		boolean corrupt = false;
		// Assigned to the field before load starts, so a cancel arriving during the read can reach
		// it.
		this.store = new Playlist.PlaylistStore();
		if (this.store != null) {
			try {
				long now = System.currentTimeMillis();
				this.store.load(this, filename);
				// A cancelled read and a FAILED read are both treated as unusable content.
				corrupt = (this.store.isCancelled() || (this.store.state == Playlist.PlaylistStore.StoreState.FAILED));
				if (!corrupt) {
					long elapsed = now - this.store.savedAt;
					// With the default max age of 86400000, a file saved 90000000 ms ago is STALE,
					// and so is one whose savedAt lies after now (negative elapsed); a max age of
					// 0 or less skips the check.
					if ((maxAgeInMilliseconds > 0) && ((elapsed < 0) || (elapsed > maxAgeInMilliseconds))) {
						p = null; this.setStatus(PlaylistStatus.STALE);
					} else { // if max age is not specified (<= 0) then pick playlist file
						     // irrespective of age
						p = new Playlist(this.store, this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				} else {
					p = null;
					// content that is not a playlist is an error; a cancel is reported by the caller
					if (!this.store.isCancelled()) this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				// Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
		
	static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status has been stored yet; otherwise it parses the enum name
        // that setStatus wrote.
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences appPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (appPrefs != null) {
			if (appPrefs.contains(SHARED_PREFS_STATUS)) {
				String sval = appPrefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				retval = PlaylistStatus.valueOf(sval);
			}
		}
		return retval;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		// Replaces the shared playlist that ACTION_EXPAND builds from and ACTION_SAVE writes.
		currentPlaylist = p;
	} 
	// a method to save playlist to file
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast, as does any IOException; only a finished write returns early with SAVED.
		if ((p != null) && (filename != null) && (!"".equals(filename))) {
			this.setStatus(PlaylistStatus.SAVING);
			this.store = new Playlist.PlaylistStore(p);
			try {
				if (this.store != null) {
					// The store's state moves from IN_PROGRESS to DONE or FAILED depending on
					// whether write completes.
					this.store.state = Playlist.PlaylistStore.StoreState.IN_PROGRESS;
					DataOutputStream dos = null;
					try {
						// openFileOutput in MODE_PRIVATE replaces any existing file of that name
						// in the app's private files directory.
						dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
						this.store.write(dos);
						this.store.state = Playlist.PlaylistStore.StoreState.DONE;
					} catch (IOException ex) {
						this.store.state = Playlist.PlaylistStore.StoreState.FAILED;
						// Rethrown after marking FAILED, so the outer catch leads to the
						// ERROR_SAVING path.
						throw ex;
					} finally {
						if (dos != null) {
							try {
								// The nested finally makes close run even if flush throws; an
								// IOException from either also reaches the outer catch.
								dos.flush();
							} finally {
								dos.close();
							}
						}
					}
					// Set only after the stream has been flushed and closed without error.
					this.setStatus(PlaylistStatus.SAVED);
					
					Intent bi = new 
							Intent()
							.setAction(BROADCAST_PLAYLIST_SAVED)
							.addCategory(Intent.CATEGORY_DEFAULT);
					bi.putExtra(EXTRA_FILENAME, filename);
			        this.sendBroadcast(bi);
				}
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	// keeps the status in this instance and in shared preferences, where readStatus()
	// makes it visible to other components
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(SHARED_PREFS_STATUS, status.name());
				// commit() writes the change to storage before returning, unlike apply().
				e.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String id) {
		Intent bi = new 
				Intent()
				.setAction(BROADCAST_ERROR)
				.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failures apart by this status name; the filename and playlist id are
		// added only when non-null.
		bi.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) bi.putExtra(EXTRA_FILENAME, filename);
		if (id != null) bi.putExtra(EXTRA_PLAYLIST_ID, id);
		this.sendBroadcast(bi);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus ps = readStatus(context);
    	// EXPANDING counts as loading here and as saving in isSaving, since an expand may finish
    	// by saving.
    	return ((ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSaving(ContextWrapper context) { 
    	PlaylistStatus ps = readStatus(context);
    	return ((ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING));
    }
    
	public Audio231177_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio231177_PlaylistManager");
	}

	@Override
	public void onCreate() {
        super.onCreate();
       }
	
	@Override
	public void onDestroy() {
		// stop any unfinished loading or expanding
		if ((this.status != PlaylistStatus.SAVING) &&
				(this.store != null) &&
				((this.store.state == Playlist.PlaylistStore.StoreState.NEW) ||
				(this.store.state == Playlist.PlaylistStore.StoreState.IN_PROGRESS))) {
			this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if ((this.expander != null) && 
				((this.expander.state == Playlist.Builder.BuildState.NEW) ||
				(this.expander.state == Playlist.Builder.BuildState.IN_PROGRESS))) {
			this.expander.cancel();
		}
        super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent workIntent) {
		// Runs on the worker thread, one queued intent at a time, in arrival order.
		if (workIntent != null) {
			final String action = workIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeInMilliseconds = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_FILE_MAX_AGE_MILLISECS);
				if ((filename != null) && (!("".equals(filename)))) {
					Playlist p = loadPlaylist(filename, maxAgeInMilliseconds);
					// A result is published only if neither the cancel flag, the store nor the
					// builder shows a cancel; otherwise the load is reported as CANCELLED_LOADING.
					if (!(this.cancelled) && ((this.store == null) || !(this.store.isCancelled()))
							&& ((this.expander == null) || !(this.expander.isCancelled()))) {
						if (p != null) {
							
							if (p != null) {
								Intent bi = new 
										Intent()
										.setAction(BROADCAST_PLAYLIST_LOADED)
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast, so receivers can read the new playlist
								// through getCurrentPlaylist.
								currentPlaylist = p;
								bi.putExtra(EXTRA_FILENAME, filename);
						        this.sendBroadcast(bi);
							}
							
						} else {
							Intent bi = new 
									Intent()
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED)
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason left by loadPlaylist, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							bi.putExtra(EXTRA_STATUS, this.status.name());
							bi.putExtra(EXTRA_FILENAME, filename);
					        this.sendBroadcast(bi);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename is reported as a load error without touching
					// storage.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				String id = null;
				// Read once, so the rest of this branch uses a single base even if the shared
				// playlist is replaced meanwhile.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {
					id = basePlaylist.id;
				
					final int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);						
					String filename = workIntent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename passes this test and
					// later makes savePlaylist report ERROR_SAVING.
					boolean saveAfterExpanding = (!("".equals(filename)) &&
							workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, basePlaylist.id);
					} else if (basePlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							// The builder is created with the base id and title, and the base's
							// description, source, type and options are copied to it before tracks
							// are added.
							this.expander = new Playlist.Builder(basePlaylist.id, basePlaylist.title);
							if (this.expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descsResId);
								String[] types = res.getStringArray(typesResId);
								this.expander.description = basePlaylist.description;
								this.expander.source = basePlaylist.source;
								this.expander.type = basePlaylist.type;
								this.expander.options = basePlaylist.options;
								p = this.expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}

					// Cancellation is checked before the result, so a build cancelled partway
					// through is never published. A cancel seen before building was reported above.
					if (p != null && this.expander.isCancelled()) {
						// The builder was cancelled while building, so the built playlist is
						// discarded.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
					} else if (p != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							Intent bi = new 
									Intent()
									.setAction(BROADCAST_PLAYLIST_EXPANDED)
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast,
							// and it is the one saved below.
							currentPlaylist = p;
							bi.putExtra(EXTRA_PLAYLIST_ID, p.id);
					        this.sendBroadcast(bi);
						}
						if (saveAfterExpanding) {
							this.savePlaylist(p, filename);
						}
					} else if (!this.cancelled) {
						// If the cancel flag is set and no playlist was built, nothing further is
						// reported here.
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, id);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist, which also handles a null
				// current playlist.
				this.setStatus(PlaylistStatus.SAVING);
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent workIntent, int flags, int startId) {
    	
    	// Runs on the main thread as each start request arrives, before the request is queued, so
    	// a cancel can reach work already running on the worker thread.
    	if (workIntent != null) {
			final String action = workIntent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.store != null) {
					this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf() ends the service, which then runs onDestroy.
				this.stopSelf();
			} 
		}

	    // The cancel intent is still queued by the superclass; onHandleIntent takes no action for
	    // it.
	    return super.onStartCommand(workIntent, flags, startId);
	}

}
