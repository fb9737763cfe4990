/*
 * Lists MusicService's static playlist in a vertical RecyclerView and scrolls to the current track
 * each time the screen starts. onClickPlaylist reads the row's index from the tapped view's tag
 * and asks MusicService to play it with a "NextSong" request. The close button finishes the
 * screen.
 */
package com.dratevel.vkaudiomanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;

public class OLD_PlayList extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.old_playlist);


        RecyclerView recPlaylist;

        recPlaylist = findViewById(R.id.playlist_rc);
        LinearLayoutManager llm = new LinearLayoutManager(this);
            recPlaylist.setLayoutManager(llm);
            recPlaylist.setHasFixedSize(true);
            recPlaylist.setNestedScrollingEnabled(false);
            recPlaylist.addItemDecoration(new SpacesItemDecoration(5));

        AdapterMusic adapter = new AdapterMusic(MusicService.playlist);
        recPlaylist.setAdapter(adapter);

        final ImageButton close_playlist = findViewById(R.id.close_playlist);

        View.OnClickListener ActionBack = new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        };

        close_playlist.setOnClickListener(ActionBack);
    }

    protected void onStart() {
        super.onStart();

        RecyclerView recPlaylist = findViewById(R.id.playlist_rc);
        // Done in onStart rather than onCreate, so returning to this screen jumps to the track
        // playing at that moment.
        recPlaylist.scrollToPosition(MusicService.getPosition());
    }

    protected void onResume() {
        super.onResume();
    }


    public void onClickPlaylist(View view) {
        // The tag must hold an Integer: unboxing a null tag throws NullPointerException, and any
        // other type throws ClassCastException.
        int position = (int) view.getTag();
        Intent newIntent = new Intent(this, MusicService.class);
        newIntent.putExtra("Music", Integer.toString(position));
        newIntent.putExtra("type", "NextSong");
        startService(newIntent);

    }
}
