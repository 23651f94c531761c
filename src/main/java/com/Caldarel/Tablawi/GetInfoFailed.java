package com.Caldarel.Tablawi;

final class GetInfoFailed implements Runnable
        {
final Audio231177 this$0;
final AudioItem val$item;

GetInfoFailed(Audio231177 paramAudio231177, AudioItem paramAudioItem)
        {
        this.this$0 = paramAudio231177;
        this.val$item = paramAudioItem;
        }

@Override
public final void run()
        {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        // Here the dialog is prepared before the fields are filled, unlike the track info
        // listener.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.fillTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        }
        }
