/*
 * Checked exception whose message and errorCode both carry the given number.
 */
package com.lantatro.packet2;

public class PacketException extends Exception {

	int errorCode = 0;
	
	public PacketException(int exceptionNo) {
		super("Exception : " + exceptionNo + ".");
		errorCode = exceptionNo;
	}
}
