package com.Caldarel.Tablawi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset of the app (a path relative to the playlist's folder) or a
 * remote http(s) URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track. The constant names are the values of R.array.Audio231177_track_types.
     */
    public enum MediaType {
        AUDIO,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", MediaType.AUDIO);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public MediaType mediaType;

    AudioItem(String uri, String title, String description, String artist, String album, String year,
              MediaType mediaType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.mediaType = mediaType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Two items are the same track when both are null or their URIs are equal ignoring case.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if ((a == null) || (b == null)) {
            return a == b;
        }
        return (a.uri != null) && a.uri.equalsIgnoreCase(b.uri);
    }

    /**
     * The last path segment of the URI without its query: "http://host/a/b.mp3?x=1" gives "b.mp3".
     */
    public static String getFileName(String uri) {
        if (uri == null) {
            return "";
        }
        int query = uri.indexOf('?');
        String path = (query >= 0) ? uri.substring(0, query) : uri;
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset() {
        return (uri != null) && (uri.length() > 0) && !isRemote();
    }

    /**
     * Only remote tracks can be downloaded into the cache.
     */
    public boolean isCacheable() {
        return isRemote();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year)
                && (mediaType == other.mediaType);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{uri, title, description, artist, album, year, mediaType});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(mediaType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), MediaType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Collects an item's fields before it is built. The media type defaults to AUDIO.
     */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String year;
        public MediaType mediaType = MediaType.AUDIO;

        public AudioItem build() {
            return new AudioItem(uri, title, description, artist, album, year, mediaType);
        }
    }
}
