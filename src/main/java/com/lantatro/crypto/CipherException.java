/*
 * Checked exception carrying a numeric error code, which is folded into the message along with an
 * optional detail text and can be read back with getExceptionNo.
 */
package com.lantatro.crypto;

public class CipherException extends Exception{
	private static final long serialVersionUID = 101L;
	
	int exceptionNo = 0;
	
	public CipherException(int exceptionNo  ){
		super("exceptionNo : " +  exceptionNo );
		this.exceptionNo = exceptionNo;
	}
	
	public CipherException(int exceptionNo , String exceptionMsg  ){
		super("exceptionNo : " +  exceptionNo + " : " + " exceptionMsg : " + exceptionMsg);
		this.exceptionNo = exceptionNo;
	}
	
	public int getExceptionNo(){
		return this.exceptionNo;
	}
}
