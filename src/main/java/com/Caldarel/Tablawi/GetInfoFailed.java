/*
 * Replaces dialog 3 with dialog 2, the track info dialog, showing only the item's title and
 * description while the artist, album, year and Shoutcast fields are left as empty strings.
 */
package com.Caldarel.Tablawi;

final class GetInfoFailed implements Runnable
{
    final Audio231177 activity;
    final AudioItem item;

    GetInfoFailed(Audio231177 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // Here the dialog is prepared before the fields are filled, unlike the track info
        // listener.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Runs only after all six fields are set, so the views show this item's values.
        activity.fillTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
