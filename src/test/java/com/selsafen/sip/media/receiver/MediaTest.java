/*
 * Places echo calls to "600" through the Host dialer and checks what is played back, muting,
 * keypad DTMF and the choice of codec from an SDP offer. echoCall feeds a generated tone as the
 * microphone and swaps the playback track for one that records every sample. unmute resets the
 * static state after each test.
 */
package com.selsafen.sip.media.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.selsafen.Host;
import com.selsafen.sip.codec.MediaNegotiator;
import com.selsafen.sip.media.RtpSession;
import com.selsafen.ui2.MainActivity;
import com.voicebold.dialer.app.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.zoolu.a.i;

@RunWith(RobolectricTestRunner.class)
public class MediaTest extends Host {
    /**
     * Filled on the thread that writes to the track and read by the test, so both sides lock on
     * it.
     */
    final List<Short> played = new ArrayList<Short>();

    /** A call to the echo number with a 1 kHz tone as the microphone, and what is played kept. */
    MainActivity echoCall() throws Exception {
        // The fake microphone produces a 1 kHz sine at 8000 samples/s with amplitude 8000. sample
        // persists across reads, so the wave stays continuous: 8 samples per cycle.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long sample;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int n = 0; n < size; n++, sample++) {
                    buffer[offset + n] = (short) (8000 * Math.sin(2 * Math.PI * 1000 * sample / 8000.0));
                }
                return size;
            }
        });
        MainActivity main = dialer();
        type(main, R.id.dailedNumber, "600");
        click(main, R.id.phone_dial);
        await(() -> DtmfSender.current != null);
        // Samples played before this track is swapped in are not captured.
        DtmfSender.current.track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 1024, AudioTrack.MODE_STREAM) {
            @Override
            public int write(short[] data, int offset, int size) {
                synchronized (played) {
                    for (int n = 0; n < size; n++) {
                        played.add(data[offset + n]);
                    }
                }
                return size;
            }
        };
        return main;
    }

    @After
    public void unmute() {
        // RtpSession.active and the ShadowAudioRecord source are static, so they are restored to
        // keep a mute or the tone from carrying into the next test.
        RtpSession.active = true;
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void echoedToneIsPlayed() throws Exception {
        echoCall();
        // 1600 samples are 200 ms at 8 kHz. The first 800 are skipped, and the window 800..1599
        // covers 100 ms, so n - 1 never goes below 799.
        await(() -> played.size() >= 1600);
        int peak = 0, crossings = 0;
        synchronized (played) {
            for (int n = 800; n < 1600; n++) {
                peak = Math.max(peak, Math.abs(played.get(n)));
                crossings += (played.get(n) < 0) != (played.get(n - 1) < 0) ? 1 : 0;
            }
        }
        // 100 ms of a 1 kHz tone is 100 cycles with two sign changes each, about 200 crossings,
        // hence 190 to 210. The peak should stay near the amplitude of 8000 after the round trip.
        assertTrue("peak " + peak, peak > 7000 && peak < 9000);
        assertTrue("crossings " + crossings, crossings >= 190 && crossings <= 210);
    }

    @Test
    public void mutedCallSendsNothing() throws Exception {
        MainActivity main = echoCall();
        await(() -> operator.rtpPackets > 10);
        main.onCallmute(null);
        // 100 ms are allowed for packets already under way. After that the count must not move for
        // 400 ms.
        Thread.sleep(100);
        int sent = operator.rtpPackets;
        Thread.sleep(400);
        assertEquals(sent, operator.rtpPackets);
    }

    @Test
    public void keypadDigitIsSentAsRfc2833Events() throws Exception {
        MainActivity main = echoCall();
        await(() -> operator.rtpPackets > 5);
        main.showKeypadClick(null);
        main.findViewById(R.id.num_five).performClick();
        // A single press of 5 must produce at least six events, and every one of them must carry
        // event code 5.
        await(() -> operator.dtmf.size() >= 6);
        for (int event : operator.dtmf) {
            assertEquals(5, event);
        }
    }

    @Test
    public void negotiationTakesTheFirstKnownFormat() {
        // head is a minimal SDP session, and only the m= line changes between cases.
        String head = "v=0\r\no=x 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n";
        // In the offer 18 0 8 101, format 18 is passed over and payload type 0, PCMU, is chosen.
        MediaNegotiator.CallParams params = MediaNegotiator.negotiate(new i(head + "m=audio 4000 RTP/AVP 18 0 8 101\r\n"));
        assertEquals(0, params.payloadType);
        assertEquals("PCMU", params.codec.getName());
        // With the offer 8 0 the result is 8, so the order of the offer decides.
        assertEquals(8, MediaNegotiator.negotiate(new i(head + "m=audio 4000 RTP/AVP 8 0\r\n")).payloadType);
        // With only 18 and 101 offered, no format is chosen and the result is null.
        assertNull(MediaNegotiator.negotiate(new i(head + "m=audio 4000 RTP/AVP 18 101\r\n")));
    }
}
