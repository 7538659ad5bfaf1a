package com.lantatro.cipher;

public interface CipherSpi {
	/**
	 * 암호 mode 및 key를 이용하여 초기화
	 * 
	 * @param opmode
	 * @param key
	 * @throws CipherException
	 */
	void init(int opmode, byte[] key) throws CipherException;

	/**
	 * key를 return
	 * 
	 * @return byte[]
	 */
	byte[] getKey();

	/**
	 * 암호화 or 복호화 작업을 수행한다.
	 * 
	 * @param input
	 *            입력 데이터
	 * @param inputOffset
	 * @param inputLen
	 * @return
	 * @throws CipherException
	 */
	byte[] update(byte[] input, int inputOffset, int inputLen) throws CipherException;

	/**
	 * 암호화 or 복호화 작업을 수행한다.
	 * 
	 * @param input
	 * @param inputOffset
	 * @param inputLen
	 * @param output
	 * @param outputOffset
	 * @return
	 * @throws CipherException
	 */
	int update(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CipherException;

	/**
	 * 암호화 or 복호화 작업을 수행한다. 마지막 데이타이기 때문에 padding을 하거나 제거한다.
	 * 
	 * @param input
	 *            입력 데이터
	 * @param inputOffset
	 * @param inputLen
	 * @return
	 * @throws CipherException
	 */
	byte[] doFinal(byte[] input, int inputOffset, int inputLen) throws CipherException;

	/**
	 * 암호화 or 복호화 작업을 수행한다.마지막 데이타이기 때문에 padding을 하거나 제거한다.
	 * 
	 * @param input
	 * @param inputOffset
	 * @param inputLen
	 * @param output
	 * @param outputOffset
	 * @return
	 * @throws CipherException
	 */
	int doFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CipherException;
}
