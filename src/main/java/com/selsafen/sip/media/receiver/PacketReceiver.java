/*
 * Runs a thread that receives datagrams on the given socket and hands each packet's bytes, from
 * offset onward, to the session's playPacket. The socket gets a 10 second receive timeout, and a
 * timeout or any other I/O error closes the socket and ends the thread.
 */
package com.selsafen.sip.media.receiver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import com.selsafen.sip.media.RtpSession;

public final class PacketReceiver extends Thread{
	int count, offset;
	InetAddress localAddress;
	private DatagramSocket socket;
	RtpSession session;
	public PacketReceiver(DatagramSocket socket, RtpSession session){
		this.socket = socket;
		this.count = 0;
		this.offset = 0;
		try {
			this.socket.setSoTimeout(10000);
			localAddress = InetAddress.getByName("localhost");
			this.session = session;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public final void run() {
		byte buffer[] = new byte[4024];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		try {
			for(;;){
				socket.receive(packet);
				// The copy runs to the end of the buffer rather than the packet, so the length
				// argument tells playPacket how many bytes are real.
				session.playPacket(Arrays.copyOfRange(packet.getData(), offset, packet.getData().length), 
						packet.getLength() - offset);
			}
		} catch (SocketTimeoutException ste) {
			socket.close();
			System.out.println("Socket Timeout");
		} catch (IOException e) {
			socket.close();
			e.printStackTrace();
		}
	}
}
