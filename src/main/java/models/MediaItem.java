/*
 * Holds a clip's media id and play URL as a fixed pair, set once and only read afterwards.
 */
package models;

/**
 * One clip of the video test's play list: its media id and where it is played from.
 */
public class MediaItem {
    private int mediaId;
    private String url;

    public MediaItem(int mediaId, String url) {
        this.mediaId = mediaId;
        this.url = url;
    }

    public int getMediaId() {
        return mediaId;
    }

    public String getUrl() {
        return url;
    }
}
