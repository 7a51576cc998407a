/*
 * Unit tests for Playlist as the app relies on it. They cover building from a screen's track
 * arrays, moving next and previous under each repeat mode, shuffled play order, sameness checks
 * and expanding a feed. tones builds a fresh four-track playlist from the Audio619320 arrays on
 * every call, so each test changes only its own copies.
 */
package com.mivorio.dev914653.app1066587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist rules that the player and the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Each call yields an independent playlist with the given repeat mode. The id and asset path
     * are assigned to the builder's fields before build.
     */
    static Playlist tones(Playlist.RepeatMode repeatMode) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication())
                .addTracks(RuntimeEnvironment.getApplication(), R.array.Audio619320_track_files, R.array.Audio619320_track_titles,
                        R.array.Audio619320_track_descriptions, R.array.Audio619320_track_types);
        builder.id = "com.mivorio.dev914653.app1066587.Audio619320";
        builder.assetPath = "Audio619320/playlist_1066587_914653_619320";
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void builderReadsTheScreensTrackArrays() {
        Playlist playlist = tones(Playlist.RepeatMode.OFF);
        // The four tracks are an asset at index 0, a downloadable track with a shareable URI at 2,
        // and a live stream at 3.
        assertEquals(4, playlist.size());
        assertEquals("Audio619320/playlist_1066587_914653_619320", playlist.folder);
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(2).isDownloadable() && playlist.getItem(2).hasShareableUri());
        assertTrue(playlist.getItem(3).type.isLiveStream());
        // The Audio619320 arrays can't be expanded, while the Audio619326 ones, which hold a feed,
        // can.
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio619320_track_types, R.array.Audio619320_track_files));
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio619326_track_types, R.array.Audio619326_track_files));
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist off = tones(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(3);
        // With repeat OFF on the last track, a MANUAL next stays on index 3, while a next because
        // the track ended moves the index to -1.
        off.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, off.getCurrentIndex());
        off.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(-1, off.getCurrentIndex());
        off.setCurrentIndex(0);
        // Under OFF, previous on the first track stays at 0.
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        Playlist all = tones(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(3);
        // ALL_TRACKS wraps both ways: next goes from 3 to 0, and previous goes from 0 back to 3.
        all.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(3, all.getCurrentIndex());

        Playlist one = tones(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats index 1 when the track ends, but a MANUAL next still advances to 2.
        one.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(1, one.getCurrentIndex());
        one.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shuffleModeWalksTheShuffledOrderThroughEveryTrack() {
        Playlist playlist = tones(Playlist.RepeatMode.OFF);
        Playlist same = tones(Playlist.RepeatMode.OFF);
        assertTrue(playlist.hasSameOrder(same) && playlist.isSameAs(same));
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> visited = new HashSet<>();
        // Shuffling is retried up to 20 times, because a shuffle can leave the order as it was.
        for (int tries = 0; tries < 20 && playlist.hasSameOrder(same); tries++) {
            playlist.shuffle();
        }
        assertFalse(playlist.hasSameOrder(same));
        // size() MANUAL steps must land on all four indices, so the shuffled walk reaches every
        // track.
        for (int i = 0; i < playlist.size(); i++) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), visited);
        // isSameAs still holds after shuffling and stepping, so it ignores order and position,
        // while hasSameOrder does not.
        assertTrue(playlist.isSameAs(same));
        same.id = "other";
        // A different id makes both isSameAs and matches false.
        assertFalse(playlist.isSameAs(same) || playlist.matches(same));
    }

    @Test
    public void aFeedThatIsNotRssCantBeExpanded() throws Exception {
        StubServer server = StubServer.start();
        try {
            // The single track is an HTML page on StubServer typed as a podcast, and create
            // returns null for it because the response is not an RSS feed.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title").build(
                    new String[] {"http://127.0.0.1:" + StubServer.port() + "/page.html"}, new String[] {"Podcast"},
                    new String[] {"A page"}, new String[] {"podcast"});
            assertNull(expander.create());
        } finally {
            server.stop();
        }
    }
}
