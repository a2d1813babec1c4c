/*
 * Taps items in MainActivity's navigation drawer and checks their effects from outside through
 * Robolectric shadows: tab order after settings, alarms and stored timer for the sleep timer,
 * started intents, toasts and the rate dialog. start() grants storage permission and builds and
 * settles the activity before each test. drawer() taps an item, advances the looper past the
 * activity's delay and returns the latest dialog. started() pops the next started intent so a test
 * can build that screen itself, and mc lets a test pause and resume the activity so it reruns its
 * resume work.
 */
package com.melsatro;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melsatro.activity.AboutActivity;
import com.melsatro.activity.AlbumDetailActivity;
import com.melsatro.activity.MainActivity;
import com.melsatro.activity.SettingsActivity;
import com.melsatro.helper.ListHelper;
import com.melsatro.host.Host;
import com.melsatro.preferences.Preferences;
import com.ringdroid.view.RingdroidSelectActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends AppTestBase {
    /**
     * The Robolectric application, shared by the permission, alarm, package manager, toast string
     * and preference checks.
     */
    private Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller is kept so that tests can pause and resume the same MainActivity instance.
     */
    private ActivityController<MainActivity> mc;

    @Before
    public void start() {
        // Granted before the activity is built so that it starts with storage access. The ringtone
        // test revokes it afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        mc = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
    }

    @Test
    public void settingsHideAlbumsAndMoveFoldersFirstChangeTabsOnResume() {
        drawer(R.id.nav_settings);
        // The drawer item only starts SettingsActivity. Building that activity from the popped
        // intent lets the test work its tab rows.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started()).setup().get();
        LinearLayout rows = (LinearLayout) settings.findViewById(R.id.tabList);
        rows.getChildAt(1).findViewById(R.id.checkTab).performClick();
        // Pressing up on rows 5, 4, 3, 2 and 1, in that order, carries the last row up one step
        // each time, because after each press it sits at the next index the loop presses. By the
        // expected titles, that row is Folders, and it ends first.
        for (int i = 5; i > 0; i--) {
            rows.getChildAt(i).findViewById(R.id.btnUp).performClick();
        }
        // Pause then resume is what makes MainActivity apply the changed settings. Without it, the
        // tabs keep their old order.
        mc.pause().resume();
        settle();

        TabLayout tabs = (TabLayout) mc.get().findViewById(R.id.tabs);
        String texts = "";
        for (int i = 0; i < tabs.getTabCount(); i++) {
            texts += tabs.getTabAt(i).getText() + " ";
        }
        // The trailing space comes from the loop, which appends a space after every title.
        assertEquals("Folders Tracks Artists Playlists ", texts);
    }

    @Test
    public void sleepTimerRefusesZeroSetsCancelsAndStopsPlaybackWhenItFires() {
        Preferences p = Preferences.getInstance();
        // The full song list is stored as the current list, so the select command at index 0 has a
        // song to play.
        p.storeCurrentList(app, ListHelper.getInstance().getSongList(app));
        Bundle b = new Bundle();
        b.putBoolean(Constant.LIST_CHANGE_KEY, true);
        b.putInt(Constant.SONG_INDEX_KEY, 0);
        // LIST_CHANGE_KEY set to true with index 0 has the service start the stored list from its
        // first song, so the timer later has playback to stop.
        controller(mc.get()).sendCommand(Constant.COMMAND_SONG_SELECTED, b, null);
        settle();
        assertEquals(STATE_PLAYING, p.loadState(app));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        MaterialDialog dialog = drawer(R.id.nav_sleep_timer);
        dialog.findViewById(R.id.rdCustomize).performClick();
        ((EditText) dialog.findViewById(R.id.editText)).setText("0");
        // A custom value of 0 is refused with the error toast, and no alarm is scheduled.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(app.getString(R.string.sleep_timer_error), ShadowToast.getTextOfLatestToast());
        assertNull(alarms.peekNextScheduledAlarm());

        dialog.findViewById(R.id.rd10).performClick();
        // The clock is read just before and just after the tap. An end 10 minutes from either
        // reading is accepted, and both the alarm time and the stored timer must fall between
        // those two bounds.
        long before = System.currentTimeMillis() + 10 * 60 * 1000;
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        long after = System.currentTimeMillis() + 10 * 60 * 1000;
        for (long end : new long[]{alarms.peekNextScheduledAlarm().triggerAtTime, p.loadSleepTimer(app)}) {
            assertTrue(end >= before && end <= after);
        }

        // Pressing negative in the reopened dialog while a timer is set cancels it: the alarm is
        // removed and the stored end goes back to 0.
        drawer(R.id.nav_sleep_timer).getActionButton(DialogAction.NEGATIVE).performClick();
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(0, p.loadSleepTimer(app));

        // Positive with the dialog's default choice sets a new alarm, which the test then fires at
        // once instead of waiting.
        drawer(R.id.nav_sleep_timer).getActionButton(DialogAction.POSITIVE).performClick();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        settle();
        assertEquals(0, p.loadSleepTimer(app));
        // Delivers the service starts queued when the alarm fired, so the service handles the
        // stop, stops itself and stores the stopped state.
        Host.deliverStartedServices();
        assertTrue(shadowOf(Host.getService()).isStoppedBySelf());
        assertEquals(STATE_STOPPED, p.loadState(app));
    }

    @Test
    public void equalizerReachesServiceWhichOpensEffectPanelOrToasts() {
        // No activity resolves the effect panel intent yet, so the service answers with the
        // no-equalizer toast.
        drawer(R.id.nav_equalizer);
        assertEquals(app.getString(R.string.service_no_equalizer), ShadowToast.getTextOfLatestToast());

        // Registers a made-up activity for ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, so the same
        // drawer tap now finds a panel to open.
        ResolveInfo panel = new ResolveInfo();
        panel.activityInfo = new ActivityInfo();
        panel.activityInfo.packageName = "fx";
        panel.activityInfo.name = "fx.Panel";
        Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, panel);
        drawer(R.id.nav_equalizer);
        // The intent is read from the application's shadow, which is where the panel start is
        // recorded.
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, intent.getAction());
        // The audio session extra tells the effect panel which playback session to control.
        assertTrue(intent.hasExtra(AudioEffect.EXTRA_AUDIO_SESSION));
    }

    @Test
    public void ringtoneCutterOpensOnlyWithStoragePermission() {
        // Revoked after start(), so only the drawer action's own permission check decides the
        // outcome.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        drawer(R.id.nav_ringtone_cutter);
        assertEquals(app.getString(R.string.allow_storage_warning), ShadowToast.getTextOfLatestToast());
        // No activity may be started while the permission is missing.
        assertNull(shadowOf(mc.get()).getNextStartedActivity());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        drawer(R.id.nav_ringtone_cutter);
        assertEquals(RingdroidSelectActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void aboutShowsVersion() {
        drawer(R.id.nav_about);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started()).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.textVersion)).getText().toString());
    }

    @Test
    public void rateDialogShowsOnResumeAfterDetailScreenUntilRefused() {
        // The base setup clears shouldShowRateDialog, so the dialog seen here comes from the
        // detail visit followed by resume.
        visitAlbum();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.rate_dialog_title), dialog.getTitleView().getText().toString());

        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        visitAlbum();
        // After the refusal, a second visit shows no new dialog, so the latest dialog is still the
        // refused one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    private void visitAlbum() {
        // Pausing first, as leaving for the detail screen would, makes the later resume run
        // MainActivity's resume checks.
        mc.pause();
        Intent intent = new Intent(app, AlbumDetailActivity.class)
                .putExtra(Constant.ALBUM_ID_KEY, 1L).putExtra(Constant.ALBUM_NAME_KEY, "Morning");
        // Album id 1 is Morning in the samples. Building the detail screen runs its loads, which
        // settle then finishes.
        Robolectric.buildActivity(AlbumDetailActivity.class, intent).setup();
        settle();
        mc.resume();
        settle();
    }

    /**
     * Taps a drawer item and waits out MainActivity's 250 ms delay; returns the latest dialog.
     */
    private MaterialDialog drawer(int itemId) {
        ((NavigationView) mc.get().findViewById(R.id.navView)).getMenu().performIdentifierAction(itemId, 0);
        // Advances the looper clock by 300 ms, past the 250 ms delay, so the posted drawer action
        // runs. Settle then lets any background work it starts post its results.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        settle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private Intent started() {
        // The intent is popped, so each call returns the next started activity, or null when none
        // is left.
        return shadowOf(mc.get()).getNextStartedActivity();
    }
}
