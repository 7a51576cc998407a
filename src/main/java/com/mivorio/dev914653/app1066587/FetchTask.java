/*
 * Fetches and parses a Shoutcast status page in the background and hands the resulting TrackInfo
 * to its listener on the main thread. doInBackground resolves the page address from the stream
 * URL, reads the body and passes it to parse; a non-200 answer, an IOException or an unparsable
 * body gives TrackInfo.empty().
 */
package com.mivorio.dev914653.app1066587;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's info from its Shoutcast server's status page, 7.html at the root of the
 * stream's host and port. The page's body holds seven comma-separated values: current listeners,
 * stream status, peak listeners, maximum listeners, unique listeners, bitrate and the song title,
 * which may itself hold commas. A page that cannot be read or parsed gives TrackInfo.empty().
 */
public class FetchTask extends LoadTask<String, TrackInfo> {

    private final UrlLoadListener listener;

    public FetchTask(UrlLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... streamUris) {
        try {
            // Resolving an absolute path against the stream URL keeps its scheme, host and port
            // and drops its path, so a stream at host:8000/stream gives host:8000/7.html.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUris[0]), "/7.html").openConnection();
            // Shoutcast servers answer only browsers with the page; anyone else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return TrackInfo.empty();
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[4096];
                // Reading stops early on cancel; the partial body is still parsed, but AsyncTask
                // does not run onPostExecute for a cancelled task.
                for (int count = in.read(buffer); count != -1 && !isCancelled(); count = in.read(buffer)) {
                    page.write(buffer, 0, count);
                }
                return parse(page.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        }
    }

    /** The info of a status page, or TrackInfo.empty() when its body is not seven values. */
    static TrackInfo parse(String page) {
        // Tags are stripped, then the split keeps at most seven parts so the title keeps its
        // commas: "5,1,9,100,4,128,A, B" gives title "A, B", and fewer than seven parts give
        // empty.
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return TrackInfo.empty();
        }
        TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return TrackInfo.empty();
        }
        info.songTitle = values[6].trim();
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }
}
