package com.Caldarel.Tablawi;

final class MetadataCallback implements MetadataLoader.Listener
{
    final Audio231177 activity;
    final AudioItem item;

    MetadataCallback(Audio231177 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info)
    {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onStatus(String title, int eventType)
    {
        switch (eventType)
        {
            // Only an unreachable or unparseable status page records the title as lastBadHtml;
            // other statuses are ignored.
            default:
                break;
            case MetadataLoader.EVENT_UNREACHABLE:
            case MetadataLoader.EVENT_UNPARSEABLE:
                activity.lastBadHtml = title;
        }
    }
}
