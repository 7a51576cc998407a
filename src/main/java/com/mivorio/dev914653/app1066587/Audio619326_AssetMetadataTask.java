/*
 * Reads an asset's tags with MetadataTask.readTags, passing no uri. toTrackInfo turns the result
 * into a TrackInfo that carries only the title. onPostExecute hands it to the TrackInfoListener.
 */
package com.mivorio.dev914653.app1066587;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of an asset, as AssetMetadataTask does, and hands its listener a TrackInfo
 * whose song title is the tagged title; null when none could be read.
 */
public class Audio619326_AssetMetadataTask extends LoadTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public Audio619326_AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        // Only assets[0] is read; toTrackInfo maps a null tag result to null, so the listener gets
        // null when nothing was read.
        return Audio619326_MetadataTask.toTrackInfo(MetadataTask.readTags(null, assets[0]));
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
