/*
 * Background service that keeps one TCP connection to the device and bridges it to the app through
 * broadcasts. SOCKECT_CONNECT replaces any old socket with a ServiceThread that connects to ip on
 * port and passes each valid fixed-length frame to Utils.receive. SOCKECT_SEND queues a write on a
 * thread pool, and SOCKECT_CLOSE tears everything down. The streams, socket and isOpen are shared
 * by the receiver's thread, the reader thread and the pool.
 */
package com.dc.pxlight.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.dc.pxlight.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketService extends Service {
	String TAG = "SocketService";
	boolean D = true;
	/**
	 * Static so WifiSetFragment can set the module's address; the reader thread reads it when it
	 * builds its socket address, so a change applies from the next connect.
	 */
	public static String ip = "192.168.15.18";
	public static final String apIP = "192.168.15.18";
	public static final String SOCKECT_CONNECT = "com.dc.connect";
	public static final String SOCKECT_SEND = "com.dc.send";
	public static final String SOCKECT_RECEIVE_DATA = "com.dc.receive_data";
	public static final String SOCKECT_RECONNECT = "com.dc.reconnect";
	public static final String SOCKECT_CONNECT_ERROR = "com.dc.connect_error";
	public static final String SOCKECT_CLOSE = "com.dc.close";
	public static final String SOCKECT_CONNECT_SUCC = "com.dc.connect_succ";
	public static final String SOCKECT_WRITE_ERROR = "com.dc.write_error";
	public static final String SOCKECT_WRITE_SUC = "com.dc.write_succ";
	public static final String SOCKECT_RECEIVE_OK = "com.dc.receive_ok";
	private ServiceThread serviceThread;
	private ExecutorService executorService;
	DataInputStream dis = null;
	DataOutputStream dos = null;
	Socket socket = null;
	/**
	 * Cleared by close() and by a failed connection; the reader loop stops once it is false.
	 */
	private boolean isOpen = true;
	private int port = 1518;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(SOCKECT_CONNECT)) {
				if (D)
					Log.e(TAG, "CONNECT");
				connect();
			} else if (intent.getAction().equals(SOCKECT_SEND)) {
				byte[] cmd = intent.getByteArrayExtra("data");
				send(cmd);
			} else if (intent.getAction().equals(SOCKECT_CLOSE)) {
				close();
			}

		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter();
		filter.addAction(SOCKECT_CONNECT);
		filter.addAction(SOCKECT_SEND);
		filter.addAction(SOCKECT_CLOSE);
		Utils.registerReceiver(this, receiver, filter);
		executorService = Executors.newFixedThreadPool(5);
		System.out.println("start service");
	}

	private void send(final byte[] cmd) {
		// Before a connection has produced its output stream, the command is dropped without any
		// broadcast.
		if (dos != null) {
			executorService.execute(new Runnable() {
				@Override
				public void run() {
					try {
						if (D)
							System.out.println("write:" + Utils.byte2HexStr(cmd));
						dos.write(cmd);
						dos.flush();
						Intent intent = new Intent(SOCKECT_WRITE_SUC);
						sendBroadcast(intent);
					} catch (IOException e) {
						e.printStackTrace();
						Intent intent = new Intent(SOCKECT_WRITE_ERROR);
						sendBroadcast(intent);
					}
				}

			});
		}
	}

	private void close() {
		isOpen = false;
		try {
			if (dis != null)
				dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (dos != null)
				dos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Nulling the fields makes send() ignore commands until the next connection sets dos
		// again.
		dis = null;
		dos = null;
		socket = null;
		try {
			if (serviceThread != null && serviceThread.isAlive()) {
				// Closing the socket above is what unblocks the reader's pending read; the
				// interrupt lets its catch block tell this shutdown apart from a real failure.
				serviceThread.interrupt();
				serviceThread = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void connect() {
		// Closing first keeps a single reader thread; isOpen is set back to true afterwards
		// because close() cleared it.
		close();
		isOpen = true;

		try {
			serviceThread = new ServiceThread();
			serviceThread.start();

			// This static sleep pauses the calling thread for one millisecond, not the new reader.
			ServiceThread.sleep(1);
		} catch (InterruptedException e) {
			isOpen = false;
			e.printStackTrace();
		}
	}

	public boolean isOpen() {
		return isOpen;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		close();
		executorService.shutdown();
		System.out.println("onDestroy()");
	}

	private class ServiceThread extends Thread {
		@Override
		public void run() {
			try {
				socket = new Socket();
				SocketAddress socAddress = new InetSocketAddress(ip, port);
				socket.connect(socAddress, 2500);
				socket.setKeepAlive(true);
				dis = new DataInputStream(socket.getInputStream());
				dos = new DataOutputStream(socket.getOutputStream());
				Intent i = new Intent(SOCKECT_CONNECT_SUCC);
				sendBroadcast(i);

				while (!isInterrupted() && isOpen) {
					// Frame layout: header 0xff 0x81, then the payload, a checksum byte third from
					// the end, and CR LF as the last two bytes. With FRAME_LENGTH N, readFully
					// fills indices 2 to N-1 once the header is found.
					byte[] buffer = new byte[Utils.FRAME_LENGTH];
					if (!isInterrupted()) {
						byte b = dis.readByte();
						if (b == (byte) 0xff) {
							// A second byte other than 0x81 is consumed, and the search for 0xff
							// resumes with the byte after it.
							b = dis.readByte();
							if (b == (byte) 0x81) {
								if (isOpen) {
									dis.readFully(buffer, 2, buffer.length - 2);
									buffer[0] = (byte) 0xff;
									buffer[1] = (byte) 0x81;
									// A frame without the CR LF trailer is dropped silently, and
									// the loop goes back to hunting for a header.
									if (buffer[buffer.length - 2] == 0x0d
											&& buffer[buffer.length - 1] == 0x0a) {
										int checkSum = Utils.checkSum(buffer);
										if (D)
											System.out.println("checkSum:"
													+ checkSum + " byte="
													+ buffer[buffer.length - 3]);
										// Only the low eight bits of Utils.checkSum are compared,
										// so a sum of 0x1A3 must match a stored byte of 0xA3. On a
										// mismatch the frame is only logged and skipped.
										if ((byte)(checkSum &0xff) != buffer[buffer.length - 3]) {
											if (D)
												Log.e("main", "校验不一致");
											buffer = Utils.parseBytes(buffer);
											if (D) {
												String str = Utils
														.byte2HexStr(buffer);
												System.out.println("receive:"
														+ str);
											}
											continue;
										}

										buffer = Utils.parseBytes(buffer);
										if (D) {
											String str = Utils
													.byte2HexStr(buffer);
											System.out.println("receive:" + str);
											Log.e("length",
													str.replace(" ", "")
															.length() / 2 + "");
										}
										// SOCKECT_RECEIVE_DATA carries no payload; the parsed
										// frame goes to Utils.receive directly.
										Intent intent = new Intent(
												SOCKECT_RECEIVE_DATA);
										sendBroadcast(intent);
										Utils.receive(buffer, SocketService.this);
									}
								}
							}
						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// a thread that close() ended leaves isOpen to the connection that follows
				if (isInterrupted()) {
					return;
				}
				// Only a connection still meant to be open reports SOCKECT_CONNECT_ERROR.
				if (isOpen) {
					Intent i = new Intent(SOCKECT_CONNECT_ERROR);
					sendBroadcast(i);
				}
				isOpen = false;
			}
		}
	}
}
