/*
 * Reads the tags of the file a uri names with MetadataTask.readTags, passing no descriptor. It
 * reduces them to a TrackInfo holding only the title and hands that to the listener from
 * onPostExecute. Its static toTrackInfo is shared with Audio619326_AssetMetadataTask.
 */
package com.mivorio.dev914653.app1066587;

/**
 * Reads the tags of the file a uri names, as MetadataTask does, and hands its listener a
 * TrackInfo whose song title is the tagged title; null when none could be read.
 */
public class Audio619326_MetadataTask extends LoadTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public Audio619326_MetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        // Only uris[0] is used; further uris are ignored.
        return toTrackInfo(MetadataTask.readTags(uris[0], null));
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }

    /**
     * Keeps only the title: artist, album and year are dropped, and every other field stays as new
     * TrackInfo() leaves it.
     */
    static TrackInfo toTrackInfo(AudioItem tags) {
        if (tags == null) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        info.songTitle = tags.title;
        return info;
    }
}
