// Stand-in for the lighting mainframe (a device: a Wi-Fi module and an MCU driving numbered light
// nodes), for runs and tests on this machine. It speaks the app's protocol (see the README and seed.txt):
// UDP scan and SmartLink on the UDP port, 256-byte frames on TCP port 1518, answered from an
// in-memory state that starts from a seed file (see seed.txt) and returns to it on a factory reset.
//
// Usage: java stubs/mainframe/Mainframe.java <seedfile> [udpPort]
//        (udpPort also from -Dpxlight.udp.port, default 48899). Runs until killed.
// Input (stdin): a "node" line as in the seed sets that node (a node joins or changes, e.g. comes
// online) and reports it to the connected apps as a NODE_STATE frame.
// Log (stdout, one line each): "ready udp=<p> tcp=1518", "cmd 0x<cc> <NAME> [details]",
// "light <no> power=on|off mode=<m> channels=<c2> <c3> <c4> <c5>", "flash <no>", and a few others.

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class Mainframe {

	static final int TCP_PORT = 1518;
	static final Charset GBK = Charset.forName("GBK");
	static final String[] KEYS = { "module.id", "module.ip", "module.mac", "password.login",
			"password.admin", "name", "sys.netSuccess", "sys.panId", "sys.firstStart",
			"sys.startUpCount", "sys.clientCount", "version.boot", "version.wifi", "version.main",
			"smart.bodyIr", "smart.dlyTime", "smart.refLm", "smart.lightUpVoice" };

	static class Node {
		int no, type, hard, online, err;
		byte[] d = new byte[6];

		/** The node of a "node" line's fields from t[from]: no type hard online err, then six hex data bytes. */
		static Node parse(String[] t, int from) {
			Node n = new Node();
			n.no = Integer.parseInt(t[from]);
			n.type = Integer.parseInt(t[from + 1]);
			n.hard = Integer.parseInt(t[from + 2]);
			n.online = Integer.parseInt(t[from + 3]);
			n.err = Integer.parseInt(t[from + 4]);
			for (int i = 0; i < 6; i++) {
				n.d[i] = (byte) Integer.parseInt(t[from + 5 + i], 16);
			}
			return n;
		}

		Node copy() {
			Node n = new Node();
			n.no = no; n.type = type; n.hard = hard; n.online = online; n.err = err;
			n.d = d.clone();
			return n;
		}

		byte[] packet(int changed) {
			byte[] p = new byte[60];
			p[0] = (byte) no; p[1] = (byte) type; p[2] = (byte) hard; p[3] = (byte) changed;
			p[4] = (byte) online; p[5] = (byte) err;
			System.arraycopy(d, 0, p, 6, 6);
			return p;
		}
	}

	/** Per-connection state of the firmware-update exchange. */
	static class Update {
		static final int IDLE = 0, RECEIVING = 1, FAULTED = 2;
		int state = IDLE, next, count;
		long sum; // of the image's bytes received so far, padding included
	}

	// the seed
	final Map<String, String> seed = new HashMap<String, String>();
	final List<Node> seedNodes = new ArrayList<Node>();

	// the state (guarded by this)
	final TreeMap<Integer, Node> nodes = new TreeMap<Integer, Node>();
	final Map<Integer, byte[]> blocks = new HashMap<Integer, byte[]>();
	final Map<Integer, byte[]> structs = new HashMap<Integer, byte[]>();
	final List<OutputStream> clients = new ArrayList<OutputStream>();
	String wifiSsid = "", wifiPassword = "", staSsid = "";

	static synchronized void log(String s) {
		System.out.println(s);
		System.out.flush();
	}

	void loadSeed(File f) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f),
				StandardCharsets.UTF_8));
		try {
			String line;
			int n = 0;
			while ((line = r.readLine()) != null) {
				n++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				if (line.matches("node\\s.*") && line.indexOf('=') < 0) {
					String[] t = line.substring(4).trim().split("\\s+");
					if (t.length != 11) {
						throw new IOException("seed line " + n + ": a node needs 11 fields");
					}
					seedNodes.add(Node.parse(t, 0));
				} else {
					int e = line.indexOf('=');
					if (e < 0) {
						throw new IOException("seed line " + n + ": expected key = value");
					}
					seed.put(line.substring(0, e).trim(), line.substring(e + 1).trim());
				}
			}
		} finally {
			r.close();
		}
		for (String k : KEYS) {
			if (!seed.containsKey(k)) {
				throw new IOException("seed: missing " + k);
			}
		}
		if (!seed.get("module.id").contains("OneTouch")) {
			throw new IOException("seed: module.id must contain OneTouch");
		}
	}

	int seedInt(String key) {
		return Integer.parseInt(seed.get(key));
	}

	static int key(int type, int no) {
		// one password struct and one smart-parameter struct, whatever "no" the app sends
		return (type == 1 || type == 3) ? type << 8 : (type << 8) | no;
	}

	static void put(byte[] dst, int off, String s, Charset cs, int max) {
		byte[] b = s.getBytes(cs);
		System.arraycopy(b, 0, dst, off, Math.min(max, b.length));
	}

	static int sum(byte[] b, int from, int to) {
		int s = 0;
		for (int i = from; i < to; i++) {
			s += b[i] & 0xff;
		}
		return s & 0xff;
	}

	/** Block 1: a 240-byte name set: length, 1 entry, GBK name from byte 6, checksum at 239. */
	static byte[] nameSet(String name) {
		byte[] b = new byte[240];
		b[0] = 0; b[1] = (byte) 240; b[2] = 1;
		put(b, 6, name, GBK, 232);
		b[239] = (byte) sum(b, 0, 239);
		return b;
	}

	/** Goes (back) to the seed state; on a factory reset logs the lights this changes. */
	synchronized void reset(boolean logLights) {
		TreeMap<Integer, Node> old = new TreeMap<Integer, Node>(nodes);
		nodes.clear();
		for (Node s : seedNodes) {
			Node n = s.copy();
			nodes.put(n.no, n);
			Node o = old.get(n.no);
			if (logLights && n.type == 2 && (o == null || !Arrays.equals(o.d, n.d))) {
				logLight(n);
			}
		}
		blocks.clear();
		blocks.put(1, nameSet(seed.get("name")));
		structs.clear();
		byte[] p = new byte[240];
		put(p, 0, seed.get("password.login"), StandardCharsets.UTF_8, 16);
		put(p, 16, seed.get("password.admin"), StandardCharsets.UTF_8, 16);
		structs.put(key(3, 0), p);
		byte[] s = new byte[240];
		s[0] = (byte) seedInt("smart.bodyIr");
		s[1] = (byte) seedInt("smart.dlyTime");
		s[2] = (byte) seedInt("smart.refLm");
		s[3] = (byte) seedInt("smart.lightUpVoice");
		structs.put(key(1, 0), s);
		wifiSsid = wifiPassword = staSsid = "";
	}

	static void logLight(Node n) {
		log(String.format("light %d power=%s mode=%d channels=%02x %02x %02x %02x", n.no,
				(n.d[0] & 0xff) == 0xff ? "on" : "off", n.d[1] & 0xff, n.d[2] & 0xff,
				n.d[3] & 0xff, n.d[4] & 0xff, n.d[5] & 0xff));
	}

	/** An answer frame: 0xff 0x81 0, cmd, params p at 4.., data at 13.., checksum, CR LF. */
	static byte[] frame(int cmd, byte[] data, int... p) {
		byte[] f = new byte[256];
		f[0] = (byte) 0xff; f[1] = (byte) 0x81; f[3] = (byte) cmd;
		for (int i = 0; i < p.length && i < 9; i++) {
			f[4 + i] = (byte) p[i];
		}
		if (data != null) {
			System.arraycopy(data, 0, f, 13, Math.min(240, data.length));
		}
		f[253] = (byte) sum(f, 0, 253);
		f[254] = 0x0d; f[255] = 0x0a;
		return f;
	}

	byte[] sysInfo() {
		byte[] d = new byte[240];
		int pan = Integer.parseInt(seed.get("sys.panId"), 16);
		d[0] = (byte) seedInt("sys.netSuccess");
		d[1] = (byte) (pan >> 8); d[2] = (byte) pan;
		d[3] = (byte) nodes.size();
		d[4] = (byte) seedInt("sys.firstStart");
		d[5] = (byte) seedInt("sys.startUpCount");
		d[6] = (byte) seedInt("sys.clientCount");
		put(d, 7, seed.get("version.boot"), StandardCharsets.US_ASCII, 16);
		put(d, 23, seed.get("version.wifi"), StandardCharsets.US_ASCII, 16);
		put(d, 39, seed.get("version.main"), StandardCharsets.US_ASCII, 16);
		return d;
	}

	static String cstr(byte[] b, int from, int max, Charset cs) {
		int e = from;
		while (e < from + max && e < b.length && b[e] != 0) {
			e++;
		}
		return new String(b, from, e - from, cs);
	}

	/** Handles one good frame from the app; adds the answer frames to out. */
	synchronized void handle(byte[] f, Update u, List<byte[]> out) {
		int cmd = f[3] & 0xff, p4 = f[4] & 0xff, p5 = f[5] & 0xff;
		byte[] data = Arrays.copyOfRange(f, 13, 253);
		String c = String.format("cmd 0x%02x ", cmd);
		switch (cmd) {
		case 0x00:
			log(c + "EMPTY");
			out.add(frame(0x00, sysInfo()));
			for (Node n : nodes.values()) {
				if (n.err != 0) {
					log("fault node=" + n.no + " err=" + n.err);
					out.add(frame(0x70, null, 0, 1, 0, n.no, n.err));
				}
			}
			break;
		case 0x10: {
			int count = Math.min(p4, 4);
			StringBuilder nos = new StringBuilder();
			for (int i = 0; i < count; i++) {
				nos.append(i == 0 ? "" : ",").append(f[5 + i] & 0xff);
			}
			log(c + "WRITE_NODE count=" + p4 + " nodes=" + nos);
			List<Node> changed = new ArrayList<Node>();
			for (int i = 0; i < count; i++) {
				int off = 13 + 60 * i;
				int no = f[off] != 0 ? f[off] & 0xff : f[5 + i] & 0xff;
				Node n = nodes.get(no);
				if (n == null) {
					log("node " + no + " unknown, ignored");
				} else if (f[off + 6] == 0x10) {
					log("flash " + no);
				} else {
					System.arraycopy(f, off + 6, n.d, 0, 6);
					if (n.type == 2) {
						logLight(n);
					}
					changed.add(n);
				}
			}
			if (!changed.isEmpty()) {
				byte[] d = new byte[240];
				for (int i = 0; i < changed.size(); i++) {
					System.arraycopy(changed.get(i).packet(1), 0, d, 60 * i, 60);
				}
				out.add(frame(0x10, d, changed.size()));
			}
			break;
		}
		case 0x11:
			log(c + "DEL_NODE node=" + p4 + (nodes.remove(p4) == null ? " (unknown)" : ""));
			break;
		case 0x21: {
			log(c + "READ_ALL_NODES");
			List<Node> all = new ArrayList<Node>(nodes.values());
			int i = 0;
			do {
				int k = Math.min(4, all.size() - i);
				byte[] d = new byte[240];
				for (int j = 0; j < k; j++) {
					System.arraycopy(all.get(i + j).packet(0), 0, d, 60 * j, 60);
				}
				i += k;
				out.add(frame(0x21, d, k, i >= all.size() ? 1 : 0));
			} while (i < all.size());
			break;
		}
		case 0x30: {
			log(c + "READ_BLOCK block=" + p4);
			byte[] b = blocks.get(p4);
			out.add(frame(0x30, b != null ? b : new byte[240], p4));
			break;
		}
		case 0x31:
			log(c + "WRITE_BLOCK block=" + p4);
			blocks.put(p4, data);
			break;
		case 0x40: {
			log(c + "READ_STRUCT type=" + p4 + " no=" + p5);
			byte[] s = structs.get(key(p4, p5));
			out.add(frame(0x40, s != null ? s : new byte[240], p4, p5));
			break;
		}
		case 0x41:
			log(c + "WRITE_STRUCT type=" + p4 + " no=" + p5 + (p4 == 2 ? " model=" + (data[2] & 0xff) : ""));
			structs.put(key(p4, p5), data);
			break;
		case 0x42:
			log(c + "DEL_STRUCT type=" + p4 + " no=" + p5);
			structs.remove(key(p4, p5));
			break;
		case 0x50:
			log(c + "UPDATE_START");
			if ((data[0] & 0xff) == 0x10) {
				u.state = Update.IDLE;
				log("update ready");
				out.add(frame(0x50, null, 1));
			} else {
				updateFault(u, "bad start " + (data[0] & 0xff), out);
			}
			break;
		case 0x51: {
			int piece = (p4 << 8) | p5;
			log(c + "UPDATE_DATA piece=" + piece);
			if (piece == 1) {
				int count = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
				if (data[0] != 'H' || data[1] != 'B' || count == 0) {
					updateFault(u, "bad header", out);
					break;
				}
				u.state = Update.RECEIVING;
				u.count = count;
				u.next = 1;
				u.sum = 0;
			}
			if (u.state == Update.FAULTED) {
				break; // one fault answer per exchange; wait for a new start or piece 1
			}
			if (u.state != Update.RECEIVING || piece != u.next) {
				updateFault(u, "piece " + piece + " out of order", out);
				break;
			}
			for (byte b : data) {
				u.sum += b & 0xff;
			}
			if (piece == u.count) {
				u.state = Update.IDLE;
				log("update complete pieces=" + u.count + " sum=" + u.sum);
				out.add(frame(0x50, null, 2));
			} else {
				u.next++;
			}
			break;
		}
		case 0x60:
			log(c + "FACTORY_RESET");
			reset(true);
			break;
		case 0x61:
			staSsid = cstr(data, 0, 240, StandardCharsets.UTF_8);
			log(c + "CHANGE_STA ssid=" + staSsid);
			break;
		default:
			log(c + "UNKNOWN, ignored");
		}
	}

	static void updateFault(Update u, String why, List<byte[]> out) {
		u.state = Update.FAULTED;
		log("update fault " + why);
		out.add(frame(0x50, null, 3));
	}

	/** Reads one 256-byte frame, skipping bytes up to the next 0xff 0x01; false at the end. */
	static boolean readFrame(InputStream in, byte[] f) throws IOException {
		if (!fill(in, f, 0)) {
			return false;
		}
		int skipped = 0;
		while (!(f[0] == (byte) 0xff && f[1] == 0x01)) {
			int k = 1;
			while (k < 256 && !(f[k] == (byte) 0xff && (k == 255 || f[k + 1] == 0x01))) {
				k++;
			}
			System.arraycopy(f, k, f, 0, 256 - k);
			skipped += k;
			if (!fill(in, f, 256 - k)) {
				return false;
			}
		}
		if (skipped > 0) {
			log("bad frame: skipped " + skipped + " bytes");
		}
		return true;
	}

	static boolean fill(InputStream in, byte[] f, int off) throws IOException {
		while (off < 256) {
			int n = in.read(f, off, 256 - off);
			if (n < 0) {
				return false;
			}
			off += n;
		}
		return true;
	}

	void serve(Socket s) {
		String who = s.getInetAddress().getHostAddress() + ":" + s.getPort();
		log("connect " + who);
		OutputStream out = null;
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			out = s.getOutputStream();
			byte[] f = new byte[256];
			Update u = new Update();
			List<byte[]> answers = new ArrayList<byte[]>();
			synchronized (clients) {
				clients.add(out);
			}
			while (readFrame(in, f)) {
				if (f[254] != 0x0d || f[255] != 0x0a) {
					log("bad frame: no CR LF, cmd " + (f[3] & 0xff) + " dropped");
				} else if ((f[253] & 0xff) != sum(f, 0, 253)) {
					log("bad frame: checksum, cmd " + (f[3] & 0xff) + " dropped");
				} else {
					answers.clear();
					handle(f, u, answers);
					synchronized (out) {
						for (byte[] a : answers) {
							out.write(a);
						}
						out.flush();
					}
				}
			}
		} catch (IOException e) {
			// the app went away
		} finally {
			synchronized (clients) {
				clients.remove(out);
			}
			try {
				s.close();
			} catch (IOException e) {
				// closing anyway
			}
			log("disconnect " + who);
		}
	}

	/** A "node" line on the input: the node is set and reported to the connected apps. */
	void input(String line) {
		String[] t = line.trim().split("\\s+");
		if (!t[0].equals("node") || t.length != 12) {
			log("input ignored: " + line);
			return;
		}
		byte[] d = new byte[240];
		synchronized (this) {
			Node n = Node.parse(t, 1);
			nodes.put(n.no, n);
			System.arraycopy(n.packet(1), 0, d, 0, 60);
			log("node " + n.no + " reported online=" + n.online);
		}
		byte[] f = frame(0x10, d, 1);
		synchronized (clients) {
			for (OutputStream out : clients) {
				try {
					synchronized (out) {
						out.write(f);
						out.flush();
					}
				} catch (IOException e) {
					// that app went away
				}
			}
		}
	}

	void udp(DatagramSocket ds) {
		byte[] buf = new byte[2048];
		while (true) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				ds.receive(p);
				String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
				String from = p.getAddress().getHostAddress() + ":" + p.getPort();
				if (text.trim().equals("HF-A11ASSISTHREAD")) {
					log("udp scan from " + from);
				} else if (text.startsWith("smartlink:")) {
					String rest = text.substring("smartlink:".length());
					int nl = rest.indexOf('\n');
					synchronized (this) {
						wifiSsid = nl < 0 ? rest : rest.substring(0, nl);
						wifiPassword = nl < 0 ? "" : rest.substring(nl + 1);
						log("udp smartlink from " + from + " ssid=" + wifiSsid
								+ " password=" + wifiPassword);
					}
				} else {
					log("udp ignored from " + from + ": " + text.trim());
					continue;
				}
				byte[] r = (seed.get("module.ip") + "," + seed.get("module.mac") + ","
						+ seed.get("module.id")).getBytes(StandardCharsets.US_ASCII);
				ds.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
			} catch (IOException e) {
				log("udp error: " + e.getMessage());
			}
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1 || args.length > 2) {
			System.err.println("usage: java Mainframe.java <seedfile> [udpPort]");
			System.exit(2);
		}
		int udpPort = Integer.getInteger("pxlight.udp.port", 48899);
		if (args.length > 1) {
			udpPort = Integer.parseInt(args[1]);
		}
		final Mainframe m = new Mainframe();
		m.loadSeed(new File(args[0]));
		m.reset(false);
		InetAddress addr = InetAddress.getByName(m.seed.get("module.ip"));
		final DatagramSocket ds = new DatagramSocket(new InetSocketAddress(addr, udpPort));
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(addr, TCP_PORT));
		Thread udpThread = new Thread(new Runnable() {
			@Override
			public void run() {
				m.udp(ds);
			}
		}, "udp");
		udpThread.setDaemon(true);
		udpThread.start();
		Thread inputThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
					String line;
					while ((line = r.readLine()) != null) {
						m.input(line);
					}
				} catch (IOException e) {
					// no more input
				}
			}
		}, "input");
		inputThread.setDaemon(true);
		inputThread.start();
		log("ready udp=" + udpPort + " tcp=" + TCP_PORT);
		while (true) {
			final Socket s = ss.accept();
			Thread clientThread = new Thread(new Runnable() {
				@Override
				public void run() {
					m.serve(s);
				}
			}, "client");
			clientThread.setDaemon(true);
			clientThread.start();
		}
	}
}
