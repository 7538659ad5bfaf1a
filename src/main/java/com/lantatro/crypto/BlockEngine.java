package com.lantatro.crypto;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 블록 엔진 (128비트 블록, ECB)
 * 
 * 호출 사이에 IV나 체인을 두지 않으므로 각 블록을 독립적으로 처리한다. pad 함수는 PKCS#5 padding을
 * 붙이거나 제거한다. 실제 연산은 JDK의 javax.crypto에 맡긴다.
 */
public class BlockEngine {

	/**
	 * Round Key 생성
	 * 
	 * @param key
	 * @param keyLength
	 *            key 길이(byte) : 16, 24, 32
	 * @return Object round key
	 * @throws InvalidKeyException
	 */
	public Object makeKey(byte[] key, int keyLength) throws InvalidKeyException {
		if (key == null || (keyLength != 16 && keyLength != 24 && keyLength != 32) || key.length < keyLength)
			throw new InvalidKeyException("makeKey() FAIL - keyLength = " + keyLength);

		return new SecretKeySpec(key, 0, keyLength, "AES");
	}

	/**
	 * 블록 암호화
	 * 
	 * @return 1 : 성공, 음수 : 실패
	 */
	public int blockEncrypt(byte[] in, int inputBits, byte[] out, Object key) {
		return run(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", in, inputBits / 8, out, key) < 0 ? -1 : 1;
	}

	/**
	 * 블록 복호화
	 * 
	 * @return 1 : 성공, 음수 : 실패
	 */
	public int blockDecrypt(byte[] in, int inputBits, byte[] out, Object key) {
		return run(Cipher.DECRYPT_MODE, "AES/ECB/NoPadding", in, inputBits / 8, out, key) < 0 ? -1 : 1;
	}

	/**
	 * padding을 붙여 암호화
	 * 
	 * @return 출력한 byte 수, 음수 : 실패
	 */
	public int padEncrypt(byte[] in, int inputLen, byte[] out, Object key) {
		return run(Cipher.ENCRYPT_MODE, "AES/ECB/PKCS5Padding", in, inputLen, out, key);
	}

	/**
	 * 복호화 후 padding 제거
	 * 
	 * @return 평문 길이, 음수 : 실패
	 */
	public int padDecrypt(byte[] in, int inputLen, byte[] out, Object key) {
		return run(Cipher.DECRYPT_MODE, "AES/ECB/PKCS5Padding", in, inputLen, out, key);
	}

	private int run(int opmode, String transformation, byte[] in, int inputLen, byte[] out, Object key) {
		try {
			Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(opmode, (SecretKeySpec) key);
			return cipher.doFinal(in, 0, inputLen, out, 0);
		} catch (GeneralSecurityException | RuntimeException e) {
			return -1;
		}
	}
}
