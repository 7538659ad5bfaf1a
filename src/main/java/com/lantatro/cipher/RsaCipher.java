/*
 * Performs RSA encryption or decryption by passing each input slice to the SFCrypto library, with
 * the key installed as the public key in mode 0 and as the private key otherwise. init must run
 * first so that mode and rsaParam are set. After that, update and doFinal do the same work: each
 * call processes only its own input, and nothing carries over from one call to the next. A shared
 * outBuffer collects the library's output and is cleared after every call.
 */
package com.lantatro.cipher;

import com.sf.cmvp.PKEY_PARAM;
import com.sf.cmvp.SFCrypto;

import java.io.ByteArrayOutputStream;

/**
 * RSA 암복호 처리
 * 
 */
public class RsaCipher extends AbstractCipherSpi {
	private SFCrypto crypto = null;
	private PKEY_PARAM rsaParam = null;
	/**
	 * Holds the library output for one call only; the finally blocks reset it so bytes from an
	 * earlier call, even a failed one, never reach a later result.
	 */
	private ByteArrayOutputStream outBuffer = null;

	protected RsaCipher() {
		crypto = new SFCrypto();
		rsaParam = new PKEY_PARAM();
		outBuffer = new ByteArrayOutputStream();
	}

	/**
	 * init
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

			// Keeps a private copy of the key so that later changes to the caller's array do not
			// alter it; getKey also returns a copy.
			this.key = new byte[key.length];
			System.arraycopy(key, 0, this.key, 0, key.length);

			// Fixed library parameter identifiers, set the same way on every init whatever the
			// mode or key.
			rsaParam.setPkeyID(1);
			rsaParam.setRsaKeyBit(256);
			rsaParam.setEncID(3);
			rsaParam.setHashID(4);

			// 공개 Key일 경우
			if (mode == 0) {
				rsaParam.setPubkey(this.key);
			}
			// 개인 Key일 경우
			else {
				rsaParam.setPrivkey(this.key);
			}
		} catch (Exception e) {
			throw new CipherException(4020, e.toString());
		}
	}

	/**
	 * Returns a copy of the init key, or an empty array before init; the cipher streams treat
	 * length 0 as not initialized and then load their default key.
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
	 * RSA 암호 update
	 * 
	 * @param input
	 * @param inputOffset
	 * @param inputLen
	 * @return byte[]
	 * @throws CipherException
	 */
	public byte[] update(byte[] input, int inputOffset, int inputLen) throws CipherException {
		try {
			// A CipherException thrown here is caught by the catch below and wrapped again, so
			// callers see code 4040 with this 4030 message inside it.
			if (inputLen <= 0 || inputOffset < 0) {
				throw new CipherException(4030, "update() FAIL - inputLen(" + inputLen + ") <= 0 or inputOffset(" + inputOffset + ")  < 0");
			}
			// Example: with an input length of 10, offset 4 and len 7, 10 - 4 = 6 < 7, so the
			// slice would run past the array and is rejected.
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
				// The library writes into outBuffer and returns 0 on success; any other value is
				// put into the exception text.
				int errCode = crypto.RSA_encrypt(outBuffer, inBuf, rsaParam);
				if (errCode != 0) {
					throw new CipherException(4040, "update() FAIL - RSA_encrypt : " + errCode);
				}
				output = outBuffer.toByteArray();
			}
			// 복호화 모드 일 경우
			else {
				int errCode = crypto.RSA_decrypt(outBuffer, inBuf, rsaParam);
				if (errCode != 0) {
					throw new CipherException(4040, "update() FAIL - RSA_decrypt : " + errCode);
				}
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
	 * output must have room from outputOffset for the whole result, or System.arraycopy throws
	 * IndexOutOfBoundsException.
	 */
	public int update(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CipherException {
		if (outputOffset < 0)
			throw new CipherException(4030, "update() FAIL - outputOffset < 0");

		byte[] outBuf = update(input, inputOffset, inputLen);
		System.arraycopy(outBuf, 0, output, outputOffset, outBuf.length);
		return outBuf.length;
	}

	/**
	 * RSA 암호 final
	 * 
	 * @param input
	 * @param inputOffset
	 * @param inputLen
	 * @return byte[]
	 * @throws CipherException
	 */
	public byte[] doFinal(byte[] input, int inputOffset, int inputLen) throws CipherException {
		// Does the same steps as update, since nothing is added or stripped at the final call;
		// only the error message text differs.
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
				int errCode = crypto.RSA_encrypt(outBuffer, inBuf, rsaParam);
				if (errCode != 0) {
					throw new CipherException(4040, "doFinal() FAIL - RSA_encrypt : " + errCode);
				}
				output = outBuffer.toByteArray();
			}
			// 복호화 모드 일 경우
			else {
				int errCode = crypto.RSA_decrypt(outBuffer, inBuf, rsaParam);
				if (errCode != 0) {
					throw new CipherException(4040, "doFinal() FAIL - RSA_decrypt : " + errCode);
				}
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
	 * Same contract as the five-argument update, with the result taken from doFinal.
	 */
	public int doFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CipherException {
		if (outputOffset < 0)
			throw new CipherException(4030, "doFinal() FAIL - outputOffset < 0");

		byte[] outBuf = doFinal(input, inputOffset, inputLen);
		System.arraycopy(outBuf, 0, output, outputOffset, outBuf.length);
		return outBuf.length;
	}
}
