/*
 * Shows each genre as a row with its name and song count. A row tap hands the genre to the
 * listener, and the overflow icon opens a popup whose choices act on the genre by its id. Play
 * builds the genre's songs through ListHelper and starts them here, while play next and add to
 * queue send only the id in a bundle to the media session. Each menu action finds the genre again
 * by the position captured at bind time, and swap refills the same list object that the
 * constructor received.
 */
package com.melsatro.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.melsatro.Constant;
import com.melsatro.R;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Genres;
import com.melsatro.utils.MusicPlayerUtils;

import java.util.ArrayList;

/**
 * List of genres with a per-item popup menu for playback and queueing. The context must be an
 * Activity for the media controller.
 */
public class GenresAdapter extends RecyclerView.Adapter<GenresAdapter.ViewHolder> {
    private Context context;
    private ArrayList<Genres> genresArrayList;
    private GenresAdapter.ItemListener mListener;

    public GenresAdapter(Context context, ArrayList<Genres> items, GenresAdapter.ItemListener listener) {
        this.context = context;
        this.genresArrayList = items;
        this.mListener = listener;
    }

    /**
     * Refills the current list in place without notifying the adapter, so the caller has to
     * trigger the refresh.
     */
    public void swap(ArrayList<Genres> data) {
        // Passing the adapter's own list would empty it, since the clear runs before the copy.
        genresArrayList.clear();
        genresArrayList.addAll(data);
    }

    @Override
    public int getItemCount() {
        return genresArrayList.size();
    }

    @Override
    public GenresAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list, parent, false);
        return new GenresAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GenresAdapter.ViewHolder holder, int position) {
        holder.setData(genresArrayList.get(position));
        // The menu listener is set afresh on every bind, tying it to this position rather than to
        // a holder's earlier row.
        setGenresMenu(holder, position);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Genres genres;
        private TextView textTitle;
        private TextView textSubtitle;
        private ImageView imgMenu;

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            textTitle = (TextView) itemView.findViewById(R.id.textTitle);
            textSubtitle = (TextView) itemView.findViewById(R.id.textSubtitle);
            imgMenu = (ImageView) itemView.findViewById(R.id.imgMenu);
        }

        void setData(Genres item) {
            genres = item;
            textTitle.setText(item.getGenresName());
            int numberOfSong = item.getNumberOfSong();
            // The first count chooses the locale's plural form, and the second is the value
            // formatted into it.
            textSubtitle.setText(context.getResources().getQuantityString(R.plurals.numberOfSongs,
                    numberOfSong,
                    numberOfSong));
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // Sends the genre stored by the last setData, so the tap matches what the row
                // shows.
                mListener.onGenresClick(genres);
            }
        }
    }

    private void setGenresMenu(GenresAdapter.ViewHolder itemHolder, final int position) {
        itemHolder.imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(context, v);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Any other item id falls through with nothing done.
                        switch (item.getItemId()) {
                            case R.id.menu_play: {
                                play(position);
                                break;
                            }
                            case R.id.menu_play_next: {
                                sendSongList(Constant.COMMAND_ADD_LIST_TO_PLAY_NEXT, position);
                                break;
                            }
                            case R.id.menu_add_to_queue: {
                                sendSongList(Constant.COMMAND_ADD_LIST_TO_QUEUE, position);
                                break;
                            }
                        }
                        // Returning false reports the click as not consumed; the chosen action has
                        // already run.
                        return false;
                    }
                });
                popupMenu.inflate(R.menu.list_menu);
                popupMenu.show();
            }
        });
    }

    private void play(int position) {
        // The genre's songs are looked up by id when play is chosen and started from index 0.
        MusicPlayerUtils.playSongList((Activity) context, ListHelper.getInstance().getSongInGenres(context, genresArrayList.get(position).getGenresId()), 0);
    }

    /**
     * Only the genre id and the list type are sent; the player gets the songs itself.
     */
    private void sendSongList(String command, int position) {
        Bundle bundle = new Bundle();
        bundle.putString(Constant.LIST_TYPE_KEY, GenresAdapter.class.getSimpleName());
        // The id is stored as a long. The list type set above is the simple class name
        // GenresAdapter, which tells this bundle apart from the folder one carrying a path and the
        // playlist one carrying a playlist id.
        bundle.putLong(Constant.GENRES_ID_KEY, genresArrayList.get(position).getGenresId());
        // The cast requires the context to be an Activity, and the reply receiver is null.
        MediaControllerCompat.getMediaController((Activity) context).sendCommand(command, bundle, null);
    }

    public interface ItemListener {
        void onGenresClick(Genres item);
    }
}
