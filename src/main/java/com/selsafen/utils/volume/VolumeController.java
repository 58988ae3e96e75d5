package com.selsafen.utils.volume;

import android.app.Activity;
import android.os.Build;

/** Points the activity's volume keys at the call stream while a call is connected. */
public abstract class VolumeController {
    protected Activity activity;
    protected int savedStream;

    public static boolean isSupported(int api) {
        return Build.VERSION.SDK_INT >= api;
    }

    public void attach(Activity activity) {
        this.activity = activity;
        savedStream = activity.getVolumeControlStream();
    }

    public abstract void activate();

    public abstract void deactivate();
}
