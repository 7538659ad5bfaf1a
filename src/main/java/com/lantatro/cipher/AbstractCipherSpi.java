package com.lantatro.cipher;

public abstract class AbstractCipherSpi implements CipherSpi {
	// 암호화(0) 또는 복호화 여부
	protected int mode;
	// 암호화 또는 복호화에 사용한 키
	protected byte[] key;

	protected AbstractCipherSpi() {
	}

	/**
	 * 암호화,복호화 모드 설정
	 * 
	 * @param mode
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}
}
