/*
 * Listener that turns a track-info result for one AudioItem into the activity's track-info dialog.
 * It removes dialog 3 and clears the old fields. It then fills the title and description from the
 * item, and artist, album and year from the result. Finally it fills the views, marks the info as
 * showing, prepares the dialog and shows dialog 2.
 */
package com.Caldarel.Tablawi;

final class TrackInfoCallback implements TrackInfoListener
{
    final Audio231177 activity;
    final AudioItem item;

    TrackInfoCallback(Audio231177 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than left null.
        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.fillTrackInfoViews();
        activity.showingTrackInfo = true;
        // The dialog is prepared from the fields filled above before showDialog(2), so it shows
        // this item's values.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
