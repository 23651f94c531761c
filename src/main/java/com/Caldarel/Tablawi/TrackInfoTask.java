package com.Caldarel.Tablawi;

import android.os.AsyncTask;

/**
 * Base of the background tasks that fetch the contents of the track info dialog. Audio231177 keeps
 * the running one as a TrackInfoTask, so it can cancel it whatever its kind; a cancelled task never
 * reports its result.
 *
 * @param <Params> what the task is started with (a URL or an asset's file descriptor)
 * @param <Result> what it hands to its listener
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
