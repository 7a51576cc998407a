/*
 * Static helpers for filling an inflated track-info view. show sets the title, then for each of
 * five fields shows or hides its heading, divider line and text as one group, and finally restores
 * a scroll offset. trim maps null to an empty string and strips whitespace, so a missing or blank
 * value comes out empty and its group is hidden.
 */
package com.mivorio.dev914653.app1066587;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Fills the track-info dialog's view (R.layout.audio_track_info) for the screens' track-info
 * helpers: each field is hidden with its heading and divider when it is empty.
 */
final class TrackInfoViews {

    private TrackInfoViews() {
    }

    static String trim(String text) {
        return text != null ? text.trim() : "";
    }

    static void show(View view, String title, String artist, String album, String year, String shoutcast,
                     String description, final int scrollY) {
        ((TextView) view.findViewById(R.id.title_text)).setText(title);
        showField(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, artist);
        showField(view, R.id.album_heading, R.id.album_line, R.id.album_text, album);
        showField(view, R.id.year_heading, R.id.year_line, R.id.year_text, year);
        showField(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, shoutcast);
        showField(view, R.id.description_heading, R.id.description_line, R.id.description_text, description);
        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
        // Posted so it runs after layout has measured the text.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, scrollY);
            }
        });
    }

    private static void showField(View view, int headingId, int lineId, int textId, String text) {
        // Only null or zero-length text hides the group; whitespace-only text stays visible unless
        // it was passed through trim first.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) view.findViewById(textId);
        // The text is set even when hidden, so a reused view never shows a previous track's value.
        textView.setText(text);
        textView.setVisibility(visibility);
    }
}
