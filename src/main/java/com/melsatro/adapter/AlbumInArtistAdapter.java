/*
 * Shows an artist's albums in a grid, with each item's name, song count and cover art, and reports
 * taps to an ItemListener. It has no popup menu, filtering or fast-scroll sections. swap refills
 * the held list in place and leaves the refresh notification to the caller.
 */
package com.melsatro.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.melsatro.R;
import com.melsatro.model.Album;
import com.melsatro.preferences.Preferences;
import com.melsatro.utils.MusicPlayerUtils;

import java.util.ArrayList;

public class AlbumInArtistAdapter extends RecyclerView.Adapter<AlbumInArtistAdapter.ViewHolder> {
    private Context context;
    /**
     * The adapter holds the caller's own list object, so swap changes that list as well.
     */
    private ArrayList<Album> albumArrayList;
    private AlbumInArtistAdapter.ItemListener mListener;

    public AlbumInArtistAdapter(Context context, ArrayList<Album> items, AlbumInArtistAdapter.ItemListener listener) {
        this.context = context;
        this.albumArrayList = items;
        this.mListener = listener;
    }

    /**
     * The list is cleared and refilled without notifying the adapter, so the caller has to trigger
     * the redraw.
     */
    public void swap(ArrayList<Album> data) {
        albumArrayList.clear();
        albumArrayList.addAll(data);
    }

    @Override
    public int getItemCount() {
        return albumArrayList.size();
    }

    @Override
    public AlbumInArtistAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_album_in_artist_item, parent, false);
        return new AlbumInArtistAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AlbumInArtistAdapter.ViewHolder holder, int position) {
        holder.setData(albumArrayList.get(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Album album;
        private TextView textAlbumTitle;
        private TextView textNumberOfSong;
        private ImageView imgAlbum;

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            textAlbumTitle = (TextView) itemView.findViewById(R.id.textTitle);
            textNumberOfSong = (TextView) itemView.findViewById(R.id.textSubtitle);
            imgAlbum = (ImageView) itemView.findViewById(R.id.imgArt);
        }

        void setData(Album item) {
            album = item;
            textAlbumTitle.setText(item.getAlbumName());
            int numberOfSong = item.getNumberOfSong();
            String songsFound = context.getResources().getQuantityString(R.plurals.numberOfSongs,
                    numberOfSong,
                    numberOfSong);
            textNumberOfSong.setText(songsFound);

            // The art uses this grid's own item size and skips Glide's animation, while the
            // signature is built from the stored modification time so cached art is reloaded when
            // that value changes.
            int artSize = (int) context.getResources().getDimension(R.dimen.grid_item_album_in_artist_height);
            Glide.with(context)
                    .loadFromMediaStore(MusicPlayerUtils.getAlbumArtUriFromAlbumId(item.getAlbumId()))
                    .signature(new MediaStoreSignature("", // mimeType
                            Preferences.getInstance().loadTimeModified(context), // dateModified
                            0)) // orientation
                    .override(artSize, artSize)
                    .centerCrop()
                    .dontAnimate()
                    .placeholder(R.drawable.default_art)
                    .into(imgAlbum);
        }

        /**
         * The tap is ignored when no listener was given.
         */
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onAlbumClick(album);
            }
        }
    }

    /**
     * Implemented by the artist screen to react when one of its albums is tapped.
     */
    public interface ItemListener {
        void onAlbumClick(Album item);
    }
}
