package com.selsafen.sip.codec;

import org.zoolu.a.c;
import org.zoolu.a.i;

/** The codecs we offer, in order of preference, and the choice of one from an SDP. */
public final class MediaNegotiator {
    private static final CodecInfo[] codecs = {new CodecInfo(8, "PCMA", 8000), new CodecInfo(0, "PCMU", 8000)};

    /** The codec and payload type a call uses. */
    public static final class CallParams {
        public int payloadType;
        public CodecInfo codec;
    }

    public static int[] getCodecIds() {
        int[] ids = new int[codecs.length];
        for (int n = 0; n < codecs.length; n++) {
            ids[n] = codecs[n].getCodecId();
        }
        return ids;
    }

    /** The codec of that payload type, or null when we don't carry it. */
    public static CodecInfo getCodec(int id) {
        for (CodecInfo codec : codecs) {
            if (codec.getCodecId() == id) {
                return codec;
            }
        }
        return null;
    }

    /** The first format of the SDP's audio media that we know, or null when there is none. */
    public static CallParams negotiate(i sdp) {
        c audio = sdp.a("audio");
        if (audio == null) {
            return null;
        }
        for (Object format : audio.a.c()) {
            CodecInfo codec;
            try {
                codec = getCodec(Integer.parseInt(format.toString().trim()));
            } catch (NumberFormatException e) {
                continue;
            }
            if (codec != null) {
                CallParams params = new CallParams();
                params.payloadType = codec.getCodecId();
                params.codec = codec;
                return params;
            }
        }
        return null;
    }
}
