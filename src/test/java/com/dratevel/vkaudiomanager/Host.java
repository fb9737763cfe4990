package com.dratevel.vkaudiomanager;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import musicapi.MusicApi;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the Android host's part under Robolectric, for the tests and the start: the web API
 * stand-in with the "api" setting pointed at it, started services handed to one MusicService,
 * started activities created, and media info for the media player.
 */
class Host extends ExternalResource {
    static final int DURATION = 200_000;
    Application app;
    MusicApi api;
    MusicService service;
    Activity top;

    @Override
    protected void before() throws Exception {
        app = RuntimeEnvironment.getApplication();
        api = new MusicApi();
        prefs().edit().putString("api", api.url()).commit();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        // The service's statics outlive a test in Robolectric's sandbox.
        MusicService.playlist = new ArrayList<>();
        MusicService.systemNamePlayList = MusicService.NamePlayList = "";
        MusicService.mpiswork = MusicService.loop = MusicService.isShuffle = false;
    }

    @Override
    protected void after() {
        api.stop();
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences(Settings.SPreferences, Context.MODE_PRIVATE);
    }

    /** Opens the launcher and types the query into its search field. */
    SearchMusic search(String query) {
        top = Robolectric.buildActivity(SearchMusic.class).setup().get();
        type(top, query);
        return (SearchMusic) top;
    }

    static void type(Activity search, String query) {
        EditText field = search.findViewById(R.id.query);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Searches, taps that row of the rows found and waits until the track plays. */
    SearchMusic play(String query, int rows, int row) throws Exception {
        SearchMusic search = search(query);
        await(() -> rows(search, R.id.list).getChildCount() == rows);
        rows(search, R.id.list).getChildAt(row).performClick();
        await(() -> MusicService.mpiswork);
        return search;
    }

    /** Idles the main looper and hands on what the app started, until it starts nothing more. */
    Activity pump() throws Exception {
        for (;;) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                if (service == null) service = Robolectric.buildService(MusicService.class, intent).create().get();
                service.onStartCommand(intent, 0, 0);
                continue;
            }
            intent = shadowOf(app).getNextStartedActivity();
            if (intent == null) return top;
            top = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        }
    }

    /** Lets the app, Picasso and the stand-in work until the condition holds. */
    void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            pump();
            if (condition.call()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** A list as the screen shows it, once the looper has drawn a frame. */
    static RecyclerView rows(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return activity.findViewById(id);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Chooses the item of the popup menu shown last (the support PopupMenu is a window of its own). */
    void chooseMenuItem(String title) throws Exception {
        pump();
        ListView menu = null;
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            ListView found = findList(WindowManagerGlobal.getInstance().getRootView(name));
            if (found != null) menu = found;
        }
        assertNotNull("menu shown", menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(title)) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getAdapter().getItemId(i));
                pump();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
