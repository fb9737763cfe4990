/*
 * Robolectric tests of searching: blank queries, the rows found with their covers and saved icons,
 * a failing API, and the "Find artist" menu item. They type through the Host rule and wait on
 * drawn rows, toasts or image loads.
 */
package com.dratevel.vkaudiomanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void searchListsTheMatchesAndKeepsThemWhenTheApiFails() throws Exception {
        // A blank query must not reach the API.
        SearchMusic search = host.search("  ");
        host.pump();
        assertTrue(host.api.requests.isEmpty());

        Host.type(search, "lumen");
        host.await(() -> Host.rows(host.top, R.id.list).getChildCount() == 2);
        RecyclerView list = Host.rows(search, R.id.list);
        View first = list.getChildAt(0), second = list.getChildAt(1);
        assertEquals("Night Signal", Host.text(first, R.id.title));
        assertEquals("Lumen Drift", Host.text(first, R.id.artist));
        assertEquals("Glass Harbor", Host.text(second, R.id.title));
        // No saved file exists, so the saved icon is hidden.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.playlist_saved_icon).getVisibility());
        final ImageView cover = first.findViewById(R.id.pic);
        // Covers load asynchronously, so the test waits for the decoded bitmap.
        host.await(() -> cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 120);
        // A track without a cover keeps the placeholder background.
        assertNull(((ImageView) second.findViewById(R.id.pic)).getDrawable());
        assertEquals(R.drawable.placeholder_albumart_56dp,
                shadowOf(second.findViewById(R.id.pic).getBackground()).getCreatedFromResId());

        // With the server stopped, the next search fails.
        host.api.stop();
        Host.type(search, "marta");
        host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(search.getString(R.string.search_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(2, Host.rows(search, R.id.list).getChildCount());
    }

    @Test
    public void findArtistListsTheArtistsTracks() throws Exception {
        host.search("glass");
        host.await(() -> Host.rows(host.top, R.id.list).getChildCount() == 1);
        Host.rows(host.top, R.id.list).getChildAt(0).findViewById(R.id.settings_item).performClick();
        SearchMusic from = (SearchMusic) host.top;
        host.chooseMenuItem("Find artist");
        assertTrue(host.top != from);
        // The new screen carries the artist as its query and searches at once.
        assertEquals("Lumen Drift", host.top.getIntent().getStringExtra("query"));
        host.await(() -> Host.rows(host.top, R.id.list).getChildCount() == 2);
        assertEquals("Night Signal", Host.text(Host.rows(host.top, R.id.list).getChildAt(0), R.id.title));
    }
}
