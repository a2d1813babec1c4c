/*
 * Shows albums in a fast-scroll grid, with a popup menu on each item for play, play next, add to
 * queue, add to playlist, edit tags and delete. Playback actions are sent as custom commands
 * through the MediaControllerCompat attached to the context, cast to Activity. The playlist and
 * delete paths also look up the TabFragment on MainActivity to refresh the tabs. The adapter holds
 * two list references: albumArrayList is what is shown and what menu positions index into, while
 * fullAlbumArrayList is the unfiltered list. Item clicks are passed to an ItemListener.
 */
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
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.google.gson.Gson;
import com.melsatro.Constant;
import com.melsatro.R;
import com.melsatro.activity.AlbumTagEditorActivity;
import com.melsatro.activity.MainActivity;
import com.melsatro.dialog.DialogManager;
import com.melsatro.fragment.AlbumFragment;
import com.melsatro.fragment.TabFragment;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Album;
import com.melsatro.model.Playlist;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;
import com.melsatro.utils.MusicPlayerUtils;
import com.melsatro.utils.PlaylistUtils;
import com.melsatro.utils.SongUtils;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.ViewHolder>
        implements FastScrollRecyclerView.SectionedAdapter {
    /**
     * The context must be an Activity for the media-controller commands and a MainActivity for the
     * playlist and delete refreshes, because both are cast from it.
     */
    private Context context;
    /**
     * The rows being shown. It starts as the caller's own list, the same object as
     * fullAlbumArrayList, and setFilter replaces it with a copy.
     */
    private ArrayList<Album> albumArrayList;
    // The tab's whole list, which its search filters; a delete removes the album from it too.
    private ArrayList<Album> fullAlbumArrayList;
    /**
     * This may be null, in which case item clicks do nothing.
     */
    private AlbumAdapter.ItemListener mListener;

    public AlbumAdapter(Context context, ArrayList<Album> items, AlbumAdapter.ItemListener listener) {
        this.context = context;
        this.albumArrayList = items;
        this.fullAlbumArrayList = items;
        this.mListener = listener;
    }

    /**
     * Refills the current list in place without notifying the adapter, so the caller has to
     * trigger the refresh. Until setFilter is called, this is the same list the caller passed in.
     * The data becomes the tab's whole list.
     */
    public void swap(ArrayList<Album> data) {
        albumArrayList.clear();
        albumArrayList.addAll(data);
        fullAlbumArrayList = data;
    }

    /**
     * Copies into a fresh list. After this, swap calls no longer touch the caller's original list.
     */
    public void setFilter(ArrayList<Album> newList) {
        // fullAlbumArrayList is left unchanged, so the whole list survives the filter.
        albumArrayList = new ArrayList<>();
        albumArrayList.addAll(newList);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return albumArrayList.size();
    }

    @Override
    public AlbumAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_album_item, parent, false);
        return new AlbumAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AlbumAdapter.ViewHolder holder, int position) {
        holder.setData(albumArrayList.get(position));

        // The menu captures this bind-time position; notifyItemRangeChanged after a delete rebinds
        // the later rows so their captured positions stay correct.
        setAlbumMenu(holder, position);
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        String sectionName;
        // The fast-scroll label is the album name's first character as written, for example "Abbey
        // Road" gives "A". An empty name gives an empty label.
        if (albumArrayList.get(position).getAlbumName().length() == 0) {
            sectionName = "";
        } else {
            Character firstChar = albumArrayList.get(position).getAlbumName().charAt(0);
            sectionName = Character.toString(firstChar);
        }

        return sectionName;
    }

    /**
     * Each holder remembers the album it was last bound to, so a click reports that album rather
     * than a position.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Album album;
        private TextView textAlbumTitle;
        private TextView textNumberOfTrack;
        private ImageView imgAlbum;
        private ImageView imgMenu;

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            textAlbumTitle = (TextView) itemView.findViewById(R.id.textTitle);
            imgAlbum = (ImageView) itemView.findViewById(R.id.imgArt);
            textNumberOfTrack = (TextView) itemView.findViewById(R.id.textSubtitle);
            imgMenu = (ImageView) itemView.findViewById(R.id.imgMenu);
        }

        void setData(Album item) {
            album = item;
            textAlbumTitle.setText(item.getAlbumName());
            int numberOfTrack = item.getNumberOfSong();
            String songsFound = context.getResources().getQuantityString(R.plurals.numberOfSongs,
                    numberOfTrack,
                    numberOfTrack);
            textNumberOfTrack.setText(songsFound);

            int artSize = (int) context.getResources().getDimension(R.dimen.grid_item_album_height);
            // The Glide signature changes only with the modification time stored in Preferences,
            // so cached art is reloaded after that stored value changes.
            Glide.with(context)
                    .loadFromMediaStore(MusicPlayerUtils.getAlbumArtUriFromAlbumId(item.getAlbumId()))
                    .signature(new MediaStoreSignature("", // mimeType
                            Preferences.getInstance().loadTimeModified(context), // dateModified
                            0)) // orientation
                    .override(artSize, artSize)
                    .crossFade()
                    .centerCrop()
                    .placeholder(R.drawable.default_art)
                    .into(imgAlbum);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onAlbumClick(album);
            }
        }
    }

    private void setAlbumMenu(AlbumAdapter.ViewHolder itemHolder, final int position) {
        // A new listener is set on every bind, which replaces the one from the holder's previous
        // position.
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
                                addSongListToPlayNext(position);
                                break;
                            }
                            case R.id.menu_add_to_queue: {
                                addSongListToQueue(position);
                                break;
                            }
                            case R.id.menu_add_to_playlist: {
                                addToPlaylist(position);
                                break;
                            }
                            case R.id.menu_edit_tags: {
                                editTags(albumArrayList.get(position));
                                break;
                            }
                            case R.id.menu_delete: {
                                delete(albumArrayList.get(position), position);
                                break;
                            }
                        }
                        // False is returned for every item, including the handled ones.
                        return false;
                    }
                });
                popupMenu.inflate(R.menu.list_edit_tags_menu);
                popupMenu.show();
            }
        });
    }

    /**
     * The album's songs become the current list, and playback is told that the list changed and to
     * start at index 0. Nothing is sent when the album has no songs.
     */
    private void play(int position) {
        long albumId = albumArrayList.get(position).getAlbumId();

        ArrayList<Song> songArrayList = ListHelper.getInstance().getSongInAlbum(context, albumId);
        if (songArrayList != null && songArrayList.size() != 0) {
            Preferences.getInstance().storeCurrentList(context, songArrayList);

            Bundle bundle = new Bundle();
            bundle.putBoolean(Constant.LIST_CHANGE_KEY, true);
            bundle.putInt(Constant.SONG_INDEX_KEY, 0);
            MediaControllerCompat.getMediaController((Activity) context).sendCommand(Constant.COMMAND_SONG_SELECTED, bundle, null);
        }
    }

    /**
     * Only the list type and the album id are sent; the receiver of the command works out which
     * songs to add.
     */
    private void addSongListToPlayNext(int position) {
        Bundle bundle = new Bundle();
        bundle.putString(Constant.LIST_TYPE_KEY, AlbumAdapter.class.getSimpleName());
        bundle.putLong(Constant.ALBUM_ID_KEY, albumArrayList.get(position).getAlbumId());
        MediaControllerCompat.getMediaController((Activity) context).sendCommand(Constant.COMMAND_ADD_LIST_TO_PLAY_NEXT, bundle, null);
    }

    private void addSongListToQueue(int position) {
        Bundle bundle = new Bundle();
        bundle.putString(Constant.LIST_TYPE_KEY, AlbumAdapter.class.getSimpleName());
        bundle.putLong(Constant.ALBUM_ID_KEY, albumArrayList.get(position).getAlbumId());
        MediaControllerCompat.getMediaController((Activity) context).sendCommand(Constant.COMMAND_ADD_LIST_TO_QUEUE, bundle, null);
    }

    private void addToPlaylist(final int albumPosition) {
        // A placeholder entry is put at index 0 so that dialog position 0 means "create new
        // playlist" and every other position maps straight onto playlistArrayList.
        final ArrayList<Playlist> playlistArrayList = ListHelper.getInstance().getPlayList(context, true);
        // Add a create new playlist item at beginning of playlist list
        playlistArrayList.add(0, new Playlist(-101L, context.getString(R.string.create_new_playlist), 0));

        DialogManager.showAddSongToPlaylistDialog(context, playlistArrayList, new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                // create new playlist option clicked
                if (position == 0) {
                    DialogManager.showAddNewPlaylistDialog(context, new MaterialDialog.InputCallback() {

                        /**
                         * A user entered new playlist name and clicked OK
                         */
                        @Override
                        public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                            // The new playlist's id is used at once, and the tabs are refreshed
                            // even when the album has no songs to add.
                            addAlbumToPlaylist(albumPosition, PlaylistUtils.addNewPlaylist(context, input.toString()));

                            TabFragment tabFragment = (TabFragment) ((MainActivity) context).getSupportFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName());
                            tabFragment.updatePlaylist();
                        }
                    });
                }
                // user selected a playlist in list
                else {
                    // For an existing playlist, the tab refresh is skipped when the album had no
                    // songs to add.
                    if (!addAlbumToPlaylist(albumPosition, playlistArrayList.get(position).getPlaylistId())) {
                        return;
                    }

                    TabFragment tabFragment = (TabFragment) ((MainActivity) context).getSupportFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName());
                    tabFragment.updatePlaylist();
                }
            }
        });
    }

    /**
     * Adds each song of the album at that position to the playlist; false when it has none.
     */
    private boolean addAlbumToPlaylist(int albumPosition, long playlistId) {
        // The position is read against the shown list at the moment of selection.
        long albumId = albumArrayList.get(albumPosition).getAlbumId();
        ArrayList<Song> songArrayList = ListHelper.getInstance().getSongInAlbum(context, albumId);
        if (songArrayList == null || songArrayList.size() == 0) {
            return false;
        }

        for (int i = 0; i < songArrayList.size(); i++) {
            Song song = songArrayList.get(i);
            PlaylistUtils.addSongToPlaylist(context, song.getSongId(), playlistId);
        }
        return true;
    }

    private void editTags(final Album album) {
        Intent intent = new Intent(context, AlbumTagEditorActivity.class);
        intent.putExtra(Constant.ALBUM_ID_KEY, album.getAlbumId());
        context.startActivity(intent);
    }

    /**
     * After the user confirms, the album leaves the grid first. Then each of its songs is deleted,
     * the song list is sent to the media session as JSON, and the album tab is refreshed. If the
     * album has no songs, it disappears from the grid but no command or tab update follows.
     */
    private void delete(final Album album, final int position) {
        DialogManager.showDeleteSongListDialog(context, album.getAlbumName() + " " + context.getString(R.string.album).toLowerCase(), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // The shown list is cut by position and the whole list by object, because a
                // filtered list's positions do not match the whole list's.
                albumArrayList.remove(position);
                fullAlbumArrayList.remove(album);
                notifyItemRemoved(position);
                // The rows after the removed one are rebound so that their menu listeners capture
                // the shifted positions.
                notifyItemRangeChanged(position, getItemCount());

                ArrayList<Song> songArrayList = ListHelper.getInstance().getSongInAlbum(context, album.getAlbumId());
                if (songArrayList == null || songArrayList.size() == 0) {
                    return;
                }

                for (int i = 0; i < songArrayList.size(); i++) {
                    Song song = songArrayList.get(i);
                    SongUtils.deleteSong(context, song);
                }

                Gson gson = new Gson();
                // The list is serialized with Gson so it can travel in the command's Bundle as a
                // single string.
                String songListJson = gson.toJson(songArrayList);
                Bundle bundle = new Bundle();
                bundle.putString(Constant.SONG_LIST_KEY, songListJson);
                MediaControllerCompat.getMediaController((Activity) context).sendCommand(Constant.COMMAND_DELETE_SONG_LIST, bundle, null);

                // Update tabs
                TabFragment tabFragment = (TabFragment) ((MainActivity) context).getSupportFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName());
                tabFragment.update(AlbumFragment.class.getSimpleName());
            }
        });
    }

    /**
     * Implemented by the screen that hosts the grid, to react when an album item is tapped.
     */
    public interface ItemListener {
        void onAlbumClick(Album item);
    }
}
