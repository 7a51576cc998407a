/*
 * Serializable per-track cache record whose fields are set directly; a new one has an empty file
 * name, progress 0 and status NONE.
 */
package com.mivorio.dev914653.app1066587;

import java.io.Serializable;

/**
 * What the cache knows of one track: the name of its file in the cache directory, whether that
 * file holds the whole track, and where its download or playback stands.
 */
public class CacheItem implements Serializable {

    /**
     * Kept at 1 so stored items still deserialize while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum DownloadStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, READY, CANCELLED, ERROR
    }

    public boolean cached;
    public String fileName = "";
    public DownloadStatus status = DownloadStatus.NONE;
    public int progress;

    /**
     * A fresh item, for keys the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
