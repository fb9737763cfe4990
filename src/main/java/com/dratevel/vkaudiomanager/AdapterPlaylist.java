/*
 * Shows a list of Music entries as playlist rows in a RecyclerView. onCreateViewHolder inflates a
 * row layout and caches its views in a holder, onBindViewHolder fills the artist, title and
 * duration for a position, and getItemCount reports the list size.
 */
package com.dratevel.vkaudiomanager;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class AdapterPlaylist extends RecyclerView.Adapter<AdapterPlaylist.HistViewHolder> {

    public static class HistViewHolder extends RecyclerView.ViewHolder {

        TextView artist, title, time;
        ImageView download;
        RelativeLayout rl;

        HistViewHolder(View itemView) {
            super(itemView);
            download = itemView.findViewById(R.id.playlist_saved_icon);
            artist = itemView.findViewById(R.id.playlist_artist);
            title = itemView.findViewById(R.id.playlist_title);
            time = itemView.findViewById(R.id.playlist_duration);
            rl = itemView.findViewById(R.id.playlist_item_rl);
        }
    }

    /**
     * Held by reference, not copied, so changes to the caller's list reach the adapter.
     */
    List<Music> musicList;

    AdapterPlaylist(List<Music> musics){
        this.musicList = musics;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public HistViewHolder onCreateViewHolder(ViewGroup viewGroup, int pos) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.old_playlist_item, viewGroup, false);
        return new HistViewHolder(v);
    }

    @Override
    public void onBindViewHolder(HistViewHolder holder,int position) {
        holder.title.setText(musicList.get(position).title);
        holder.artist.setText(musicList.get(position).artist);
        holder.time.setText(musicList.get(position).time);
        // Hidden on every row; INVISIBLE keeps the icon's space in the layout.
        holder.download.setVisibility(View.INVISIBLE);
        // The row's tag holds its adapter position, so code reading the tag can map the row back
        // to musicList; each rebind overwrites it on recycled rows.
        holder.rl.setTag(position);
    }

    @Override
    public int getItemCount() {
        return musicList.size();
    }

}
