/*
 * Lets the user edit the title, album, artist, genre, track and year tags of one audio file whose
 * path arrives in the launching intent. onCreate reads the file with jaudiotagger, gives it an
 * empty ID3v2.3 tag when it has none, and keeps the audio file, the tag and the values it read in
 * fields. saveClick compares the edit boxes with those stored values. Only when they differ does
 * it set the fields, commit them to disk and ask the media scanner to rescan the path. A banner ad
 * is requested in the background and stays hidden unless one loads.
 */
package com.melsatro.activity;

import android.app.ProgressDialog;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.melsatro.Constant;
import com.melsatro.GlobalVariable;
import com.melsatro.R;
import com.melsatro.abstract_class.BaseActivity;
import com.melsatro.utils.StringUtils;

import java.io.File;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.id3.ID3v23Tag;

public class SongTagEditorActivity extends BaseActivity {
    /**
     * Both stay null when reading the file fails, and saveClick checks them before writing
     * anything.
     */
    private AudioFile audioFile;
    private Tag tag;
    private EditText editTextTitle, editTextAlbum, editTextArtist, editTextGenre, editTextTrack, editTextYear;
    private AdView adView;

    /**
     * Values as read when the screen opened; saveClick compares the edit boxes against them to
     * decide whether there is anything to write.
     */
    private String
            title,
            album,
            artist,
            genre,
            track,
            year,
            songPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_song_tag_editor);

        editTextTitle = (EditText) findViewById(R.id.editTextTitle);
        editTextAlbum = (EditText) findViewById(R.id.editTextAlbum);
        editTextArtist = (EditText) findViewById(R.id.editTextArtist);
        editTextGenre = (EditText) findViewById(R.id.editTextGenre);
        editTextTrack = (EditText) findViewById(R.id.editTextTrack);
        editTextYear = (EditText) findViewById(R.id.editTextYear);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        songPath = getIntent().getStringExtra(Constant.SONG_PATH_KEY);
        File filePath = new File(songPath);
        try {
            audioFile = AudioFileIO.read(filePath);
            tag = audioFile.getTag();
            // A file without a tag gets a new ID3v2.3 tag attached, so the reads below and any
            // later setField calls have a tag to work on.
            if (tag == null) {
                audioFile.setTag(new ID3v23Tag());
                tag = audioFile.getTag();
            }
            title = tag.getFirst(FieldKey.TITLE);
            album = tag.getFirst(FieldKey.ALBUM);
            artist = tag.getFirst(FieldKey.ARTIST);
            genre = tag.getFirst(FieldKey.GENRE);
            track = tag.getFirst(FieldKey.TRACK);
            year = tag.getFirst(FieldKey.YEAR);

        } catch (CannotReadException | IOException | ReadOnlyFileException | TagException | InvalidAudioFrameException e) {
            // A read failure is only logged, so audioFile or tag may stay null and the boxes are
            // filled from whatever values were read.
            e.printStackTrace();
        }

        editTextTitle.setText(title);
        editTextAlbum.setText(album);
        editTextArtist.setText(artist);
        editTextGenre.setText(genre);
        editTextTrack.setText(track);
        editTextYear.setText(year);


        // Banner ad
        adView = (AdView) findViewById(R.id.adView);
        // The ad request names a test device taken from a string resource.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(getString(R.string.test_device))
                .build();
        adView.loadAd(adRequest);
        // The view is hidden while the request runs, and the listener below shows it only on a
        // successful load.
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

        // The shared flag is raised every time this screen is created.
        GlobalVariable.shouldShowRateDialog = true;
    }

    @Override
    protected void onDestroy() {
        // The ad view is destroyed before the activity itself tears down.
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow closes this screen directly, while any other item falls through
        // to the default handling, whose result is returned.
        boolean shouldCallSuper = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                shouldCallSuper = false;
                finish();
                break;
            }
        }

        if (shouldCallSuper) {
            shouldCallSuper = super.onOptionsItemSelected(item);
        }
        return shouldCallSuper;
    }

    public void cancelClick(View view) {
        finish();
    }

    /**
     * The progress dialog is shown first and dismissed on every way out of this method; on success
     * that happens only once the media scanner calls back.
     */
    public void saveClick(View view) {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.saving_progress));
        pd.setCancelable(false);
        pd.show();

        // The file could not be read when the screen opened, so there is nothing to write, and the
        // same message is shown as when nothing has changed.
        if (tag == null || audioFile == null) {
            Toast.makeText(this, getString(R.string.no_song_update), Toast.LENGTH_LONG).show();
            pd.dismiss();
            finish();
        }
        // no change
        else if (editTextTitle.getText().toString().equals(title) &&
                editTextAlbum.getText().toString().equals(album) &&
                editTextArtist.getText().toString().equals(artist) &&
                editTextGenre.getText().toString().equals(genre) &&
                editTextYear.getText().toString().equals(year) &&
                editTextTrack.getText().toString().equals(track)
                ) {
            // Every field is as read, letter case included, so the file is not written.
            Toast.makeText(this, getString(R.string.no_song_update), Toast.LENGTH_LONG).show();
            pd.dismiss();
            finish();
        } else {
            // change
            try {
                // setField only changes the tag in memory; nothing reaches the file until
                // audioFile.commit below.
                tag.setField(FieldKey.TITLE, editTextTitle.getText().toString());
                tag.setField(FieldKey.ALBUM, editTextAlbum.getText().toString());
                tag.setField(FieldKey.ARTIST, editTextArtist.getText().toString());
                tag.setField(FieldKey.GENRE, editTextGenre.getText().toString());
                tag.setField(FieldKey.YEAR, editTextYear.getText().toString());
                // Track text that is empty, or that StringUtils.isNumber rejects, is stored as
                // "0". For example, "7" is written as is, while "" or "7b" becomes "0".
                if (!StringUtils.isEmptyString(editTextTrack.getText().toString())) {
                    if (!StringUtils.isNumber(editTextTrack.getText().toString())) {
                        tag.setField(FieldKey.TRACK, "0");
                    } else {
                        tag.setField(FieldKey.TRACK, editTextTrack.getText().toString());
                    }
                } else {
                    tag.setField(FieldKey.TRACK, "0");
                }
            } catch (FieldDataInvalidException e) {
                // When a field is rejected, the screen closes before commit, so the file on disk
                // keeps its old tags.
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.write_tag_error), Toast.LENGTH_LONG).show();
                pd.dismiss();
                finish();
                return;
            }

            try {
                // This writes the changed tag back into the file at songPath.
                audioFile.commit();
            } catch (CannotWriteException e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.write_tag_error), Toast.LENGTH_LONG).show();
                pd.dismiss();
                finish();
                return;
            }

            // Rescanning the path lets the media store pick up the new tags. The toast and the
            // dialog dismissal are posted to the UI thread from the scan callback, which is why
            // they go through runOnUiThread.
            MediaScannerConnection.scanFile(SongTagEditorActivity.this,
                    new String[] { songPath },
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.d("Scan", "Finished scanning " + path);

                            SongTagEditorActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A quantity of 1 selects the singular form of the song-count
                                    // plural for the message.
                                    String songsFound = SongTagEditorActivity.this.getResources().getQuantityString(R.plurals.numberOfSongs,
                                            1,
                                            1);
                                    Toast.makeText(SongTagEditorActivity.this.getApplicationContext(),
                                            songsFound + " " + SongTagEditorActivity.this.getString(R.string.has_been_updated),
                                            Toast.LENGTH_LONG)
                                            .show();

                                    pd.dismiss();
                                }
                            });

                            // The refresh flag is raised and the screen is closed from the scan
                            // callback, right after the UI work is posted.
                            GlobalVariable.isShouldRefreshAllList = true;
                            SongTagEditorActivity.this.finish();
                        }
                    });
        }
    }
}
