package com.melsatro.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.google.gson.Gson;
import com.melsatro.Constant;
import com.melsatro.GlobalVariable;
import com.melsatro.R;
import com.melsatro.activity.MainActivity;
import com.melsatro.activity.SongTagEditorActivity;
import com.melsatro.dialog.DialogManager;
import com.melsatro.fragment.TabFragment;
import com.melsatro.fragment.TrackFragment;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Playlist;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;
import com.melsatro.utils.PlaylistUtils;
import com.melsatro.utils.SongUtils;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

/**
 * List of songs with a per-item popup menu. Used by the tracks tab and the album, artist, genre
 * and folder screens. The context must be an Activity, since commands go through its media
 * controller.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.ViewHolder>
        implements FastScrollRecyclerView.SectionedAdapter {
    private Context context;
    private ArrayList<Song> songArrayList;
    // The screen's whole list, which its search filters; a delete removes the song from it too.
    private ArrayList<Song> fullSongArrayList;
    private SongAdapter.ItemListener mListener;

    public SongAdapter(Context context, ArrayList<Song> items) {
        this(context, items, null);
    }

    public SongAdapter(Context context, ArrayList<Song> items, SongAdapter.ItemListener listener) {
        this.context = context;
        this.songArrayList = items;
        this.fullSongArrayList = items;
        this.mListener = listener;
    }

    /**
     * Refills the current list in place without notifying the adapter, so the caller has to
     * trigger the refresh. The data becomes the screen's whole list.
     */
    public void swap(ArrayList<Song> data) {
        songArrayList.clear();
        songArrayList.addAll(data);
        fullSongArrayList = data;
    }

    /**
     * Copies into a fresh list, so the caller's original list is left as it was.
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
    public SongAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_song, parent, false);
        return new SongAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SongAdapter.ViewHolder holder, int position) {
        holder.setData(songArrayList.get(position));

        // As in AlbumAdapter, the menu listener keeps this position; delete rebinds the rows after
        // the removed one.
        setSongMenu(holder, position);
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        // Fast-scroll bubble label: the first character of the title, empty for an empty title.
        String title = songArrayList.get(position).getTitle();
        if (title.length() == 0) {
            return "";
        }
        return Character.toString(title.charAt(0));
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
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

        void setData(Song item) {
            textTitle.setText(item.getTitle());
            textSubtitle.setText(item.getArtistName());
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            // The list shown (filtered or not) becomes the current list, and the tapped row is
            // the song to play in it.
            Preferences.getInstance().storeCurrentList(context, songArrayList);

            Bundle bundle = new Bundle();
            bundle.putBoolean(Constant.LIST_CHANGE_KEY, true);
            bundle.putInt(Constant.SONG_INDEX_KEY, position);
            sendCommand(Constant.COMMAND_SONG_SELECTED, bundle);
        }
    }

    private void setSongMenu(SongAdapter.ViewHolder itemHolder, final int position) {
        itemHolder.imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(context, v);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_play_next: {
                                sendSong(Constant.COMMAND_PLAY_NEXT, songArrayList.get(position));
                                break;
                            }
                            case R.id.menu_add_to_queue: {
                                sendSong(Constant.COMMAND_ADD_TO_QUEUE, songArrayList.get(position));
                                break;
                            }
                            case R.id.menu_add_to_playlist: {
                                addToPlaylist(songArrayList.get(position));
                                break;
                            }
                            case R.id.menu_edit_tags: {
                                editTags(songArrayList.get(position));
                                break;
                            }
                            case R.id.menu_set_as_ringtone: {
                                SongUtils.setAsRingtone(context, songArrayList.get(position));
                                break;
                            }
                            case R.id.menu_delete: {
                                delete(songArrayList.get(position), position);
                                break;
                            }
                        }
                        return false;
                    }
                });
                popupMenu.inflate(R.menu.song_menu);
                popupMenu.show();
            }
        });
    }

    /**
     * Sends a command to the session. Before the controller is connected there is no one to send
     * it to, and the command is dropped.
     */
    private void sendCommand(String command, Bundle bundle) {
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController((Activity) context);
        if (mediaController != null) {
            mediaController.sendCommand(command, bundle, null);
        }
    }

    /**
     * Play next and add to queue carry the song itself as JSON.
     */
    private void sendSong(String command, Song song) {
        Bundle bundle = new Bundle();
        bundle.putString(Constant.SONG_OBJECT_KEY, new Gson().toJson(song));
        sendCommand(command, bundle);
    }

    private void addToPlaylist(final Song song) {
        final ArrayList<Playlist> playlistArrayList = ListHelper.getInstance().getPlayList(context, true);
        // Add a create new playlist item at beginning of playlist list
        playlistArrayList.add(0, new Playlist(-101L, context.getString(R.string.create_new_playlist), 0));

        DialogManager.showAddSongToPlaylistDialog(context, playlistArrayList, new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                // create new playlist option clicked
                if (position == 0) {
                    DialogManager.showAddNewPlaylistDialog(context, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                            long playlistId = PlaylistUtils.addNewPlaylist(context, input.toString());
                            PlaylistUtils.addSongToPlaylist(context, song.getSongId(), playlistId);
                            refreshPlaylist();
                        }
                    });
                }
                // user selected a playlist in list
                else {
                    PlaylistUtils.addSongToPlaylist(context, song.getSongId(), playlistArrayList.get(position).getPlaylistId());
                    refreshPlaylist();
                }
            }
        });
    }

    /**
     * The flag makes the screens that show playlists reload when they resume. On the main screen
     * the playlists tab is reloaded at once.
     */
    private void refreshPlaylist() {
        GlobalVariable.isShouldRefreshPlaylist = true;

        if (context instanceof MainActivity) {
            TabFragment tabFragment = (TabFragment) ((MainActivity) context).getSupportFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName());
            tabFragment.updatePlaylist();
        }
    }

    private void editTags(Song song) {
        Intent intent = new Intent(context, SongTagEditorActivity.class);
        intent.putExtra(Constant.SONG_PATH_KEY, song.getPath());
        context.startActivity(intent);
    }

    private void delete(final Song song, final int position) {
        DialogManager.showDeleteSongDialog(context, song, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                SongUtils.deleteSong(context, song);

                songArrayList.remove(position);
                fullSongArrayList.remove(song);
                notifyItemRemoved(position);
                // Rebinds the rows after the removed one so their menu listeners pick up the
                // shifted positions.
                notifyItemRangeChanged(position, getItemCount());

                // The player drops the song from its queue.
                Bundle bundle = new Bundle();
                bundle.putString(Constant.SONG_OBJECT_KEY, new Gson().toJson(song));
                sendCommand(Constant.COMMAND_DELETE_SONG, bundle);

                if (mListener != null) {
                    mListener.onDeleteSong();
                }

                // On the main screen the other tabs are reloaded at once. Elsewhere the flag makes
                // each screen reload when it resumes.
                if (context instanceof MainActivity) {
                    TabFragment tabFragment = (TabFragment) ((MainActivity) context).getSupportFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName());
                    tabFragment.update(TrackFragment.class.getSimpleName());
                } else {
                    GlobalVariable.isShouldRefreshAllList = true;
                }
            }
        });
    }

    public interface ItemListener {
        void onDeleteSong();
    }
}
