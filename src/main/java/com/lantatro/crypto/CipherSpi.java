/*
 * Declares a cipher engine contract: initialize with an op mode and either raw key bytes or a Key,
 * then process data through update and doFinal, each returning a new array or writing into a
 * caller buffer at an offset.
 */
package com.lantatro.crypto;

import com.lantatro.security.Key;

public interface CipherSpi {

	public void engineInit(int opmode, byte[] rawkey) throws CipherException;
	public void engineInit(int opmode, com.lantatro.security.Key rawkey) throws CipherException;
	public void engineSetMode(int opmode);
	public byte[] engineGetKey();
	public byte[] engineUpdate(byte[] input, int inputoffset, int inputlen) throws CipherException;
	public int engineUpdate(byte[] input, int inputoffset, int inputlen, byte[] output, int outputoffset) throws CipherException;
	public byte[] engineDoFinal(byte[] input, int inputoffset, int inputlen) throws CipherException;
	public int engineDoFinal(byte[] input, int inputoffset, int inputlen, byte[] output, int outputoffset) throws CipherException;
	public void engineClear();
}
