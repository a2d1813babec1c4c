/*
 * Lets the user rename an album and change or remove its cover by rewriting the tags of every song
 * in it. onCreate loads the album's songs, reads the current name from the first song's tag and
 * shows the cover through Glide. coverClick and onActivityResult record the chosen cover action
 * and image path in fields. saveClick then writes the name and cover into each song file on a
 * background task, resets the cached art, has the media scanner rescan the files and closes once
 * the last path is reported. The fields album, picturePath and coverClickAction are shared by the
 * UI callbacks and that background write.
 */
package com.melsatro.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.melsatro.Constant;
import com.melsatro.GlobalVariable;
import com.melsatro.R;
import com.melsatro.abstract_class.BaseActivity;
import com.melsatro.dialog.DialogManager;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;
import com.melsatro.utils.MusicPlayerUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

public class AlbumTagEditorActivity extends BaseActivity {
    private EditText editTextAlbum;
    private ImageView imgCover;
    /**
     * Album name read from the first song's tag. saveClick compares it with the edit text to
     * detect a change, then overwrites it with the new name before the background write reads it.
     */
    private String album;

    /**
     * Media store album id from the launching intent, or -1 if the extra is absent. It is used
     * both to list the album's songs and to address its album art URI.
     */
    private long albumId;

    /**
     * Request code passed to the gallery picker and matched in onActivityResult.
     */
    private static final int RESULT_LOAD_IMAGE = 1111;
    /**
     * File system path of the picked image. It stays empty until a gallery pick resolves a path,
     * and while it is empty the gallery case in saveClick writes no artwork.
     */
    private String picturePath = "";

    private ArrayList<Song> songArrayList;

    /**
     * These values match the item positions handled in coverClick and are also the values stored
     * in coverClickAction.
     */
    private static final short CHOOSE_FROM_GALLERY = 0;
    private static final short REMOVE_COVER = 1;

    /**
     * -1 means no cover change. With -1 and an unchanged name saveClick saves nothing, and in the
     * write loop -1 matches neither switch case, so existing artwork is kept.
     */
    private short coverClickAction = -1;

    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_tag_editor);

        editTextAlbum = (EditText) findViewById(R.id.editTextAlbum);
        imgCover = (ImageView) findViewById(R.id.imgCover);

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        albumId = getIntent().getLongExtra(Constant.ALBUM_ID_KEY, -1);
        // The songs are fetched synchronously on the UI thread, and the first song alone supplies
        // the name shown for editing.
        songArrayList = ListHelper.getInstance().getSongInAlbum(this, albumId);

        File filePath = new File(songArrayList.get(0).getPath());
        AudioFile audioFile;
        try {
            audioFile = AudioFileIO.read(filePath);
            Tag tag = audioFile.getTag();
            // A file with no tag gets an empty ID3v2.3 tag in memory so the album field can still
            // be queried; nothing is committed to disk here.
            if (tag == null) {
                audioFile.setTag(new ID3v23Tag());
                tag = audioFile.getTag();
            }
            album = tag.getFirst(FieldKey.ALBUM);
            editTextAlbum.setText(album);
        } catch (CannotReadException | IOException | ReadOnlyFileException | TagException | InvalidAudioFrameException e) {
            // On a read failure album stays null and the edit text keeps its initial content, so
            // saveClick counts any text as a change.
            e.printStackTrace();
        }

        int imageSize = (int) getResources().getDimension(R.dimen.album_tag_editor_image_size);
        // The signature ties Glide's cache entry to the stored time-modified value. saveClick
        // bumps that value after writing, so the next load fetches the new art instead of reusing
        // the cached bitmap.
        Glide.with(this)
                .loadFromMediaStore(MusicPlayerUtils.getAlbumArtUriFromAlbumId(albumId))
                .signature(new MediaStoreSignature("", Preferences.getInstance().loadTimeModified(getApplicationContext()), 0))
                .override(imageSize, imageSize)
                .crossFade()
                .centerCrop()
                .placeholder(R.drawable.default_art)
                .into(imgCover);

        // Ads
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(getString(R.string.test_device))
                .build();
        adView.loadAd(adRequest);
        // The ad view starts hidden and is shown only when the listener reports a loaded ad; a
        // failed load hides it again.
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });

        GlobalVariable.shouldShowRateDialog = true;
    }

    @Override
    protected void onDestroy() {
        // Releases the ad view before the activity is torn down.
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful pick that returns data is handled. A cancelled pick leaves
        // picturePath, coverClickAction and the preview as they were.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK
                && null != data) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // The content URI is resolved to a file path through the DATA column because the
            // artwork is later built from a File.
            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            if (cursor != null && cursor.getCount() >= 1) {
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                // If the provider has no DATA column the pick is ignored: picturePath, the preview
                // and coverClickAction stay unchanged.
                if (columnIndex >= 0) {
                    picturePath = cursor.getString(columnIndex);

                    int imageSize = (int) getResources().getDimension(R.dimen.album_tag_editor_image_size);
                    // The preview loads straight from the picked URI, without a signature.
                    Glide.with(this)
                            .load(selectedImage)
                            .override(imageSize, imageSize)
                            .crossFade()
                            .centerCrop()
                            .placeholder(R.drawable.default_art)
                            .into(imgCover);

                    // Set only after a path was read, so the gallery case in saveClick has a path
                    // to build artwork from.
                    coverClickAction = CHOOSE_FROM_GALLERY;
                }
            }
            // Closed whenever the query returned a cursor, including the empty-cursor case.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void cancelClick(View view) {
        finish();
    }

    public void saveClick(View view) {
        // With no songs there is nothing to write, so the activity closes with the no-update
        // message.
        if (songArrayList == null || songArrayList.size() == 0) {
            Toast.makeText(this, getString(R.string.no_song_update), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // An unchanged name with no cover change saves nothing; a change of letter case alone is
        // saved.
        if (editTextAlbum.getText().toString().equals(album) && coverClickAction == -1) {
            Toast.makeText(this, getString(R.string.no_song_update), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Not cancelable, so the user cannot leave or tap save again while files are written. It
        // is dismissed either on error in onPostExecute or once the last scan completes.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.saving_progress));
        pd.setCancelable(false);
        pd.show();

        // The new name is read from the edit text on the UI thread before the background task uses
        // album.
        album = editTextAlbum.getText().toString();

        // Filled by the write loop with each song's path in list order, then handed to the media
        // scanner.
        final String[] songPathArray = new String[songArrayList.size()];

        // Thread pool
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(80);
        // 60 core threads, up to 80, 10 s idle timeout, queue of 80; only the one task below is
        // submitted, and the pool shuts down once it has run.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, workQueue);

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            // Set in doInBackground and read in onPostExecute, which AsyncTask runs after it on
            // the UI thread.
            boolean isError = false;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Files are written one at a time. The first exception leaves the loop, so
                    // files already committed keep the new tags while the remaining ones are
                    // untouched.
                    for (int i = 0; i < songArrayList.size(); i++) {
                        songPathArray[i] = songArrayList.get(i).getPath();
                        File filePath = new File(songPathArray[i]);
                        AudioFile audioFile = AudioFileIO.read(filePath);
                        Tag tag = audioFile.getTag();
                        // A file with no tag gets its format's default one.
                        if (tag == null) {
                            tag = audioFile.getTagOrCreateAndSetDefault();
                        }
                        tag.setField(FieldKey.ALBUM, album);
                        switch (coverClickAction) {
                            case CHOOSE_FROM_GALLERY:
                                if (picturePath != null && !picturePath.equalsIgnoreCase("")) {
                                    File file = new File(picturePath);
                                    // Here is the cover image you will put as album art
                                    Artwork artwork = ArtworkFactory.createArtworkFromFile(file);
                                    // Old artwork is removed first so the file ends up holding
                                    // only the new cover.
                                    tag.deleteArtworkField();
                                    tag.setField(artwork);
                                }
                                break;
                            case REMOVE_COVER:
                                tag.deleteArtworkField();
                                break;
                        }

                        // Writes the changed tag back to the audio file on disk.
                        audioFile.commit();
                    }
                    // Runs for a new, removed or unchanged cover. It drops the media store's album
                    // art row and bumps the time-modified value, which changes the Glide signature
                    // used in onCreate.
                    getContentResolver().delete(MusicPlayerUtils.getAlbumArtUriFromAlbumId(albumId), null, null);
                    Preferences.getInstance().storeTimeModified(getApplicationContext(), System.currentTimeMillis());
                } catch (CannotReadException | IOException | ReadOnlyFileException | TagException | InvalidAudioFrameException | CannotWriteException e) {
                    e.printStackTrace();
                    isError = true;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // On error the activity closes without scanning, and the refresh flag stays
                // unchanged.
                if (isError) {
                    Toast.makeText(getApplicationContext(), getString(R.string.write_tag_error), Toast.LENGTH_LONG).show();
                    pd.dismiss();
                    finish();
                } else {
                    // Scan string array of songs array that has been update
                    final String lastPath = songPathArray[songPathArray.length - 1];
                    MediaScannerConnection.scanFile(getApplicationContext(), songPathArray, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(final String path, Uri uri) {
                                    Log.d("Scan", "Finished scanning " + path);
                                    if (path.equalsIgnoreCase(lastPath)) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                int numCount = songPathArray.length;
                                                // The plural resource picks the singular or plural
                                                // wording from the song count; the count is passed
                                                // twice, once to choose the form and once as its
                                                // format argument.
                                                String songsFound = getResources().getQuantityString(R.plurals.numberOfSongs, numCount, numCount);
                                                Toast.makeText(getApplicationContext(),
                                                        songsFound + " " + getString(R.string.has_been_updated), Toast.LENGTH_LONG).show();
                                                // Makes screens that check this flag reload, such as
                                                // the artist detail screen in its onResume.
                                                GlobalVariable.isShouldRefreshAllList = true;
                                                pd.dismiss();
                                                finish();
                                            }
                                        });
                                    }
                                }
                            });
                }
            }
        };

        // Execute
        task.executeOnExecutor(threadPoolExecutor);
        // shutdown accepts no further tasks but lets the one already submitted run to completion.
        threadPoolExecutor.shutdown();
    }

    /**
     * Dialog positions 0 and 1 map to the two action constants. For a gallery pick,
     * coverClickAction is set later in onActivityResult; removal sets it at once and previews the
     * default art.
     */
    public void coverClick(View view) {
        DialogManager.showChangeCoverImageDialog(this, new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog materialDialog, View itemView, int position, CharSequence charSequence) {
                switch (position) {
                    case CHOOSE_FROM_GALLERY:
                        // Choose from gallery
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, RESULT_LOAD_IMAGE);
                        break;

                    case REMOVE_COVER:
                        // Remove cover
                        int imageSize = (int) getResources().getDimension(R.dimen.album_tag_editor_image_size);
                        // Only the preview changes here; the artwork is deleted from the files
                        // when saveClick runs.
                        Glide.with(getApplicationContext())
                                .load(R.drawable.default_art)
                                .override(imageSize, imageSize)
                                .crossFade()
                                .centerCrop()
                                .into(imgCover);
                        coverClickAction = REMOVE_COVER;
                        break;

                    default:
                        break;
                }
            }
        });
    }
}
