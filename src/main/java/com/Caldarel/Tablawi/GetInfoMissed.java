package com.Caldarel.Tablawi;

import android.widget.Toast;

final class GetInfoMissed implements Runnable
        {
final Audio231177 this$0;

GetInfoMissed(Audio231177 paramAudio231177) {this.this$0 = paramAudio231177;}

@Override
public final void run()
        {
        // Dismisses dialog 3 and reports the failure in a long toast.
        this.this$0.removeDialog(3);
        Toast
        .makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
        }
        }
