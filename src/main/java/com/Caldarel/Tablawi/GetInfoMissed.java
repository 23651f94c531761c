/*
 * Runnable that removes dialog 3 from the Audio231177 activity and shows a long toast saying track
 * info could not be fetched.
 */
package com.Caldarel.Tablawi;

import android.widget.Toast;

final class GetInfoMissed implements Runnable
{
    final Audio231177 activity;

    GetInfoMissed(Audio231177 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
