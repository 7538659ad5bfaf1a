/*
 * An exception that carries an integer code, with the code and an optional message in its text.
 */
package com.lantatro.sckm;

public class ServerRejectException extends Exception {

	private static final long serialVersionUID = 402L;

	/**
	 * Set only by the constructors and read through getExceptionNo.
	 */
	int exceptionNo = 0;
	
	public ServerRejectException(int exceptionNo)
	{
		super ("Exception : " + exceptionNo + ".");
		this.exceptionNo=exceptionNo;
	}
	
	public ServerRejectException(int exceptionNo, String exceptionMsg)
	{
		super("exceptionNo : " + exceptionNo + ",  exceptionMsg : " + exceptionMsg);
		this.exceptionNo=exceptionNo;
	}
	
	public int getExceptionNo() {
		return exceptionNo;
	}
}
