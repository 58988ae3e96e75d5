/*
 * Saves the device's audio settings before a call, switches the shared AudioManager into
 * communication mode, and puts the saved mode and ringer mode back afterwards. saveAudioState
 * fetches the static AudioManager through MainActivity.appContext, so it must run before
 * setCallMode or restoreAudioState, which use that manager directly. Each instance keeps its own
 * MediaPlayer, which stopMediaPlayer stops if one is set, and the AudioManager given to its
 * constructor.
 */
package com.selsafen.sip.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;

import com.selsafen.ui2.MainActivity;

public final class AudioRouter {
	public MediaPlayer mediaPlayer = null;
	static ToneGenerator toneGenerator = null;
	public AudioManager routeManager = null;
	static AudioManager audioManager =null;
	static int savedRingerMode = 0, savedMode = 0;
	static boolean savedSpeakerphone = false;
	public static void saveAudioState() {
		audioManager = (AudioManager) MainActivity.appContext
				.getSystemService(Context.AUDIO_SERVICE);
		savedMode = audioManager.getMode();
		savedRingerMode = audioManager.getRingerMode();
		savedSpeakerphone = audioManager.isSpeakerphoneOn();
	}
	/**
	 * Bluetooth SCO is switched off only when A2DP or SCO is reported on, and any exception from
	 * that step is swallowed after mode and ringer mode have already been restored.
	 */
	public static void restoreAudioState() {
		// The speakerphone is always switched off when the call ends
		savedSpeakerphone = false;
		audioManager.setSpeakerphoneOn(savedSpeakerphone);
		audioManager.setMode(savedMode);
		audioManager.setRingerMode(savedRingerMode);
		if(audioManager.isBluetoothA2dpOn()||audioManager.isBluetoothScoOn()){
			try {
				audioManager.setBluetoothScoOn(false);
				audioManager.stopBluetoothSco();
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Does nothing when no player has been assigned.
	 */
	public final void stopMediaPlayer(){
		if(mediaPlayer!=null)
			mediaPlayer.stop();
	}

	public static void setCallMode(){
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	}

	public AudioRouter(AudioManager manager){
		this.routeManager = manager;
	}

	public AudioRouter() {
	}

}
