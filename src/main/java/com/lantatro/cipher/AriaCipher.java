package com.lantatro.cipher;

import com.sf.cmvp.CIPHER_PARAM;
import com.sf.cmvp.SFCrypto;

import java.io.ByteArrayOutputStream;

/**
 * ARIA 암복호 처리
 * 
 */
public class AriaCipher extends AbstractCipherSpi {
	private SFCrypto crypto = null;
	private CIPHER_PARAM cipherParam = null;
	private ByteArrayOutputStream outBuffer = null;

	protected AriaCipher() {
		crypto = new SFCrypto();
		cipherParam = new CIPHER_PARAM();
		outBuffer = new ByteArrayOutputStream();
	}

	/**
	 * Aria 암호 초기화 - key를 IV, Key로 이용함
	 * 
	 * @param opmode
	 *            0 : 암호화, 그 외 : 복호화
	 * @param key
	 * @throws CipherException
	 */
	public void init(int opmode, byte[] key) throws CipherException {
		if (key == null)
			throw new CipherException(4020, "init() FAIL - key is null");

		try {
			setMode(opmode);

			this.key = new byte[key.length];
			System.arraycopy(key, 0, this.key, 0, key.length);

			cipherParam.setCipherID(12);
			cipherParam.setModeID(2);
			cipherParam.setPaddingID(4);
			cipherParam.setIVec(key);
			cipherParam.setSKey(key);

			if (opmode == 0)
				crypto.encrypt_init(cipherParam);
			else
				crypto.decrypt_init(cipherParam);

		} catch (Exception e) {
			throw new CipherException(4020, e.toString());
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
	 * Aria 암호 update
	 * 
	 * @param input
	 * @param inputOffset
	 * @param inputLen
	 * @return byte[]
	 * @throws CipherException
	 */
	public byte[] update(byte[] input, int inputOffset, int inputLen) throws CipherException {
		try {
			if (inputLen <= 0 || inputOffset < 0) {
				throw new CipherException(4030, "update() FAIL - inputLen(" + inputLen + ") <= 0 or inputOffset(" + inputOffset + ")  < 0");
			}
			if (input.length - inputOffset < inputLen) {
				throw new CipherException(4030, "update() FAIL - ( " + input.length + " - " + inputOffset + " < " + inputLen + " )");
			}

			byte[] inBuf = new byte[inputLen];

			// 입력 버퍼
			System.arraycopy(input, inputOffset, inBuf, 0, inputLen);

			// 출력버퍼
			byte[] output = null;

			// 암호화 모드 일 경우
			if (mode == 0) {
				crypto.encrypt_update(outBuffer, inBuf);
				output = outBuffer.toByteArray();
			}
			// 복호화 모드 일 경우
			else {
				crypto.decrypt_update(outBuffer, inBuf);
				output = outBuffer.toByteArray();
			}

			return output;
		} catch (Exception e) {
			throw new CipherException(4040, e.toString());
		} finally {
			outBuffer.reset();
		}
	}

	/**
	 * Aria 암호 update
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
		if (outputOffset < 0)
			throw new CipherException(4030, "update() FAIL - outputOffset < 0");

		byte[] outBuf = update(input, inputOffset, inputLen);
		System.arraycopy(outBuf, 0, output, outputOffset, outBuf.length);
		return outBuf.length;
	}

	/**
	 * Aria 암호 final - 암호화 시 padding 추가, 복호화 시 padding 제거
	 * 
	 * @param input
	 * @param inputOffset
	 * @param inputLen
	 * @return byte[]
	 * @throws CipherException
	 */
	public byte[] doFinal(byte[] input, int inputOffset, int inputLen) throws CipherException {
		try {
			if (inputLen <= 0 || inputOffset < 0) {
				throw new CipherException(4030, "doFinal() FAIL - inputLen(" + inputLen + ") <= 0 or inputOffset(" + inputOffset + ")  < 0");
			}
			if (input.length - inputOffset < inputLen) {
				throw new CipherException(4030, "doFinal() FAIL - ( " + input.length + " - " + inputOffset + " < " + inputLen + " )");
			}

			byte[] inBuf = new byte[inputLen];

			// 입력 버퍼
			System.arraycopy(input, inputOffset, inBuf, 0, inputLen);

			// 출력버퍼
			byte[] output = null;

			// 암호화 모드 일 경우
			if (mode == 0) {
				crypto.encrypt_update(outBuffer, inBuf);
				crypto.encrypt_final(outBuffer);
				output = outBuffer.toByteArray();
			}
			// 복호화 모드 일 경우
			else {
				crypto.decrypt_update(outBuffer, inBuf);
				int offset = crypto.decrypt_final(12);
				if (offset < 0) {
					throw new CipherException(4040, "doFinal() FAIL - decrypt_final : " + offset);
				} else {
					int paddingLength = outBuffer.size() - offset;
					output = new byte[paddingLength];
					System.arraycopy(outBuffer.toByteArray(), 0, output, 0, paddingLength);
				}
			}

			return output;
		} catch (Exception e) {
			throw new CipherException(4040, e.toString());
		} finally {
			outBuffer.reset();
		}
	}

	/**
	 * Aria 암호 final - 암호화 시 padding 추가, 복호화 시 padding 제거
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
		if (outputOffset < 0)
			throw new CipherException(4030, "doFinal() FAIL - outputOffset < 0");

		byte[] outBuf = doFinal(input, inputOffset, inputLen);
		System.arraycopy(outBuf, 0, output, outputOffset, outBuf.length);
		return outBuf.length;

	}
}
