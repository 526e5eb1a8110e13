/*
 * A subclass implements onReceived; the caller calls open, then send once per query, and close
 * when done. send blocks the calling thread while it waits for replies. stopReceive ends that wait
 * from another thread at the next loop check, and close also releases the socket.
 */
package com.dc.pxlight.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends a UDP datagram to the Wi-Fi modules and hands every reply that comes within the
 * receive time to onReceived, also when none came. The target is the system property
 * pxlight.udp.host (default: the broadcast address), port pxlight.udp.port (default 48899).
 */
public abstract class UdpBroadcast {
	/**
	 * Read from the system property once, when the class is loaded.
	 */
	public static final int PORT = Integer.getInteger("pxlight.udp.port", 48899);
	private static final int RECEIVE_MILLIS = 1500;
	private DatagramSocket socket;
	private volatile boolean receiving;

	public abstract void onReceived(List<DatagramPacket> packets);

	public void open() {
		try {
			socket = new DatagramSocket();
			socket.setBroadcast(true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void send(String text) {
		// If open failed or close has already run, nothing is sent and onReceived is not called.
		if (socket == null) {
			return;
		}
		List<DatagramPacket> packets = new ArrayList<DatagramPacket>();
		try {
			byte[] data = text.getBytes();
			InetAddress host = InetAddress.getByName(System.getProperty(
					"pxlight.udp.host", "255.255.255.255"));
			socket.send(new DatagramPacket(data, data.length, host, PORT));
			receiving = true;
			long end = System.currentTimeMillis() + RECEIVE_MILLIS;
			while (receiving && System.currentTimeMillis() < end) {
				// A reply longer than 256 bytes is cut to 256.
				DatagramPacket packet = new DatagramPacket(new byte[256], 256);
				// Each receive waits only for the time left, at least 1 ms; a timeout ends the
				// loop.
				socket.setSoTimeout((int) Math.max(1,
						end - System.currentTimeMillis()));
				try {
					socket.receive(packet);
					packets.add(packet);
				} catch (SocketTimeoutException e) {
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached after a timeout, after stopReceive, or after an IO error such as close during a
		// receive, always with the replies gathered so far.
		onReceived(packets);
	}

	public void stopReceive() {
		receiving = false;
	}

	public void close() {
		receiving = false;
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}
}
