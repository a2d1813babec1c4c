/*
 * Shows each playlist as a row with its name and song count, and hands a row tap to the listener.
 * The overflow icon opens a popup. Play loads the playlist's songs by id and starts them, and play
 * next and add to queue send the id to the media session. Rename and delete open dialogs whose
 * callbacks change the stored playlist. After a rename, TabFragment is told to reload its
 * playlists. A delete removes the row from this adapter's own list and notifies the removal and
 * the rows after it. Each action looks the playlist up by the position captured when the row was
 * bound.
 */
package com.melsatro.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melsatro.Constant;
import com.melsatro.R;
import com.melsatro.activity.MainActivity;
import com.melsatro.dialog.DialogManager;
import com.melsatro.fragment.TabFragment;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Playlist;
import com.melsatro.utils.MusicPlayerUtils;
import com.melsatro.utils.PlaylistUtils;

import java.util.ArrayList;

/**
 * List of playlists with a per-item popup menu for playback, queueing, renaming and deletion.
 * The Recently added row is built by ListHelper, not stored, so it can be neither renamed nor
 * deleted. The context must be a MainActivity, as for AlbumAdapter.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    private Context context;
    /**
     * This is the same object as the constructor's argument, and swap and delete both change it in
     * place, so the caller's list sees those changes too.
     */
    private ArrayList<Playlist> playlistArrayList;
    private PlaylistAdapter.ItemListener mListener;

    public PlaylistAdapter(Context context, ArrayList<Playlist> items, PlaylistAdapter.ItemListener listener) {
        this.context = context;
        this.playlistArrayList = items;
        this.mListener = listener;
    }

    /**
     * Refills the current list in place without notifying the adapter, so the caller has to
     * trigger the refresh.
     */
    public void swap(ArrayList<Playlist> data) {
        // Passing the adapter's own list would empty it, because the clear runs before the copy.
        playlistArrayList.clear();
        playlistArrayList.addAll(data);
    }

    @Override
    public int getItemCount() {
        return playlistArrayList.size();
    }

    @Override
    public PlaylistAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list, parent, false);
        return new PlaylistAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PlaylistAdapter.ViewHolder holder, int position) {
        holder.setData(playlistArrayList.get(position));
        // This runs on every bind, so the menu uses the position the row is bound at now; that is
        // why delete has to rebind the following rows.
        setPlaylistMenu(holder, position);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Playlist playlist;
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

        void setData(Playlist item) {
            playlist = item;
            textTitle.setText(item.getPlaylistName());
            int numberOfSong = item.getNumberOfSong();
            // The count appears twice: once to pick the plural form, once as the number printed in
            // it.
            textSubtitle.setText(context.getResources().getQuantityString(R.plurals.numberOfSongs,
                    numberOfSong,
                    numberOfSong));
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onPlaylistClick(playlist);
            }
        }
    }

    private void setPlaylistMenu(PlaylistAdapter.ViewHolder itemHolder, final int position) {
        itemHolder.imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(context, v);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Rename and delete read the playlist at click time; the other actions
                        // pass the position and look it up themselves.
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
                            case R.id.menu_rename: {
                                rename(playlistArrayList.get(position));
                                break;
                            }
                            case R.id.menu_delete: {
                                delete(playlistArrayList.get(position), position);
                                break;
                            }
                        }
                        // Returning false reports the click as not consumed; the chosen action has
                        // already run.
                        return false;
                    }
                });
                // Recently added gets the menu without rename and delete.
                if (playlistArrayList.get(position).getPlaylistId() == Constant.RECENTLY_ADDED_PLAYLIST_ID) {
                    popupMenu.inflate(R.menu.list_menu);
                } else {
                    // Every other playlist id gets the playlist menu, whose rename and delete
                    // items lead to the last two switch cases.
                    popupMenu.inflate(R.menu.playlist_menu);
                }
                popupMenu.show();
            }
        });
    }

    private void play(int position) {
        // The song list is fetched by playlist id when play is chosen and started from index 0;
        // the cast needs an Activity context.
        MusicPlayerUtils.playSongList((Activity) context, ListHelper.getInstance().getSongInPlaylist(context, playlistArrayList.get(position).getPlaylistId()), 0);
    }

    /**
     * Only the playlist id and the list type are sent; the player gets the songs itself.
     */
    private void sendSongList(String command, int position) {
        Bundle bundle = new Bundle();
        bundle.putString(Constant.LIST_TYPE_KEY, PlaylistAdapter.class.getSimpleName());
        // The id is sent as a long, with the list type set to the simple class name
        // PlaylistAdapter, so the bundle can be told apart from the folder and genre ones.
        bundle.putLong(Constant.PLAYLIST_ID_KEY, playlistArrayList.get(position).getPlaylistId());
        MediaControllerCompat.getMediaController((Activity) context).sendCommand(command, bundle, null);
    }

    private void rename(final Playlist playlist) {
        DialogManager.showRenamePlaylistDialog(context, playlist, new MaterialDialog.InputCallback() {
            @Override
            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                // The typed text is stored as given; nothing here trims it or checks it for empty.
                PlaylistUtils.renamePlaylist(context, playlist.getPlaylistId(), input.toString());

                // The playlists tab reloads to show the new name.
                TabFragment tabFragment = (TabFragment) ((MainActivity) context).getSupportFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName());
                // Finds the tab host by a tag equal to TabFragment's simple class name, so it has
                // to be added under that tag.
                tabFragment.updatePlaylist();
            }
        });
    }

    private void delete(final Playlist playlist, final int position) {
        DialogManager.showDeletePlaylistDialog(context, playlist, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // The stored playlist is removed before the adapter's list, so the screen changes
                // only after the delete call returns.
                PlaylistUtils.deletePlaylist(context, playlist.getPlaylistId());

                // Only the playlist goes; its songs stay, so no other list changes.
                playlistArrayList.remove(position);
                // The removed index comes from the bind, so later deletes rely on the rebinding
                // below. For example, deleting row 2 of 5 leaves 4 rows, and the rows now at 2 and
                // 3 are rebound with their new positions.
                notifyItemRemoved(position);
                // Rebinds the rows after the removed one so their menu listeners pick up the
                // shifted positions.
                notifyItemRangeChanged(position, getItemCount());
            }
        });
    }

    public interface ItemListener {
        /**
         * Receives the playlist of the tapped row; the adapter skips the call when no listener was
         * given.
         */
        void onPlaylistClick(Playlist item);
    }
}
