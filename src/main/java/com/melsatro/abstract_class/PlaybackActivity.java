/*
 * Adds a now-playing panel that slides up over whatever layout a subclass passes to
 * setContentView: a mini bar when collapsed and a full player with seek bar, shuffle, repeat and
 * an album-art pager when expanded. Taps, swipes and seeks become MediaControllerCompat transport
 * controls or custom commands, and the shuffle and repeat choices are kept in Preferences. The
 * serviceConnected, metadataChanged, playbackStateChanged and queueChanged callbacks then write
 * the title, artist, duration, play icon and pager position back into the views. The pager has one
 * album-art fragment per song id of the stored current list. A Handler reposts a runnable every
 * second that moves the seek bar forward from the last playback state.
 */
package com.melsatro.abstract_class;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.melsatro.Constant;
import com.melsatro.R;
import com.melsatro.activity.AlbumDetailActivity;
import com.melsatro.activity.ArtistDetailActivity;
import com.melsatro.activity.QueueActivity;
import com.melsatro.dialog.DialogManager;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Playlist;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;
import com.melsatro.utils.MusicPlayerUtils;
import com.melsatro.utils.PlaylistUtils;
import com.melsatro.utils.SongUtils;
import com.melsatro.utils.Utils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlaybackActivity extends BaseActivity {
    /**
     * Log tag for every Log.d call in the activity.
     */
    private String TAG = "PlaybackActivity";

    private SlidingUpPanelLayout slidingUpPanelLayout;
    private RelativeLayout rlMiniPanel;
    protected RelativeLayout rlTopPanel;
    private ImageView btnPlay, imgPlaylist, imgMenu, imgCollapse;
    private TextView textTitle, textArtist;
    private ViewPager pagerAlbumArt;
    private AlbumArtAdapter albumArtAdapter;
    /**
     * Pager position last selected; onPageSelected compares each new position with it to pick the
     * skip direction.
     */
    private int activeSongIndex;

    private ImageView btnPlayFull, imgShuffle, imgRepeat, imgPreviousFull, imgNextFull;
    private TextView textTitleFull, textArtistFull, textDurationNow, textDurationMax;
    private SeekBar songProgressBarFull;
    /**
     * Created with the activity, so it posts to the thread that builds the activity; its only job
     * is the repeating progress runnable, and removeCallbacksAndMessages(null) cancels all of it.
     */
    private Handler handlerSongProgressBar = new Handler();
    /**
     * Latest non-null state from the session, null until the first one arrives; playClick reads it
     * to choose pause or play, and the progress runnable projects the position from it.
     */
    private PlaybackStateCompat mLastPlaybackState;

    /**
     * True only from a drag start until the pager goes idle, so swipes can be told apart from
     * setCurrentItem calls made by the metadata and queue callbacks, which must not trigger a
     * skip.
     */
    private boolean isUserScroll = false;


    /**
     * Runs the wiring right after inflation, and the order matters: views are found first because
     * setUpLayout and setUpListener use them. A layout without these ids leaves the fields null,
     * and the setup then throws a NullPointerException.
     */
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        initNecessaryVariable();
        setUpLayout();
        setUpListener();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the once-a-second progress repost while the activity is not visible; a new chain
        // starts at the next setProgressBar call.
        handlerSongProgressBar.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded or anchored panel; only from other panel states does
        // normal back handling run.
        if (slidingUpPanelLayout != null &&
                (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                        slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Plain findViewById lookups for the mini bar and full player views, with no null checks, so
     * the subclass layout must contain every id.
     */
    private void initNecessaryVariable() {
        slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        rlMiniPanel = (RelativeLayout) findViewById(R.id.miniPanel);
        btnPlay = (ImageView) findViewById(R.id.btnPlay);
        textTitle = (TextView) findViewById(R.id.textTitle);
        textArtist = (TextView) findViewById(R.id.textSubtitle);
        imgPlaylist = (ImageView) findViewById(R.id.btnPlaylist);
        imgMenu = (ImageView) findViewById(R.id.btnMenu);
        imgCollapse = (ImageView) findViewById(R.id.imgCollapse);
        rlTopPanel = (RelativeLayout) findViewById(R.id.rlTopPanel);
        pagerAlbumArt = (ViewPager) findViewById(R.id.pager_album_art);

        btnPlayFull = (ImageView) findViewById(R.id.btnPlayFull);
        songProgressBarFull = (SeekBar) findViewById(R.id.songFullProgressBar);
        textTitleFull = (TextView) findViewById(R.id.textTitleFull);
        textArtistFull = (TextView) findViewById(R.id.textArtistFull);
        textDurationNow = (TextView) findViewById(R.id.textDurationNow);
        textDurationMax = (TextView) findViewById(R.id.textDurationFull);
        imgShuffle = (ImageView) findViewById(R.id.btnShuffle);
        imgRepeat = (ImageView) findViewById(R.id.btnRepeat);
        imgNextFull = (ImageView) findViewById(R.id.btnNextFull);
        imgPreviousFull = (ImageView) findViewById(R.id.btnPreviousFull);
    }

    @SuppressLint("CommitTransaction")
    private void setUpLayout() {
        // From Lollipop on the status bar is translucent and content draws under it, so the top
        // panel gets a top margin equal to the status bar height. The new LayoutParams replace any
        // rules the XML gave this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int panelHeight = (int) getResources().getDimension(R.dimen.panel_height);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, panelHeight);
            layoutParams.setMargins(0, Utils.getStatusBarHeight(this), 0, 0);
            rlTopPanel.setLayoutParams(layoutParams);
        }

        // The limit of 3 keeps up to three pages alive on each side of the current one, so
        // neighbouring art is already loaded during a swipe.
        albumArtAdapter = new AlbumArtAdapter(this, getSupportFragmentManager());
        pagerAlbumArt.setAdapter(albumArtAdapter);
        pagerAlbumArt.setOffscreenPageLimit(3);

        // Shuffle on shows the accent tint at full opacity and off shows white at half opacity;
        // shuffleClick and queueChanged use the same scheme.
        if (Preferences.getInstance().loadShuffle(this)) {
            imgShuffle.setColorFilter(Utils.getThemeColor(this, R.attr.colorAccent));
            imgShuffle.setAlpha(1.0f);
        } else {
            imgShuffle.setColorFilter(ContextCompat.getColor(this, R.color.colorWhite));
            imgShuffle.setAlpha(0.5f);
        }
        int repeat = Preferences.getInstance().loadRepeat(this);
        // Repeat modes: off is dimmed, all uses the accent repeat icon, and this song uses the
        // repeat-one icon. Any other stored value keeps the layout's default look.
        switch (repeat) {
            case Constant.NO_REPEAT:
                imgRepeat.setImageResource(R.drawable.ic_repeat_black_24dp);
                imgRepeat.setColorFilter(ContextCompat.getColor(this, R.color.colorWhite));
                imgRepeat.setAlpha(0.5f);
                break;
            case Constant.REPEAT_ALL_SONG:
                imgRepeat.setImageResource(R.drawable.ic_repeat_black_24dp);
                imgRepeat.setColorFilter(Utils.getThemeColor(this, R.attr.colorAccent));
                imgRepeat.setAlpha(1.0f);
                break;
            case Constant.REPEAT_THIS_SONG:
                imgRepeat.setImageResource(R.drawable.ic_repeat_one_black_24dp);
                imgRepeat.setColorFilter(Utils.getThemeColor(this, R.attr.colorAccent));
                imgRepeat.setAlpha(1.0f);
                break;
        }

        // Matches the collapsed start: the mini bar is on top and the top panel is invisible until
        // panelSlideListener fades it in.
        rlMiniPanel.bringToFront();
        rlTopPanel.setAlpha(0f);

    }

    private void setUpListener() {
        slidingUpPanelLayout.addPanelSlideListener(panelSlideListener);
        pagerAlbumArt.addOnPageChangeListener(onPageChangeListener);

        // Only onStopTrackingTouch seeks, so a drag sends one seek on release rather than one per
        // step; progress is in milliseconds because metadataChanged sets the max to the duration.
        songProgressBarFull.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                MediaControllerCompat.getMediaController(PlaybackActivity.this).getTransportControls()
                        .seekTo(seekBar.getProgress());
            }
        });
        // A new popup is built on each tap; every menu action loads the current song from
        // Preferences itself and does nothing if there is none.
        imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu menu = new PopupMenu(PlaybackActivity.this, v);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_add_to_playlist:
                                addSongToPlaylist();
                                break;
                            case R.id.menu_share:
                                share();
                                break;
                            case R.id.menu_go_to_album:
                                gotoAlbum();
                                break;
                            case R.id.menu_go_to_artist:
                                gotoArtist();
                                break;
                            case R.id.menu_set_as_ringtone:
                                setAsRingtone();
                                break;
                        }
                        return false;
                    }
                });
                menu.inflate(R.menu.song_in_playback_menu);
                menu.show();
            }
        });
        // The mini and full play buttons share one toggle.
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaybackActivity.this.playClick();
            }
        });
        btnPlayFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaybackActivity.this.playClick();
            }
        });
        imgShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlaybackActivity.this.shuffleClick();
            }
        });
        imgRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlaybackActivity.this.repeatClick();
            }
        });
        imgCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaybackActivity.this.collapseClick();
            }
        });
        imgPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaybackActivity.this.showCurrentListClick();
            }
        });
        imgNextFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaybackActivity.this.nextClick();
            }
        });
        imgPreviousFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaybackActivity.this.previousClick();
            }
        });
    }

    /**
     * With no state received yet a tap does nothing; any state other than playing, such as paused,
     * stopped or error, sends play.
     */
    public void playClick() {
        if (mLastPlaybackState != null) {
            if (mLastPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                MediaControllerCompat.getMediaController(this).getTransportControls().pause();
            } else {
                MediaControllerCompat.getMediaController(this).getTransportControls().play();
            }
        }
    }

    public void nextClick() {
        MediaControllerCompat.getMediaController(this).getTransportControls().skipToNext();
    }

    public void previousClick() {
        MediaControllerCompat.getMediaController(this).getTransportControls().skipToPrevious();
    }


    /**
     * The stored flag decides the new value: it is flipped, the icon is retinted, and the session
     * gets the matching custom command with no extras and no result receiver.
     */
    public void shuffleClick() {
        if (Preferences.getInstance().loadShuffle(this)) {
            Preferences.getInstance().storeShuffle(this, false);
            imgShuffle.setColorFilter(ContextCompat.getColor(this, R.color.colorWhite));
            imgShuffle.setAlpha(0.5f);
            MediaControllerCompat.getMediaController(this).sendCommand(Constant.COMMAND_SHUFFLE_OFF, null, null);
        } else {
            Preferences.getInstance().storeShuffle(this, true);
            imgShuffle.setColorFilter(Utils.getThemeColor(this, R.attr.colorAccent));
            imgShuffle.setAlpha(1.0f);
            MediaControllerCompat.getMediaController(this).sendCommand(Constant.COMMAND_SHUFFLE_ON, null, null);
        }
    }

    /**
     * Cycles off, all, this song and back to off. Any other stored value is left unchanged.
     */
    public void repeatClick() {
        // Example: a stored NO_REPEAT is replaced by REPEAT_ALL_SONG and the plain repeat icon
        // turns accent at full opacity. This method changes only the stored value and the icon.
        int repeat = Preferences.getInstance().loadRepeat(this);
        switch (repeat) {
            case Constant.NO_REPEAT:
                Preferences.getInstance().storeRepeat(this, Constant.REPEAT_ALL_SONG);
                imgRepeat.setImageResource(R.drawable.ic_repeat_black_24dp);
                imgRepeat.setColorFilter(Utils.getThemeColor(this, R.attr.colorAccent));
                imgRepeat.setAlpha(1.0f);
                break;
            case Constant.REPEAT_ALL_SONG:
                Preferences.getInstance().storeRepeat(this, Constant.REPEAT_THIS_SONG);
                imgRepeat.setImageResource(R.drawable.ic_repeat_one_black_24dp);
                imgRepeat.setColorFilter(Utils.getThemeColor(this, R.attr.colorAccent));
                imgRepeat.setAlpha(1.0f);
                break;
            case Constant.REPEAT_THIS_SONG:
                Preferences.getInstance().storeRepeat(this, Constant.NO_REPEAT);
                imgRepeat.setImageResource(R.drawable.ic_repeat_black_24dp);
                imgRepeat.setColorFilter(ContextCompat.getColor(this, R.color.colorWhite));
                imgRepeat.setAlpha(0.5f);
                break;
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it only expands from collapsed, so a tap
     * while dragging, anchored or expanded does nothing.
     */
    public void miniPanelClick(View view) {
        if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    /**
     * Any state other than expanded, including anchored or dragging, leads to expanded.
     */
    public void collapseClick() {
        if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    /**
     * Opens the queue screen with no extras.
     */
    public void showCurrentListClick() {
        Intent intent = new Intent(this, QueueActivity.class);
        startActivity(intent);
    }


    /**
     * Turns user swipes into skips and keeps activeSongIndex in step with the page shown.
     */
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            Log.d(TAG, "onPageSelected call");
            if (isUserScroll) {
                Log.d(TAG, "play new song after onPageSelected call");
                if (activeSongIndex < position) {
                    MediaControllerCompat.getMediaController(PlaybackActivity.this)
                            .getTransportControls()
                            .skipToNext();
                } else if (activeSongIndex > position) {
                    MediaControllerCompat.getMediaController(PlaybackActivity.this)
                            .getTransportControls()
                            .skipToPrevious();
                }
            }
            activeSongIndex = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            Log.d(TAG, "onPageScrollStateChanged call: " + state);
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                isUserScroll = false;
            } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                isUserScroll = true;
            }
        }
    };


    /**
     * slideOffset runs from 0 when collapsed to 1 when expanded and drives a cross-fade: at 0.25
     * the mini bar is at 0.75 alpha and the top panel at 0.25.
     */
    private SlidingUpPanelLayout.PanelSlideListener panelSlideListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            rlMiniPanel.setAlpha(1f - slideOffset);
            rlTopPanel.setAlpha(slideOffset);
        }

        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            // In each final state the visible panel is raised above the other one in z-order.
            if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                rlTopPanel.bringToFront();
            }
            if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                rlMiniPanel.bringToFront();
            }
        }
    };

    /**
     * One pager page showing the art of one song id. The id travels in the arguments Bundle so the
     * fragment can be rebuilt from saved state.
     */
    public static class AlbumArtFragment extends Fragment {
        private long songId;

        static AlbumArtFragment init(long songId) {
            AlbumArtFragment albumArtFragment = new AlbumArtFragment();

            Bundle args = new Bundle();
            args.putLong(Constant.SONG_ID_KEY, songId);
            albumArtFragment.setArguments(args);

            return albumArtFragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            songId = getArguments() != null ? getArguments().getLong(Constant.SONG_ID_KEY) : 1;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.pager_album_art, container, false);
            ImageView image = (ImageView) view.findViewById(R.id.imgPagerAlbumArt);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Uses the full display width for both sides, so the art is decoded as a
            // width-by-width square and centre-cropped.
            int size = Resources.getSystem().getDisplayMetrics().widthPixels;
            Log.d("AlbumArtFragment", "Size: " + size);

            // The signature ties Glide's cache key to the stored modified time, so when that value
            // changes the art is loaded again instead of reused from cache. The placeholder shows
            // while it loads.
            Glide.with(getActivity()).loadFromMediaStore(MusicPlayerUtils.getAlbumArtUriFromSongId(getActivity(), songId))
                    .signature(new MediaStoreSignature("",
                            Preferences.getInstance().loadTimeModified(getActivity()), 0))
                    .override(size, size)
                    .dontAnimate()
                    .centerCrop()
                    .placeholder(R.drawable.default_art)
                    .into(image);
            return view;
        }
    }

    /**
     * The song ids come only from Preferences in update(); until the first update the pager has no
     * pages.
     */
    private static class AlbumArtAdapter extends FragmentStatePagerAdapter {
        private long[] songIdArray;
        private Context context;

        private AlbumArtAdapter(Context context, FragmentManager fragmentManager) {
            super(fragmentManager);
            this.context = context;
        }

        @Override
        public int getCount() {
            // No ids loaded yet means zero pages rather than an exception.
            return songIdArray == null ? 0 : songIdArray.length;
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment per call; FragmentStatePagerAdapter calls this only when it has no
            // live or saved fragment for the position.
            return AlbumArtFragment.init(songIdArray[position]);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged drop and rebuild every page, so a reordered
            // list shows the right art even where positions stay the same.
            return POSITION_NONE;
        }

        /**
         * Reloads the id array, then notifies the pager; queueChanged calls it before moving the
         * pager to the stored index.
         */
        public void update() {
            songIdArray = Preferences.getInstance().loadCurrentSongIdArray(context);
            notifyDataSetChanged();
        }
    }

    private void share() {
        Song activeSong = Preferences.getInstance().loadSongObject(this);
        if (activeSong != null) {
            try {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("audio/*");
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(activeSong.getPath())));
                startActivity(Intent.createChooser(share, "Share"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the album screen with the current song's album id and name as extras.
     */
    private void gotoAlbum() {
        Song activeSong = Preferences.getInstance().loadSongObject(this);
        if (activeSong != null) {
            Intent intent = new Intent(this, AlbumDetailActivity.class);
            intent.putExtra(Constant.ALBUM_ID_KEY, activeSong.getAlbumId());
            intent.putExtra(Constant.ALBUM_NAME_KEY, activeSong.getAlbumName());
            startActivity(intent);
        }
    }

    /**
     * Opens the artist screen with the current song's artist id and name as extras.
     */
    private void gotoArtist() {
        Song activeSong = Preferences.getInstance().loadSongObject(this);
        if (activeSong != null) {
            Intent intent = new Intent(this, ArtistDetailActivity.class);
            intent.putExtra(Constant.ARTIST_ID_KEY, activeSong.getArtistId());
            intent.putExtra(Constant.ARTIST_NAME_KEY, activeSong.getArtistName());
            startActivity(intent);
        }
    }

    /**
     * A placeholder playlist with id -101 is put at index 0 as the create-new row, so dialog
     * position 0 means create and every other position maps straight to the same list index.
     * Example: picking position 2 adds the song to playlistArrayList.get(2), the second real
     * playlist.
     */
    private void addSongToPlaylist() {
        final Song activeSong = Preferences.getInstance().loadSongObject(this);
        if (activeSong != null) {
            final ArrayList<Playlist> playlistArrayList = ListHelper.getInstance().getPlayList(this, true);
            playlistArrayList.add(0, new Playlist(-101L,
                    getString(R.string.create_new_playlist), 0));
            DialogManager.showAddSongToPlaylistDialog(this, playlistArrayList, new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                    if (position == 0) {
                        DialogManager.showAddNewPlaylistDialog(PlaybackActivity.this, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                // The new playlist's id returned here is where the song goes; both
                                // branches then call the hook.
                                long playlistId = PlaylistUtils.addNewPlaylist(PlaybackActivity.this, input.toString());
                                PlaylistUtils.addSongToPlaylist(PlaybackActivity.this, activeSong.getSongId(), playlistId);
                                PlaybackActivity.this.onAddSongToPlaylistInPlayback();
                            }
                        });
                    } else {
                        PlaylistUtils.addSongToPlaylist(PlaybackActivity.this, activeSong.getSongId(),
                                playlistArrayList.get(position).getPlaylistId());
                        PlaybackActivity.this.onAddSongToPlaylistInPlayback();
                    }
                }
            });
        }
    }

    /**
     * Hands the current song to SongUtils; with no stored song nothing happens.
     */
    private void setAsRingtone() {
        Song activeSong = Preferences.getInstance().loadSongObject(this);
        if (activeSong != null) {
            SongUtils.setAsRingtone(this, activeSong);
        }
    }

    /**
     * Hook run after the current song is added to a playlist from this screen; it is empty here so
     * subclasses can override it.
     */
    protected void onAddSongToPlaylistInPlayback() {

    }

    //Service is connected, the new song is set if  necessary
    @Override
    protected void serviceConnected(MediaControllerCompat mediaControllerCompat) {
        // The queue is reloaded first so the pager has pages before metadataChanged moves it to
        // the stored index. The override here reads the ids from Preferences, not from its list
        // argument.
        queueChanged(null);
        metadataChanged(mediaControllerCompat.getMetadata());
        playbackStateChanged(mediaControllerCompat.getPlaybackState());
    }

    @Override
    protected void metadataChanged(MediaMetadataCompat metadata) {
        // No metadata resets both title and artist pairs to placeholder strings and the bar and
        // times to zero.
        if (metadata == null) {
            Log.d(TAG, "Metadata is null");
            textTitle.setText(getString(R.string.title));
            textArtist.setText(getString(R.string.artist));
            textTitleFull.setText(getString(R.string.title));
            textArtistFull.setText(getString(R.string.artist));
            songProgressBarFull.setProgress(0);
            textDurationNow.setText("0:00");
            textDurationMax.setText("0:00");

        } else {
            Log.d(TAG, "Metadata changed");
            // The pager follows the stored song index; this is not a drag, so isUserScroll is
            // normally false and onPageSelected only records the index without skipping.
            int currentPagerIndex = pagerAlbumArt.getCurrentItem();
            int indexToChange = Preferences.getInstance().loadSongIndex(this);
            if (currentPagerIndex != indexToChange) {
                pagerAlbumArt.setCurrentItem(indexToChange, true);
            }

            String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
            String artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
            // The duration is in milliseconds, cast to int; it becomes the seek bar max, so
            // progress values are milliseconds too.
            int duration = (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);

            textTitle.setText(title);
            textTitleFull.setText(title);
            textArtist.setText(artist);
            textArtistFull.setText(artist);

            songProgressBarFull.setMax(duration);
            textDurationMax.setText(Utils.milliSecondsToTimer(duration));
        }
    }

    @Override
    protected void playbackStateChanged(PlaybackStateCompat state) {
        // A null state is ignored and the previous mLastPlaybackState is kept.
        if (state == null) {
            Log.d(TAG, "State is null");
        } else {
            Log.d(TAG, "State changed");
            mLastPlaybackState = state;
            // Restarts the progress chain on every state. Called on the main thread, runOnUiThread
            // runs the runnable at once, so the bar is set once and the repost it schedules is
            // cancelled below for any state other than playing.
            setProgressBar();

            if (mLastPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                btnPlay.setImageResource(R.drawable.ic_pause_black_48dp);
                btnPlayFull.setImageResource(R.drawable.ic_pause_black_48dp);

            } else {
                btnPlay.setImageResource(R.drawable.ic_play_arrow_black_48dp);
                btnPlayFull.setImageResource(R.drawable.ic_play_arrow_black_48dp);
                handlerSongProgressBar.removeCallbacksAndMessages(null);
            }
        }
    }

    /*
       Màn hình phát nhạc luôn phải hiển thị đúng list nhạc đang được phát
       Khi nạp lại
     */
    @Override
    protected void queueChanged(List<MediaSessionCompat.QueueItem> queue) {
        super.queueChanged(queue);
        // The adapter is refreshed before the current item is read, so the pager moves within the
        // pages of the new list.
        albumArtAdapter.update();

        int currentPagerIndex = pagerAlbumArt.getCurrentItem();
        if (currentPagerIndex != Preferences.getInstance().loadSongIndex(this)) {
            pagerAlbumArt.setCurrentItem(Preferences.getInstance().loadSongIndex(this), true);
        }

        // Reapplies the shuffle tint from the stored flag, so the icon matches the preference
        // after every queue change.
        if (Preferences.getInstance().loadShuffle(this)) {
            imgShuffle.setColorFilter(Utils.getThemeColor(this, R.attr.colorAccent));
            imgShuffle.setAlpha(1.0f);
        } else {
            imgShuffle.setColorFilter(ContextCompat.getColor(this, R.color.colorWhite));
            imgShuffle.setAlpha(0.5f);
        }
    }

    /**
     * Pending callbacks are cleared before the new runnable is posted, so only one repeating chain
     * is ever live.
     */
    private void setProgressBar() {
        if (mLastPlaybackState != null) {
            handlerSongProgressBar.removeCallbacksAndMessages(null);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    long currentPosition = mLastPlaybackState.getPosition();
                    if (mLastPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                        // Calculate the elapsed time between the last position update and now and unless
                        // paused, we can assume (delta * speed) + current position is approximately the
                        // latest position. This ensure that we do not repeatedly call the getPlaybackState()
                        // on MediaControllerCompat.
                        long timeDelta = SystemClock.elapsedRealtime() -
                                mLastPlaybackState.getLastPositionUpdateTime();
                        // Example: position 30000 ms, last update 2500 ms ago and speed 1.0 give
                        // 32500 ms.
                        currentPosition += (int) timeDelta * mLastPlaybackState.getPlaybackSpeed();
                    } else if (mLastPlaybackState.getState() == PlaybackStateCompat.STATE_ERROR) {
                        // Error shows 0; other non-playing states show the stored position
                        // unchanged.
                        currentPosition = 0;
                    }
                    songProgressBarFull.setProgress((int) currentPosition);
                    textDurationNow.setText(Utils.milliSecondsToTimer(currentPosition));
                    // Reposts itself every second whatever the state; the chain ends only when
                    // onStop, playbackStateChanged or the next setProgressBar call removes it.
                    handlerSongProgressBar.postDelayed(this, 1000L);
                }
            });

        }
    }

}
