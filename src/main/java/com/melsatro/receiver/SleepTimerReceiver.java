/*
 * When its broadcast arrives, clears the stored sleep timer to 0 and asks MusicService to stop
 * through an ACTION_STOP intent.
 */
package com.melsatro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melsatro.Constant;
import com.melsatro.preferences.Preferences;
import com.melsatro.service.MusicService;

public class SleepTimerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Reset before stopping the service, so the stored sleep timer no longer holds the value
        // that triggered this broadcast.
        Preferences.getInstance().storeSleepTimer(context, 0L);
        Intent stopService = new Intent(context, MusicService.class);
        stopService.setAction(Constant.ACTION_STOP);

        context.startService(stopService);
    }
}
