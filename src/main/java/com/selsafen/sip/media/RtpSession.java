/*
 * Builds one call's audio path: the constructor prepares the native player, opens a native handle,
 * and creates a mono 16-bit recorder and track at the codec's sample rate. Subclasses supply
 * startSession and stopSession, and incoming packets reach playPacket, which decodes them through
 * the handle and writes the samples to the track. remoteAddress and packetDuration are static, so
 * the most recently built session sets them for every session.
 */
package com.selsafen.sip.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.selsafen.sip.codec.CodecInfo;
import com.selsafen.sip.codec.MediaNegotiator;
import com.selsafen.ui2.AppConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class RtpSession {
	boolean started = false;
	public String remoteHost = "";
	public byte payloadCode = 0;
	AudioManager am = null;
	SharedPreferences sp = null;
	int frameSamples = 960;
	public static int packetDuration;
	CodecInfo codec = null;
	public int rtpHandle = 0;
	int sequence = 0;
	public AudioRecord recorder = null;
	public AudioTrack track = null;
	HashMap extraMap = new HashMap();
	public RtpSession self = null;
	Context c = null;
	ArrayList<Integer> extLens = new ArrayList<Integer>();
	public static boolean active = true;
	final int channelCode = AudioFormat.CHANNEL_IN_STEREO;
	// Key table handed to the native player
	short keyTable[] = new short[48];
	/**
	 * Chosen in the constructor from the default account text and passed to the native open call.
	 */
	public int mode = 3;
	int level = 0;
	Boolean muted = true;
	public AudioRouter audioRouter;

	public RtpSession(Context c, String host, int packetDuration, int aecType, MediaNegotiator.CallParams params) {
		this.codec = params.codec;
		RtpPlayer.prepare(c, keyTable);
		// The first matching check wins, and an account that matches none of them gets 0.
		if(AppConfig.defaultAccount.contains("ccxxxx")||AppConfig.defaultAccount.contains("ccstxx"))
			this.mode = 3;
		else if(AppConfig.defaultAccount.contains("cdxxxx"))
			this.mode = 4;
		else	this.mode = 0;

		// channelCode, the stereo input constant, is passed as the channel, payloadCode as the
		// encrypt flag and aecType as the seed; the returned value becomes the handle that decode
		// uses.
		rtpHandle = RtpPlayer.open((short)params.codec.getCodecId(),
				(short)this.channelCode, (byte)mode, payloadCode,
				aecType, 0, host);

		// Both buffer sizes are queried at 44100 Hz or at the codec rate if that is higher, while
		// the recorder and track themselves run at the codec rate.
		final int recordBufferSize = AudioRecord.getMinBufferSize(Math.max(44100, params.codec.getSampleRate()),
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION ,
				params.codec.getSampleRate(),
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				recordBufferSize);
		int trackBufferSize = AudioTrack.getMinBufferSize(Math.max(44100, params.codec.getSampleRate()), AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, params.codec.getSampleRate(),
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				trackBufferSize, AudioTrack.MODE_STREAM);
		// If the host does not resolve, remoteHost keeps its earlier value and remoteAddress, static
		// and shared by every session, becomes null.
		try {
			remoteAddress = InetAddress.getByName(host);
			this.remoteHost = host; 
		} catch (UnknownHostException e) {
			remoteAddress = null;
		}
		RtpSession.packetDuration = packetDuration;
		this.am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
		this.c = c;
		this.self = this;
		this.audioRouter = new AudioRouter(am);
	}
	public abstract void startSession();
	public static InetAddress remoteAddress = null;
	public abstract void stopSession();
	
	/**
	 * Synchronized, so callers on different threads decode and write one packet at a time against
	 * the same handle and track.
	 */
	public final synchronized void playPacket(byte packet[], int length) {
		short samples[] = new short[4048];
		// Codec id goes in the upper 16 bits and length in the lower 16, so codec id 8 with length
		// 160 gives 0x000800A0; a length above 0xFFFF spills into the codec bits.
		int avail = RtpPlayer.decode(rtpHandle, packet, samples,
				(codec.getCodecId() << 16) | length);
		// Nothing is written when decode returns zero or less. With the booster on, each sample is
		// scaled by spkGain and clamped to the short range, so 20000 at a gain of 2 becomes 32767.
		if(avail>0){
				for(int i = 0; AppConfig.spkBoosterEnabled && i < avail; i++)
					samples[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, samples[i] * AppConfig.spkGain));
				track.write(samples, 0, avail);
		}
	}
}
