/*
 * Shows each folder as a row with its name and song count, and routes taps. A row tap goes to the
 * listener, while the overflow icon opens a popup. Play builds the folder's song list here and
 * starts it, and play next and add to queue send the folder's full path to the media session as a
 * custom command. onBindViewHolder fills the holder and then wires the menu with the row's
 * position, and each menu action looks the folder up again by that position. The list given to the
 * constructor is the same object that swap later refills, so the caller's list changes with the
 * adapter's.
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
import com.melsatro.model.Folder;
import com.melsatro.utils.MusicPlayerUtils;

import java.util.ArrayList;

/**
 * List of the folders that hold songs, with a per-item popup menu for playback and queueing. A
 * folder's full path is its root path (ending with the separator) followed by its name.
 */
public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.ViewHolder> {
    private Context context;
    private ArrayList<Folder> folderArrayList;
    private FolderAdapter.ItemListener mListener;

    public FolderAdapter(Context context, ArrayList<Folder> items, FolderAdapter.ItemListener listener) {
        this.context = context;
        this.folderArrayList = items;
        this.mListener = listener;
    }

    /**
     * Refills the current list in place without notifying the adapter, so the caller has to
     * trigger the refresh.
     */
    public void swap(ArrayList<Folder> data) {
        // Because the clear runs first, data must not be the adapter's own list: passing it would
        // empty the list before addAll copies anything.
        folderArrayList.clear();
        folderArrayList.addAll(data);
    }

    @Override
    public int getItemCount() {
        return folderArrayList.size();
    }

    @Override
    public FolderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list, parent, false);
        return new FolderAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FolderAdapter.ViewHolder holder, int position) {
        // The menu listener is replaced on each bind, so a recycled holder never keeps the
        // position of the row it showed before.
        holder.setData(folderArrayList.get(position));
        setFolderMenu(holder, position);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Set by setData and read by onClick, so a tap reports the folder last bound to this
         * holder.
         */
        private Folder folder;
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

        void setData(Folder item) {
            folder = item;
            textTitle.setText(item.getFolderName());
            int numberOfSong = item.getNumberOfSong();
            // The count is passed twice: the first picks the plural form for that number, the
            // second fills the number into the chosen string.
            textSubtitle.setText(context.getResources().getQuantityString(R.plurals.numberOfSongs,
                    numberOfSong,
                    numberOfSong));
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onFolderClick(folder);
            }
        }
    }

    /**
     * The position is fixed when the row is bound, but the actions read the list at that index
     * only when chosen, so they see the list's contents at click time.
     */
    private void setFolderMenu(FolderAdapter.ViewHolder itemHolder, final int position) {
        itemHolder.imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(context, v);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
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
                        // already run by then.
                        return false;
                    }
                });
                popupMenu.inflate(R.menu.list_menu);
                popupMenu.show();
            }
        });
    }

    private String getFullPath(int position) {
        Folder folder = folderArrayList.get(position);
        // This is plain concatenation with no separator added: root /sdcard/Music/ and name Rock
        // give /sdcard/Music/Rock.
        return folder.getRootPath() + folder.getFolderName();
    }

    private void play(int position) {
        // The folder's songs are fetched when play is chosen, and playback starts at index 0, the
        // first song; the cast needs an Activity context.
        MusicPlayerUtils.playSongList((Activity) context, ListHelper.getInstance().getSongFromFolder(context, getFullPath(position)), 0);
    }

    /**
     * Only the folder's full path and the list type are sent; the player gets the songs itself.
     */
    private void sendSongList(String command, int position) {
        Bundle bundle = new Bundle();
        bundle.putString(Constant.LIST_TYPE_KEY, FolderAdapter.class.getSimpleName());
        bundle.putString(Constant.FULL_FOLDER_PATH_KEY, getFullPath(position));
        // The command string passed in is the only thing that differs between play next and add to
        // queue; no result receiver is given, so no reply comes back.
        MediaControllerCompat.getMediaController((Activity) context).sendCommand(command, bundle, null);
    }

    public interface ItemListener {
        void onFolderClick(Folder item);
    }
}
