/*
 * Hosts the app's main screen: a navigation drawer whose menu opens other screens, and a container
 * holding a TabFragment that is tagged with its simple class name. onCreate sets up an
 * interstitial ad that shows as soon as it loads, inflates the layout, then finds the views,
 * installs the fragment and wires the drawer, in that order. When it is started by a VIEW intent,
 * it resolves the opened file to a Song, stores a one-song list and, after a second, asks the
 * media controller to play it. onResume reads and clears flags in GlobalVariable that other
 * screens set, in order to recreate, show a rate dialog or refresh the fragment's lists.
 * metadataChanged fills the drawer header with the current track's title, subtitle and art.
 */
package com.melsatro.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.facebook.FacebookSdk;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.appevents.AppEventsLogger;
import com.melsatro.Constant;
import com.melsatro.GlobalVariable;
import com.melsatro.R;
import com.melsatro.abstract_class.PlaybackActivity;
import com.melsatro.dialog.SleepTimerDialog;
import com.melsatro.fragment.TabFragment;
import com.melsatro.helper.ListHelper;
import com.melsatro.helper.PermissionHelper;
import com.melsatro.helper.RateHelper;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;
import com.melsatro.utils.Utils;
import com.ringdroid.view.RingdroidSelectActivity;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends PlaybackActivity {
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    private FragmentManager fragmentManager;
    /**
     * Kept as a field; each choice of the library item assigns a fresh transaction here, because a
     * committed transaction can't be committed again.
     */
    private FragmentTransaction fragmentTransaction;

    /**
     * Held so that the load callback can show the ad and onDestroy can release it; it is set to
     * null after destroy.
     */
    private InterstitialAd interstitialAd;

    /**
     * These stay null until metadataChanged first receives non-null metadata.
     */
    private ImageView imgNavHeader;
    private TextView textNavTitle, textNavSubtitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on every creation of this activity, including the rebuild that recreate() in
        // onResume triggers, before the app-events logger and the ad are set up.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        // Registers the device id from resources as a test device, so ads requested on that device
        // are served as test ads.
        AdSettings.addTestDevice(getString(R.string.fb_test_device));

        interstitialAd = new InterstitialAd(this, getString(R.string.fb_interstitial_home_screen));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) { /*Not implementation yet*/ }

            @Override
            public void onInterstitialDismissed(Ad ad) { /*Not implementation yet*/ }

            @Override
            public void onError(Ad ad, AdError adError) { /*Not implementation yet*/ }

            @Override
            public void onAdLoaded(Ad ad) {
                // The ad is shown the moment it arrives. The null check covers a load that
                // completes after onDestroy has released and cleared the field.
                if (interstitialAd != null) {
                    interstitialAd.show();
                }
            }

            @Override
            public void onAdClicked(Ad ad) { /*Not implementation yet*/ }

            @Override
            public void onLoggingImpression(Ad ad) { /*Not implementation yet*/ }
        });
        // Loading is asynchronous: the layout and the rest of onCreate proceed at once, and the ad
        // appears over them whenever onAdLoaded fires.
        interstitialAd.loadAd();

        // The layout must be inflated before initNecessaryVariable looks up views, and setUpLayout
        // and setUpListener both use the mNavigationView found there.
        setContentView(R.layout.activity_main);
        initNecessaryVariable();
        setUpLayout();
        setUpListener();

        Utils.showDeviceDetail(this);

        // For support opening an audio file
        String action = getIntent().getAction();
        // Only ACTION_VIEW starts the open-a-file path; a normal launch, with a different action,
        // skips it.
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri audioUri = getIntent().getData();
            // The path part of a file URI is used for the lookup; a MediaStore content URI names no
            // file, so its data column gives the path. A null result leaves playback untouched.
            String audioPath = audioUri.getPath();
            Cursor cursor = MediaStore.AUTHORITY.equals(audioUri.getAuthority())
                    ? getContentResolver().query(audioUri, new String[]{MediaStore.Audio.Media.DATA}, null, null, null) : null;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    audioPath = cursor.getString(0);
                }
                cursor.close();
            }
            // Passing the path through File normalizes its form, for example by dropping duplicate
            // or trailing separators, before ListHelper matches it against known songs.
            File audioFile = new File(audioPath);
            // A null result, meaning no known song matches the path, skips the rest, and the app
            // opens with its usual list.
            Song clickedSong = ListHelper.getInstance().getSongFromPath(this, audioFile.getPath());

            if (clickedSong != null) {
                ArrayList<Song> songArrayList = new ArrayList<>();
                songArrayList.add(clickedSong);

                final Bundle bundle = new Bundle();
                // The flag marks the queue as changed, and index 0 is the only song in the
                // one-item list stored below.
                bundle.putBoolean(Constant.LIST_CHANGE_KEY, true);
                bundle.putInt(Constant.SONG_INDEX_KEY, 0);

                // The one-song list is saved now, a second before the command that announces a
                // list change is sent.
                Preferences.getInstance().storeCurrentList(this, songArrayList);

                // The one-second delay gives the media controller time to become attached. If it
                // is still null when the runnable fires, the command is dropped and the song is
                // not started.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (MediaControllerCompat.getMediaController(MainActivity.this) != null) {
                            MediaControllerCompat
                                    .getMediaController(MainActivity.this)
                                    .sendCommand(Constant.COMMAND_SONG_SELECTED, bundle, null);
                        }
                    }
                }, 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each flag is cleared before it is acted on, so every request is handled once. recreate()
        // runs onCreate again, which loads a new ad and installs a new TabFragment.
        if (GlobalVariable.isChangeTabOnSetting) {
            GlobalVariable.isChangeTabOnSetting = false;

            recreate();
        }

        if (GlobalVariable.shouldShowRateDialog) {
            GlobalVariable.shouldShowRateDialog = false;

            RateHelper.showRateDialogIfNecessary(this);
        }

        // The playlist flag is cleared too, so the next block doesn't also call updatePlaylist
        // after a full update, which is passed an empty string.
        if (GlobalVariable.isShouldRefreshAllList) {
            GlobalVariable.isShouldRefreshAllList = false;
            GlobalVariable.isShouldRefreshPlaylist = false;

            // Looked up by the tag that setUpLayout gives the fragment; every lookup in this class
            // uses that same tag.
            TabFragment tabFragment = (TabFragment)
                    getSupportFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName());

            tabFragment.update("");
        }

        if (GlobalVariable.isShouldRefreshPlaylist) {
            GlobalVariable.isShouldRefreshPlaylist = false;

            TabFragment tabFragment = (TabFragment)
                    getSupportFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName());

            tabFragment.updatePlaylist();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only with the drawer closed does it leave the
        // activity.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The ad is released before super.onDestroy, and nulling the field lets a late onAdLoaded
        // see that it is gone.
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }

        super.onDestroy();
    }

    private void initNecessaryVariable() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        mNavigationView = (NavigationView) findViewById(R.id.navView);
    }

    @SuppressLint("CommitTransaction")
    private void setUpLayout() {
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        // The simple-class-name tag set here is how onResume and onAddSongToPlaylistInPlayback
        // find the fragment again.
        fragmentTransaction.replace(R.id.containerView, new TabFragment(), TabFragment.class.getSimpleName());
        fragmentTransaction.commit();

        // Select first item on launch
        mNavigationView.getMenu().getItem(0).setChecked(true);
    }

    private void setUpListener() {
        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @SuppressLint("CommitTransaction")
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                // Close drawer
                mDrawerLayout.closeDrawers();

                // Every action is posted 250 ms after closeDrawers, so the drawer starts to close
                // before the new fragment, screen or dialog appears.
                if (menuItem.getItemId() == R.id.nav_library) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fragmentTransaction = fragmentManager.beginTransaction();
                            // Choosing Library replaces the current TabFragment with a new
                            // instance under the same tag, even when the library is already
                            // showing.
                            fragmentTransaction.replace(R.id.containerView, new TabFragment(), TabFragment.class.getSimpleName()).commit();
                        }
                    }, 250);
                } else if (menuItem.getItemId() == R.id.nav_play_queue) {
                    // The queue, sleep timer, equalizer and ringtone cutter require read-storage
                    // permission; without it a toast is shown and nothing opens. About and
                    // Settings don't check it.
                    if (!PermissionHelper.isHasReadExternalStorage(MainActivity.this)) {
                        Toast.makeText(MainActivity.this, getString(R.string.allow_storage_warning), Toast.LENGTH_SHORT).show();
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(MainActivity.this, QueueActivity.class);
                                startActivity(intent);
                            }
                        }, 250);
                    }
                } else if (menuItem.getItemId() == R.id.nav_sleep_timer) {
                    if (!PermissionHelper.isHasReadExternalStorage(MainActivity.this)) {
                        Toast.makeText(MainActivity.this, getString(R.string.allow_storage_warning), Toast.LENGTH_SHORT).show();
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SleepTimerDialog sleepTimerDialog = new SleepTimerDialog();
                                sleepTimerDialog.showSleepTimerDialog(MainActivity.this);
                            }
                        }, 250);
                    }
                } else if (menuItem.getItemId() == R.id.nav_equalizer) {
                    if (!PermissionHelper.isHasReadExternalStorage(MainActivity.this)) {
                        Toast.makeText(MainActivity.this, getString(R.string.allow_storage_warning), Toast.LENGTH_SHORT).show();
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The equalizer is requested from the playback side through a
                                // custom command, and the request is skipped if no controller is
                                // attached yet.
                                if (MediaControllerCompat.getMediaController(MainActivity.this) != null) {
                                    MediaControllerCompat
                                        .getMediaController(MainActivity.this)
                                        .sendCommand(Constant.COMMAND_START_EQUALIZER, null, null);
                                }
                            }
                        }, 250);
                    }
                } else if (menuItem.getItemId() == R.id.nav_ringtone_cutter) {
                    if (!PermissionHelper.isHasReadExternalStorage(MainActivity.this)) {
                        Toast.makeText(MainActivity.this, getString(R.string.allow_storage_warning), Toast.LENGTH_SHORT).show();
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(MainActivity.this, RingdroidSelectActivity.class);
                                startActivity(intent);
                            }
                        }, 250);
                    }
                } else if (menuItem.getItemId() == R.id.nav_about) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(MainActivity.this, AboutActivity.class);
                            startActivity(intent);
                        }
                    }, 250);
                } else if (menuItem.getItemId() == R.id.nav_settings) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                            startActivity(intent);
                        }
                    }, 250);
                }

                // Returning false means NavigationView doesn't mark the tapped item as selected,
                // so the check set on item 0 at launch stays in place.
                return false;
            }
        });
    }

    @Override
    protected void onAddSongToPlaylistInPlayback() {
        // After a song is added to a playlist from the playback controls, the playlist tab of the
        // fragment is reloaded so that it shows the new entry.
        super.onAddSongToPlaylistInPlayback();

        TabFragment tabFragment = (TabFragment)
                getSupportFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName());

        tabFragment.updatePlaylist();
    }

    @Override
    protected void metadataChanged(MediaMetadataCompat metadata) {
        super.metadataChanged(metadata);

        // Null metadata leaves the header exactly as it was.
        if (metadata != null) {
            // The header views are looked up on the first non-null metadata. A null textNavTitle
            // is taken to mean none of the three has been resolved yet. They are found through the
            // header itself, which joins the window only once the drawer has been laid out.
            if (textNavTitle == null) {
                View header = mNavigationView.getHeaderView(0);
                imgNavHeader = (ImageView) header.findViewById(R.id.imgNavHeader);
                textNavTitle = (TextView) header.findViewById(R.id.textNavTitle);
                textNavSubtitle = (TextView) header.findViewById(R.id.textNavSubtitle);
            }

            String albumArt = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
            String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
            String subtitle = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);

            // getMeasuredWidth returns 0 until the header view has been measured; the art is then
            // loaded at its own width.
            int width = imgNavHeader.getMeasuredWidth() > 0 ? imgNavHeader.getMeasuredWidth() : Target.SIZE_ORIGINAL;
            // The header height in pixels comes from a dimension resource and is truncated to an
            // int; together with the width it sets Glide's target size.
            int height = (int) getResources().getDimension(R.dimen.nav_header_height);
            Log.d("MainActivity", "Width: " + width);
            Log.d("MainActivity", "Height: " + height);

            textNavTitle.setText(title);
            textNavSubtitle.setText(subtitle);

            // The cache key includes the modified time stored in Preferences, so when that value
            // changes the art is fetched again instead of served from cache. The default art shows
            // while it loads.
            Glide.with(this)
                    .loadFromMediaStore(Uri.parse(albumArt))
                    .signature(new MediaStoreSignature("", Preferences.getInstance().loadTimeModified(MainActivity.this), 0))
                    .override(width, height)
                    .dontAnimate()
                    .centerCrop()
                    .placeholder(R.drawable.default_art)
                    .into(imgNavHeader);
        }
    }
}
