/*
 * Wraps a JCE AES/CBC/PKCS5Padding cipher for chunked work. setKey builds the shared cipher field
 * and initializes it for one direction. encrypt or decrypt then feed chunks through update until a
 * final chunk, or finalized, calls doFinal. The direction comes only from the opMode given to
 * setKey, so encrypt and decrypt behave identically.
 */
package com.lantatro.aescrypto;

import com.lantatro.crypto.CipherException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCrypt {
	Cipher cipher = null;
	public AESCrypt(){

	}

	public void setKey(byte[] key, int opMode) throws InvalidAlgorithmParameterException, InvalidKeyException, CipherException{
		String iVData = "0000000000000000";
		// copyOfRange always yields 16 bytes, the AES block and IV size, zero-padding or
		// truncating whatever getBytes returns.
		byte[] iVByte = Arrays.copyOfRange(iVData.getBytes(), 0, 16); // 초기화 벡터

		if(key == null) {
			throw new CipherException(4020, "init() FAIL - key is null");
		}

		Key genKey = new SecretKeySpec(key, "AES");
		IvParameterSpec genIv  = new IvParameterSpec(iVByte);

		// Cipher Mode : CBC / Padding : PKCS5Padding
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// A key length AES rejects fails here, falls to the generic catch and becomes error
			// 4040.
			cipher.init(opMode, genKey, genIv);
		} catch(java.security.NoSuchAlgorithmException e) {
			throw new CipherException(4010);
		} catch(javax.crypto.NoSuchPaddingException e) {
			throw new CipherException(4040);
		}catch(Exception e) {
			throw new CipherException(4040, "UnHandled CipherException " +e.toString());
		}

	}

	/**
	 * setKey must run first, since cipher stays null until then; update may return null when a
	 * chunk completes no block, and doFinal adds padding and leaves the cipher ready for reuse
	 * with the same key and IV.
	 */
	public byte[] encrypt(byte[] chunk, boolean isFinal ) throws InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException  {
		if(!isFinal){
			return cipher.update(chunk);
		} else {
			return cipher.doFinal(chunk);
		}

	}

	public byte[] decrypt(byte[] chunk, boolean isFinal) throws InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException{
		if(!isFinal){
			return cipher.update(chunk);
		} else {
			return cipher.doFinal(chunk);
		}

	}

	/**
	 * Flushes and pads whatever update has buffered, so call it when the last chunk was not passed
	 * as final.
	 */
	public byte[] finalized() throws IllegalBlockSizeException, BadPaddingException{
		return cipher.doFinal();
	}


}
