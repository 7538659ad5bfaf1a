/*
 * Builds, parses and serializes a message made of a 17-byte header followed by a three-level
 * PacketDataList body. Outgoing packets start from a message type and get entries through add or
 * insert, then toBytes writes the header and hands the body to the root list. Incoming packets are
 * parsed from a byte array, where the header is optional, or from a stream, where the header is
 * read only when trans is true. Every query and edit delegates to the root list, and release
 * clears the tree and nulls the root, so it comes last.
 */
package com.lantatro.packet;

import com.lantatro.log.Utils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class Packet {

	private Utils	util			= Utils.getInstance();

	private String signature	= "SFTCAMP";

	private byte[] flags		= new byte[2];

	private int version;

	private int msgType;

	private PacketDataList rootList	= null;

	public Packet(int msgType) {
		// A new packet sets flag byte 0 to 74 and gets an empty depth-0 root, while version stays
		// 0.
		flags[0] = (byte) 74;
		this.msgType = msgType;
		this.rootList = new PacketDataList(0);
	}

	public Packet(byte[] data) {
		this(data, Integer.MAX_VALUE);
	}
	
	/**
	 * The header counts only when the first seven characters match the signature. Otherwise the
	 * stream is rebuilt over the same array, so the body parse starts at byte 0. An exception
	 * during the header read is absorbed, and the body parse still runs from wherever the stream
	 * stopped. limit caps the item count read at every level of the tree.
	 */
	public Packet(byte[] data, int limit) {
		
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		
		try
		{
			String header = util.readString(bais, 7);
			if(header.equals("SFTCAMP")){
				signature = header;
				flags = util.readBytes(bais, 2);
				// On read, the third header field is kept in version, while toBytes writes the
				// body length plus 4 into that slot.
				version = util.readInt(bais);
				msgType = util.readInt(bais);				
			}else{
				// no header present: read the body from the start
				bais.close();
				bais = new ByteArrayInputStream(data);
			}
		}catch(Exception ex){
			
		}
		readBody(bais, limit);
	}

	/**
	 * trans chooses whether the header fields are read from the stream before the body.
	 */
	public Packet(InputStream is, boolean trans) {
		this(is, trans, Integer.MAX_VALUE);
	}
	
	public Packet(InputStream is, boolean trans, int limit) {

		if (trans) {
			signature = util.readString(is, 7);
			flags = util.readBytes(is, 2);
			version = util.readInt(is);
			msgType = util.readInt(is);
		}

		readBody(is, limit);
	}

	private void readBody(InputStream is, int limit) {
		rootList = new PacketDataList(is, limit);
	}

	public void release() {
		if (rootList != null) {
			rootList.clear();
			rootList = null;
		}
	}

	public void add(PacketData packetData) {
		rootList.add(packetData);
	}
	
	public void insert(int index, PacketDataList packetDataList) {
		rootList.insert(index, packetDataList);
	}

	public void remove(int index) {
		rootList.removeAt(index);
	}

	public byte[] getData(int dataType) {
		return rootList.getData(dataType);
	}

	public byte[] toBytes() throws Exception {

		// The 17 covers the header: a 7-byte signature, 2 flag bytes and two 4-byte little-endian
		// ints.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(
				17 + rootList.getLength());

		baos.write(signature.getBytes(), 0,
					signature.getBytes().length);
		baos.write(flags, 0, flags.length);
		// The length counts the msgType field plus the body, so a 36-byte body writes 40 here and
		// makes a 53-byte array.
		baos.write(util.intToLittleEndianBytes(4
				+ rootList.getLength()));
		baos.write(util.intToLittleEndianBytes(msgType));

		rootList.write(baos);

		return baos.toByteArray();
	}

	/**
	 * Writes only the body, in the same form the byte-array constructor reads when no signature is
	 * present.
	 */
	public byte[] serializeBody() throws Exception {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		rootList.write(baos);

		return baos.toByteArray();
	}

	public int getCount() {
		return rootList.size();
	}

	public PacketDataList getList(int idx) {
		return rootList.getChild(idx);
	}

	public String toString() {
		return rootList.toString();
	}

}
