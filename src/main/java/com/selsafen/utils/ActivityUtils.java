package com.selsafen.utils;

import android.content.Context;
import android.content.Intent;

import com.selsafen.ui2.AppConfig;

public final class ActivityUtils {
    /** Before a call is placed: stops a ringtone still playing and closes system dialogs. */
    public static void prepareForCall(Context context) {
        AppConfig.getMediaHolder().stopMediaPlayer();
        clearTasks(context);
    }

    /** Closes system dialogs and the notification shade so the call screen comes to the front. */
    public static void clearTasks(Context context) {
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }
}
