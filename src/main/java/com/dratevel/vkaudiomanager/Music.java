package com.dratevel.vkaudiomanager;

import java.io.Serializable;

/**
 * One track of the catalogue. The flags are the strings "true"/"false", as the adapters compare
 * them; type names the list (the search) the track came from.
 */
public class Music implements Serializable {
    public String id, title, artist, time, pic, url;
    public String save = "false", your = "false";
    private final String type;

    public Music(String id, String title, String artist, String time, String pic, String url, String type) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.time = time;
        this.pic = pic;
        this.url = url;
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
