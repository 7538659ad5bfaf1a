package com.lantatro.sckm;

/**
 * SCKM의 예외처리 클래스. 예외를 처리한다.
 */
public class SCKMException extends Exception
{
	private static final long serialVersionUID = 400L; 
	
	/**
	 * 예외를 구분 짓기 위한 번호. exceptionNo
	 */
	int exceptionNo = 0;//0 이 아닌 값으로 Exception

	/**
	 * Constructor.<br>
	 * 받은 인자값으로 예외를 처리한다.
	 * @param sckme sckme예외로 받은 인자값.
	 */
	public SCKMException(String sckme) {
		super(sckme);
	}
	
	/**
	 * Constructor.<br>
	 * 받은 인자값으로 예외를 처리한다.
	 * @param exceptionNo 예외 번호로 받은 인자값.
	 */
	public SCKMException(int exceptionNo) {
		super("Exception : "+ exceptionNo +".");
		this.exceptionNo = exceptionNo;
	}

	/**
	 * 받은 인자값으로 예외를 처리한다.<br>
	 * 예외 번호와 예외 메세지로.
	 * @param exceptionNo 예외번호
     * @param exceptionMsg 예외메세지
	 */
	public SCKMException(int exceptionNo, String exceptionMsg) {
		super("exceptionNo : "+ exceptionNo +",  exceptionMsg : " + exceptionMsg);
		this.exceptionNo = exceptionNo;
	}
	/**
	 * 예외 번호를 받는다.
	 * @return int 예외 번호를 반환한다.
	 */
	public int getExceptionNo() { 
		return exceptionNo;
	}
}
