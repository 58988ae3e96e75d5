/*
 * Declares native methods that open an int handle, encode and decode audio with it, and close it;
 * the static block loads the native library when the class is initialised.
 */
package com.selsafen.sip.media;

public class RtpPlayer {
	public static native int prepare(Object intent, short[] keys);
	public static native int encode(int handle, short[] in, int offset, byte[] out,
			int nativeCodec, int frameSize, int sequence);
	public static native int decode(int handle, byte[] in, short[] out, int codecInfo);
	public static native int open(short activeCodec, short channel, byte audioCodec,
			 byte encryptFlag, int rseed, int ssrcCode, String remoteHost);
	public static native int close(int handle);
	static {
		System.loadLibrary("jnizayanV3");
	}
}
