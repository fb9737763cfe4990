/*
 * Robolectric tests of the menu actions, driven through the Host rule: a search, the row's menu
 * button, a chosen item, then a wait. Each test checks the outcome on disk, in the request paths
 * that host.api records, or in the flags of MusicService.playlist. The player's own menu and add
 * button are tested as well.
 */
package com.dratevel.vkaudiomanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import musicapi.MusicApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    @Rule
    public final Host host = new Host();

    /** Whether the file holds the audio file that the stand-in serves under that name. */
    static boolean holds(File file, String served) throws Exception {
        return file.exists() && Arrays.equals(Files.readAllBytes(file.toPath()),
                Files.readAllBytes(new File(MusicApi.DIR, "files/" + served).toPath()));
    }

    /** Searches and chooses that item of the only row's menu. */
    View choose(String query, String item) throws Exception {
        SearchMusic search = host.search(query);
        // The row menu is only opened once exactly one row is drawn.
        host.await(() -> Host.rows(search, R.id.list).getChildCount() == 1);
        View row = Host.rows(search, R.id.list).getChildAt(0);
        row.findViewById(R.id.settings_item).performClick();
        host.chooseMenuItem(item);
        return row;
    }

    @Test
    public void saveStoresTheTrackAndDeleteRemovesIt() throws Exception {
        choose("slow", "Save");
        File saved = new File(host.app.getFilesDir(), "music/3.mp3");
        host.await(() -> holds(saved, "3.mp3"));
        // The new search finds the file, so the row shows the saved icon, and the same item now
        // deletes it; deleting is synchronous, so no wait is needed.
        View row = choose("slow", "Save");
        assertEquals(View.VISIBLE, row.findViewById(R.id.playlist_saved_icon).getVisibility());
        assertFalse(saved.exists());

        host.play("lumen", 2, 0);
        host.top.findViewById(R.id.aplayer_menu).performClick();
        host.chooseMenuItem("Save");
        host.await(() -> MusicService.playlist.get(0).save.equals("true"));
        assertTrue(holds(new File(host.app.getFilesDir(), "music/1.mp3"), "1.mp3"));
        // The next track is not saved, so the same menu saves it too.
        host.top.findViewById(R.id.aplayer_next).performClick();
        host.await(() -> MusicService.getPosition() == 1);
        host.top.findViewById(R.id.aplayer_menu).performClick();
        host.chooseMenuItem("Save");
        host.await(() -> MusicService.playlist.get(1).save.equals("true"));
    }

    @Test
    public void theRowMenuDeletesAndAddsWithOneRequestEach() throws Exception {
        choose("slow", "Delete");
        host.await(() -> !host.api.inList("3"));
        choose("glass", "Add");
        host.await(() -> host.api.inList("2"));
        // Gives any extra request time to arrive before the full list is compared.
        Thread.sleep(200);
        assertEquals(Arrays.asList("/search?slow", "/delete?3", "/search?glass", "/add?2"), host.api.requests);
    }

    @Test
    public void thePlayersAddButtonAddsAndDeletesAndAFailedAddChangesNothing() throws Exception {
        host.play("fire", 1, 0);
        ImageButton add = host.top.findViewById(R.id.aplayer_add);
        add.performClick();
        host.await(() -> MusicService.playlist.get(0).your.equals("true"));
        assertTrue(host.api.inList("4"));
        assertEquals(R.drawable.ic_check_24dp, shadowOf(add.getDrawable()).getCreatedFromResId());
        add.performClick();
        host.await(() -> MusicService.playlist.get(0).your.equals("false"));
        assertFalse(host.api.inList("4"));

        // With the server stopped the request fails; the sleep lets the worker thread fail and
        // pump runs the looper, yet the flag and the icon stay unchanged.
        host.api.stop();
        add.performClick();
        Thread.sleep(300);
        host.pump();
        assertEquals("false", MusicService.playlist.get(0).your);
        assertEquals(R.drawable.ic_add_24dp, shadowOf(add.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void downloadPutsTheTrackIntoDownloads() throws Exception {
        choose("night", "Download");
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The name is built as artist, " - ", title.
        host.await(() -> holds(new File(downloads, "Lumen Drift - Night Signal.mp3"), "1.mp3"));
    }
}
