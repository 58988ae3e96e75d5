/*
 * Routes the volume keys to the voice-call stream on activate, and deactivate restores the stream
 * that attach saved; attach must come first.
 */
package com.selsafen.utils.volume;

import android.media.AudioManager;

public final class LegacyVolumeController extends VolumeController {
    @Override
    public void activate() {
        activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    @Override
    public void deactivate() {
        activity.setVolumeControlStream(savedStream);
    }
}
