/*
 * Callback through which MetadataTask hands back the tags it read of a track.
 */
package com.mivorio.dev914653.app1066587;

/**
 * Told, on the main thread, the tags read of a track; null when none could be read.
 */
public interface AudioItemModifiedListener {

    void onAudioItemModified(AudioItem item);
}
