/*
 * Robolectric tests of playback through the Host rule: a tapped search row becomes the playlist
 * and opens a player, whose buttons, seek bar and playlist screen drive MusicService. The tests
 * compare the shadow player's data source with the expected URL or file, and read position and
 * flags from the service's statics. One test covers the end of a track, looping, a saved file and
 * shuffle.
 */
package com.dratevel.vkaudiomanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageButton;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Rule
    public final Host host = new Host();

    static String playing() {
        // The shadow's data source and source() use the same form, so a URL or path compares
        // equal.
        return shadowOf(MusicService.mediaPlayer).getDataSource().toString();
    }

    static String source(String file) {
        return DataSource.toDataSource(file).toString();
    }

    @Test
    public void aTapPlaysThatListFromThatTrackAndASecondTapJumps() throws Exception {
        SearchMusic search = host.play("lumen", 2, 1);
        assertTrue(host.top instanceof OLD_AudioPlayer);
        assertEquals(2, MusicService.playlist.size());
        assertEquals(1, MusicService.getPosition());
        assertTrue(MusicService.mediaPlayer.isPlaying());
        assertEquals(source(MusicService.playlist.get(1).url), playing());

        OLD_AudioPlayer player = (OLD_AudioPlayer) host.top;
        // A second tap in the same search jumps within the list and keeps the open player.
        Host.rows(search, R.id.list).getChildAt(0).performClick();
        host.await(() -> MusicService.mpiswork);
        assertEquals(0, MusicService.getPosition());
        assertEquals(player, host.top);

        // With design "new" the next tap opens AP_Main.
        host.prefs().edit().putString("design", "new").commit();
        host.play("marta", 1, 0);
        assertEquals(AP_Main.class, host.top.getClass());
    }

    @Test
    public void thePlayerShowsTheTrackAndItsButtonsDriveTheService() throws Exception {
        host.play("lumen", 2, 1);
        OLD_AudioPlayer player = (OLD_AudioPlayer) host.top;
        assertEquals("Glass Harbor", Host.text(player.getWindow().getDecorView(), R.id.aplayer_title));
        assertEquals("Lumen Drift", Host.text(player.getWindow().getDecorView(), R.id.aplayer_artist));
        // Host.DURATION is 200000 ms, which is 3 minutes 20 seconds.
        assertEquals("03:20", Host.text(player.getWindow().getDecorView(), R.id.aplayer_duration));
        ImageButton play = player.findViewById(R.id.aplayer_play);
        assertEquals(R.drawable.ic_pause_48dp, shadowOf(play.getDrawable()).getCreatedFromResId());

        play.performClick();
        host.pump();
        assertFalse(MusicService.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play_48dp, shadowOf(play.getDrawable()).getCreatedFromResId());

        player.findViewById(R.id.aplayer_next).performClick();
        host.await(() -> MusicService.mpiswork);
        assertEquals(0, MusicService.getPosition());
        assertEquals("Night Signal", Host.text(player.getWindow().getDecorView(), R.id.aplayer_title));
        // From 0 in a list of two, prev wraps back to index 1.
        player.findViewById(R.id.aplayer_prev).performClick();
        host.await(() -> MusicService.mpiswork);
        assertEquals(1, MusicService.getPosition());

        SeekBar bar = player.findViewById(R.id.aplayer_progress);
        // A user move to 60000 ms seeks; after one more second of idling the shadow player stands
        // at 61000.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60_000, true);
        host.pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(61_000, MusicService.mediaPlayer.getCurrentPosition());
        assertTrue(bar.getProgress() >= 60_000);

        player.findViewById(R.id.aplayer_repeat).performClick();
        assertTrue(MusicService.loop && MusicService.mediaPlayer.isLooping());
        player.findViewById(R.id.back).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void thePlaylistScreenListsThePlayingListAndJumps() throws Exception {
        host.play("lumen", 2, 1);
        host.top.findViewById(R.id.aplayer_playlist).performClick();
        host.pump();
        OLD_PlayList list = (OLD_PlayList) host.top;
        assertEquals(2, Host.rows(list, R.id.playlist_rc).getChildCount());
        assertEquals("Night Signal", Host.text(Host.rows(list, R.id.playlist_rc).getChildAt(0), R.id.title));

        Host.rows(list, R.id.playlist_rc).getChildAt(0).performClick();
        host.await(() -> MusicService.mpiswork);
        assertEquals(0, MusicService.getPosition());
        assertEquals(source(MusicService.playlist.get(0).url), playing());
        list.findViewById(R.id.close_playlist).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void shuffleTheEndOfATrackAndASavedTrack() throws Exception {
        // Track id "3" gets a saved file before playback starts.
        File saved = MusicService.savedFile(host.app, new Music("3", "", "", "", "", "", ""));
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), new byte[] {1, 2, 3});
        host.play("e", 4, 0);

        // Idling a full track length lets it end, so completion moves to index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.DURATION));
        host.await(() -> MusicService.mpiswork);
        assertEquals(1, MusicService.getPosition());
        // With looping on, a second full length leaves the position unchanged.
        MusicService.loop = true;
        MusicService.mediaPlayer.setLooping(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.DURATION));
        assertEquals(1, MusicService.getPosition());

        host.top.findViewById(R.id.aplayer_next).performClick();
        host.await(() -> MusicService.mpiswork);
        // The track at index 2 plays from the saved file and not from its URL.
        assertEquals(source(saved.getPath()), playing());

        host.top.findViewById(R.id.aplayer_shuffle).performClick();
        assertTrue(MusicService.isShuffle);
        Set<Integer> jumps = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            int from = MusicService.getPosition();
            host.top.findViewById(R.id.aplayer_next).performClick();
            host.await(() -> MusicService.mpiswork);
            // Each jump is taken modulo 4, so going from 3 to 1 counts as (1 - 3 + 4) % 4 = 2.
            jumps.add((MusicService.getPosition() - from + 4) % 4);
        }
        // In order every jump would be 1, so two distinct jumps show random picks.
        assertTrue(jumps.size() > 1);
    }
}
