/*
 * Runs one call's media over a UDP socket bound to localPort. startSession turns on the chosen
 * audio effects, starts playback and recording, hands the socket to a PacketReceiver and starts a
 * sender thread. stopSession stops that thread, then closes the socket and releases the effects,
 * the recorder, the track and the native handle. The sender thread and sendEvent share sequence
 * and the socket, and both hold this object's lock while they stamp and send, so audio packets
 * never land inside a DTMF burst. The static current is set in startSession and cleared in
 * stopSession, so sendDigit reaches only a running session.
 */
package com.selsafen.sip.media.receiver;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.preference.PreferenceManager;

import com.selsafen.sip.codec.MediaNegotiator;
import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.sip.media.RtpSession;
import com.selsafen.ui2.AppConfig;
import com.selsafen.ui2.SettingsPreferenceActivity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Random;

/**
 * The call's RTP media session: plays what arrives on localPort, and sends the microphone to
 * host:remotePort in 20 ms frames, and DTMF digits as RFC 2833 events (payload type 101).
 */
public final class DtmfSender extends RtpSession {
    static final int FRAME_MS = 20, DTMF_PAYLOAD = 101;
    static DtmfSender current = null;

    /**
     * ssrc is drawn at random once per session and stamped into every DTMF packet; frameSize is
     * the number of samples in one 20 ms frame.
     */
    final int remotePort, localPort, codecId, frameSize, ssrc = new Random().nextInt();
    final InetAddress remote;
    final SharedPreferences prefs;
    final ArrayList<AudioEffect> effects = new ArrayList<AudioEffect>();
    DatagramSocket socket;
    Thread sender;
    /**
     * Volatile because stopSession and send write it while the sender thread's loop reads it.
     */
    volatile boolean running;
    int sequence = 0;

    public DtmfSender(Context context, String host, int remotePort, int localPort, MediaNegotiator.CallParams params) {
        super(context, host, FRAME_MS, aecType(context), params);
        this.remotePort = remotePort;
        this.localPort = localPort;
        this.codecId = params.codec.getCodecId();
        // At 8000 Hz this is 8000 * 20 / 1000 = 160 samples.
        this.frameSize = params.codec.getSampleRate() * FRAME_MS / 1000;
        this.remote = remoteAddress;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    static int aecType(Context context) {
        // A stored value that is not a number makes parseInt throw NumberFormatException out of
        // the constructor; with no stored value the result is 2.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("optimization", "2"));
    }

    @Override
    public void startSession() {
        // If the port can't be bound, nothing is started: running stays false and current is not
        // set, so sendDigit ignores this session.
        try {
            socket = new DatagramSocket(localPort);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        int session = recorder.getAudioSessionId();
        // Each effect is attached to the recorder's audio session, and only when its preference
        // (on by default) is set and the device offers it; create may return null, hence the null
        // check below.
        if (prefs.getBoolean(SettingsPreferenceActivity.echoKey, true) && AcousticEchoCanceler.isAvailable()) {
            effects.add(AcousticEchoCanceler.create(session));
        }
        if (prefs.getBoolean(SettingsPreferenceActivity.noiseKey, true) && NoiseSuppressor.isAvailable()) {
            effects.add(NoiseSuppressor.create(session));
        }
        if (prefs.getBoolean(SettingsPreferenceActivity.gainKey, true) && AutomaticGainControl.isAvailable()) {
            effects.add(AutomaticGainControl.create(session));
        }
        for (AudioEffect effect : effects) {
            if (effect != null) {
                effect.setEnabled(true);
            }
        }
        track.play();
        recorder.startRecording();
        new PacketReceiver(socket, this).start();
        // Set before the thread starts, or its loop would exit at once.
        running = true;
        current = this;
        sender = new Thread() {
            @Override
            public void run() {
                sendAudio();
            }
        };
        sender.start();
    }

    void sendAudio() {
        short[] frame = new short[frameSize];
        // Room for a 12-byte RTP header and frameSize payload bytes, which is 172 bytes at 160
        // samples.
        byte[] packet = new byte[12 + frameSize];
        long next = System.currentTimeMillis();
        while (running) {
            int read = recorder.read(frame, 0, frameSize);
            if (read > 0) {
                if (AppConfig.volBoosterEnabled) {
                    for (int n = 0; n < read; n++) {
                        // Clamped to the 16-bit range, so loud samples saturate instead of
                        // wrapping: 20000 * 2 = 40000 becomes 32767.
                        frame[n] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, frame[n] * AppConfig.micGain));
                    }
                }
                synchronized (this) {
                    // While RtpSession.active is false, the frame is read and dropped without
                    // using a sequence number.
                    if (RtpSession.active) {
                        int length = RtpPlayer.encode(rtpHandle, frame, 0, packet, codecId, read, sequence++);
                        send(packet, length);
                    }
                }
            }
            // Deadlines step 20 ms from the start time, so a late frame is followed by a shorter
            // sleep or none, and the rate doesn't drift; an interrupt ends the thread.
            next += FRAME_MS;
            long wait = next - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    void send(byte[] data, int length) {
        try {
            socket.send(new DatagramPacket(data, length, remote, remotePort));
        } catch (IOException | IllegalArgumentException e) {
            // PacketReceiver closes the socket when nothing has arrived for a while: sending ends too.
            // A far end whose host did not resolve has no address, so nothing is sent.
            running = !socket.isClosed();
        }
    }

    /** Sends one digit (0-9, *, #, A-D) as RFC 2833 events on the running session. */
    public static void sendDigit(String digit) {
        // current is read once, so a stopSession that clears it between the check and the call
        // can't lead to a null dereference.
        DtmfSender session = current;
        // The position in this table is the RFC 2833 event code: "5" is 5, "*" is 10, "#" is 11,
        // and "a" becomes "A", which is 12.
        int event = "0123456789*#ABCD".indexOf(digit.toUpperCase());
        if (session != null && event >= 0) {
            session.sendEvent(event);
        }
    }

    synchronized void sendEvent(int event) {
        byte[] packet = new byte[16];
        // All six packets carry the event's start timestamp, and each takes the next sequence
        // number.
        int timestamp = sequence * frameSize; // the audio's clock: the native encoder stamps sequence * frameSize
        // Three packets with growing duration, then three end packets; with frameSize 160 the
        // durations are 160, 320, 480, 640, 640 and 640.
        for (int n = 0; n < 6; n++) {
            boolean end = n >= 3;
            int duration = Math.min(n + 1, 4) * frameSize;
            packet[0] = (byte) 0x80;
            // Byte 0 marks RTP version 2; the marker bit is set on the first packet only.
            packet[1] = (byte) ((n == 0 ? 0x80 : 0) | DTMF_PAYLOAD);
            putInt(packet, 2, sequence++, 2);
            putInt(packet, 4, timestamp, 4);
            putInt(packet, 8, ssrc, 4);
            packet[12] = (byte) event;
            // The end bit is set from the fourth packet on, and the volume is 10.
            packet[13] = (byte) ((end ? 0x80 : 0) | 10);
            putInt(packet, 14, duration, 2);
            send(packet, packet.length);
        }
    }

    static void putInt(byte[] data, int offset, int value, int length) {
        // Big-endian, written last byte first, and bits beyond length bytes are dropped: a
        // sequence of 70000 in two bytes is written as 4464.
        for (int n = length - 1; n >= 0; n--, value >>= 8) {
            data[offset + n] = (byte) value;
        }
    }

    @Override
    public void stopSession() {
        // Cleared first, so the sender loop ends and sendDigit finds no session; the join waits up
        // to one second for the thread before the socket it sends on is closed.
        running = false;
        current = null;
        if (sender != null) {
            try {
                sender.join(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
        }
        if (socket != null) {
            socket.close();
        }
        for (AudioEffect effect : effects) {
            if (effect != null) {
                effect.release();
            }
        }
        recorder.stop();
        recorder.release();
        track.stop();
        track.release();
        RtpPlayer.close(rtpHandle);
    }
}
