/*
 * Checks how track information is obtained and shown: a stream's status page fetched and parsed by
 * FetchTask, tags read from assets and remote files through Robolectric's shadow
 * MediaMetadataRetriever, and the details dialog of Audio619329. Each background task runs with
 * execute(...).get(), which waits for its work. The main looper is then drained so the posted
 * result reaches a listener that appends to results. Only the stream test starts StubServer.
 */
package com.mivorio.dev914653.app1066587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Results are kept in delivery order; JUnit makes a new instance for each test, so the list
     * starts empty every time.
     */
    private final List<Object> results = new ArrayList<Object>();

    private TrackInfo fetch(String streamUri) throws Exception {
        FetchTask task = new FetchTask(new UrlLoadListener() {
            @Override
            public void onTrackInfoLoaded(TrackInfo info) {
                results.add(info);
            }
        });
        task.execute(streamUri).get();
        // The listener is called on the main looper, which does not run until it is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        return (TrackInfo) results.get(0);
    }

    @Test
    public void aStreamsInfoComesFromItsServersStatusPage() throws Exception {
        StubServer server = StubServer.start();
        try {
            TrackInfo info = fetch("http://127.0.0.1:" + StubServer.port() + "/stream");
            // These match the status line StubServer writes for /7.html: status 1, its maximum
            // listeners, a bitrate of 64 and its fixed title.
            assertEquals(1, info.status);
            assertEquals(StubServer.MAX_LISTENERS, info.maxListeners);
            assertEquals(64, info.bitrate);
            assertEquals("Stand-in tone", info.getSongTitle());
        } finally {
            // Stopping frees the fixed port for the next test that starts the server.
            server.stop();
        }
    }

    @Test
    public void anUnreachableServerGivesNoInfo() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        // Port 0 picks a free port; closing the socket leaves nothing listening there, so the
        // connection is refused.
        socket.close();
        // assertSame requires the shared empty instance, not merely an equal one.
        assertSame(TrackInfo.empty(), fetch("http://127.0.0.1:" + port + "/stream"));
    }

    @Test
    public void theStatusPageHoldsSevenValuesTheLastOfWhichMayHoldCommas() {
        // Values go current, status, peak, maximum, unique, bitrate, title, so 3, 9 and 5 land in
        // the asserted fields and everything after the sixth comma stays the title.
        TrackInfo info = FetchTask.parse("<html><body>3,1,9,100,5,128,Artist, Song, Live</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(9, info.peakListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals("Artist, Song, Live", info.getSongTitle());
        // Six values with no title, or text that is not comma-separated numbers, gives the empty
        // instance.
        assertSame(TrackInfo.empty(), FetchTask.parse("<html><body>3,1,9,100,5,128</body></html>"));
        assertSame(TrackInfo.empty(), FetchTask.parse("<html><body>Not audio</body></html>"));
    }

    @Test
    public void anAssetsTagsAreRead() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio619320/playlist_1066587_914653_619320/low_tone.wav");
        // The shadow returns metadata only for an equal data source, so this key is built from the
        // descriptor, offset and length of the asset passed to the task.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        new AssetMetadataTask(new AudioItemModifiedListener() {
            @Override
            public void onAudioItemModified(AudioItem item) {
                results.add(item);
            }
        }).execute(afd).get();
        shadowOf(Looper.getMainLooper()).idle();
        AudioItem tags = (AudioItem) results.get(0);
        assertEquals("Low", tags.title);
        assertEquals("Tones", tags.album);
        // No artist was registered, so the shadow gives null for it.
        assertNull(tags.artist);
        assertEquals("2020", tags.year);
    }

    @Test
    public void aRemoteFilesTaggedTitleBecomesTheSongTitleAndAnUntaggedFileGivesNull() throws Exception {
        String tagged = "http://127.0.0.1:" + StubServer.port() + "/audio/tagged.wav";
        // Registered under the URL with empty headers; no StubServer runs in this test, so the
        // title comes from this entry alone.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(tagged, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote song");
        TrackInfoListener listener = new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                results.add(info);
            }
        };
        new Audio619326_MetadataTask(listener).execute(tagged).get();
        new Audio619326_MetadataTask(listener).execute("http://127.0.0.1:" + StubServer.port() + "/audio/plain.wav").get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Remote song", ((TrackInfo) results.get(0)).getSongTitle());
        // plain.wav has nothing registered, and the listener receives null rather than an empty
        // TrackInfo.
        assertNull(results.get(1));
    }

    @Test
    public void trackDetailsShowInDialogTwoWithEmptyFieldsHidden() {
        Audio619329 activity = Robolectric.buildActivity(Audio619329.class).setup().get();
        AudioItem item = new AudioItem("Low tone", " A short tone. ", "low_tone.wav", AudioItem.TrackType.ASSET);
        TrackDetails details = new TrackDetails();
        details.artist = "Tone maker";
        // An empty year and an unset album both hide their views, as asserted below.
        details.year = "";
        new Audio619329.TrackDetailsListener(activity, item).onTrackDetails(details);
        shadowOf(Looper.getMainLooper()).idle();
        View view = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Low tone", ((TextView) view.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone maker", ((TextView) view.findViewById(R.id.artist_text)).getText().toString());
        // The item's description is shown with its surrounding spaces trimmed.
        assertEquals("A short tone.", ((TextView) view.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.year_heading).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.album_text).getVisibility());
    }
}
