package com.Caldarel.Tablawi;

final class MetadataCallback implements MetadataLoader.Listener
        {
final Audio231177 this$0;
final AudioItem val$item;

MetadataCallback(Audio231177 paramAudio231177, AudioItem paramAudioItem)
        {
        this.this$0 = paramAudio231177;
        this.val$item = paramAudioItem;
        }

@Override
public final void onLoaded(ShoutcastInfo pInfo)
        {
        this.this$0.showTrackInfo(this.val$item, pInfo);
        }

@Override
public final void onStatus(String pTitle, int pEventType)
        {
        switch (pEventType)
        {
// Only event types -1 and -3 record the title as lastBadHtml; other statuses are ignored.
default:
        break;
        case -1:
        case -3:
        this.this$0.lastBadHtml = pTitle;
        }
        }
        }
