/*
 * Checked exception whose message always starts with the numeric error code, which is also kept in
 * errorCode.
 */
package com.lantatro.cipher;

public class CipherException extends Exception {
	// 오류 번호
	int errorCode = 0;

	public CipherException(int exceptionNo) {
		super("exceptionNo : " + exceptionNo);
		errorCode = exceptionNo;
	}

	public CipherException(int exceptionNo, String exceptionMsg) {
		super("exceptionNo : " + exceptionNo + " : " + " exceptionMsg : " + exceptionMsg);
		errorCode = exceptionNo;
	}
}
