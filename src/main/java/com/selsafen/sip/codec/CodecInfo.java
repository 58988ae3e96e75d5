package com.selsafen.sip.codec;

/** A codec the media path carries: its RTP payload type, name and clock rate. */
public final class CodecInfo {
    private final int codecId;
    private final String name;
    private final int sampleRate;

    CodecInfo(int codecId, String name, int sampleRate) {
        this.codecId = codecId;
        this.name = name;
        this.sampleRate = sampleRate;
    }

    public int getCodecId() {
        return codecId;
    }

    public String getName() {
        return name;
    }

    public int getSampleRate() {
        return sampleRate;
    }
}
