/*
 * Every builder here returns one 256-byte frame made by frame(), and send hands that frame to
 * SocketService as a broadcast. Replies come back through receive, which dispatches on the command
 * byte, stores what it decodes in LightAppliction's static fields, and announces it with
 * broadcasts. The create and parse pairs convert the app's lists to and from the data sets in the
 * mainframe's blocks. dealWithLeft rebuilds the left menu once the lights and collections are
 * loaded. In the read-all-nodes phase, readAllNode clears ISREADNODECOMPL, the caller sets
 * ISREADALLNODE, and receive sets ISREADNODECOMPL after the last node frame.
 */
package com.dc.pxlight.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.dc.pxlight.bean.CollectionDto;
import com.dc.pxlight.bean.FaultBean;
import com.dc.pxlight.bean.LeftMenuBean;
import com.dc.pxlight.bean.Light;
import com.dc.pxlight.bean.Node;
import com.dc.pxlight.bean.NodeCollection;
import com.dc.pxlight.bean.NodeDto;
import com.dc.pxlight.bean.PasswordBean;
import com.dc.pxlight.bean.Scene;
import com.dc.pxlight.bean.SmartParamBean;
import com.dc.pxlight.bean.SysInfo;
import com.dc.pxlight.fragment.UpdateMCUFragment;
import com.dc.pxlight.service.SocketService;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * The mainframe's protocol. A frame is 256 bytes both ways: 0xff, 0x01 (to the mainframe) or
 * 0x81 (from it), 0, the command code, 9 parameter bytes, a 240-byte data area, the checksum of
 * bytes 0..252, 0x0d 0x0a. A data set (name, light names, collections, left menu, scenes) has a
 * 6-byte header (length, entry count), its entries and a last checksum byte, and spans
 * consecutive 240-byte blocks.
 */
public class Utils {
	/**
	 * Written to byte 3 of a frame; receive reads a reply's command from the same byte.
	 */
	public static final int CMD_EMPTY = 0x00;
	public static final int CMD_WRITE_NODE = 0x10;
	public static final int CMD_DEL_NODE = 0x11;
	public static final int CMD_READ_ALL_NODE = 0x21;
	public static final int CMD_READ_BLOCK = 0x30;
	public static final int CMD_WRITE_BLOCK = 0x31;
	public static final int CMD_READ_STRUCT = 0x40;
	public static final int CMD_WRITE_STRUCT = 0x41;
	public static final int CMD_DEL_STRUCT = 0x42;
	public static final int CMD_UPDATE = 0x50;
	public static final int CMD_UPDATE_DATA = 0x51;
	public static final int CMD_FACTORY_RESET = 0x60;
	public static final int CMD_CHANGE_STA = 0x61;
	public static final int CMD_FAULT = 0x70;

	public static final int FRAME_LENGTH = 256;
	/**
	 * Header 4 bytes plus 9 parameter bytes, so the data area starts at byte 13.
	 */
	public static final int DATA = 13; // 数据区起始
	/**
	 * Four 60-byte node packets fill exactly the 240-byte data area.
	 */
	public static final int NODE_LENGTH = 60;
	/**
	 * Names are stored as 12 GBK bytes, zero padded, with no terminator when the name is full.
	 */
	public static final int NAME_LENGTH = 12;

	// 正在读取全部节点
	public static boolean ISREADALLNODE;
	// 全部节点已读完，之后的节点数据作为更新通知
	public static boolean ISREADNODECOMPL;

	/**
	 * 生成一帧指令
	 */
	private static byte[] frame(int cmd, int[] params, byte[] data) {
		byte[] f = new byte[FRAME_LENGTH];
		f[0] = (byte) 0xff;
		f[1] = 0x01;
		f[3] = (byte) cmd;
		if (params != null) {
			// At most 9 params fit before the data area, and each keeps only its low 8 bits, so
			// updateDataToMCU's index 300 goes out as 0x01 and 0x2C.
			for (int i = 0; i < params.length; i++) {
				f[4 + i] = (byte) params[i];
			}
		}
		if (data != null) {
			// Data past 240 bytes is dropped, and shorter data leaves the rest of the area zero.
			System.arraycopy(data, 0, f, DATA, Math.min(data.length, 240));
		}
		// Only the low byte of the sum is stored; for emptyData, 0xff + 0x01 = 256 gives 0x00.
		f[253] = (byte) checkSum(f);
		f[254] = 0x0d;
		f[255] = 0x0a;
		return f;
	}

	/**
	 * Sums bytes 0 to 252 without truncation, so a check against the stored byte must compare sum
	 * & 0xff with frame[253] & 0xff. The frame must hold at least 253 bytes.
	 */
	public static int checkSum(byte[] frame) {
		int sum = 0;
		for (int i = 0; i < 253; i++) {
			sum += frame[i] & 0xff;
		}
		return sum;
	}

	/**
	 * 数据集的校验：除最后一个字节外所有字节之和
	 */
	public static byte checkSumAll(byte[] data) {
		// The last byte is left out because it holds the checksum; an empty array gives 0.
		int sum = 0;
		for (int i = 0; i < data.length - 1; i++) {
			sum += data[i] & 0xff;
		}
		return (byte) sum;
	}

	/**
	 * 去掉校验和帧尾
	 */
	public static byte[] parseBytes(byte[] frame) {
		// Keeps the header at the same offsets, so receive can read the command at byte 3 and the
		// data at DATA; the input needs at least 253 bytes.
		byte[] b = new byte[253];
		System.arraycopy(frame, 0, b, 0, b.length);
		return b;
	}

	/**
	 * For example, {0x0a, (byte) 0xff} gives "0A FF"; null gives an empty result.
	 */
	public static String byte2HexStr(byte[] b) {
		if (b == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			String s = Integer.toHexString(b[i] & 0xff);
			sb.append(s.length() == 1 ? "0" + s : s).append(" ");
		}
		return sb.toString().toUpperCase().trim();
	}

	public static void send(byte[] cmd, Context context) {
		// Does not touch the socket: the frame travels as the "data" extra of a SOCKECT_SEND
		// broadcast, so returning says nothing about whether it was sent.
		Intent i = new Intent(SocketService.SOCKECT_SEND);
		i.putExtra("data", cmd);
		context.sendBroadcast(i);
	}

	/**
	 * Registers a receiver of the app's own broadcasts. From Android 13 it is not exported, so
	 * other apps can't send to it.
	 */
	public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	public static boolean checkNetworkConnection(Context context) {
		// Reports only whether some network is connected, not whether the mainframe can be
		// reached; a missing ConnectivityManager counts as not connected.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static byte[] emptyData() {
		// The reply carries the system information that receive stores as LightAppliction.sysInfo.
		return frame(CMD_EMPTY, null, null);
	}

	public static byte[] readAllNode() {
		// Cleared so node frames during the read are not broadcast as updates; the caller must set
		// ISREADALLNODE, or receive never marks the read complete.
		ISREADNODECOMPL = false;
		return frame(CMD_READ_ALL_NODE, null, null);
	}

	/**
	 * 写节点，最多四个60字节的节点包
	 */
	public static byte[] writeNode(int no1, int no2, int no3, int no4,
			byte[] d1, byte[] d2, byte[] d3, byte[] d4) {
		// Non-null packets are packed from offset 0 and counted in param 0, while the four node
		// numbers keep their argument positions. For example, with d1 null and d2 set, d2 lands at
		// offset 0 with count 1, but no2 stays in the third param byte. Longer packets are cut to
		// 60 bytes.
		byte[][] ds = new byte[][] { d1, d2, d3, d4 };
		byte[] data = new byte[240];
		int count = 0;
		for (int i = 0; i < ds.length; i++) {
			if (ds[i] != null) {
				System.arraycopy(ds[i], 0, data, NODE_LENGTH * count,
						Math.min(ds[i].length, NODE_LENGTH));
				count++;
			}
		}
		return frame(CMD_WRITE_NODE, new int[] { count, no1, no2, no3, no4 },
				data);
	}

	public static byte[] delNode(int no) {
		return frame(CMD_DEL_NODE, new int[] { no }, null);
	}

	/**
	 * Block numbers are split by range as receiveBlock decodes them.
	 */
	public static byte[] readFromMCU(int block) {
		return frame(CMD_READ_BLOCK, new int[] { block }, null);
	}

	public static byte[] writeToMCU(int block, byte[] data) {
		return frame(CMD_WRITE_BLOCK, new int[] { block }, data);
	}

	public static byte[] writeLightsToMCU(int block, byte[] data) {
		return writeToMCU(block, data);
	}

	/**
	 * Types follow receiveStruct: 1 is the smart parameters, 2 a collection, 3 the passwords;
	 * receiveStruct uses no to find the collection.
	 */
	public static byte[] readStruct(int type, int no) {
		return frame(CMD_READ_STRUCT, new int[] { type, no }, null);
	}

	/**
	 * 智能参数
	 */
	public static byte[] writeStruct(int type, int no, SmartParamBean bean) {
		// Each value is cut to its low 8 bits, in the order that receiveStruct type 1 reads them
		// back.
		byte[] data = new byte[] { (byte) bean.getBodyIrValue(),
				(byte) bean.getDlyTime(), (byte) bean.getRefLmValue(),
				(byte) bean.getLightUpVoiceValue() };
		return frame(CMD_WRITE_STRUCT, new int[] { type, no }, data);
	}

	/**
	 * 登录密码和管理密码
	 */
	public static byte[] writeStruct(int type, int no, PasswordBean bean) {
		// Two 16-byte UTF-8 fields, login password then change password, zero padded; a password
		// of 16 bytes or more fills its field with no terminator, and longer ones are cut.
		byte[] data = new byte[32];
		putString(data, 0, bean.getPosWrd_Loggin(), 16, "UTF-8");
		putString(data, 16, bean.getPosWrd_Chg(), 16, "UTF-8");
		return frame(CMD_WRITE_STRUCT, new int[] { type, no }, data);
	}

	public static byte[] createColStruct(NodeCollection c, int nodeType,
			int smaModel) {
		// Node type and model sit at data bytes 1 and 2, where receiveStruct type 2 reads them.
		return new byte[] { (byte) c.getCollectionNo(), (byte) nodeType,
				(byte) smaModel };
	}

	public static byte[] writeColStruct(byte[] data, int no) {
		return frame(CMD_WRITE_STRUCT, new int[] { 2, no }, data);
	}

	public static byte[] delColStruct(int no) {
		return frame(CMD_DEL_STRUCT, new int[] { 2, no }, null);
	}

	public static byte[] updateMCU(byte[] data) {
		return frame(CMD_UPDATE, null, data);
	}

	public static byte[] updateDataToMCU(byte[] data, int index) {
		// The index goes out high byte first, for example 513 as 2 and 1; indexes past 65535 wrap.
		return frame(CMD_UPDATE_DATA, new int[] { index >> 8, index }, data);
	}

	public static byte[] factoryReset() {
		return frame(CMD_FACTORY_RESET, null, null);
	}

	public static byte[] changeSTA(String ssid) {
		// At most 32 bytes of SSID; byte 32 is always 0.
		byte[] data = new byte[33];
		putString(data, 0, ssid, 32, "UTF-8");
		return frame(CMD_CHANGE_STA, null, data);
	}

	private static void putString(byte[] dest, int offset, String s, int max,
			String charset) {
		if (s == null) {
			return;
		}
		try {
			byte[] b = s.getBytes(charset);
			// Copies at most max bytes and leaves the rest of dest as it was.
			System.arraycopy(b, 0, dest, offset, Math.min(b.length, max));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private static String getString(byte[] src, int offset, int max,
			String charset) {
		int end = offset;
		// Stops at the first zero byte or after max bytes; src must hold offset + max bytes unless
		// a zero comes first.
		while (end < offset + max && src[end] != 0) {
			end++;
		}
		try {
			return new String(src, offset, end - offset, charset);
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * 数据集：6字节头（长度、条目数）、条目、校验
	 */
	private static byte[] createSet(int count, byte[] entries, int minLength) {
		// Header, entries and one checksum byte, raised to minLength; createName's 13 entry bytes
		// give 20, which is raised to 240, with zeros between the name and the checksum.
		int length = Math.max(6 + entries.length + 1, minLength);
		byte[] set = new byte[length];
		// Length is big-endian in bytes 0 and 1, and the count keeps only its low byte; bytes 3 to
		// 5 stay 0.
		set[0] = (byte) (length >> 8);
		set[1] = (byte) length;
		set[2] = (byte) count;
		System.arraycopy(entries, 0, set, 6, entries.length);
		set[length - 1] = checkSumAll(set);
		return set;
	}

	public static byte[] createName(String name) {
		byte[] entries = new byte[NAME_LENGTH + 1];
		putString(entries, 0, name, NAME_LENGTH, "GBK");
		return createSet(1, entries, 240);
	}

	public static byte[] createLightsToMCU(ArrayList<Light> lights) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < lights.size(); i++) {
			// 13 bytes per light: the low byte of the number, then a 12-byte name; 3 lights make a
			// 46-byte set.
			out.write(lights.get(i).getNo());
			writeName(out, lights.get(i).getName());
		}
		return createSet(lights.size(), out.toByteArray(), 0);
	}

	public static ArrayList<Light> parseLight(byte[] set) {
		ArrayList<Light> lights = new ArrayList<Light>();
		int p = 6;
		// Trusts the count in byte 2 and does not check the checksum; each entry advances p by 13.
		for (int i = 0; i < (set[2] & 0xff); i++) {
			Light light = new Light();
			light.setNo(set[p] & 0xff);
			light.setName(getString(set, p + 1, NAME_LENGTH, "GBK"));
			lights.add(light);
			p += 1 + NAME_LENGTH;
		}
		return lights;
	}

	public static byte[] createLeft(ArrayList<LeftMenuBean> beans) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < beans.size(); i++) {
			LeftMenuBean bean = beans.get(i);
			int color = bean.getColor();
			// 6 bytes per row: flag, number, and the colour as ARGB with the high byte first, so
			// Color.WHITE goes out as ff ff ff ff; the name and online state are not stored.
			out.write(bean.getIsCollection());
			out.write(bean.getNo());
			out.write(color >>> 24);
			out.write(color >> 16);
			out.write(color >> 8);
			out.write(color);
		}
		return createSet(beans.size(), out.toByteArray(), 0);
	}

	public static ArrayList<LeftMenuBean> parseLeft(byte[] set) {
		ArrayList<LeftMenuBean> beans = new ArrayList<LeftMenuBean>();
		int p = 6;
		for (int i = 0; i < (set[2] & 0xff); i++) {
			LeftMenuBean bean = new LeftMenuBean();
			bean.setIsCollection(set[p] & 0xff);
			bean.setNo(set[p + 1] & 0xff);
			// Reassembles the four colour bytes in the order createLeft wrote them.
			bean.setColor(((set[p + 2] & 0xff) << 24)
					| ((set[p + 3] & 0xff) << 16) | ((set[p + 4] & 0xff) << 8)
					| (set[p + 5] & 0xff));
			beans.add(bean);
			p += 6;
		}
		return beans;
	}

	public static byte[] createCollection(ArrayList<NodeCollection> collections) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < collections.size(); i++) {
			NodeCollection c = collections.get(i);
			byte[] nodeNo = c.getNodeNo() == null ? new byte[0] : c.getNodeNo();
			out.write(c.getCollectionNo());
			writeName(out, c.getCollectionName());
			// Each entry is 14 bytes plus one per node number; the count keeps only its low byte,
			// and a null node array goes out as 0.
			out.write(nodeNo.length);
			out.write(nodeNo, 0, nodeNo.length);
		}
		return createSet(collections.size(), out.toByteArray(), 0);
	}

	public static ArrayList<NodeCollection> parseCollection(byte[] set) {
		ArrayList<NodeCollection> collections = new ArrayList<NodeCollection>();
		int p = 6;
		for (int i = 0; i < (set[2] & 0xff); i++) {
			NodeCollection c = new NodeCollection();
			c.setCollectionNo(set[p] & 0xff);
			c.setCollectionName(getString(set, p + 1, NAME_LENGTH, "GBK"));
			p += 1 + NAME_LENGTH;
			// The count byte decides how many node numbers follow and where the next entry starts;
			// with count 0, setNodeNo is not called.
			int count = set[p++] & 0xff;
			c.setNodeCount(count);
			if (count > 0) {
				byte[] nodeNo = new byte[count];
				System.arraycopy(set, p, nodeNo, 0, count);
				c.setNodeNo(nodeNo);
			}
			p += count;
			collections.add(c);
		}
		return collections;
	}

	public static byte[] createScene(ArrayList<Scene> scenes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < scenes.size(); i++) {
			Scene scene = scenes.get(i);
			// Per scene: a 12-byte name, the node list, the collection count, then each
			// collection's number and node list. A scene with 2 nodes and one collection of 1 node
			// takes 12 + 15 + 1 + 1 + 8 = 37 bytes.
			writeName(out, scene.getSceneName());
			writeNodeDtos(out, scene.getNodeDtos());
			CollectionDto[] cs = scene.getCollectionDtos();
			out.write(cs == null ? 0 : cs.length);
			for (int j = 0; cs != null && j < cs.length; j++) {
				out.write(cs[j].getCollectionNo());
				writeNodeDtos(out, cs[j].getNodeDtos());
			}
		}
		return createSet(scenes.size(), out.toByteArray(), 0);
	}

	public static ArrayList<Scene> parseScene(byte[] set) {
		ArrayList<Scene> scenes = new ArrayList<Scene>();
		// A one-element array, so that readNodeDtos can move the shared read position.
		int[] p = new int[] { 6 };
		for (int i = 0; i < (set[2] & 0xff); i++) {
			Scene scene = new Scene();
			scene.setSceneName(getString(set, p[0], NAME_LENGTH, "GBK"));
			p[0] += NAME_LENGTH;
			scene.setNodeDtos(readNodeDtos(set, p));
			scene.setNodeCount(scene.getNodeDtos().length);
			CollectionDto[] cs = new CollectionDto[set[p[0]++] & 0xff];
			for (int j = 0; j < cs.length; j++) {
				cs[j] = new CollectionDto();
				cs[j].setCollectionNo(set[p[0]++] & 0xff);
				cs[j].setNodeDtos(readNodeDtos(set, p));
				cs[j].setNodeCount(cs[j].getNodeDtos().length);
			}
			scene.setCollectionDtos(cs);
			scene.setCollectionCount(cs.length);
			scenes.add(scene);
		}
		return scenes;
	}

	private static void writeName(ByteArrayOutputStream out, String name) {
		// Always 12 bytes, zero padded; unlike createName, no extra zero byte follows.
		byte[] b = new byte[NAME_LENGTH];
		putString(b, 0, name, NAME_LENGTH, "GBK");
		out.write(b, 0, b.length);
	}

	private static void writeNodeDtos(ByteArrayOutputStream out, NodeDto[] dtos) {
		out.write(dtos == null ? 0 : dtos.length);
		for (int i = 0; dtos != null && i < dtos.length; i++) {
			// 7 bytes per entry: the node number, then the first 6 data bytes, zero padded;
			// getData must not return null.
			byte[] d = new byte[6];
			System.arraycopy(dtos[i].getData(), 0, d, 0,
					Math.min(6, dtos[i].getData().length));
			out.write(dtos[i].getNodeNo());
			out.write(d, 0, d.length);
		}
	}

	private static NodeDto[] readNodeDtos(byte[] set, int[] p) {
		// Reads the count byte, then 7 bytes per entry, leaving p just past the list.
		NodeDto[] dtos = new NodeDto[set[p[0]++] & 0xff];
		for (int i = 0; i < dtos.length; i++) {
			dtos[i] = new NodeDto();
			dtos[i].setNodeNo(set[p[0]] & 0xff);
			byte[] d = new byte[6];
			System.arraycopy(set, p[0] + 1, d, 0, d.length);
			dtos[i].setData(d);
			p[0] += 7;
		}
		return dtos;
	}

	/**
	 * 按灯和集合整理左侧菜单：去掉已不存在的，更新名称和在线状态，补上缺少的
	 */
	public static void dealWithLeft() {
		// Needs lights and collections loaded first, or every saved row is dropped. Saved rows
		// whose light or collection still exists keep their order and colour and take the current
		// name, and later duplicates are dropped. Missing lights, then missing collections, are
		// appended in white, and light rows take their node's online state. For example, saved
		// rows light 3, collection 1, light 3, with lights 3 and 5 and collection 1, give light 3,
		// collection 1, light 5.
		ArrayList<LeftMenuBean> beans = new ArrayList<LeftMenuBean>();
		for (int i = 0; i < LightAppliction.leftMenuBeans.size(); i++) {
			LeftMenuBean bean = LightAppliction.leftMenuBeans.get(i);
			String name = bean.getIsCollection() == 1 ? collectionName(bean
					.getNo()) : lightName(bean.getNo());
			if (name != null && findLeft(beans, bean) == null) {
				bean.setName(name);
				beans.add(bean);
			}
		}
		for (int i = 0; i < LightAppliction.lights.size(); i++) {
			Light light = LightAppliction.lights.get(i);
			addLeft(beans, 0, light.getNo(), light.getName());
		}
		for (int i = 0; i < LightAppliction.collections.size(); i++) {
			NodeCollection c = LightAppliction.collections.get(i);
			addLeft(beans, 1, c.getCollectionNo(), c.getCollectionName());
		}
		for (int i = 0; i < beans.size(); i++) {
			Node node = PXUtils.getNode(beans.get(i).getNo());
			if (beans.get(i).getIsCollection() == 0 && node != null) {
				beans.get(i).setIsOnline(node.getIsNodeOnline());
			}
		}
		// Clears and refills the same list object, so code holding LightAppliction.leftMenuBeans
		// sees the new rows.
		LightAppliction.leftMenuBeans.clear();
		LightAppliction.leftMenuBeans.addAll(beans);
	}

	private static void addLeft(ArrayList<LeftMenuBean> beans,
			int isCollection, int no, String name) {
		LeftMenuBean bean = new LeftMenuBean();
		bean.setIsCollection(isCollection);
		bean.setNo(no);
		// An existing row with the same flag and number wins; new rows start white, with isOnline
		// 0.
		if (findLeft(beans, bean) == null) {
			bean.setName(name);
			bean.setColor(Color.WHITE);
			beans.add(bean);
		}
	}

	private static LeftMenuBean findLeft(ArrayList<LeftMenuBean> beans,
			LeftMenuBean bean) {
		for (int i = 0; i < beans.size(); i++) {
			if (beans.get(i).getIsCollection() == bean.getIsCollection()
					&& beans.get(i).getNo() == bean.getNo()) {
				return beans.get(i);
			}
		}
		return null;
	}

	private static String lightName(int no) {
		for (int i = 0; i < LightAppliction.lights.size(); i++) {
			if (LightAppliction.lights.get(i).getNo() == no) {
				return LightAppliction.lights.get(i).getName();
			}
		}
		return null;
	}

	private static String collectionName(int no) {
		NodeCollection c = PXUtils.getNodeCollection(no);
		return c == null ? null : c.getCollectionName();
	}

	private static Node parseNode(byte[] b, int offset) {
		// Reads 12 bytes: number, type, hard mode, status-change flag, online flag, error number,
		// then 6 data bytes; the rest of the 60-byte packet is ignored.
		Node node = new Node();
		node.setNodeNo(b[offset] & 0xff);
		node.setNodeType(b[offset + 1] & 0xff);
		node.setHardMode(b[offset + 2] & 0xff);
		node.setIsNodeStuChg(b[offset + 3] & 0xff);
		node.setIsNodeOnline(b[offset + 4] & 0xff);
		node.setErrNo(b[offset + 5] & 0xff);
		byte[] d = new byte[6];
		System.arraycopy(b, offset + 6, d, 0, d.length);
		node.setNodeData(d);
		return node;
	}

	/**
	 * 处理收到的一帧（parseBytes之后）
	 */
	public static void receive(byte[] b, Context context) {
		int cmd = b[3] & 0xff;
		switch (cmd) {
		case CMD_READ_ALL_NODE:
		case CMD_WRITE_NODE:
			// Param byte 4 holds how many 60-byte node packets follow, at most 4.
			for (int i = 0; i < (b[4] & 0xff) && i < 4; i++) {
				Node node = parseNode(b, DATA + NODE_LENGTH * i);
				PXUtils.addNodeToApp(node);
				// Before the read-all phase completes, nodes are only stored; after it, each node
				// is also broadcast as an update.
				if (ISREADNODECOMPL) {
					Intent intent = new Intent("com.dc.data.nodeupdate");
					intent.putExtra("node", node);
					context.sendBroadcast(intent);
				}
			}
			// Param byte 5 equal to 1 marks the last read-all frame; the flags let this run only
			// once per readAllNode.
			if (cmd == CMD_READ_ALL_NODE && b[5] == 1 && ISREADALLNODE
					&& !ISREADNODECOMPL) {
				ISREADNODECOMPL = true;
				if (LightAppliction.nodes.size() > 0) {
					sendReceiveOk(context, 1001);
				} else {
					// 没有节点：由LoadingActivity的超时继续
					ISREADALLNODE = false;
				}
			}
			break;
		case CMD_READ_BLOCK:
			receiveBlock(b, context);
			break;
		case CMD_READ_STRUCT:
			receiveStruct(b, context);
			break;
		case CMD_EMPTY:
			SysInfo info = new SysInfo();
			info.setIsNetSuccess(b[DATA] & 0xff);
			// The PAN ID is two bytes, high byte first; the three version strings are 16 UTF-8
			// bytes each, at data offsets 7, 23 and 39.
			info.setPanid(((b[DATA + 1] & 0xff) << 8) | (b[DATA + 2] & 0xff));
			info.setNodeCount(b[DATA + 3] & 0xff);
			info.setIsFistStartUp(b[DATA + 4] & 0xff);
			info.setStartUpCount(b[DATA + 5] & 0xff);
			info.setClientCount(b[DATA + 6] & 0xff);
			info.setVersionNO(getString(b, DATA + 7, 16, "UTF-8"));
			info.setWifiVersionNO(getString(b, DATA + 23, 16, "UTF-8"));
			info.setAppVersionNO(getString(b, DATA + 39, 16, "UTF-8"));
			LightAppliction.sysInfo = info;
			break;
		case CMD_UPDATE:
			Intent update = new Intent(UpdateMCUFragment.UPDATE_RESULT);
			// The status byte is offset by 1000, so status 2 reaches the listener as 1002.
			update.putExtra("type", 1000 + (b[4] & 0xff));
			context.sendBroadcast(update);
			break;
		case CMD_FAULT:
			FaultBean fault = new FaultBean();
			// Fault details come from parameter bytes 4 to 8, not from the data area.
			fault.setIsSysError(b[4] & 0xff);
			fault.setIsNodeError(b[5] & 0xff);
			fault.setSysErrorNo(b[6] & 0xff);
			fault.setNodeNo(b[7] & 0xff);
			fault.setNodeErrorNo(b[8] & 0xff);
			Intent intent = new Intent("com.dc.data.faultnotify");
			intent.putExtra("fault", fault);
			context.sendBroadcast(intent);
			break;
		}
	}

	private static void receiveBlock(byte[] b, Context context) {
		int block = b[4] & 0xff;
		String action;
		int first;
		// Ranges: block 1 main, 2 to 21 lights, 22 to 32 collections, 33 to 45 left menu, 46 and
		// above scenes; first is the starting block of each range.
		if (block == 1) {
			action = "com.dc.data.main";
			first = 1;
		} else if (block < 22) {
			action = "com.dc.data.light";
			first = 2;
		} else if (block < 33) {
			action = "com.dc.data.collection";
			first = 22;
		} else if (block < 46) {
			action = "com.dc.data.left";
			first = 33;
		} else {
			action = "com.dc.data.scene";
			first = 46;
		}
		byte[] data = new byte[240];
		System.arraycopy(b, DATA, data, 0, data.length);
		Intent intent = new Intent(action);
		// Only the first block of a set carries its header, so only that block reports the length;
		// for example, a first collection block starting 0x01 0x2C gives 300, spread over two
		// blocks.
		if (block == first) {
			intent.putExtra("length", ((data[0] & 0xff) << 8) | (data[1] & 0xff));
		}
		intent.putExtra("data", data);
		context.sendBroadcast(intent);
	}

	private static void receiveStruct(byte[] b, Context context) {
		int type = b[4] & 0xff;
		int no = b[5] & 0xff;
		// Types 1 and 3 replace the stored bean and send a receive-OK code. Type 2 updates a known
		// collection but broadcasts the number and model even when none matches. Other types are
		// ignored.
		if (type == 1) {
			SmartParamBean bean = new SmartParamBean();
			bean.setBodyIrValue(b[DATA] & 0xff);
			bean.setDlyTime(b[DATA + 1] & 0xff);
			bean.setRefLmValue(b[DATA + 2] & 0xff);
			bean.setLightUpVoiceValue(b[DATA + 3] & 0xff);
			LightAppliction.smartParamBean = bean;
			sendReceiveOk(context, 1008);
		} else if (type == 2) {
			int model = b[DATA + 2] & 0xff;
			NodeCollection c = PXUtils.getNodeCollection(no);
			if (c != null) {
				c.setNodeTypeInclu(b[DATA + 1] & 0xff);
				c.setSMA_Model(model);
			}
			Intent intent = new Intent("com.dc.data.collectionnotify");
			intent.putExtra("no", no);
			intent.putExtra("model", model);
			context.sendBroadcast(intent);
		} else if (type == 3) {
			PasswordBean bean = new PasswordBean();
			bean.setPosWrd_Loggin(getString(b, DATA, 16, "UTF-8"));
			bean.setPosWrd_Chg(getString(b, DATA + 16, 16, "UTF-8"));
			LightAppliction.passwordBean = bean;
			sendReceiveOk(context, 1007);
		}
	}

	private static void sendReceiveOk(Context context, int type) {
		// Codes used here: 1001 for nodes read, 1007 for passwords, 1008 for smart parameters.
		Intent intent = new Intent(SocketService.SOCKECT_RECEIVE_OK);
		intent.putExtra("receive_type", type);
		context.sendBroadcast(intent);
	}
}
