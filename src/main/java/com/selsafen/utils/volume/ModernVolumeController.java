/*
 * Requires attach first, as both methods use the attached activity. Focus is requested transiently
 * for the voice-call stream and abandoned with the same null listener, before the saved stream is
 * restored.
 */
package com.selsafen.utils.volume;

import android.content.Context;
import android.media.AudioManager;

/** Also holds the audio focus of the call stream while active. */
public final class ModernVolumeController extends VolumeController {
    @Override
    public void activate() {
        activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        audioManager().requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    @Override
    public void deactivate() {
        audioManager().abandonAudioFocus(null);
        activity.setVolumeControlStream(savedStream);
    }

    private AudioManager audioManager() {
        return (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }
}
