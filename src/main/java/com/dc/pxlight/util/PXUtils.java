/*
 * Static helpers that keep the app-wide lists on LightAppliction (collections, collectionLights,
 * leftMenuBeans, scenes, nodes) in step and send their contents to the MCU through Utils.
 * collections and collectionLights are parallel lists matched by index. Collection entries in
 * leftMenuBeans are matched by collection number with isCollection == 1. The write methods have a
 * Utils builder serialize a list, cut the bytes into 240-byte blocks, send each block under a
 * frame id that grows with the block index, and sleep delayMillis between sends. writeCollection
 * sets each collection's node numbers from collectionLights, and saveColStruct and sendColStruct
 * read those numbers, so writeCollection has to run first.
 */
package com.dc.pxlight.util;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.dc.pxlight.bean.LeftMenuBean;
import com.dc.pxlight.bean.Light;
import com.dc.pxlight.bean.Node;
import com.dc.pxlight.bean.NodeCollection;
import com.dc.pxlight.bean.Scene;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PXUtils {

	/**
	 * 深度复制数组
	 */
	@SuppressWarnings("unchecked")
	public static List deepCopy(List src) throws IOException,
			ClassNotFoundException {
		// The list is round-tripped through Java serialization, so every object reachable from src
		// must be Serializable or writeObject throws NotSerializableException.
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(byteOut);
		out.writeObject(src);

		ByteArrayInputStream byteIn = new ByteArrayInputStream(
				byteOut.toByteArray());
		ObjectInputStream in = new ObjectInputStream(byteIn);
		return (List) in.readObject();
	}

	/**
	 * 新建分控
	 */
	public static void newCollection(String colName, int no) {
		NodeCollection collection = new NodeCollection();
		collection.setCollectionNo(no);
		collection.setCollectionName(colName);

		// collections and collectionLights both grow at the end so they stay index-aligned, but
		// the menu entry goes to the front of leftMenuBeans, so menu positions never match
		// collection positions.
		LightAppliction.collections.add(collection);
		LeftMenuBean leftMenuBean = new LeftMenuBean();
		leftMenuBean.setIsCollection(1);
		leftMenuBean.setName(colName);
		leftMenuBean.setColor(Color.WHITE);
		leftMenuBean.setNo(collection.getCollectionNo());
		LightAppliction.leftMenuBeans.add(0, leftMenuBean);
		LightAppliction.collectionLights.add(new ArrayList<Light>());
	}

	/**
	 * 查找对应分控
	 */
	public static NodeCollection getNodeCollection(int no) {
		// Linear search that returns the first collection with this number, or null when none
		// matches.
		NodeCollection col = null;
		for (int i = 0; i < LightAppliction.collections.size(); i++) {
			if (LightAppliction.collections.get(i).getCollectionNo() == no) {
				col = LightAppliction.collections.get(i);
				break;
			}
		}
		return col;
	}

	/**
	 * 新建场景
	 */
	public static void newScene(String sceneName) {
		Scene scene = new Scene();
		scene.setSceneName(sceneName);
		scene.setNodeCount(0);
		scene.setCollectionCount(0);
		// The dto lists start as null rather than empty, so code that reads them has to check for
		// null.
		scene.setNodeDtos(null);
		scene.setCollectionDtos(null);

		LightAppliction.scenes.add(scene);
	}

	/**
	 * 删除分控
	 */
	public static void delCollection(int position) {
		// position must be a valid index into collections, or get throws
		// IndexOutOfBoundsException.
		int colNo = LightAppliction.collections.get(position)
				.getCollectionNo();
		LightAppliction.collections.remove(position);
		// The light list is removed only when collectionLights has an entry at this index.
		if (position < LightAppliction.collectionLights.size()) {
			LightAppliction.collectionLights.remove(position);
		}
		// The menu entry is found by number rather than by position, because newCollection inserts
		// menu entries at the front.
		int leftPosition = -1;
		for (int i = 0; i < LightAppliction.leftMenuBeans.size(); i++) {
			LeftMenuBean bean = LightAppliction.leftMenuBeans.get(i);
			if (bean.getIsCollection() == 1 && bean.getNo() == colNo) {
				leftPosition = i;
				break;
			}
		}
		if (leftPosition > -1) {
			LightAppliction.leftMenuBeans.remove(leftPosition);
		}
	}

	/**
	 * 重命名分控
	 */
	public static void reNameLeft(int collectionNo, String name) {
		// Only the menu entry's name changes here; the NodeCollection keeps its old
		// collectionName.
		int position = -1;
		for (int i = 0; i < LightAppliction.leftMenuBeans.size(); i++) {
			LeftMenuBean bean = LightAppliction.leftMenuBeans.get(i);
			if (bean.getIsCollection() == 1 && bean.getNo() == collectionNo) {
				position = i;
				break;
			}
		}
		if (position > -1) {
			LightAppliction.leftMenuBeans.get(position).setName(name);
		}
	}

	/**
	 * 查找对应的设备数据
	 */
	public static Node getNode(int no) {
		Node node = null;
		for (int i = 0; i < LightAppliction.nodes.size(); i++) {
			if (LightAppliction.nodes.get(i).getNodeNo() == no) {
				node = LightAppliction.nodes.get(i);
				break;
			}
		}
		return node;
	}

	/**
	 * 获取分控编号
	 */
	public static int getColNo() {
		// Tries numbers 1 to 15 and returns the first one that no collection uses; for collections
		// numbered 1, 2 and 4 it returns 3. When all 15 are in use, the loop ends and 15 is
		// returned.
		int colNo = 1;
		for (int i = 1; i < 0x10; i++) {
			colNo = i;
			boolean used = false;
			for (int k = 0; k < LightAppliction.collections.size(); k++) {
				NodeCollection collection = LightAppliction.collections
						.get(k);
				if (collection.getCollectionNo() == i) {
					used = true;
					break;
				}
			}
			if (!used) {
				return colNo;
			}
		}
		return colNo;

	}

	public static ArrayList<String> getCurrentCollNos() {
		// The numbers are returned as strings in list order, which is the form saveColStruct
		// matches against in delCollNos.
		ArrayList<String> collNos = new ArrayList<String>();
		for (int i = 0; i < LightAppliction.collections.size(); i++) {
			collNos.add(LightAppliction.collections.get(i)
					.getCollectionNo() + "");
		}
		return collNos;
	}

	public static void writeCollection(Context context) {
		// 先获取当前的这一组分控用到的节点
		for (int i = 0; i < LightAppliction.collections.size(); i++) {
			// 根据分控的编号，判断这一组用到的节点有哪些
			NodeCollection collection = LightAppliction.collections.get(i);
			// 得到该分控的所有节点设备数据
			ArrayList<Light> list = LightAppliction.collectionLights
					.get(i);
			// Each light number is cut to one byte; for example, light 300 becomes 300 & 0xff =
			// 44.
			if (list.size() > 0) {// 分控中有节点，设置该分控的节点编号
				byte[] nodeNo = new byte[list.size()];
				for (int j = 0; j < list.size(); j++) {
					nodeNo[j] = (byte) (list.get(j).getNo() & 0xff);
				}
				collection.setNodeNo(nodeNo);
				collection.setNodeCount(list.size());
			} else {
				collection.setNodeCount(0);
				collection.setNodeNo(null);
			}
		}
		// With no collections, a zero-filled 4-byte payload goes out under frame 0x16, which is
		// the same id (22) the first data block uses below.
		if (LightAppliction.collections.size() == 0) {
			byte[] data = new byte[4];
			byte[] cmd = Utils.writeToMCU(0x16, data);
			Utils.send(cmd, context);
		} else {
			byte[] data = Utils
					.createCollection(LightAppliction.collections);
			Log.e("collection", data.length + "==data  length");
			// The block count is length / 240 rounded up; a 500-byte payload gives 3 blocks, sent
			// as frames 22, 23 and 24.
			int blockCount = 0;
			if (data.length % 240 == 0) {
				blockCount = data.length / 240;
			} else {
				blockCount = data.length / 240 + 1;
			}
			for (int i = 0; i < blockCount; i++) {
				byte[] blockData = new byte[240];
				if (i == blockCount - 1) {
					// The last block copies only the remaining bytes (20 in the 500-byte case),
					// and the rest of its 240 bytes stay zero.
					System.arraycopy(data, i * 240, blockData, 0,
							data.length - i * 240);
				} else {
					System.arraycopy(data, i * 240, blockData, 0, blockData.length);
				}
				byte[] cmd = Utils.writeToMCU(22 + i, blockData);
				Utils.send(cmd, context);
				// Thread.sleep blocks the calling thread for delayMillis after each block. An
				// interrupt is printed and swallowed, and the loop goes on.
				try {
					Thread.sleep(LightAppliction.delayMillis);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void writeLeft(Context context) {
		byte[] data = Utils
				.createLeft(LightAppliction.leftMenuBeans);
		Log.e("left", data.length + "==data  length");
		int blockCount = 0;
		if (data.length % 240 == 0) {
			blockCount = data.length / 240;
		} else {
			blockCount = data.length / 240 + 1;
		}
		for (int i = 0; i < blockCount; i++) {
			byte[] blockData = new byte[240];
			if (i == blockCount - 1) {
				System.arraycopy(data, i * 240, blockData, 0,
						data.length - i * 240);
			} else {
				System.arraycopy(data, i * 240, blockData, 0, blockData.length);
			}
			// 根据帧头写给MCU
			byte[] cmd = Utils.writeLightsToMCU(0x21 + i, blockData);
			Utils.send(cmd, context);
			try {
				Thread.sleep(LightAppliction.delayMillis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * delCollNos holds collection numbers as strings and is changed in place. Each number whose
	 * structure is sent here is removed, and any number left over gets a delete command
	 * afterwards. That includes collections whose nodeNo is null, since they are skipped before
	 * the removal step.
	 */
	public static void saveColStruct(Context context, ArrayList<String> delCollNos) {
		for (int i = 0; i < LightAppliction.collections.size(); i++) {
			byte[] nodeNo = LightAppliction.collections.get(i).getNodeNo();
			// 当前用到了
			if (nodeNo != null) {
				int nodeType = 0;// 8位存
				for (int j = 0; j < nodeNo.length; j++) {
					// With no known nodes, the lookup stops early and nodeType stays 0.
					if (LightAppliction.nodes.size() == 0)
						break;
					for (int k = 0; k < LightAppliction.nodes.size(); k++) {
						Node node = LightAppliction.nodes.get(k);
						// The stored byte is read as unsigned with & 0xff so that node numbers 128
						// to 255 compare correctly.
						if (node.getNodeNo() == (nodeNo[j] & 0xff)) {
							nodeType = getNodeType(nodeType,
									node.getNodeType(), node.getHardMode());
							break;
						}
					}
				}

				byte[] data = Utils.createColStruct(
						LightAppliction.collections.get(i), nodeType,
						LightAppliction.collections.get(i).getSMA_Model());
				byte[] cmd = Utils.writeColStruct(data,
						LightAppliction.collections.get(i)
								.getCollectionNo());
				Utils.send(cmd, context);

				if (delCollNos!=null&&delCollNos.size()>0) {
					if(delCollNos.contains(LightAppliction.collections.get(i)
							.getCollectionNo()+"")){
						delCollNos.remove(LightAppliction.collections.get(i)
								.getCollectionNo()+"");
						Log.e("del", LightAppliction.collections.get(i)
								.getCollectionNo()+"");
					}
				}
				try {
					Thread.sleep(LightAppliction.delayMillis);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		if(delCollNos!=null){
			for (int i = 0; i < delCollNos.size(); i++) {
				System.out.println("collNos"+delCollNos.get(i));
				byte[] delCmd = Utils.delColStruct(Integer.parseInt(delCollNos.get(i)));
				Utils.send(delCmd, context);
				try {
					Thread.sleep(LightAppliction.delayMillis);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	/**
	 * 获取设备节点类型
	 * 
	 */
	public static int getNodeType(int nodeType, int type, int hardMode) {
		// 给8位赋值
		// 上一次查询出来这个节点是什么类型
		if (type == 2) {
			// nodeType collects flags for a collection: each call keeps its low 8 bits and ORs in
			// one code. For type 2, hardMode 2/4/8/10 gives 0x01/0x02/0x03/0x08. For type 8,
			// hardMode 1/2/4/8 gives 0x10/0x20/0x40/0x80. Any other pair leaves it unchanged. For
			// example, 0x10 with type 2 and hardMode 4 gives 0x12.
			switch (hardMode) {
			case 2:
				nodeType = nodeType & 0xff;
				nodeType = nodeType | 0x01;
				break;
			case 4:
				nodeType = nodeType & 0xff;
				nodeType = nodeType | 0x02;
				break;
			case 8:
				nodeType = nodeType & 0xff;
				nodeType = nodeType | 0x03;
				break;
			case 10:
				nodeType = nodeType & 0xff;
				nodeType = nodeType | 0x08;
				break;
			}

		} else if (type == 8) {
			switch (hardMode) {
			case 1:

				nodeType = nodeType & 0xff;
				nodeType = nodeType | 0x10;
				break;

			case 2:
				nodeType = nodeType & 0xff;
				nodeType = nodeType | 0x20;
				break;

			case 4:
				nodeType = nodeType & 0xff;
				nodeType = nodeType | 0x40;
				break;
			case 8:
				nodeType = nodeType & 0xff;
				nodeType = nodeType | 0x80;
				break;
			}

		}
		return nodeType;
	}

	public static void sendColStruct(NodeCollection c, Context context,
			int smaModel) {
		// Does the same as one iteration of saveColStruct, but uses the smaModel the caller passes
		// instead of the collection's own. Nothing is sent when nodeNo is null.
		byte[] nodeNo = c.getNodeNo();
		// 当前用到了
		if (nodeNo != null) {
			int nodeType = 0;// 8位存
			for (int j = 0; j < nodeNo.length; j++) {
				if (LightAppliction.nodes.size() == 0)
					break;
				for (int k = 0; k < LightAppliction.nodes.size(); k++) {
					Node node = LightAppliction.nodes.get(k);
					if (node.getNodeNo() == (nodeNo[j] & 0xff)) {
						nodeType = getNodeType(nodeType, node.getNodeType(),
								node.getHardMode());
						break;
					}
				}
			}
			byte[] data = Utils.createColStruct(c, nodeType, smaModel);
			byte[] cmd = Utils.writeColStruct(data, c.getCollectionNo());
			Utils.send(cmd, context);
			try {
				Thread.sleep(LightAppliction.delayMillis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public static void writeScene(Context context) {
		// With no scenes, a zero-filled payload goes out under frame 0x2e, which equals the first
		// block id 46 used below.
		if (LightAppliction.scenes.size() == 0) {
			byte[] data = new byte[4];
			byte[] cmd = Utils.writeToMCU(0x2e, data);
			Utils.send(cmd, context);
		}else{
			byte[] data = Utils.createScene(LightAppliction.scenes);
			Log.e("scene", data.length + "==data  length");
			int blockCount = 0;
			if (data.length % 240 == 0) {
				blockCount = data.length / 240;
			} else {
				blockCount = data.length / 240 + 1;
			}
			for (int i = 0; i < blockCount; i++) {
				byte[] blockData = new byte[240];
				if (i == blockCount - 1) {
					System.arraycopy(data, i * 240, blockData, 0,
							data.length - i * 240);
				} else {
					System.arraycopy(data, i * 240, blockData, 0, blockData.length);
				}
				byte[] cmd = Utils.writeToMCU(46 + i, blockData);
				Utils.send(cmd, context);
				try {
					Thread.sleep(LightAppliction.delayMillis);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static boolean addNodeToApp(Node node) {
		boolean deviceExist = false;
		// A null node or node number 0 is rejected with false. A node whose number already exists
		// replaces the old one in place and returns true. Any other node is appended, and the
		// result of add is returned.
		if(node!=null && node.getNodeNo()!=0){
			for (int i = 0; i < LightAppliction.nodes.size(); i++) {
				if (node.getNodeNo() == LightAppliction.nodes.get(i).getNodeNo()) {
					deviceExist = true;
					LightAppliction.nodes.set(i, node);
					break;
				}
			}
			if(deviceExist == false){
				return LightAppliction.nodes.add(node);
			}else{
				return true;
			}
		}else{
			return false;
		}
		
	}

	public static void flashNode(Context context, int nodeNo) {
		// The buffer holds six header bytes (number, type, hard mode, status-change flag, online
		// flag, error number), each cut to one byte, and then six data bytes at offset 6, so
		// NODE_LENGTH must be at least 12.
		byte[] nodeValue = new byte[Utils.NODE_LENGTH];
		Node node = null;
		for (int i = 0; i < LightAppliction.nodes.size(); i++) {
			node = LightAppliction.nodes.get(i);
			// 根据节点编号判断当前解析数据中当前节点有没有当前选择的灯
			if (nodeNo == node.getNodeNo()) {
				// 当前节点的帧头新增
				nodeValue[0] = (byte) (nodeNo & 0xff);
				nodeValue[1] = (byte) (node.getNodeType() & 0xff);
				nodeValue[2] = (byte) (node.getHardMode() & 0xff);
				nodeValue[3] = (byte) (node.getIsNodeStuChg() & 0xff);
				nodeValue[4] = (byte) (node.getIsNodeOnline() & 0xff);
				nodeValue[5] = (byte) (node.getErrNo() & 0xff);

				byte[] nodeData = new byte[6];
				nodeData[0] = (byte) 0x10;
				// Data bytes 1 to 5 come from the stored node data, which must be at least 6 bytes
				// long; byte 0 is always replaced with 0x10.
				System.arraycopy(node.getNodeData(), 1, nodeData, 1, nodeData.length - 1);
				System.arraycopy(nodeData, 0, nodeValue, 6, nodeData.length);
				break;
			}
		}
		// After the loop, node is the last node examined. The number check makes sure nothing is
		// sent when no node matched or the list was empty.
		if (node != null && nodeNo == node.getNodeNo()) {
			byte[] data = Utils.writeNode(nodeNo, 0, 0, 0, nodeValue,
					 null, null, null);
			Utils.send(data, context);
		}
	}
}
