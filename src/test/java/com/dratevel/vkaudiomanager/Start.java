/*
 * Runs one scripted session through the Host rule. A search screen opens with the query and its
 * laid-out rows are printed. The optional tap and menu steps then act on rows chosen by child
 * index, and each step waits on host.await for its effect before reading the screen. Last, the
 * main looper is idled and the top activity's decor view is drawn into a PNG.
 */
package com.dratevel.vkaudiomanager;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not part of the test run: runs the app under Robolectric as its Android host, against
 * the web API stand-in. It types -Dquery into the launcher and prints the rows shown; -Dtap=N taps
 * row N, -Dmenu=N:Title chooses that item of row N's menu. The last screen goes to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * JUnit applies this rule around start(), so the host and its api are ready before the first
     * line of the test runs.
     */
    @Rule
    public final Host host = new Host();

    @Test
    public void start() throws Exception {
        final SearchMusic search = host.search(System.getProperty("query", ""));
        printRows(search);
        String tap = System.getProperty("tap"), menu = System.getProperty("menu");
        if (tap != null) {
            row(search, Integer.parseInt(tap)).performClick();
            // The player labels are read only after MusicService reports playback through its
            // static mpiswork flag.
            host.await(() -> MusicService.mpiswork);
            System.out.println("Playing: " + Host.text(host.top.getWindow().getDecorView(), R.id.aplayer_title)
                    + " - " + Host.text(host.top.getWindow().getDecorView(), R.id.aplayer_artist));
        }
        if (menu != null) {
            // The request count is saved so the await below waits for a new request. For example,
            // with 3 logged it waits for a 4th.
            final int requests = host.api.requests.size();
            // With "2:Add", row 2's settings button is clicked and "Add" is chosen. Only the text
            // between the first and second ':' is used as the title.
            row(search, Integer.parseInt(menu.split(":")[0])).findViewById(R.id.settings_item).performClick();
            host.chooseMenuItem(menu.split(":")[1]);
            host.await(() -> host.api.requests.size() > requests);
            // The await only shows that the request reached the server; the pause gives the app
            // time to act on the reply before results are printed.
            Thread.sleep(500);
            System.out.println("Requests: " + host.api.requests);
            System.out.println("Downloads: " + Arrays.toString(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).list()));
            // If the menu left the search screen on top, the same query is typed again to refresh
            // its rows.
            if (host.top == search) Host.type(search, System.getProperty("query")); // else Find artist's search
            printRows((SearchMusic) host.top);
        }
        // Ten rounds give about 0.5 s of real time for Picasso's threads and 2.5 s of looper time
        // to deliver their results.
        for (int i = 0; i < 10; i++) { // covers arrive from Picasso's threads
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        View root = host.top.getWindow().getDecorView();
        // Bitmap.createBitmap throws if the decor view has not been laid out to a nonzero width
        // and height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The index counts attached RecyclerView children, not adapter positions. Past the last child,
     * getChildAt gives null and findViewById throws.
     */
    private static View row(SearchMusic search, int index) {
        return Host.rows(search, R.id.list).getChildAt(index).findViewById(R.id.cv);
    }

    private void printRows(final SearchMusic search) throws Exception {
        Thread.sleep(500);
        // A query that matches nothing never meets this condition.
        host.await(() -> Host.rows(search, R.id.list).getChildCount() > 0);
        RecyclerView list = Host.rows(search, R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(i + ": " + Host.text(row, R.id.title) + " - " + Host.text(row, R.id.artist)
                    + (row.findViewById(R.id.playlist_saved_icon).getVisibility() == View.VISIBLE ? " [saved]" : ""));
        }
    }
}
