/*
 * Checks that each create/parse pair in Utils survives a full trip: the mainframe name, light
 * names, left menu, collections and scenes go out through writeToMCU and come back through
 * receive. It also checks that receive handles node and fault answer frames. roundTrip is the
 * shared path. It cuts a set into 240-byte blocks, keeps each write command's data area, and
 * rebuilds it as a block-read answer with a fresh checksum. It then collects the "data" extras of
 * the broadcasts and trims them to the "length" the first one gives. The node test sets the static
 * Utils flags and LightAppliction.nodes first, because receive reads and changes them.
 */
package com.dc.pxlight.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dc.pxlight.bean.CollectionDto;
import com.dc.pxlight.bean.FaultBean;
import com.dc.pxlight.bean.LeftMenuBean;
import com.dc.pxlight.bean.Light;
import com.dc.pxlight.bean.Node;
import com.dc.pxlight.bean.NodeCollection;
import com.dc.pxlight.bean.NodeDto;
import com.dc.pxlight.bean.Scene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The create and parse pairs of Utils: each set is written block by block as the app writes it,
 * answered as the mainframe answers a block read, and read back through receive as the login's
 * receivers read it, checksum included.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	/** Writes the set from the first block on and reads it back the way LoadingActivity does. */
	private byte[] roundTrip(byte[] set, int firstBlock, String action) {
		// The Robolectric application records every broadcast, so shadowOf(app) can show what
		// receive sent.
		Application app = RuntimeEnvironment.getApplication();
		List<byte[]> stored = new ArrayList<byte[]>();
		// The loop runs once per started 240 bytes. A 250-byte set gives blocks 0 and 1, since 0
		// and 240 are below 250 and 480 is not. An empty set writes nothing and leaves total at
		// -1.
		for (int i = 0; i * 240 < set.length; i++) {
			byte[] d = new byte[240];
			// Only the tail is copied into the last block, so the rest of d stays zero.
			System.arraycopy(set, i * 240, d, 0, Math.min(240, set.length - i * 240));
			byte[] cmd = Utils.writeToMCU(firstBlock + i, d);
			// Byte 4 of the command holds the block number. The byte is widened to int here, so
			// the comparison holds only for block numbers up to 127.
			assertEquals(firstBlock + i, cmd[4]);
			byte[] area = new byte[240];
			// Only the 240 bytes from Utils.DATA are kept, which are what a block read gives back.
			System.arraycopy(cmd, Utils.DATA, area, 0, 240);
			stored.add(area);
		}
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		int total = -1;
		for (int i = 0; i < stored.size(); i++) {
			// The read command's own frame is reused, so its block number and layout carry over.
			// Only byte 1 becomes 0x81 and the data area is replaced.
			byte[] answer = Utils.readFromMCU(firstBlock + i);
			answer[1] = (byte) 0x81;
			System.arraycopy(stored.get(i), 0, answer, Utils.DATA, 240);
			// The checksum is computed last, after byte 1 and the data are final. Computed
			// earlier, it would cover the wrong bytes.
			answer[253] = (byte) Utils.checkSum(answer);
			// Clearing first makes get(0) this block's broadcast and not an earlier one.
			shadowOf(app).clearBroadcastIntents();
			Utils.receive(Utils.parseBytes(answer), app);
			Intent intent = shadowOf(app).getBroadcastIntents().get(0);
			assertEquals(action, intent.getAction());
			// Only the first block's broadcast may carry "length". Later ones are checked to lack
			// it, so they read the default -1.
			if (i == 0) {
				total = intent.getIntExtra("length", -1);
			} else {
				assertEquals(-1, intent.getIntExtra("length", -1));
			}
			byte[] d = intent.getByteArrayExtra("data");
			// Trims the zero padding. For a 250-byte set the first block adds 240 bytes and the
			// second adds min(240, 10) = 10.
			got.write(d, 0, Math.min(d.length, total - got.size()));
		}
		byte[] back = got.toByteArray();
		assertEquals(set.length, total);
		// The last byte of the reassembled set must equal checkSumAll of it. One padding byte too
		// many or too few would move the byte being checked.
		assertEquals(Utils.checkSumAll(back), back[back.length - 1]);
		return back;
	}

	private static Light light(int no, String name) {
		Light light = new Light();
		light.setNo(no);
		light.setName(name);
		return light;
	}

	@Test
	public void mainframeNameReadsFromByteSix() throws Exception {
		// Mixing Chinese and ASCII tests the GBK encoding. The name is read from byte 6 up to its
		// first zero byte.
		byte[] back = roundTrip(Utils.createName("客厅 Hall"), 1, "com.dc.data.main");
		int end = 6;
		while (back[end] != 0) {
			end++;
		}
		assertEquals("客厅 Hall", new String(back, 6, end - 6, "GBK"));
	}

	@Test
	public void lightNamesOverOneBlockAndSeveral() {
		// Per the test name, 3 lights fit in one block and 40 need several, so both paths of
		// roundTrip are exercised.
		for (int count : new int[] { 3, 40 }) {
			ArrayList<Light> lights = new ArrayList<Light>();
			for (int i = 1; i <= count; i++) {
				// Light numbers 3, 6, 9… are not consecutive, so they must come from the set
				// itself. The first name is six Chinese characters, which is 12 bytes in GBK.
				lights.add(light(i * 3, i == 1 ? "十二字节名称" : "L" + i));
			}
			byte[] set = Utils.createLightsToMCU(lights);
			ArrayList<Light> back = Utils.parseLight(roundTrip(set, 2, "com.dc.data.light"));
			assertEquals(count, back.size());
			for (int i = 0; i < count; i++) {
				assertEquals(lights.get(i).getNo(), back.get(i).getNo());
				assertEquals(lights.get(i).getName(), back.get(i).getName());
			}
		}
	}

	@Test
	public void leftMenuKeepsOrderKindAndColour() {
		ArrayList<LeftMenuBean> beans = new ArrayList<LeftMenuBean>();
		for (int i = 0; i < 50; i++) {
			LeftMenuBean bean = new LeftMenuBean();
			bean.setIsCollection(i % 5 == 0 ? 1 : 0);
			bean.setNo(i + 1);
			// Every colour keeps alpha 0xff and the channels differ per index. For i = 2 the
			// colour is 0xff0a0602; for i = 49 it is 0xfff59331, with no carry between channels.
			bean.setColor(0xff000000 | (i * 0x050301));
			beans.add(bean);
		}
		ArrayList<LeftMenuBean> back = Utils.parseLeft(roundTrip(Utils.createLeft(beans), 33,
				"com.dc.data.left"));
		assertEquals(50, back.size());
		for (int i = 0; i < 50; i++) {
			assertEquals(beans.get(i).getIsCollection(), back.get(i).getIsCollection());
			assertEquals(beans.get(i).getNo(), back.get(i).getNo());
			assertEquals(beans.get(i).getColor(), back.get(i).getColor());
		}
	}

	@Test
	public void collectionsWithNodeNumbers() {
		ArrayList<NodeCollection> cols = new ArrayList<NodeCollection>();
		for (int i = 1; i <= 15; i++) {
			NodeCollection c = new NodeCollection();
			c.setCollectionNo(i);
			c.setCollectionName("组" + i);
			// Collection i holds i*4 node numbers counting up from 200. Collection 14 reaches 255,
			// so these bytes are negative as Java bytes. Collection 15 passes null instead of an
			// array.
			byte[] nodes = new byte[i == 15 ? 0 : i * 4];
			for (int k = 0; k < nodes.length; k++) {
				nodes[k] = (byte) (200 + k);
			}
			c.setNodeNo(i == 15 ? null : nodes);
			cols.add(c);
		}
		ArrayList<NodeCollection> back = Utils.parseCollection(roundTrip(
				Utils.createCollection(cols), 22, "com.dc.data.collection"));
		assertEquals(15, back.size());
		for (int i = 0; i < 15; i++) {
			assertEquals(i + 1, back.get(i).getCollectionNo());
			assertEquals("组" + (i + 1), back.get(i).getCollectionName());
			// The collection sent with null comes back with node count 0, and its node array is
			// not compared.
			assertEquals(i == 14 ? 0 : (i + 1) * 4, back.get(i).getNodeCount());
			if (i < 14) {
				assertArrayEquals(cols.get(i).getNodeNo(), back.get(i).getNodeNo());
			}
		}
	}

	private static NodeDto dto(int no, int power) {
		NodeDto dto = new NodeDto();
		dto.setNodeNo(no);
		// Six data bytes per node: the first is the power value (0xff or 0), the rest are fixed.
		dto.setData(new byte[] { (byte) power, 1, 0x10, 0x20, 0x30, 4 });
		return dto;
	}

	@Test
	public void scenesWithNodeAndCollectionDtos() {
		ArrayList<Scene> scenes = new ArrayList<Scene>();
		for (int i = 0; i < 8; i++) {
			Scene scene = new Scene();
			scene.setSceneName("S" + i);
			// Scene i has 3*i node dtos. Scene 0 passes null and must come back with count 0.
			// Every scene also gets one collection holding nodes 9 and 10.
			NodeDto[] nodes = new NodeDto[i * 3];
			for (int k = 0; k < nodes.length; k++) {
				nodes[k] = dto(k + 1, k % 2 == 0 ? 0xff : 0);
			}
			scene.setNodeDtos(i == 0 ? null : nodes);
			CollectionDto c = new CollectionDto();
			c.setCollectionNo(i + 1);
			c.setNodeDtos(new NodeDto[] { dto(9, 0xff), dto(10, 0) });
			scene.setCollectionDtos(new CollectionDto[] { c });
			scenes.add(scene);
		}
		ArrayList<Scene> back = Utils.parseScene(roundTrip(Utils.createScene(scenes), 46,
				"com.dc.data.scene"));
		assertEquals(8, back.size());
		for (int i = 0; i < 8; i++) {
			Scene s = back.get(i);
			assertEquals("S" + i, s.getSceneName());
			assertEquals(i * 3, s.getNodeCount());
			for (int k = 0; k < s.getNodeCount(); k++) {
				assertEquals(k + 1, s.getNodeDtos()[k].getNodeNo());
				// The expected dto is rebuilt, so every data byte is compared, including the power
				// byte that alternates between 0xff and 0.
				assertArrayEquals(dto(k + 1, k % 2 == 0 ? 0xff : 0).getData(), s.getNodeDtos()[k].getData());
			}
			assertEquals(1, s.getCollectionCount());
			assertEquals(i + 1, s.getCollectionDtos()[0].getCollectionNo());
			assertEquals(2, s.getCollectionDtos()[0].getNodeCount());
			assertEquals(10, s.getCollectionDtos()[0].getNodeDtos()[1].getNodeNo());
		}
	}

	/** An answer frame as the stand-in sends it, through the checks SocketService makes. */
	private static byte[] answer(int code, int[] params, byte[] data) {
		byte[] f = Utils.emptyData();
		f[1] = (byte) 0x81;
		f[3] = (byte) code;
		for (int i = 0; i < params.length; i++) {
			// Answer parameters start at byte 4, one per byte.
			f[4 + i] = (byte) params[i];
		}
		System.arraycopy(data, 0, f, Utils.DATA, data.length);
		f[253] = (byte) Utils.checkSum(f);
		// Checks that storing checkSum in a byte keeps exactly its low 8 bits.
		assertEquals(f[253], (byte) (Utils.checkSum(f) & 0xff));
		// emptyData already ends the frame with 0x0a; this helper never sets that byte.
		assertEquals(0x0a, f[255]);
		return Utils.parseBytes(f);
	}

	private static byte[] node(int no, int online, int power) {
		// A node record laid out as Mainframe.Node.packet builds one: number, type 2, 8, 0,
		// online, 0, then six data bytes starting with power at index 6.
		return new byte[] { (byte) no, 2, 8, 0, (byte) online, 0, (byte) power, 1, 9, 8, 7, 0 };
	}

	@Test
	public void nodeFramesEndTheFirstReadOnceThenBecomeUpdates() {
		Application app = RuntimeEnvironment.getApplication();
		// The node list and the two flags are static, so they are reset here to keep earlier tests
		// from affecting this one.
		LightAppliction.nodes.clear();
		Utils.ISREADALLNODE = true;
		Utils.ISREADNODECOMPL = false;
		// Parameters {1, 0} mean one node, not the last frame. The next frame, {0, 1}, holds no
		// nodes and ends the read.
		Utils.receive(answer(Utils.CMD_READ_ALL_NODE, new int[] { 1, 0 }, node(7, 1, 0xff)), app);
		Utils.receive(answer(Utils.CMD_READ_ALL_NODE, new int[] { 0, 1 }, new byte[0]), app);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The whole read gives exactly one broadcast, type 1001, and the node list holds node 7.
		assertEquals(1, sent.size());
		assertEquals(1001, sent.get(0).getIntExtra("receive_type", 0));
		assertEquals(1, LightAppliction.nodes.size());
		// A power byte of 0xff reads as -1 in a Java byte.
		assertEquals(-1, LightAppliction.nodes.get(0).getNodeData()[0]);

		shadowOf(app).clearBroadcastIntents();
		// A write-node answer for node 7 changes the stored node in place: the list keeps one
		// node, its power becomes 0, and a nodeupdate broadcast goes out.
		Utils.receive(answer(Utils.CMD_WRITE_NODE, new int[] { 1, 7 }, node(7, 0, 0)), app);
		Intent update = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.dc.data.nodeupdate", update.getAction());
		assertEquals(0, ((Node) update.getSerializableExtra("node")).getIsNodeOnline());
		assertEquals(1, LightAppliction.nodes.size());
		assertEquals(0, LightAppliction.nodes.get(0).getNodeData()[0]);

		shadowOf(app).clearBroadcastIntents();
		// Fault parameters {0, 1, 0, 7, 5} put the node number at parameter 3 and the error number
		// at parameter 4.
		Utils.receive(answer(Utils.CMD_FAULT, new int[] { 0, 1, 0, 7, 5 }, new byte[0]), app);
		FaultBean fault = (FaultBean) shadowOf(app).getBroadcastIntents().get(0).getSerializableExtra("fault");
		assertEquals(7, fault.getNodeNo());
		assertEquals(5, fault.getNodeErrorNo());

		// a mainframe without nodes: no 1001, the flag lets LoadingActivity's timeout go on
		shadowOf(app).clearBroadcastIntents();
		LightAppliction.nodes.clear();
		// Clearing ISREADNODECOMPL makes this frame count as the end of a first read again.
		Utils.ISREADNODECOMPL = false;
		Utils.receive(answer(Utils.CMD_READ_ALL_NODE, new int[] { 0, 1 }, new byte[0]), app);
		assertEquals(0, shadowOf(app).getBroadcastIntents().size());
		assertEquals(false, Utils.ISREADALLNODE);
	}
}
