/*
 * Base for the Robolectric tests. Before each test it resets the app's global flags, copies the
 * sample folder (or the one named by -Dfolder) into a fresh temporary folder and hands that copy
 * to Host, which returns the music service. Subclasses then start MainActivity through startMain,
 * which settles the main looper so the loads have posted their results. The static helpers find a
 * library tab's fragment, answer the latest list dialog and fetch the activity's media controller.
 */
package com.melsatro;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melsatro.activity.MainActivity;
import com.melsatro.fragment.TabFragment;
import com.melsatro.host.Host;
import com.melsatro.service.MusicService;
import com.melsatro.utils.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Shared setup: the host stand-ins over a copy of stubs/audio, then the app as it starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Each test gets a new temporary folder, so a file that one test deletes or retags is copied
     * again intact for the next test.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    protected File musicFolder;
    protected MusicService service;

    @Before
    public void setUpHost() throws Exception {
        // These static flags keep their values across tests in one JVM, so each test starts from
        // the same values.
        GlobalVariable.shouldShowRateDialog = false;
        GlobalVariable.isShouldRefreshPlaylist = false;
        GlobalVariable.isShouldRefreshAllList = false;
        GlobalVariable.isChangeTabOnSetting = false;
        // The copy lets tests delete and rewrite audio files without touching the samples in the
        // project.
        musicFolder = Host.copyFolder(new File(System.getProperty("folder", "stubs/audio")),
                temporaryFolder.newFolder("music"));
        service = Host.setUp(musicFolder);
    }

    protected MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /**
     * Runs the main looper until the background loads (AsyncTask, Glide) have posted their results.
     */
    protected static void settle() {
        // Thirty rounds of idle and a 20 ms sleep give about 600 ms for background threads to post
        // to the main looper. The final idle runs whatever they posted during the last sleep.
        for (int i = 0; i < 30; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The library tab's fragment at that pager position, found as TabFragment's pager names it.
     */
    protected static Fragment tab(MainActivity activity, int position) {
        Fragment tabFragment = activity.getSupportFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName());
        // The child lookup uses the tag that Utils.getFragmentTag builds from the viewpager id and
        // the position. Only pages the pager has already created can be found, and a missing page
        // gives null.
        return tabFragment.getChildFragmentManager().findFragmentByTag(Utils.getFragmentTag(R.id.viewpager, position));
    }

    /**
     * Taps the first item of the latest list dialog.
     */
    protected static void pickFirstItem() {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Calls the dialog's item callback directly for position 0 with a throwaway view, instead
        // of laying out and clicking a list row.
        dialog.onItemSelected(dialog, new View(dialog.getContext()), 0, null, false);
    }

    protected static MediaControllerCompat controller(Activity activity) {
        return MediaControllerCompat.getMediaController(activity);
    }
}
