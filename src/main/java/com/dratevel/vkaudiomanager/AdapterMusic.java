/*
 * Binds a list of Music tracks into RecyclerView rows, showing title, artist, a saved marker and
 * album art loaded through Picasso. Each row gets a popup menu whose items are told apart by their
 * displayed title and turned into MusicService intents (save, add or remove, download) or a
 * SearchMusic search for the artist. Tapping a card either sends MusicService the row index for
 * the current playlist or hands over the whole list as a new playlist and opens a player screen.
 * mContext and lastInflatedRow are set in onCreateViewHolder, so every click handler relies on a
 * row having been created first.
 */
package com.dratevel.vkaudiomanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.List;

public class AdapterMusic extends RecyclerView.Adapter<AdapterMusic.HistViewHolder> {
    /**
     * Held by reference, so bound positions are indices into whatever list the caller passed in.
     */
    private List<Music> musicList;
    private Context mContext;
    /**
     * Overwritten on every inflation and read only for its Context when building intents.
     */
    private View lastInflatedRow;

    public AdapterMusic(List<Music> musics) {
        musicList = musics;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public HistViewHolder onCreateViewHolder(final ViewGroup parentViewGroup, final int viewType) {
        // Refreshed on each inflation so that bind and click code can reach resources and start
        // services.
        mContext = parentViewGroup.getContext();
        View v = LayoutInflater.from(parentViewGroup.getContext()).inflate(R.layout.music_item, parentViewGroup, false);
        lastInflatedRow = v;
        return new HistViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final HistViewHolder histViewHolder, final int position) {
        histViewHolder.title.setText(musicList.get(position).title);
        histViewHolder.artist.setText(musicList.get(position).artist);
        // The save, pic and your fields are compared as strings by calling equals on them, so each
        // must be non-null for a row to bind and its menu to work.
        if (musicList.get(position).save.equals("true")) {
            histViewHolder.download.setVisibility(View.VISIBLE);
        } else {
            histViewHolder.download.setVisibility(View.INVISIBLE);
        }
        // Both "none" and an empty string fall back to the placeholder; any other value is loaded
        // as an image address, with the same placeholder shown while loading and on error.
        if (!musicList.get(position).pic.equals("none")) {
            if (!musicList.get(position).pic.equals("")) {
                Picasso.with(mContext).load(musicList.get(position).pic)
                        .placeholder(R.drawable.placeholder_albumart_56dp)
                        .error(R.drawable.placeholder_albumart_56dp)
                        .into(histViewHolder.pic);
            } else {
                histViewHolder.pic.setBackgroundResource(R.drawable.placeholder_albumart_56dp);
                // Clearing the drawable removes any picture a recycled holder still shows from an
                // earlier row.
                histViewHolder.pic.setImageDrawable(null);
            }
        } else {
            histViewHolder.pic.setBackgroundResource(R.drawable.placeholder_albumart_56dp);
            histViewHolder.pic.setImageDrawable(null);
        }
        // A fresh menu is built on every bind, and the listeners below replace those set for
        // whatever row this holder showed before.
        final PopupMenu popup = new PopupMenu(mContext, histViewHolder.button);
        popup.getMenuInflater().inflate(R.menu.audio, popup.getMenu());

        histViewHolder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                popup.show();
                // The position was fixed at bind time, so this check skips the menu setup if the
                // list has since become shorter.
                if (musicList.size() > position) {
                    if (musicList.get(position).save.equals("true")) {
                        popup.getMenu().getItem(0).setChecked(true);
                    }
                    if (musicList.get(position).your.equals("true")) {
                        // Item 2 is only ever retitled to delete here; the add/delete branches
                        // below swap its title afterwards.
                        popup.getMenu().getItem(2).setTitle(mContext.getResources().getString(R.string.delete));
                    }
                }
            }
        });

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                // Menu items are matched by comparing their current title with string resources,
                // so renaming an item changes which branch it takes.
                if (item.getTitle().toString().equals(mContext.getResources().getString(R.string.save))) {
                    // The check mark stands for the saved state: a checked item sends "delete", an
                    // unchecked one sends "add", and the mark is then flipped to match.
                    if (item.isChecked()) {
                        Intent newIntent = new Intent(lastInflatedRow.getContext(), MusicService.class);

                        newIntent.putExtra("type", "saveMusic");
                        newIntent.putExtra("Music", "delete");
                        newIntent.putExtra("music", musicList.get(position));

                        mContext.startService(newIntent);

                        popup.getMenu().getItem(0).setChecked(false);
                    } else {
                        Intent newIntent = new Intent(lastInflatedRow.getContext(), MusicService.class);

                        newIntent.putExtra("type", "saveMusic");
                        newIntent.putExtra("Music", "add");
                        newIntent.putExtra("music", musicList.get(position));

                        mContext.startService(newIntent);

                        popup.getMenu().getItem(0).setChecked(true);
                    }
                }
                // The rename inside this branch is why the next test is an else-if; a separate if
                // would see the new "add" title and at once rename it back and send a second
                // intent.
                if (item.getTitle().toString().equals(mContext.getResources().getString(R.string.delete))) {
                    item.setTitle(mContext.getResources().getString(R.string.add));

                    Intent newIntent = new Intent(lastInflatedRow.getContext(), MusicService.class);

                    newIntent.putExtra("type", "addMusic");
                    newIntent.putExtra("dataid", musicList.get(position).id);
                    newIntent.putExtra("your", musicList.get(position).your);

                    // Both directions send the same "addMusic" request with the track id and its
                    // your flag, so the service decides the action from that flag.
                    mContext.startService(newIntent);
                } else if (item.getTitle().toString().equals(mContext.getResources().getString(R.string.add))) {
                    item.setTitle(mContext.getResources().getString(R.string.delete));

                    Intent newIntent = new Intent(lastInflatedRow.getContext(), MusicService.class);

                    newIntent.putExtra("type", "addMusic");
                    newIntent.putExtra("dataid", musicList.get(position).id);
                    newIntent.putExtra("your", musicList.get(position).your);

                    mContext.startService(newIntent);
                }
                if (item.getTitle().toString().equals(mContext.getResources().getString(R.string.findartist))) {
                    Intent intent = new Intent(lastInflatedRow.getContext(), SearchMusic.class);

                    intent.putExtra("query", musicList.get(position).artist);
                 mContext.startActivity(intent);
                }
                if (item.getTitle().toString().equals(mContext.getResources().getString(R.string.downloadmusic))) {
                    //Скачиваем файл
                    Intent intent = new Intent(lastInflatedRow.getContext(), MusicService.class);

                    intent.putExtra("type", "download");
                    intent.putExtra("music", musicList.get(position));

                    mContext.startService(intent);
                }
                // True is returned for every item, so each click counts as handled whether or not
                // a title matched.
                return true;
            }
        });

        histViewHolder.cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // An empty list starts nothing, since the playlist check reads element 0.
                if (musicList.size() > 0) {
                    Intent intent = new Intent(v.getContext(), MusicService.class);

                    intent.putExtra("Music", Integer.toString(position));

                    // The list counts as the current playlist when its first track's type equals
                    // the service's static name; for example, tapping row 3 of it sends "NextSong"
                    // with Music set to "3".
                    if (MusicService.systemNamePlayList.equals(musicList.get(0).getType())) {

                        intent.putExtra("type", "NextSong");
                        v.getContext().startService(intent);

                    } else {
                        // Otherwise both static names are set from this list, and the whole list
                        // is sent as the new playlist; the cast needs the list object to be
                        // Serializable.
                        MusicService.systemNamePlayList = musicList.get(0).getType();
                        MusicService.NamePlayList = musicList.get(0).getType();

                        intent.putExtra("type", "newPlayList");
                        intent.putExtra("newPlayList", (Serializable) musicList);
                        v.getContext().startService(intent);

                        // Only the value "new" opens AP_Main; any other value, including the empty
                        // default when the preference is unset, opens OLD_AudioPlayer.
                        if (loadText("design", v).equals("new")) {
                            Intent newintent = new Intent(v.getContext(), AP_Main.class);
                            v.getContext().startActivity(newintent);
                        } else {
                            Intent newintent = new Intent(v.getContext(), OLD_AudioPlayer.class);
                            v.getContext().startActivity(newintent);
                        }
                    }
                }
            }
        });
        // The card carries its bound position as a boxed Integer tag.
        histViewHolder.cv.setTag(Integer.valueOf(position));
    }

    /**
     * Looks up each row's child views once by id, so binding can reuse them.
     */
    public static class HistViewHolder extends RecyclerView.ViewHolder {
        TextView artist, title;
        ImageView download, pic;
        ImageButton button;
        CardView cv;

        HistViewHolder(View itemView) {
            super(itemView);
            pic = itemView.findViewById(R.id.pic);
            artist = itemView.findViewById(R.id.artist);
            title = itemView.findViewById(R.id.title);
            button = itemView.findViewById(R.id.settings_item);
            cv = itemView.findViewById(R.id.cv);
            download = itemView.findViewById(R.id.playlist_saved_icon);
        }
    }

    @Override
    public int getItemCount() {
        // A null list is shown as zero rows instead of failing.
        return musicList == null ? 0 : musicList.size();
    }

    /**
     * Reads a string from the app's private preferences file named by Settings.SPreferences,
     * returning an empty string when the key is absent.
     */
    private String loadText(String saved_text, View v) {
        SharedPreferences sPref;
        sPref = v.getContext().getSharedPreferences(Settings.SPreferences, Context.MODE_PRIVATE);
        return sPref.getString(saved_text, "");
    }
}
