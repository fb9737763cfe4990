/*
 * Runs a full-screen player that sends each user action to MusicService as a startService intent
 * with a "type" extra, usually "startWork" plus a "work" verb, and repaints title, artist,
 * duration, play icon, cover and add icon from each reply broadcast. Shuffle, looping, the
 * playlist and the working flag are also read or written directly on MusicService's static fields.
 * While the player works, a Runnable on the activity's Handler pushes the playback position into
 * the seek bar once a second. onDestroy stops that Runnable and unregisters the receiver.
 */
package com.dratevel.vkaudiomanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.bluzwong.swipeback.SwipeBackActivityHelper;
import com.squareup.picasso.Picasso;

import java.util.concurrent.TimeUnit;

/**
 * Full-screen player. It controls MusicService only through startService intents and redraws
 * itself from the "com.dratevel.vkaudiomanager.send" broadcast. The swipe-back helper handles
 * closing.
 */
public class OLD_AudioPlayer extends AppCompatActivity {
    /**
     * Created in onCreate; the back button and onBackPressed both close the screen through it.
     */
    SwipeBackActivityHelper helper;
    /**
     * Assigned and registered by getInfo() during onCreate and unregistered in onDestroy, so those
     * two calls must stay paired.
     */
    BroadcastReceiver receiver;

    /**
     * Created with the no-argument constructor, so it posts serviceRunnable to the looper of the
     * thread that builds the activity.
     */
    Handler handler = new Handler();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.old_audio_player);

        helper = new SwipeBackActivityHelper();
        helper.setEdgeMode(true)
              .setParallaxMode(true)
              .setParallaxRatio(3)
              .setNeedBackgroundShadow(true)
              .init(this);

        // These three are assigned later. The finals are captured by anonymous listeners, which
        // requires them to be final.
        ImageButton aplayer_menu, aplayer_broadcast, aplayer_add;
        final ImageButton back = findViewById(R.id.back),
                          aplayer_repeat = findViewById(R.id.aplayer_repeat),
                          aplayer_play = findViewById(R.id.aplayer_play),
                          aplayer_next = findViewById(R.id.aplayer_next),
                          aplayer_prev = findViewById(R.id.aplayer_prev);

        final TextView aplayer_time = findViewById(R.id.aplayer_time),
                title = findViewById(R.id.aplayer_title),
                artist = findViewById(R.id.aplayer_artist);

        final SeekBar aplayer_progress = findViewById(R.id.aplayer_progress);

        //Обработка нажатий
        View.OnClickListener ActionBack = new View.OnClickListener() {
            public void onClick(View v) { helper.finish(); }
        };
        back.setOnClickListener(ActionBack);

        View.OnClickListener ActionRepeat = new View.OnClickListener() {
            public void onClick(View v) { MusicLoop(); }
        };
        aplayer_repeat.setOnClickListener(ActionRepeat);

        View.OnClickListener ActionStart = new View.OnClickListener() {
            public void onClick(View v) { MusicPlayPause(); }
        };
        aplayer_play.setOnClickListener(ActionStart);

        View.OnClickListener ActionNext = new View.OnClickListener() {
            public void onClick(View v) { MusicNext(); }
        };
        aplayer_next.setOnClickListener(ActionNext);

        View.OnClickListener ActionPrev = new View.OnClickListener() {
            public void onClick(View v) { MusicPrev(); }
        };
        aplayer_prev.setOnClickListener(ActionPrev);

        final ImageButton aplayer_shuffle = findViewById(R.id.aplayer_shuffle);
        // Toggles shuffle with a direct static call, then reads isShuffle back to tint the button:
        // primary colour when on, black when off.
        View.OnClickListener Actionshuffle = new View.OnClickListener() {
            public void onClick(View v) { MusicService.shuffle();
                if (MusicService.isShuffle) {
                    aplayer_shuffle.setColorFilter(getResources().getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.MULTIPLY);
                } else {
                    aplayer_shuffle.setColorFilter(getResources().getColor(R.color.black), android.graphics.PorterDuff.Mode.MULTIPLY);
                }
            }
        };
        aplayer_shuffle.setOnClickListener(Actionshuffle);

        ImageButton aplayer_playlist = findViewById(R.id.aplayer_playlist);
        View.OnClickListener openPlaylist = new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(OLD_AudioPlayer.this, OLD_PlayList.class);
                OLD_AudioPlayer.this.startActivity(intent);
            }
        };
        aplayer_playlist.setOnClickListener(openPlaylist);

        //Получение инфы о песне
        // The receiver must be registered before update() asks the service to broadcast, or the
        // first reply would be lost.
        getInfo();
        // A refresh is requested only when the service reports a working player. Otherwise the
        // views keep their layout values until some broadcast arrives.
        if (MusicService.mpiswork) update();

        aplayer_add = findViewById(R.id.aplayer_add);
            // Sends the same addMusic request as the menu's add and delete items, with the literal
            // "thispos" as dataid. The icon is not changed here; only the receiver changes it,
            // from the "your" extra.
            View.OnClickListener addSong = new View.OnClickListener() {
                public void onClick(View v) {
                    Intent newIntent = new Intent(OLD_AudioPlayer.this, MusicService.class);
                    newIntent.putExtra("type", "addMusic");
                    newIntent.putExtra("dataid", "thispos");
                    startService(newIntent);
                }
            };
            aplayer_add.setOnClickListener(addSong);


        // Reset before the listener is attached, so this does not fire onProgressChanged or send a
        // seek.
        aplayer_progress.setProgress(0);

        aplayer_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) { }

            public void onStartTrackingTouch(SeekBar seekBar) { }

            // Every change rewrites the time label, including the once-a-second updates from
            // setSeek. Only user drags send a seek intent, so the timer's updates never loop back
            // into the service.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                aplayer_time.setText(millisecondsToTime(progress));
                if (fromUser) MusicSeek(progress);
            }
        });

        //Настройки
        aplayer_menu = findViewById(R.id.aplayer_menu);

        aplayer_broadcast = findViewById(R.id.aplayer_broadcast);
        View.OnClickListener broadcast = new View.OnClickListener() {
            public void onClick(View v) {
                // The action is labelled "Action" but has a null listener, so the snackbar only
                // shows the message.
                Snackbar.make(v, getResources().getText(R.string.notavailable), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        };
        aplayer_broadcast.setOnClickListener(broadcast);


        // Anchored to the menu button. Item 0 is treated as the save item wherever its check mark
        // is read or set.
        final PopupMenu popup = new PopupMenu(this, aplayer_menu);
        popup.getMenuInflater().inflate(R.menu.audio, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                Log.d("Music", item.getTitle().toString());
                Intent newIntent;

                // Items are matched by their current title text, so a title swapped below changes
                // which branch the next click on that item takes.
                if (item.getTitle().toString().equals(getResources().getString(R.string.save))) {
                    // A checked item sends "deletethis", an unchecked one sends "thispos", and
                    // item 0's check mark is then flipped to match.
                    if (item.isChecked()) {

                        newIntent = new Intent(OLD_AudioPlayer.this, MusicService.class);
                        newIntent.putExtra("type", "saveMusic");
                        newIntent.putExtra("Music", "deletethis");
                        startService(newIntent);

                        popup.getMenu().getItem(0).setChecked(false);
                    } else {

                        newIntent = new Intent(OLD_AudioPlayer.this, MusicService.class);
                        newIntent.putExtra("type", "saveMusic");
                        newIntent.putExtra("Music", "thispos");
                        startService(newIntent);

                        popup.getMenu().getItem(0).setChecked(true);
                    }
                }

                // One item flips its title between delete and add, and both branches send an
                // identical addMusic intent. The else-if matters: once the first branch renames
                // the item to add, a separate if would match again and flip it straight back.
                if (item.getTitle().toString().equals(getResources().getString(R.string.delete))) {
                    item.setTitle(getResources().getString(R.string.add));

                    newIntent = new Intent(OLD_AudioPlayer.this, MusicService.class);
                    newIntent.putExtra("type", "addMusic");
                    newIntent.putExtra("dataid", "thispos");
                    startService(newIntent);
                } else if (item.getTitle().toString().equals(getResources().getString(R.string.add))) {
                    item.setTitle(getResources().getString(R.string.delete));

                    newIntent = new Intent(OLD_AudioPlayer.this, MusicService.class);
                    newIntent.putExtra("type", "addMusic");
                    newIntent.putExtra("dataid", "thispos");
                    startService(newIntent);
                }

                // Takes the artist of the playlist entry at getPosition(), so the playlist needs
                // an entry at that position.
                if (item.getTitle().toString().equals(getResources().getString(R.string.findartist))) {
                    Intent intent = new Intent(OLD_AudioPlayer.this, SearchMusic.class);

                    intent.putExtra("query", MusicService.playlist.get(MusicService.getPosition()).artist);
                    startActivity(intent);

                }

                // Returning true marks every click as handled, including titles that match no
                // branch.
                return true;
            }
        });

        View.OnClickListener settings = new View.OnClickListener() {
            public void onClick(View v) {
                // The menu is shown first, then item 0's check mark is synced from the current
                // track, replacing whatever the save branch set on the last click.
                popup.show();

                // The save flag is a string; only "true" checks the item, any other value unchecks it.
                popup.getMenu().getItem(0).setChecked(MusicService.playlist.get(MusicService.getPosition()).save.equals("true"));
            }
        };
        aplayer_menu.setOnClickListener(settings);
    }


    /**
     * Minutes are not wrapped at 60. For 185000 ms the result is 3 min and 185 % 60 = 5 s, so
     * "03:05". For 3725000 ms it is 62 min and 5 s, so "62:05".
     */
    private String millisecondsToTime(int millis) {
        long min = TimeUnit.MILLISECONDS.toMinutes(millis);
        long sec = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
        return String.format("%02d:%02d", min, sec);
    }


    /**
     * Each run sets the seek bar's progress from the service's MediaPlayer position and its
     * secondary progress from MusicService.secondary. It then reposts itself 1000 ms later, so it
     * keeps ticking until removed. The receiver also calls run() directly on each broadcast while
     * the player works.
     */
    Runnable serviceRunnable = new Runnable() {
        @Override
        public void run() {
            setSeek(MusicService.mediaPlayer.getCurrentPosition(),MusicService.secondary);
            handler.postDelayed(this, 1000);
        }
    };

    public void onDestroy() {
        super.onDestroy();
        // Removes every pending post of the Runnable, so no tick reaches the views after the
        // activity is destroyed.
        handler.removeCallbacks(serviceRunnable);
        unregisterReceiver(receiver);
    }

    @Override
    public void onBackPressed() {
        // Both the default back handling and the helper's finish run.
        super.onBackPressed();
        helper.finish();
    }

    public void onPause() {
        super.onPause();
    }

    public void onStart() {
        super.onStart();
    }


    /**
     * Next, previous, play/pause, seek and update all send the same request shape. None of them
     * changes the views directly; the screen waits for the service's broadcast.
     */
    void MusicNext() {
        Intent newIntent = new Intent(this, MusicService.class);

        newIntent.putExtra("type", "startWork");
        newIntent.putExtra("work", "next");
        startService(newIntent);

    }

    void MusicPrev() {
        Intent newIntent = new Intent(this, MusicService.class);

        newIntent.putExtra("type", "startWork");
        newIntent.putExtra("work", "prev");
        startService(newIntent);
    }

    void MusicPlayPause() {
        Intent newIntent = new Intent(this, MusicService.class);

        newIntent.putExtra("type", "startWork");
        newIntent.putExtra("work", "playpause");
        startService(newIntent);

    }

    /**
     * Unlike the other controls, looping is flipped directly on the service's static MediaPlayer
     * and its loop flag. The receiver reads that flag to tint the repeat button, so update() asks
     * for a broadcast to refresh the tint.
     */
    void MusicLoop() {

        if (MusicService.mediaPlayer.isLooping()){ MusicService.mediaPlayer.setLooping(false); MusicService.loop = false;
        } else {MusicService.mediaPlayer.setLooping(true); MusicService.loop = true;}

        update();
    }

    void MusicSeek(int millis) {
            Intent newIntent = new Intent(this, MusicService.class);

            newIntent.putExtra("type", "startWork");
            newIntent.putExtra("work", "seek");
            // The position travels as a decimal string, for example 90500 ms becomes "90500".
            newIntent.putExtra("seek", Integer.toString(millis));
            startService(newIntent);
    }

    void update() {
        Intent newIntent = new Intent(this, MusicService.class);
        newIntent.putExtra("type", "startWork");
        newIntent.putExtra("work", "update");
        startService(newIntent);
    }


    /**
     * Both arguments are in milliseconds, the same unit the receiver uses for the seek bar's max.
     * The label is also rewritten by onProgressChanged.
     */
    void setSeek(int seek, int sseek) {
        SeekBar aplayer_progress = findViewById(R.id.aplayer_progress);
        aplayer_progress.setProgress(seek);
        aplayer_progress.setSecondaryProgress(sseek);

        TextView aplayer_time = findViewById(R.id.aplayer_time);
        aplayer_time.setText(millisecondsToTime(seek));
    }

    void getInfo() {
        receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Repeats the action check of the filter registered below.
                if (intent.getAction().equals("com.dratevel.vkaudiomanager.send")) {

                    ImageButton start = findViewById(R.id.aplayer_play);

                    SeekBar aplayer_progress = findViewById(R.id.aplayer_progress);

                    TextView aplayer_title = findViewById(R.id.aplayer_title),
                             aplayer_artist = findViewById(R.id.aplayer_artist),
                             aplayer_duration = findViewById(R.id.aplayer_duration);

                    // Integer.parseInt throws if the duration extra is absent or not numeric. The
                    // same value becomes the seek bar's max, so all progress values are
                    // milliseconds, e.g. "240000" reads as "04:00".
                    aplayer_duration.setText(millisecondsToTime(Integer.parseInt(intent.getStringExtra("duration"))));

                    aplayer_title.setText(intent.getStringExtra("title"));
                    aplayer_artist.setText(intent.getStringExtra("artist"));
                    aplayer_progress.setMax(Integer.parseInt(intent.getStringExtra("duration")));

                    // "true" means playing, so the button offers pause; any other value shows
                    // play.
                    if (intent.getStringExtra("work").equals("true"))
                        start.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_48dp));
                        else start.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_48dp));

                    ImageButton aplayer_repeat = findViewById(R.id.aplayer_repeat);

                    // Tinted from the static flag, not from the intent, so it reflects the latest
                    // change MusicLoop made.
                    if (MusicService.loop) aplayer_repeat.setColorFilter(getResources().getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.MULTIPLY);
                        else aplayer_repeat.setColorFilter(getResources().getColor(R.color.black),android.graphics.PorterDuff.Mode.MULTIPLY);

                    String pic = intent.getStringExtra("pic");
                    ImageView albumart = findViewById(R.id.audio_player_albumart);

                    // "none" marks a track without a cover: the placeholder is set as background
                    // and the image is cleared. Any other value is loaded by Picasso, which shows
                    // the placeholder while loading and on error.
                    if (!pic.equals("none")) {

                        Picasso.with(getApplicationContext())
                                .load(pic)
                                .placeholder(R.drawable.aplayer_cover_placeholder)
                                .error(R.drawable.aplayer_cover_placeholder)
                                .into(albumart);

                    } else { albumart.setBackgroundResource(R.drawable.aplayer_cover_placeholder); albumart.setImageDrawable(null); }


                    ImageButton aplayer_add = findViewById(R.id.aplayer_add);
                    // "true" means the track is already the user's: a check icon in primary
                    // colour. Any other value shows a black add icon.
                    if (intent.getStringExtra("your").equals("true")) {
                        aplayer_add.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_24dp));
                        aplayer_add.setColorFilter(getResources().getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.MULTIPLY);
                    } else {
                        aplayer_add.setImageDrawable(getResources().getDrawable(R.drawable.ic_add_24dp));
                        aplayer_add.setColorFilter(getResources().getColor(R.color.black), android.graphics.PorterDuff.Mode.MULTIPLY);
                    }

                    // Starts or re-enters the position timer only while the service reports a
                    // working player.
                    if (MusicService.mpiswork) serviceRunnable.run();
                }
            }
        };

        registerReceiver(receiver, new IntentFilter("com.dratevel.vkaudiomanager.send"));
    }

}
