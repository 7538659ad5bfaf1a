package com.lantatro.packet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PacketTest {
	@Test
	void nestedListsSurviveToBytesAndBack() throws Exception {
		Packet packet = new Packet(908);
		packet.add(new PacketData(701, 0));
		PacketDataList services = new PacketDataList(1);
		for (String id : new String[] { "SVC-1", "SVC-2" }) {
			PacketDataList group = new PacketDataList(2);
			group.add(new PacketData(3002, id.getBytes("UTF-16LE")));
			group.add(new PacketData(1309, 6));
			services.add(group);
		}
		packet.insert(1, services);

		byte[] bytes = packet.toBytes();
		assertEquals("SFTCAMP", new String(bytes, 0, 7, "US-ASCII"));
		for (Packet read : new Packet[] { new Packet(bytes), new Packet(packet.serializeBody()) }) {
			assertEquals(2, read.getCount());
			assertEquals(2, read.getList(1).size());
			assertEquals("SVC-2", new String(read.getList(1).getDataAt(1, 3002), "UTF-16LE"));
			assertArrayEquals(new byte[] { 6, 0, 0, 0 }, read.getList(1).getDataAt(0, 1309));
			PacketHandler.getInstance().checkError(read);
		}
	}

	@Test
	void checkErrorNeedsAZeroErrorCode() {
		Packet missing = new Packet(908);
		missing.add(new PacketData(3002, new byte[2]));
		assertThrows(PacketException.class, () -> PacketHandler.getInstance().checkError(missing));

		Packet refused = new Packet(908);
		refused.add(new PacketData(701, 2));
		PacketException e = assertThrows(PacketException.class, () -> PacketHandler.getInstance().checkError(refused));
		assertTrue(e.getMessage().contains("DDT_ERRCODE is 2"), e.getMessage());
	}
}
