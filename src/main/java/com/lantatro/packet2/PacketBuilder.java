/*
 * Assembles a fixed-layout binary packet: a pre-header with magic bytes, a type, a length and a
 * code, followed by a header of eight int fields, reserved space and a body area. The constructor
 * fixes the pre-header length from the header's serialised size. setBodyLength changes header
 * state, and build serialises both parts afresh on each call, so setters must run before build.
 * Only bodyLength honours the big-endian flag; every other int is written little-endian.
 */
package com.lantatro.packet2;

import com.lantatro.log.Logger;
import java.io.ByteArrayOutputStream;

public class PacketBuilder {
	public PacketBuilder(boolean isEndian) {
		// converter and bigEndian must be assigned before header.toBytes() runs below, because
		// PacketHeader.toBytes reads both.
		converter = ByteConverter.getInstance();
		logger = Logger.getInstance();
		
		bigEndian = isEndian;
		
		header = new PacketHeader();
		// The header always serialises to 8*4 + 28 + 256 = 316 bytes whatever its field values, so
		// the pre-header length of 320 stays correct after later setBodyLength calls.
		prePacket = new PrePacketHeader(header.toBytes().length);
		
		logger.log("DEBUG", "isEndian: " + isEndian);
	}
	
	public byte[] build() {
		byte[] prePacketHeaderData = prePacket.toBytes();
		byte[] packetHeaderData = header.toBytes();
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(prePacketHeaderData, 0, prePacketHeaderData.length);
        baos.write(packetHeaderData, 0, packetHeaderData.length);
        return baos.toByteArray();
	}

	private class PrePacketHeader {
		byte[] magic = new byte[7];
		short type = 0x4A;
		int length;
		int code;
		
		public PrePacketHeader(int packetHeaderLength) {
			magic = "SFTCAMP".getBytes();
			length = 4 + packetHeaderLength; // code(4) + packet header
			
			code = 902;
		}
		
		/**
		 * Writes the magic bytes, then the 2-byte type, then length and code as 4-byte
		 * little-endian ints, so code 902 becomes 86 03 00 00.
		 */
		byte[] toBytes() {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] byteBuf = null;

            baos.write(magic, 0, magic.length);
            
            byteBuf = converter.toBytes(type);
            baos.write(byteBuf, 0, byteBuf.length);

            byteBuf = converter.toBytes(length);
            baos.write(byteBuf, 0, byteBuf.length);

            byteBuf = converter.toBytes(code);
            baos.write(byteBuf, 0, byteBuf.length);

            return baos.toByteArray();
        }
	}

	private class PacketHeader {
        int flags;
        int version;
        int sequenceNo;
        int command;
        int bodyLength;
        int resultCode;
        int option;
        int checksum;
        byte[] reserved = new byte[28];
        byte[] body = new byte[256];

        public PacketHeader() {
            flags = 1;
            version = 1;
            sequenceNo = 0;
            command = 0;
            resultCode = 0;
            option = 0;
            checksum = 0;
        }

        byte[] toBytes() {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] byteBuf = null;

            byteBuf = converter.toBytes(flags);
            baos.write(byteBuf, 0, byteBuf.length);
            byteBuf = converter.toBytes(version);
            baos.write(byteBuf, 0, byteBuf.length);
            byteBuf = converter.toBytes(sequenceNo);
            baos.write(byteBuf, 0, byteBuf.length);
            byteBuf = converter.toBytes(command);
            baos.write(byteBuf, 0, byteBuf.length);

            // Swapping first and then writing little-endian yields big-endian bytes, e.g. 256
            // gives 00 00 01 00 instead of 00 01 00 00.
            if (bigEndian) {
                byteBuf = converter.toBytes(converter.swapEndian(bodyLength));
            } else {
                byteBuf = converter.toBytes(bodyLength);
            }
            baos.write(byteBuf, 0, byteBuf.length);

            byteBuf = converter.toBytes(resultCode);
            baos.write(byteBuf, 0, byteBuf.length);
            byteBuf = converter.toBytes(option);
            baos.write(byteBuf, 0, byteBuf.length);
            byteBuf = converter.toBytes(checksum);
            baos.write(byteBuf, 0, byteBuf.length);
            baos.write(reserved, 0, reserved.length);

            // Nothing in the builder fills body, so it goes out as 256 zero bytes and bodyLength
            // only records a number.
            baos.write(body, 0, body.length);
            
            return baos.toByteArray();
        }

        public void setBodyLength(int value) {
            bodyLength = value;
        }
    }

    ByteConverter converter = null;
    PrePacketHeader prePacket = null;
    PacketHeader header = null;
    boolean bigEndian;
    Logger logger;

    public void setBodyLength(int value) {
    	header.setBodyLength(value);
    }
}
