package com.selsafen.ui2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Takes MainActivity's incoming-call broadcast and opens the ringing screen. */
public final class IncomingCallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startActivity(new Intent(context, IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
