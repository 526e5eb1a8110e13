// Stand-in for the outside SmartLink library: hands the Wi-Fi name and password to the module.
// A background thread sends "smartlink:" + ssid + "\n" + password (UTF-8) by UDP to host
// pxlight.udp.host (default 255.255.255.255), port pxlight.udp.port (default 48899), once a second,
// and reads replies on the same socket. A reply "ip,mac,moduleID" gives onConnect; no reply within
// pxlight.smartlink.timeout ms (default 30000) gives onConnectTimeOut. StopConnection ends the
// thread without callbacks.
package com.example.smartlinklib;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Sends the Wi-Fi settings to the module and reports the module that answers.
 */
public class SmartLinkManipulator {

	public interface ConnectCallBack {
		void onConnectTimeOut();

		void onConnect(ModuleInfo mi);

		void onConnectOk();
	}

	private static SmartLinkManipulator instance;

	private String ssid;
	private String password;
	private Worker worker;

	private SmartLinkManipulator() {
	}

	public static synchronized SmartLinkManipulator getInstence(Context context) {
		if (instance == null) {
			instance = new SmartLinkManipulator();
		}
		return instance;
	}

	public void setConnection(String ssid, String password) {
		this.ssid = ssid;
		this.password = password;
	}

	public synchronized void Startconnection(ConnectCallBack callback) {
		worker = new Worker(ssid + "\n" + password, callback);
		new Thread(worker).start();
	}

	public synchronized void StopConnection() {
		if (worker != null) {
			worker.stop();
			worker = null;
		}
	}

	private static class Worker implements Runnable {
		private final String text;
		private final ConnectCallBack callback;
		private volatile boolean stopped;
		private DatagramSocket socket;

		Worker(String text, ConnectCallBack callback) {
			this.text = text;
			this.callback = callback;
		}

		synchronized void stop() {
			stopped = true;
			if (socket != null) {
				socket.close();
			}
		}

		@Override
		public void run() {
			String host = System.getProperty("pxlight.udp.host", "255.255.255.255");
			int port = Integer.getInteger("pxlight.udp.port", 48899);
			long end = System.currentTimeMillis()
					+ Integer.getInteger("pxlight.smartlink.timeout", 30000);
			try {
				synchronized (this) {
					if (stopped) {
						return;
					}
					socket = new DatagramSocket();
				}
				socket.setBroadcast(true);
				byte[] data = ("smartlink:" + text).getBytes("UTF-8");
				InetAddress address = InetAddress.getByName(host);
				byte[] buf = new byte[256];
				while (!stopped && System.currentTimeMillis() < end) {
					socket.send(new DatagramPacket(data, data.length, address, port));
					long next = Math.min(System.currentTimeMillis() + 1000, end);
					long now;
					while (!stopped && (now = System.currentTimeMillis()) < next) {
						socket.setSoTimeout((int) (next - now));
						DatagramPacket packet = new DatagramPacket(buf, buf.length);
						try {
							socket.receive(packet);
						} catch (SocketTimeoutException e) {
							break;
						}
						String[] parts = new String(packet.getData(), 0,
								packet.getLength(), "UTF-8").trim().split(",");
						if (parts.length == 3) {
							ModuleInfo mi = new ModuleInfo();
							mi.setModuleIP(parts[0]);
							mi.setMac(parts[1]);
							mi.setModuleID(parts[2]);
							socket.close();
							if (!stopped) {
								callback.onConnect(mi);
							}
							return;
						}
					}
				}
			} catch (IOException e) {
				if (!stopped) {
					e.printStackTrace();
				}
			}
			if (socket != null) {
				socket.close();
			}
			if (!stopped) {
				callback.onConnectTimeOut();
			}
		}
	}
}
