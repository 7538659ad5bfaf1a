/*
 * Stand-in for the outside crypto module (com.sf.cmvp), which can't be had here. Only the members
 * that com.lantatro.cipher.AriaCipher and RsaCipher call.
 *
 * ARIA (cipher ID 12, CBC mode 2, PKCS padding 4) is handed on to BouncyCastle's ARIA engine:
 * - encrypt_update writes every complete block and keeps the rest;
 * - encrypt_final pads what is left, writes it and starts the chain again from the IV;
 * - decrypt_update writes every block it decrypts, holding none back;
 * - decrypt_final returns how many padding bytes end what was written since the last final
 *   (negative when the padding is wrong) and starts the chain again from the IV.
 * RSA goes through the JDK: public key as X.509 DER, private key as PKCS#8 DER, PKCS#1 v1.5
 * padding; RSA_encrypt / RSA_decrypt return 0, or -1 on failure.
 */
package com.sf.cmvp;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.ARIAEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class SFCrypto {
	private static final int BLOCK = 16;

	private BlockCipher cbc = null;
	private ParametersWithIV params = null;
	private boolean encrypting;
	// 블록에 못 미쳐 남은 입력
	private byte[] pending = new byte[0];
	// 마지막 final 이후 복호화한 마지막 블록
	private byte[] lastPlain = null;

	public void encrypt_init(CIPHER_PARAM param) {
		init(true, param);
	}

	public void decrypt_init(CIPHER_PARAM param) {
		init(false, param);
	}

	private void init(boolean encrypting, CIPHER_PARAM param) {
		if (param.cipherID != 12 || param.modeID != 2 || param.paddingID != 4)
			throw new IllegalArgumentException("unsupported cipher " + param.cipherID + "/" + param.modeID + "/" + param.paddingID);

		this.encrypting = encrypting;
		params = new ParametersWithIV(new KeyParameter(param.sKey), param.iVec, 0, BLOCK);
		cbc = CBCBlockCipher.newInstance(new ARIAEngine());
		restart();
	}

	private void restart() {
		cbc.init(encrypting, params);
		pending = new byte[0];
		lastPlain = null;
	}

	// pending 뒤에 input을 이어 완전한 블록을 모두 처리하고 나머지는 pending에 남긴다.
	private void process(ByteArrayOutputStream out, byte[] input) {
		byte[] data = new byte[pending.length + input.length];
		System.arraycopy(pending, 0, data, 0, pending.length);
		System.arraycopy(input, 0, data, pending.length, input.length);

		int full = data.length - data.length % BLOCK;
		byte[] block = new byte[BLOCK];
		for (int i = 0; i < full; i += BLOCK) {
			cbc.processBlock(data, i, block, 0);
			out.write(block, 0, BLOCK);
			lastPlain = block.clone();
		}
		pending = new byte[data.length - full];
		System.arraycopy(data, full, pending, 0, pending.length);
	}

	public void encrypt_update(ByteArrayOutputStream out, byte[] input) {
		process(out, input);
	}

	public void encrypt_final(ByteArrayOutputStream out) {
		int pad = BLOCK - pending.length;
		byte[] padding = new byte[pad];
		Arrays.fill(padding, (byte) pad);
		process(out, padding);
		restart();
	}

	public void decrypt_update(ByteArrayOutputStream out, byte[] input) {
		process(out, input);
	}

	/**
	 * @param cipherID 초기화한 알고리즘 ID (12 : ARIA)
	 * @return padding 길이, 음수 : padding 오류
	 */
	public int decrypt_final(int cipherID) {
		int result = -1;
		if (lastPlain != null && pending.length == 0) {
			int pad = lastPlain[BLOCK - 1] & 0xff;
			result = pad;
			if (pad < 1 || pad > BLOCK)
				result = -2;
			for (int i = BLOCK - pad; result > 0 && i < BLOCK; i++) {
				if ((lastPlain[i] & 0xff) != pad)
					result = -2;
			}
		}
		restart();
		return result;
	}

	public int RSA_encrypt(ByteArrayOutputStream out, byte[] input, PKEY_PARAM param) {
		return rsa(out, input, param.pubkey, true);
	}

	public int RSA_decrypt(ByteArrayOutputStream out, byte[] input, PKEY_PARAM param) {
		return rsa(out, input, param.privkey, false);
	}

	private int rsa(ByteArrayOutputStream out, byte[] input, byte[] key, boolean encrypt) {
		try {
			KeyFactory factory = KeyFactory.getInstance("RSA");
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			if (encrypt)
				rsa.init(Cipher.ENCRYPT_MODE, factory.generatePublic(new X509EncodedKeySpec(key)));
			else
				rsa.init(Cipher.DECRYPT_MODE, factory.generatePrivate(new PKCS8EncodedKeySpec(key)));
			out.write(rsa.doFinal(input));
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}
}
