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

import com.google.gson.Gson;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.melsatro.Constant;
import com.melsatro.GlobalVariable;
import com.melsatro.R;
import com.melsatro.model.Song;
import com.melsatro.utils.MusicPlayerUtils;
import com.melsatro.utils.PlaylistUtils;

import java.util.ArrayList;

/**
 * Songs of one playlist. Rows are dragged by their handle to reorder the playlist, and each row's
 * popup menu plays next, adds to the queue or removes the song from the playlist. The context must
 * be an Activity, since the media controller is looked up on it. "Recently added" is not a real
 * playlist, so it can neither be reordered nor have songs removed.
 */
public class SongInPlaylistAdapter extends RecyclerView.Adapter<SongInPlaylistAdapter.ViewHolder>
        implements DraggableItemAdapter<SongInPlaylistAdapter.ViewHolder> {
    private Context context;
    private ArrayList<Song> songArrayList;
    // The screen's whole playlist, which its search filters; a remove or a drag changes it too.
    private ArrayList<Song> fullSongArrayList;
    private long playlistId;

    public SongInPlaylistAdapter(Context context, ArrayList<Song> items, long playlistId) {
        this.context = context;
        this.songArrayList = items;
        this.fullSongArrayList = items;
        this.playlistId = playlistId;

        // The drag manager's wrapper refuses an adapter without stable ids. The ids are the ones
        // PlaylistDetailActivity gives each song (their positions at load time).
        setHasStableIds(true);
    }

    /**
     * Refills the current list in place without notifying the adapter, so the caller has to
     * trigger the refresh. The data becomes the screen's whole playlist.
     */
    public void swap(ArrayList<Song> data) {
        songArrayList.clear();
        songArrayList.addAll(data);
        fullSongArrayList = data;
    }

    /**
     * Copies into a fresh list. After this, swap calls no longer touch the caller's original list;
     * a remove or a drag changes it too.
     */
    public void setFilter(ArrayList<Song> newList) {
        songArrayList = new ArrayList<>();
        songArrayList.addAll(newList);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return songArrayList.size();
    }

    @Override
    public long getItemId(int position) {
        return songArrayList.get(position).getStableId();
    }

    @Override
    public SongInPlaylistAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_song_in_playlist, parent, false);
        return new SongInPlaylistAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SongInPlaylistAdapter.ViewHolder holder, int position) {
        holder.setData(songArrayList.get(position));
    }

    //m - Drag and drop (advrecyclerview):

    /**
     * A drag starts only from the handle, whose bounds are relative to the row like x and y.
     */
    @Override
    public boolean onCheckCanStartDrag(SongInPlaylistAdapter.ViewHolder holder, int position, int x, int y) {
        if (playlistId == Constant.RECENTLY_ADDED_PLAYLIST_ID) {
            return false;
        }

        View handle = holder.imgDragHandle;
        return x >= handle.getLeft() && x <= handle.getRight()
                && y >= handle.getTop() && y <= handle.getBottom();
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(SongInPlaylistAdapter.ViewHolder holder, int position) {
        // null means the whole list
        return null;
    }

    /**
     * Called once when the drop ends, with the first and the last position. The wrapper adapter
     * moves the row itself, so only the lists and the playlist are changed here. In a filtered
     * list the dragged song takes the place, in the whole playlist, of the song it was dropped on.
     */
    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        int fullFromPosition = fullSongArrayList.indexOf(songArrayList.get(fromPosition));
        int fullToPosition = fullSongArrayList.indexOf(songArrayList.get(toPosition));
        Song song = songArrayList.remove(fromPosition);
        songArrayList.add(toPosition, song);
        if (fullSongArrayList != songArrayList) {
            fullSongArrayList.add(fullToPosition, fullSongArrayList.remove(fullFromPosition));
        }

        if (playlistId != Constant.RECENTLY_ADDED_PLAYLIST_ID) {
            PlaylistUtils.moveSongInPlaylist(context, playlistId, fullFromPosition, fullToPosition);
        }
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        return true;
    }

    @Override
    public void onItemDragStarted(int position) {
    }

    /**
     * Rebinds every row once the drop is done, so no row keeps showing a stale position.
     */
    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        notifyDataSetChanged();
    }

    class ViewHolder extends AbstractDraggableItemViewHolder implements View.OnClickListener {
        private TextView textTitle;
        private TextView textSubtitle;
        private ImageView imgDragHandle;
        private ImageView imgMenu;

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            textTitle = (TextView) itemView.findViewById(R.id.textTitle);
            textSubtitle = (TextView) itemView.findViewById(R.id.textSubtitle);
            imgDragHandle = (ImageView) itemView.findViewById(R.id.imgDragHandle);
            imgMenu = (ImageView) itemView.findViewById(R.id.imgMenu);

            // No handle where nothing can be dragged
            if (playlistId == Constant.RECENTLY_ADDED_PLAYLIST_ID) {
                imgDragHandle.setVisibility(View.GONE);
            }

            imgMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, since a drag or a remove shifts rows.
                    showSongMenu(v, getAdapterPosition());
                }
            });
        }

        void setData(Song item) {
            textTitle.setText(item.getTitle());
            textSubtitle.setText(item.getArtistName());
        }

        /**
         * Plays the shown list from this song. The list is stored before the command is sent.
         */
        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            MusicPlayerUtils.playSongList((Activity) context, songArrayList, position);
        }
    }

    private void showSongMenu(View anchor, final int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        PopupMenu popupMenu = new PopupMenu(context, anchor);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_play_next: {
                        sendSongCommand(Constant.COMMAND_PLAY_NEXT, songArrayList.get(position));
                        break;
                    }
                    case R.id.menu_add_to_queue: {
                        sendSongCommand(Constant.COMMAND_ADD_TO_QUEUE, songArrayList.get(position));
                        break;
                    }
                    case R.id.menu_remove_from_playlist: {
                        removeFromPlaylist(position);
                        break;
                    }
                }
                return false;
            }
        });
        popupMenu.inflate(R.menu.song_in_playlist_menu);

        // Songs cannot be removed from "Recently added"
        if (playlistId == Constant.RECENTLY_ADDED_PLAYLIST_ID) {
            popupMenu.getMenu().findItem(R.id.menu_remove_from_playlist).setVisible(false);
        }
        popupMenu.show();
    }

    /**
     * The song travels to the player as a JSON string under song_object_key.
     */
    private void sendSongCommand(String command, Song song) {
        Bundle bundle = new Bundle();
        bundle.putString(Constant.SONG_OBJECT_KEY, new Gson().toJson(song));
        MediaControllerCompat.getMediaController((Activity) context).sendCommand(command, bundle, null);
    }

    private void removeFromPlaylist(int position) {
        Song song = songArrayList.get(position);
        PlaylistUtils.removeSongFromPlaylist(context, song.getSongId(), playlistId);

        songArrayList.remove(position);
        fullSongArrayList.remove(song);
        notifyItemRemoved(position);
        // Rebinds the rows after the removed one.
        notifyItemRangeChanged(position, getItemCount());

        // The playlist tab shows the number of songs, so MainActivity refreshes it on resume.
        GlobalVariable.isShouldRefreshPlaylist = true;
    }
}
