/*
 * Abstract engine base holding key bytes and mode; engineSetMode only stores the mode.
 */
package com.lantatro.crypto;

public abstract class CipherSpiImpl implements CipherSpi{
	protected byte[] key = null;
	protected int mode;
	
	protected CipherSpiImpl(){}
	
	public void engineSetMode(int opmode){
		mode = opmode;
	}
	
	
}
