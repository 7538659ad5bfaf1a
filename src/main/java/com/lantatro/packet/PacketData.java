/*
 * Holds one typed leaf value and writes it as a little-endian type, a byte length and the raw
 * bytes. Array values are copied both on the way in and on the way out, so callers never share the
 * stored array.
 */
package com.lantatro.packet;

import com.lantatro.log.Utils;
import java.io.ByteArrayOutputStream;

public class PacketData {

	private Utils util	= Utils.getInstance();

	private int type;
	
	private byte[] value;

	public PacketData(int type, byte[] value) {

		this.type = type;

		if (value != null) {

			this.value = new byte[value.length];
			System.arraycopy(value, 0, this.value, 0, value.length);

		} else {
			this.value = new byte[0];
		}

	}
	
	public PacketData(int type, int value ) {
		
		this.type = type;
		
		// The int form stores the little-endian conversion directly, so getValue returns those
		// bytes as written.
		this.value = util.intToLittleEndianBytes(value);
	}

	public int getType() {
		return this.type;
	}

	public byte[] getValue() {

		if(value != null) {
		
			byte[] _value = new byte[value.length];
			System.arraycopy(value, 0, _value, 0, value.length);
			
			return _value;
		} else {
			return new byte[0];
		}
	}

	/**
	 * A 4-byte value gives 12, and PacketDataList writes a further 4-byte size prefix before each
	 * entry.
	 */
	public int getSize() {
		// type and length fields plus the value
		return 8 + value.length;
	}

	public void write(ByteArrayOutputStream baos) throws Exception {
		
		baos.write(util.intToLittleEndianBytes(this.type));
		baos.write(util.intToLittleEndianBytes(this.value.length));
		baos.write(this.value, 0, this.value.length);
	}

	public String toString() {		
		
		String string = "";
		
		try{
			// A 4-byte value may be an int, so it is shown as one before the text and decimal
			// views. Any exception drops the views that have not yet been added.
			if(value.length == 4) {
				string += "[ " + util.bytesToInt(value) + " ]";
			}

			string += "[ " + new String(value, "UTF-16LE").trim() + " ]";
			string += "[ " + util.bytesToDecimalList(value) + " ]";
		} catch(Exception ex) {
			;
		}
		
		return "|||\u00a1 [ " + this.type + " ]" + string + "\n";
	}
}
