/*
 * Plays a static playlist through one MediaPlayer created in onCreate and handles the track
 * actions, keeping its state in statics that the tests read directly. Playback commands end in
 * play, which resets the player and prepares the new source asynchronously; the prepared listener
 * then starts it and broadcasts, and completion moves on through next. Network jobs go through
 * request, which runs get on a fresh thread, may write the body to a file, and posts a follow-up
 * to the main-thread handler that updates matching playlist entries through withId. Commands about
 * the current track expect an earlier newPlayList to have filled the playlist.
 */
package com.dratevel.vkaudiomanager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Plays the playlist in the background and runs the menu actions. Activities drive it with
 * startService intents whose "type" extra names the job, and redraw from its
 * "com.dratevel.vkaudiomanager.send" broadcast.
 */
public class MusicService extends Service {
    public static List<Music> playlist = new ArrayList<>();
    public static String systemNamePlayList = "", NamePlayList = "";
    public static MediaPlayer mediaPlayer;
    /**
     * mpiswork is true only from onPrepared until the next play call clears it; while false, send
     * reports zero duration and playpause will not start the player. loop is applied to the player
     * in play and keeps completion from advancing.
     */
    public static boolean mpiswork, loop, isShuffle;
    /** The buffered part of the track, in ms like the seek bar. */
    public static int secondary;
    private static int position;

    /**
     * Bound to the main looper, so follow-ups posted from request's worker threads change the
     * playlist and broadcast on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();

    public static int getPosition() {
        return position;
    }

    public static void shuffle() {
        isShuffle = !isShuffle;
    }

    /** The web API's address, from the "api" preference. */
    static String api(Context context) {
        // Callers append a method and its query, such as "search?q=" or "add?id=", so the stored
        // value should end with a slash.
        return context.getSharedPreferences(Settings.SPreferences, Context.MODE_PRIVATE)
                .getString("api", "https://api.vk.com/method/");
    }

    /** Where a saved track's audio file is kept, in the app's own storage. */
    static File savedFile(Context context, Music music) {
        return new File(context.getFilesDir(), "music/" + music.id + ".mp3");
    }

    /**
     * Any status but 200 becomes an IOException naming the URL and code; the whole body is read
     * into memory, and the connection is released either way.
     */
    static byte[] get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // prepareAsync returns at once, so playback really begins here.
                mp.start();
                mpiswork = true;
                send();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // With loop set, play already told the player to loop, so the track repeats
                // instead of advancing.
                if (!loop) play(next());
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Converts the percentage into milliseconds: a 200000 ms track buffered to 50
                // percent gives 100000.
                secondary = mp.getDuration() * percent / 100;
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An unknown type matches no case and does nothing; START_NOT_STICKY keeps a killed
        // service from being restarted until a new command arrives.
        switch (intent.getStringExtra("type")) {
            case "newPlayList":
                // A copy, as a parcelled intent would give: the sender's list may change later.
                playlist = new ArrayList<>((List<Music>) intent.getSerializableExtra("newPlayList"));
                play(Integer.parseInt(intent.getStringExtra("Music")));
                break;
            case "NextSong":
                play(Integer.parseInt(intent.getStringExtra("Music")));
                break;
            case "startWork":
                work(intent.getStringExtra("work"), intent.getStringExtra("seek"));
                break;
            case "saveMusic":
                String what = intent.getStringExtra("Music");
                // Four cases: "thispos" saves the current track, "deletethis" deletes its file,
                // "add" saves the track in the "music" extra, and any other value deletes that
                // track's file.
                boolean current = what.equals("thispos") || what.equals("deletethis");
                save(current ? playlist.get(position) : (Music) intent.getSerializableExtra("music"),
                        what.equals("add") || what.equals("thispos"));
                break;
            case "addMusic":
                String id = intent.getStringExtra("dataid");
                if (id.equals("thispos")) {
                    // For the current track the choice follows its own flag: a track marked your
                    // is deleted from the list, any other is added.
                    addOrDelete(playlist.get(position).id, playlist.get(position).your.equals("true"));
                } else {
                    addOrDelete(id, "true".equals(intent.getStringExtra("your")));
                }
                break;
            case "download":
                Music music = (Music) intent.getSerializableExtra("music");
                File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                request(music.url, new File(downloads, music.artist + " - " + music.title + ".mp3"), null);
                break;
        }
        return START_NOT_STICKY;
    }

    private void work(String work, String seek) {
        switch (work) {
            case "next":
                play(next());
                break;
            case "prev":
                // Adding the size before the modulo keeps the index non-negative: from 0 in a list
                // of 2, (0 + 2 - 1) % 2 = 1.
                play((position + playlist.size() - 1) % playlist.size());
                break;
            case "playpause":
                // A player that is still preparing is not started; the broadcast lets the screen
                // swap its play and pause icons.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                } else if (mpiswork) {
                    mediaPlayer.start();
                }
                send();
                break;
            case "seek":
                mediaPlayer.seekTo(Integer.parseInt(seek));
                break;
            case "update":
                send();
                break;
        }
    }

    private int next() {
        // Shuffle may pick the current index again; otherwise the last index wraps to 0. Both
        // divide by the size, so an empty playlist fails here.
        return isShuffle ? random.nextInt(playlist.size()) : (position + 1) % playlist.size();
    }

    /** Plays that track of the playlist: from its saved file when there is one, else from its URL. */
    private void play(int index) {
        position = index;
        Music music = playlist.get(index);
        File file = savedFile(this, music);
        mpiswork = false;
        secondary = 0;
        // reset returns the player to its idle state, the only one in which setDataSource is
        // accepted.
        mediaPlayer.reset();
        mediaPlayer.setLooping(loop);
        try {
            mediaPlayer.setDataSource(file.exists() ? file.getPath() : music.url);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e("MusicService", music.url, e);
        }
        send();
    }

    private void send() {
        if (playlist.isEmpty()) return;
        Music music = playlist.get(position);
        Intent intent = new Intent("com.dratevel.vkaudiomanager.send");
        // Every extra is a string; duration stays 0 until the source is prepared.
        intent.putExtra("duration", String.valueOf(mpiswork ? mediaPlayer.getDuration() : 0));
        intent.putExtra("title", music.title);
        intent.putExtra("artist", music.artist);
        intent.putExtra("work", String.valueOf(mpiswork && mediaPlayer.isPlaying()));
        intent.putExtra("pic", music.pic.isEmpty() ? "none" : music.pic);
        intent.putExtra("your", music.your);
        sendBroadcast(intent);
    }

    /** Stores the track's audio file (or removes it) and marks the playlist's copies saved or not. */
    private void save(final Music music, boolean add) {
        // The entries are marked saved only after the file was written, so a failed download
        // leaves them unsaved; deleting happens at once, and neither branch broadcasts.
        if (add) {
            request(music.url, savedFile(this, music), new Runnable() {
                public void run() {
                    for (Music m : withId(music.id)) m.save = "true";
                }
            });
        } else {
            savedFile(this, music).delete();
            for (Music m : withId(music.id)) m.save = "false";
        }
    }

    /** Deletes a track of the user's list from it, or adds any other, then flips its flag. */
    private void addOrDelete(final String id, final boolean delete) {
        try {
            String url = api(this) + (delete ? "delete" : "add") + "?id=" + URLEncoder.encode(id, "UTF-8");
            // With no target the body is discarded. The follow-up runs only on success, so a
            // failed request leaves the flag as it was; its broadcast lets the player's add button
            // redraw.
            request(url, null, new Runnable() {
                public void run() {
                    for (Music m : withId(id)) m.your = String.valueOf(!delete);
                    send();
                }
            });
        } catch (IOException e) {
            Log.e("MusicService", id, e);
        }
    }

    private static List<Music> withId(String id) {
        List<Music> found = new ArrayList<>();
        // Matches by id, so every copy of the track in the playlist changes together.
        for (Music music : playlist) if (music.id.equals(id)) found.add(music);
        return found;
    }

    /**
     * Fetches the URL off the main thread and writes the answer to target when there is one; done
     * runs on the main thread once the request succeeded.
     */
    private void request(final String url, final File target, final Runnable done) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    byte[] body = get(url);
                    if (target != null) {
                        target.getParentFile().mkdirs();
                        FileOutputStream out = new FileOutputStream(target);
                        out.write(body);
                        out.close();
                    }
                    // Posted instead of run here so the follow-up runs on the main thread.
                    if (done != null) handler.post(done);
                } catch (IOException e) {
                    Log.e("MusicService", url, e);
                }
            }
        }).start();
    }
}
