/*
 * Runs a catalogue search on a worker thread and shows the result in a RecyclerView whose adapter
 * holds the musics list. A search starts from the keyboard's search action or, in onCreate, from a
 * "query" extra. The worker builds Music objects from the JSON array, then hands the whole result
 * to the UI thread, which replaces the list's contents. A failed search only shows a toast and
 * leaves the previous rows in place.
 */
package com.dratevel.vkaudiomanager;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: searches the catalogue of the web API for the typed query, or for the "query"
 * extra, and lists the matches with AdapterMusic.
 */
public class SearchMusic extends AppCompatActivity {
    /**
     * Shared with the adapter and changed only on the UI thread, after which the adapter is
     * notified.
     */
    private final ArrayList<Music> musics = new ArrayList<>();
    private AdapterMusic adapter;
    private EditText query;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_music);

        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AdapterMusic(musics);
        list.setAdapter(adapter);

        query = findViewById(R.id.query);
        query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false, so the field handles them as usual.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
                search();
                return true;
            }
        });
        // Lets another screen open a ready search, such as one for an artist's name.
        if (getIntent().hasExtra("query")) {
            query.setText(getIntent().getStringExtra("query"));
            search();
        }
    }

    /**
     * Asks the web API on a background thread. The tracks get the search as their list's type, so
     * a tap in another search's results starts a new playlist.
     */
    void search() {
        final String text = query.getText().toString().trim();
        // A blank or all-space query sends no request.
        if (text.isEmpty()) return;
        final String api = MusicService.api(this);
        new Thread(new Runnable() {
            public void run() {
                final List<Music> found = new ArrayList<>();
                try {
                    String url = api + "search?q=" + URLEncoder.encode(text, "UTF-8");
                    JSONArray items = new JSONArray(new String(MusicService.get(url), "UTF-8"));
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        // The API gives seconds; 200 becomes "3:20".
                        int seconds = item.getInt("duration");
                        Music music = new Music(item.getString("id"), item.getString("title"),
                                item.getString("artist"), String.format("%d:%02d", seconds / 60, seconds % 60),
                                item.optString("pic", "none"), item.getString("url"), "search:" + text);
                        // optBoolean gives false when the field is missing, so the flag is then
                        // "false".
                        music.your = String.valueOf(item.optBoolean("your"));
                        // Marks the track saved when its file already exists on the device.
                        music.save = String.valueOf(MusicService.savedFile(SearchMusic.this, music).exists());
                        found.add(music);
                    }
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(SearchMusic.this, R.string.search_failed, Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        musics.clear();
                        musics.addAll(found);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }
}
