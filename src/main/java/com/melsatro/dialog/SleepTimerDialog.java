/*
 * Shows a sleep timer dialog where the user picks 10 to 120 minutes or types a custom count, then
 * schedules a SleepTimerReceiver broadcast through AlarmManager for that moment.
 * showSleepTimerDialog stores the Context, then init builds the dialog, finds its views and wires
 * listeners. After that, setTimerText runs a one-second countdown on the cancel button. The radio
 * listeners record the choice in checkedItem, which the Set handler turns into milliseconds.
 * Preferences carries state between showings: the last chosen option, and the absolute end time of
 * the running timer, with 0 meaning none.
 */
package com.melsatro.dialog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melsatro.R;
import com.melsatro.preferences.Preferences;
import com.melsatro.receiver.SleepTimerReceiver;
import com.melsatro.utils.Utils;

public class SleepTimerDialog {
    /**
     * This is created by setTimerText on each showing. Both the dismiss listener and the cancel
     * button call cancel on it, so both rely on setTimerText having run.
     */
    private CountDownTimer countDownTimer;
    private View.OnClickListener cancelCurrentTimerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            /* Cancel current timer */
            Intent intent = new Intent(context, SleepTimerReceiver.class);
            // Rebuilding the PendingIntent with the same receiver and request code matches the one
            // registered by setTimerClick. That match is what lets AlarmManager.cancel find and
            // drop the alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_SET_SLEEP_TIMER, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
            countDownTimer.cancel();
            btnCancelCurrentTimer.setVisibility(View.GONE);
            // Storing 0 marks that no timer is running. setTimerText checks for exactly 0 to hide
            // the cancel button the next time the dialog opens.
            Preferences.getInstance().storeSleepTimer(context, 0);
        }
    };
    /**
     * The same request code is used for setting and cancelling. Changing it in only one place
     * would leave cancel unable to match the scheduled alarm.
     */
    private static final short REQUEST_SET_SLEEP_TIMER = 1234;
    private View.OnClickListener setTimerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            /* Start new timer */
            Preferences.getInstance().storeDefaultSleepTimer(context, checkedItem);
            long milliSecond;
            // This maps the choice to milliseconds; 90 gives 60*60*1000*3/2 = 5,400,000. The
            // largest case, 120 minutes, is 7,200,000 and fits in int before widening to long.
            switch (checkedItem) {
                case 10:
                    milliSecond = 10 * 60 * 1000;
                    break;
                case 20:
                    milliSecond = 20 * 60 * 1000;
                    break;
                case 30:
                    milliSecond = 30 * 60 * 1000;
                    break;
                case 60:
                    milliSecond = 60 * 60 * 1000;
                    break;
                case 90:
                    milliSecond = 60 * 60 * 1000 * 3 / 2;
                    break;
                case 120:
                    milliSecond = 60 * 60 * 1000 * 2;
                    break;
                // A blank entry, or a number outside 1 to 120, shows the error toast and returns,
                // leaving nothing scheduled and the dialog open. An entry of 45 gives 45*60*1000 =
                // 2,700,000.
                case -1:
                    if (editText.getText().toString().equalsIgnoreCase("")) {
                        Toast.makeText(context, context.getString(R.string.sleep_timer_error), Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        int value = Integer.valueOf(editText.getText().toString());
                        if (value > 120 || value <= 0) {
                            Toast.makeText(context, context.getString(R.string.sleep_timer_error), Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            milliSecond = value * 60 * 1000;
                        }
                    }
                    break;
                // Any other value falls back to 10 minutes. This includes 0, when init matched no
                // stored default and no radio was tapped.
                default:
                    milliSecond = 10 * 60 * 1000;
            }
            /* Set sleep timer */
            Intent intent = new Intent(context, SleepTimerReceiver.class);
            // FLAG_CANCEL_CURRENT cancels any earlier pending intent with this request code. An
            // alarm still holding the old one can then no longer fire, so the new timer supersedes
            // it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_SET_SLEEP_TIMER, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // From KitKat on, set() may be deferred and batched, so setExact is used to fire on
            // time. RTC_WAKEUP counts against wall-clock time and wakes the device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milliSecond, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milliSecond, pendingIntent);
            }
            // Dismissing triggers dismissListener, which stops the countdown.
            dialog.dismiss();
            Preferences.getInstance().storeSleepTimer(context, System.currentTimeMillis() + milliSecond);
            Toast.makeText(context, context.getString(R.string.sleep_timer_set_from_now), Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Holds the minutes of the selected option, or -1 for the custom field. It is 0 until a radio
     * is tapped or a default is restored.
     */
    private int checkedItem;
    private MaterialDialog dialog;
    private View btnSetTimer, btnCancelCurrentTimer;
    private RadioButton rd10, rd20, rd30, rd60, rd90, rd120, rdCustomize;
    private EditText editText;
    private Context context;
    /**
     * Stops the countdown so onTick does not keep relabelling a closed dialog.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            countDownTimer.cancel();
        }
    };

    /**
     * init must run before setTimerText, because the countdown writes to the dialog and the cancel
     * button that init creates.
     */
    public void showSleepTimerDialog(Context context) {
        this.context = context;
        init();
        setTimerText();
    }

    private void init() {
        // The dialog is shown before the views are looked up, so findViewById searches the
        // inflated custom layout.
        dialog = new MaterialDialog.Builder(context)
                .title(R.string.sleep_timer)
                .positiveText(R.string.set)
                .negativeText(R.string.cancel_timer)
                .customView(R.layout.dg_sleep_timer, true)
                .show();
        btnCancelCurrentTimer = dialog.getActionButton(DialogAction.NEGATIVE);
        btnSetTimer = dialog.getActionButton(DialogAction.POSITIVE);
        rd10 = (RadioButton) dialog.findViewById(R.id.rd10);
        rd20 = (RadioButton) dialog.findViewById(R.id.rd20);
        rd30 = (RadioButton) dialog.findViewById(R.id.rd30);
        rd60 = (RadioButton) dialog.findViewById(R.id.rd60);
        rd90 = (RadioButton) dialog.findViewById(R.id.rd90);
        rd120 = (RadioButton) dialog.findViewById(R.id.rd120);
        rdCustomize = (RadioButton) dialog.findViewById(R.id.rdCustomize);
        editText = (EditText) dialog.findViewById(R.id.editText);
        // Setting these listeners replaces the dialog's own click handling. That is why
        // setTimerClick dismisses explicitly, while cancelling leaves the dialog open.
        btnSetTimer.setOnClickListener(setTimerClick);
        btnCancelCurrentTimer.setOnClickListener(cancelCurrentTimerClick);
        dialog.setOnDismissListener(dismissListener);
        // Each radio handler clears every choice through reset, checks itself and records its
        // minutes, so exactly one option ends up checked.
        rd10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
                rd10.setChecked(true);
                checkedItem = 10;
            }
        });
        rd20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
                rd20.setChecked(true);
                checkedItem = 20;
            }
        });
        rd30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
                rd30.setChecked(true);
                checkedItem = 30;
            }
        });
        rd60.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
                rd60.setChecked(true);
                checkedItem = 60;
            }
        });
        rd90.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
                rd90.setChecked(true);
                checkedItem = 90;
            }
        });
        rd120.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
                rd120.setChecked(true);
                checkedItem = 120;
            }
        });
        // Only the custom choice re-enables the text box that reset disabled.
        rdCustomize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
                rdCustomize.setChecked(true);
                editText.setEnabled(true);
                checkedItem = -1;
            }
        });
        // Restores the last saved choice. A stored value outside these cases leaves every radio
        // unchecked and checkedItem at its prior value.
        switch (Preferences.getInstance().loadDefaultSleepTimer(context)) {
            case 10:
                rd10.setChecked(true);
                checkedItem = 10;
                break;
            case 20:
                rd20.setChecked(true);
                checkedItem = 20;
                break;
            case 30:
                rd30.setChecked(true);
                checkedItem = 30;
                break;
            case 60:
                rd60.setChecked(true);
                checkedItem = 60;
                break;
            case 90:
                rd90.setChecked(true);
                checkedItem = 90;
                break;
            case 120:
                rd120.setChecked(true);
                checkedItem = 120;
                break;
            case -1:
                rdCustomize.setChecked(true);
                editText.setEnabled(true);
                checkedItem = -1;
                break;
        }
    }

    private void setTimerText() {
        /* Show the remaining time on the cancel timer button */
        long sleepTimerEnd = Preferences.getInstance().loadSleepTimer(context);
        // This is negative when the stored end time has already passed. CountDownTimer then calls
        // onFinish as soon as it starts, which hides the button.
        long remainingTime = sleepTimerEnd - System.currentTimeMillis();
        countDownTimer = new CountDownTimer(remainingTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Relabels the negative button every second with the remaining time, formatted by
                // Utils.milliSecondsToTimer.
                String st = context.getString(R.string.cancel_timer) + " (" + Utils.milliSecondsToTimer(millisUntilFinished) + ")";
                dialog.setActionButton(DialogAction.NEGATIVE, st);
            }

            @Override
            public void onFinish() {
                btnCancelCurrentTimer.setVisibility(View.GONE);
            }
        };
        // 0 is the no-timer marker written on cancel, so the button is hidden and the countdown is
        // never started.
        if (sleepTimerEnd == 0) {
            btnCancelCurrentTimer.setVisibility(View.GONE);
        } else {
            countDownTimer.start();
        }
    }

    /**
     * Unchecks all options and disables the custom text box; each caller then checks the option
     * that was tapped.
     */
    private void reset() {
        rd10.setChecked(false);
        rd20.setChecked(false);
        rd30.setChecked(false);
        rd60.setChecked(false);
        rd90.setChecked(false);
        rd120.setChecked(false);
        rdCustomize.setChecked(false);
        editText.setEnabled(false);
    }
}
