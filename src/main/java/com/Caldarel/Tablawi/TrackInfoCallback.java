package com.Caldarel.Tablawi;

final class TrackInfoCallback implements TrackInfoListener
        {
final Audio231177 this$0;
final AudioItem val$item;

TrackInfoCallback(Audio231177 paramAudio231177, AudioItem paramAudioItem)
        {
        this.this$0 = paramAudio231177;
        this.val$item = paramAudioItem;
        }

@Override
public final void onTrackInfo(TrackInfo pInfo)
        {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still shows dialog 2, with empty artist, album and year.
        if (pInfo != null)
        {
        this.this$0.trackInfoArtist = pInfo.artist;
        this.this$0.trackInfoAlbum = pInfo.album;
        this.this$0.trackInfoYear = pInfo.year;
        }
        else
        {
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, even when info was found.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.fillTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
        }
        }
