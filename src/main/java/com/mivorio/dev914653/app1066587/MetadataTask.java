/*
 * Reads a track's tags with MediaMetadataRetriever in the background and hands the result to an
 * AudioItemModifiedListener on the main thread. readTags does the work and can also be called
 * directly with an open asset descriptor.
 */
package com.mivorio.dev914653.app1066587;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title, album, artist and year tags of the file a uri names (a URL or a path) into an
 * AudioItem for its listener; null when none could be read.
 */
public class MetadataTask extends LoadTask<String, AudioItem> {

    private final AudioItemModifiedListener listener;

    public MetadataTask(AudioItemModifiedListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(String... uris) {
        // Only the first uri is read.
        return readTags(uris[0], null);
    }

    @Override
    protected void onPostExecute(AudioItem tags) {
        listener.onAudioItemModified(tags);
    }

    /**
     * The tags of the asset when one is given (it is closed after), otherwise of the uri; null
     * when the source cannot be read or has none of the four tags.
     */
    static AudioItem readTags(String uri, AssetFileDescriptor asset) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (asset != null) {
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            } else if (URLUtil.isNetworkUrl(uri)) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            // The uri is kept on the result, while description and type stay null.
            AudioItem tags = new AudioItem(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), null, uri, null);
            tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A source with none of the four tags gives null, just as a failure does.
            return tags.title != null || tags.album != null || tags.artist != null || tags.year != null ? tags : null;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Release and close run on every path, success or not; an IOException from closing the
            // asset is only logged.
            try {
                retriever.release();
                if (asset != null) {
                    asset.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
