/*
 * Tests of com.lantatro.packet. Packets holding nested PacketDataList groups are turned into bytes
 * and parsed back, both from a whole array and from a stream that hands out a few bytes at a time.
 * PacketHandler.checkError is checked against the tag 701 that it reads.
 */
package com.lantatro.packet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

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

		// The bytes start with the 7 ASCII characters SFTCAMP, and both the full bytes and
		// serializeBody alone must parse to the same contents.
		byte[] bytes = packet.toBytes();
		assertEquals("SFTCAMP", new String(bytes, 0, 7, "US-ASCII"));
		for (Packet read : new Packet[] { new Packet(bytes), new Packet(packet.serializeBody()) }) {
			assertEquals(2, read.getCount());
			assertEquals(2, read.getList(1).size());
			assertEquals("SVC-2", new String(read.getList(1).getDataAt(1, 3002), "UTF-16LE"));
			// Int values are stored as 4 little-endian bytes, so 6 reads back as 6, 0, 0, 0.
			assertArrayEquals(new byte[] { 6, 0, 0, 0 }, read.getList(1).getDataAt(0, 1309));
			// Tag 701 was added as 0, so checkError must pass on both parsed copies.
			PacketHandler.getInstance().checkError(read);
		}
	}

	@Test
	void checkErrorNeedsAZeroErrorCode() {
		Packet missing = new Packet(908);
		missing.add(new PacketData(3002, new byte[2]));
		// checkError refuses a packet that has no tag 701, as well as one where that tag is
		// non-zero.
		assertThrows(PacketException.class, () -> PacketHandler.getInstance().checkError(missing));

		Packet refused = new Packet(908);
		refused.add(new PacketData(701, 2));
		PacketException e = assertThrows(PacketException.class, () -> PacketHandler.getInstance().checkError(refused));
		assertTrue(e.getMessage().contains("DDT_ERRCODE is 2"), e.getMessage());
	}

	@Test
	void eachPacketKeepsItsOwnFlagsAndEmptyValues() throws Exception {
		byte[] received = new Packet(908).toBytes();
		// Setting byte 8 of received bytes and parsing them must not change byte 8 of a packet
		// built afterwards, which stays 0.
		received[8] = 9;
		new Packet(received);
		assertEquals(0, new Packet(908).toBytes()[8]);

		Packet packet = new Packet(904);
		packet.add(new PacketData(3002, null));
		// A null value is written and then read back as an empty array, not as null.
		assertArrayEquals(new byte[0], new Packet(packet.toBytes()).getData(3002));
	}

	@Test
	void shortReadsParseWhole() throws Exception {
		Packet packet = new Packet(909);
		packet.add(new PacketData(802, "127.0.0.1".getBytes("UTF-16LE")));
		packet.add(new PacketData(3128, 6));
		byte[] bytes = packet.toBytes();
		// a socket: at most 3 bytes a read
		Packet read = new Packet(new FilterInputStream(new ByteArrayInputStream(bytes)) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 3));
			}
		}, true);
		assertEquals("127.0.0.1", new String(read.getData(802), "UTF-16LE"));
		assertArrayEquals(new byte[] { 6, 0, 0, 0 }, read.getData(3128));
	}
}
