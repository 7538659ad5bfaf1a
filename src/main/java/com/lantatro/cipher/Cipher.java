package com.lantatro.cipher;

public class Cipher {
	// 사용할 SPI를 제어하기 위한 객체
	private CipherSpi spi = null;
	// 초기화 시 사용한 transformation
	private String transformation = null;

	protected Cipher(CipherSpi cipherSpi, String transformation) {
		spi = cipherSpi;
		this.transformation = transformation;
	}

	/**
	 * 암호 초기화
	 * 
	 * @param opmode
	 *            0 : 암호화, 1 : 복호화
	 * @param key
	 * @throws CipherException
	 */
	public void init(int opmode, byte[] key) throws CipherException {
		spi.init(opmode, key);
	}

	/**
	 * 초기화 시 사용한 key를 return
	 * 
	 * @return byte[]
	 */
	public byte[] getKey() {
		return spi.getKey();
	}

	/**
	 * 암호화 또는 복호화 수행
	 * 
	 * @param input
	 * @return byte[]
	 * @throws CipherException
	 */
	public byte[] update(byte[] input) throws CipherException {
		return spi.update(input, 0, input.length);
	}

	/**
	 * 암호화 또는 복호화 수행
	 * 
	 * @param input
	 * @param inputOffset
	 * @param inputLen
	 * @param output
	 * @param outputOffset
	 * @return int
	 * @throws CipherException
	 */
	public int update(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CipherException {
		return spi.update(input, inputOffset, inputLen, output, outputOffset);
	}

	/**
	 * 암호화 시 padding 추가, 복호화 시 padding 제거
	 * 
	 * @param input
	 * @param inputOffset
	 * @param inputLen
	 * @return byte[]
	 * @throws CipherException
	 */
	public byte[] doFinal(byte[] input, int inputOffset, int inputLen) throws CipherException {
		return spi.doFinal(input, inputOffset, inputLen);
	}

	/**
	 * 암호화 시 padding 추가, 복호화 시 padding 제거
	 * 
	 * @param input
	 * @param inputOffset
	 * @param inputLen
	 * @param output
	 * @param outputOffset
	 * @return int
	 * @throws CipherException
	 */
	public int doFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CipherException {
		return spi.doFinal(input, inputOffset, inputLen, output, outputOffset);
	}

	/**
	 * 알고리즘에 따라 Cipher Instance 생성
	 * 
	 * @param transformation
	 * @return Cipher
	 * @throws CipherException
	 */
	public static Cipher getInstance(String transformation) throws CipherException {

		if ("AES".equals(transformation))
			return new Cipher(new BlockCipher(), transformation);
		else if ("ARIA".equals(transformation)) {
			try {
				Class.forName("com.sf.cmvp.SFCrypto");
			} catch (ClassNotFoundException e) {
				throw new CipherException(4010, e.toString());
			}
			return new Cipher(new AriaCipher(), transformation);
		} else if ("RSA".equals(transformation)) {
			try {
				Class.forName("com.sf.cmvp.SFCrypto");
			} catch (ClassNotFoundException e) {
				throw new CipherException(4010, e.toString());
			}
			return new Cipher(new RsaCipher(), transformation);
		} else
			throw new CipherException(4010, "getInstance() - No Such Algorithm Exception : " + transformation);
	}
}
