/*
 * Activity that shows track info in managed dialogs. The nested listeners and runnables take fetch
 * results and run removeDialog(3) and resetTrackInfo. They then assign the trackInfo fields, trim
 * them with prepareTrackInfo, set showingTrackInfo and call showDialog(2). onCreateDialog inflates
 * dialog 2's view once into trackInfoView, and onPrepareDialog fills it from the fields through
 * showTrackInfoViews before every show. The OK button or a cancel clears showingTrackInfo, which
 * stops further fills. lastHtml is volatile, so a value written on another thread is seen by the
 * rest.
 */
package com.mivorio.dev914653.app1066587;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

/**
 * The track-info dialogs that its nested listeners and runnables drive: dialog 2 shows a track's
 * info, dialog 3 is the progress dialog shown while the info is fetched.
 */
public class Audio619329 extends AppCompatActivity {

    /** The page of the last fetch whose status code was -1 or -3. */
    volatile String lastHtml;
    /**
     * Texts for dialog 2. resetTrackInfo sets them to null, and prepareTrackInfo trims them and
     * never leaves the title empty.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Passed to TrackInfoViews.show; resetTrackInfo puts it back to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Null until onCreateDialog(2) first runs; showTrackInfoViews skips the fill while it is null.
     */
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflated without a parent because setView attaches it to the dialog; the
                // reference is kept so later shows can refill the same view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops showTrackInfoViews from filling the view
                                // once the dialog is closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or a touch outside closes the dialog without the OK button,
                                // so the flag is cleared here too.
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // Every path closes this dialog with removeDialog(3), so a new ProgressDialog is built
            // for each show.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // A spinner with no progress value.
                progressDialog.setIndeterminate(true);
                return progressDialog;
            default:
                // Any other id goes to the platform default, which creates no dialog.
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs before each showDialog(2), so the view, created once, is refilled
        // with the current fields every time.
        if (id == 2) {
            showTrackInfoViews(this);
        }
    }

    /**
     * Swaps the progress dialog for dialog 2 with the item's title and description and, unless
     * the info is null or TrackInfo.empty(), the stream's song and listener statistics.
     */
    static void showTrackInfoDialog(final Audio619329 activity, final AudioItem item, final TrackInfo info) {
        // runOnUiThread runs the block on the UI thread, at once if already there, so this method
        // can be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is closed before dialog 2 opens.
                activity.removeDialog(3);
                // Clears the previous track's values so none of them carries into this one.
                resetTrackInfo(activity);
                activity.trackInfoTitle = item.title;
                // Stays empty unless statistics are added below.
                activity.trackInfoShoutcast = "";
                // Compared by reference: only the very object TrackInfo.empty() returns skips the
                // statistics.
                if (info != null && info != TrackInfo.empty()) {
                    String newline = System.getProperty("line.separator");
                    // An empty song title leaves the item's title alone. For example, "Radio X"
                    // with song "Song A" becomes "Radio X", two line separators, then "Song A".
                    if (info.getSongTitle().length() > 0) {
                        activity.trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                    }
                    // A status of 0 reads as offline and any other value as online; each statistic
                    // goes on its own line.
                    activity.trackInfoShoutcast = activity.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newline
                            + activity.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + newline
                            + activity.getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + newline
                            + activity.getString(R.string.metadata_max_listeners, info.maxListeners)
                            + newline
                            + activity.getString(R.string.metadata_bitrate, info.bitrate);
                }
                // This path fills no artist, album or year.
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
                activity.trackInfoDescription = item.description;
                // Trimming comes after every field is set, so the empty-title check sees the final
                // title.
                prepareTrackInfo(activity);
                // Must be true before showTrackInfoViews, which does nothing otherwise.
                activity.showingTrackInfo = true;
                // Refills an already created view. On the first show the view is still null, and
                // onPrepareDialog fills it once showDialog(2) has created it.
                showTrackInfoViews(activity);
                activity.showDialog(2);
            }
        });
    }

    /** Clears the shown track's fields and scrolls dialog 2 back to the top. */
    static void resetTrackInfo(Audio619329 activity) {
        activity.trackInfoTitle = null;
        activity.trackInfoArtist = null;
        activity.trackInfoAlbum = null;
        activity.trackInfoYear = null;
        activity.trackInfoShoutcast = null;
        activity.trackInfoDescription = null;
        activity.trackInfoScrollY = 0;
    }

    /** Trims the fields; a track with no title shows the placeholder. */
    static void prepareTrackInfo(Audio619329 activity) {
        activity.trackInfoTitle = TrackInfoViews.trim(activity.trackInfoTitle);
        activity.trackInfoArtist = TrackInfoViews.trim(activity.trackInfoArtist);
        activity.trackInfoAlbum = TrackInfoViews.trim(activity.trackInfoAlbum);
        activity.trackInfoYear = TrackInfoViews.trim(activity.trackInfoYear);
        activity.trackInfoShoutcast = TrackInfoViews.trim(activity.trackInfoShoutcast);
        activity.trackInfoDescription = TrackInfoViews.trim(activity.trackInfoDescription);
        // A title that trims to empty, such as one of only spaces, is replaced by the
        // track_has_no_title text.
        if (activity.trackInfoTitle.length() == 0) {
            activity.trackInfoTitle = activity.getString(R.string.track_has_no_title);
        }
    }

    /** Fills dialog 2's view, once it exists, while track info is shown. */
    static void showTrackInfoViews(Audio619329 activity) {
        // The flag is false after OK or cancel, and the view is null until onCreateDialog(2) first
        // runs.
        if (activity.showingTrackInfo && activity.trackInfoView != null) {
            TrackInfoViews.show(activity.trackInfoView, activity.trackInfoTitle, activity.trackInfoArtist, activity.trackInfoAlbum,
                    activity.trackInfoYear, activity.trackInfoShoutcast, activity.trackInfoDescription, activity.trackInfoScrollY);
        }
    }

    /**
     * Routes a fetch for one item. A loaded TrackInfo goes to showTrackInfoDialog, which moves to
     * the UI thread itself, so onTrackInfoLoaded may be called from any thread.
     */
    static final class TrackInfoLoadListener implements TrackInfoFetcher.TrackLoadListener {
        final Audio619329 outer;
        final AudioItem track;

        TrackInfoLoadListener(Audio619329 audio, AudioItem item) {
            this.outer = audio;
            this.track = item;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo) {
            Audio619329.showTrackInfoDialog(this.outer, this.track, trackInfo);
        }

        @Override
        public final void onLoadStatus(String html, int errorCode) {
            switch (errorCode) {
            default:
                break;
            // Only codes -3 and -1 keep the returned html in lastHtml. Every other error code is
            // ignored.
            case -3:
            case -1:
                this.outer.lastHtml = html;
                break;
            }
        }
    }

    /**
     * Takes fetched details for one item. Unlike showTrackInfoDialog it touches the dialogs
     * directly, so it has to be called on the UI thread.
     */
    static final class TrackDetailsListener implements TrackDetailsCallback {
        final Audio619329 outer;
        final AudioItem track;

        TrackDetailsListener(Audio619329 audio, AudioItem item) {
            this.outer = audio;
            this.track = item;
        }

        @Override
        public final void onTrackDetails(TrackDetails details) {
            this.outer.removeDialog(3);
            Audio619329.resetTrackInfo(this.outer);
            // The title and description come from the item; only artist, album and year come from
            // the details.
            this.outer.trackInfoTitle = this.track.title;
            // Null details still show dialog 2, with artist, album and year set to empty strings
            // instead of keeping the previous track's values.
            if (details != null) {
                this.outer.trackInfoArtist = details.artist;
                this.outer.trackInfoAlbum = details.album;
                this.outer.trackInfoYear = details.year;
            } else {
                this.outer.trackInfoArtist = "";
                this.outer.trackInfoAlbum = "";
                this.outer.trackInfoYear = "";
            }
            // No stream statistics on this path.
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.track.description;
            // Same order as showTrackInfoDialog: trim, set the flag, refill the view, then show.
            Audio619329.prepareTrackInfo(this.outer);
            this.outer.showingTrackInfo = true;
            Audio619329.showTrackInfoViews(this.outer);
            this.outer.showDialog(2);
        }
    }

    /**
     * Shows only the item's title and description, with every other field blank.
     */
    static final class ShowBasicTrackInfo implements Runnable {
        final Audio619329 outer;
        final AudioItem track;

        ShowBasicTrackInfo(Audio619329 audio, AudioItem item) {
            this.outer = audio;
            this.track = item;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            Audio619329.resetTrackInfo(this.outer);
            // The fields here are still null from resetTrackInfo. The view gets this track's
            // values when showDialog(2) below runs onPrepareDialog, after the flag is set.
            Audio619329.showTrackInfoViews(this.outer);
            this.outer.trackInfoTitle = this.track.title;
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.track.description;
            Audio619329.prepareTrackInfo(this.outer);
            this.outer.showingTrackInfo = true;
            this.outer.showDialog(2);
        }
    }

    /**
     * Runnable that ends a fetch with no info; the trackInfo fields and showingTrackInfo are left
     * as they were.
     */
    static final class ShowTrackInfoFailure implements Runnable {
        final Audio619329 outer;

        ShowTrackInfoFailure(Audio619329 audio) {
            this.outer = audio;
        }

        @Override
        public final void run() {
            // Closes dialog 3 and shows a long toast instead of the track info dialog.
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
