/*
 * Runs MetadataTask.readTags on an asset descriptor with no uri. The resulting AudioItem goes to
 * the listener from onPostExecute. The listener has to accept null.
 */
package com.mivorio.dev914653.app1066587;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the title, album, artist and year tags of an asset into an AudioItem for its listener;
 * null when none could be read. The descriptor is closed after.
 */
public class AssetMetadataTask extends LoadTask<AssetFileDescriptor, AudioItem> {

    private final AudioItemModifiedListener listener;

    public AssetMetadataTask(AudioItemModifiedListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... assets) {
        // Only assets[0] is used: extra descriptors are ignored, and an empty array throws
        // ArrayIndexOutOfBoundsException.
        return MetadataTask.readTags(null, assets[0]);
    }

    @Override
    protected void onPostExecute(AudioItem tags) {
        listener.onAudioItemModified(tags);
    }
}
