/*
 * Carries a numeric error code together with a message that embeds both the code and the text.
 */
package com.lantatro.packet;

public class PacketException extends Exception {

	int errorCode = 0;
	
	public PacketException(int exceptionNo, String exceptionMsg)
	{
		super("exceptionNo : " + exceptionNo + " : " + " exceptionMsg : " + exceptionMsg );
		
		errorCode = exceptionNo;
	}
}
