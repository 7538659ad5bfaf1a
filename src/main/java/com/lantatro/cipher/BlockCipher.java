package com.lantatro.cipher;

import com.lantatro.crypto.BlockEngine;

import java.security.InvalidKeyException;

/**
 * AES 블록 암복호 처리
 * 
 */
public class BlockCipher extends AbstractCipherSpi {

	private BlockEngine engine = null;
	private Object roundKey = null;
	private byte[] inBuffer = new byte[0], outBuffer = new byte[0];

	protected BlockCipher() {
		engine = new BlockEngine();
	}

	/**
	 * 암호 mode 및 key를 이용하여 초기화
	 * 
	 * @param opmode
	 * @param key
	 * @throws CipherException
	 */
	public void init(int opmode, byte[] key) throws CipherException {
		if (key == null)
			throw new CipherException(4020, "init() FAIL - key is null");

		try {
			setMode(opmode);

			// Key 설정
			this.key = new byte[key.length];
			System.arraycopy(key, 0, this.key, 0, key.length);

			// Round Key 설정
			roundKey = engine.makeKey(key, key.length);
		} catch (InvalidKeyException e) {
			throw new CipherException(4020);
		}
	}

	/**
	 * 초기화 시 사용한 key를 return
	 * 
	 * @return byte[]
	 */
	public byte[] getKey() {
		if (key != null) {
			byte[] _key = new byte[key.length];
			System.arraycopy(key, 0, _key, 0, key.length);
			return _key;
		} else {
			return new byte[0];
		}
	}

	/**
	 * 암호화 or 복호화 작업을 수행한다.
	 * 
	 * @param input
	 * @param inputOffset
	 * @param inputLen
	 * @return
	 */
	public byte[] update(byte[] input, int inputOffset, int inputLen) throws CipherException {
		byte[] output = new byte[inputLen];
		update(input, inputOffset, inputLen, output, 0);

		return output;
	}

	public int update(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CipherException {
		if (inputLen <= 0 || inputOffset < 0 || outputOffset < 0)
			throw new CipherException(4030, "update() FAIL - inputLen <= 0 or inputOffset < 0 or or outputOffset < 0");
		if (input.length - inputOffset < inputLen) {
			throw new CipherException(4030, "update() FAIL - ( " + input.length + " - " + inputOffset + " < " + inputLen + " )");
		}

		if (inBuffer.length < inputLen) {
			inBuffer = new byte[inputLen];
			outBuffer = new byte[inputLen + 16];
		}

		System.arraycopy(input, inputOffset, inBuffer, 0, inputLen);

		if (mode == 0) {
			int ret = engine.blockEncrypt(inBuffer, inputLen * 8, outBuffer, roundKey);

			if (ret != 1) {
				throw new CipherException(4040, "update() FAIL - blockEncrypt() = " + ret);
			}
		} else {
			int ret = engine.blockDecrypt(inBuffer, inputLen * 8, outBuffer, roundKey);

			if (ret != 1) {
				throw new CipherException(4040, "update() FAIL - blockDecrypt() = " + ret);
			}
		}

		System.arraycopy(outBuffer, 0, output, outputOffset, inputLen);

		return inputLen;
	}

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
	public byte[] doFinal(byte[] input, int inputOffset, int inputLen) throws CipherException {
		byte[] tempBuf = new byte[inputLen + 16];
		int len = doFinal(input, inputOffset, inputLen, tempBuf, 0);
		byte[] output = new byte[len];
		System.arraycopy(tempBuf, 0, output, 0, output.length);

		return output;
	}

	/**
	 * 암호화 or 복호화 작업을 수행한다.마지막 데이타이기 때문에 padding을 하거나 제거한다.
	 * 
	 * @param input
	 * @param inputOffset
	 * @param inputLen
	 * @param output
	 * @param outputOffset
	 * @return
	 */
	public int doFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CipherException {
		if (inputLen <= 0 || inputOffset < 0 || outputOffset < 0)
			throw new CipherException(4030, "doFinal() FAIL - inputLen <= 0 or inputOffset < 0 or outputOffset < 0");
		if (input.length - inputOffset < inputLen) {
			throw new CipherException(4030, "doFinal() FAIL - ( " + input.length + " - " + inputOffset + " < " + inputLen + " )");
		}

		if (inBuffer.length < inputLen) {
			inBuffer = new byte[inputLen];
			outBuffer = new byte[inputLen + 16];
		}

		System.arraycopy(input, inputOffset, inBuffer, 0, inputLen);
		int ret;
		if (mode == 0) {
			ret = engine.padEncrypt(inBuffer, inputLen, outBuffer, roundKey);
			if (ret < 0) {
				throw new CipherException(4040, "doFinal() FAIL - padEncrypt() = " + ret);
			}
		} else {
			ret = engine.padDecrypt(inBuffer, inputLen, outBuffer, roundKey);

			if (ret < 0) {
				throw new CipherException(4040, "doFinal() FAIL - padDecrypt() = " + ret);
			}
		}

		System.arraycopy(outBuffer, 0, output, outputOffset, ret);

		return ret;
	}

}
