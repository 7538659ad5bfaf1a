/*
 * Stand-in for the outside crypto module's cipher parameters, which can't be had here.
 * Only the members that com.lantatro.cipher.AriaCipher calls.
 */
package com.sf.cmvp;

public class CIPHER_PARAM {
	int cipherID;
	int modeID;
	int paddingID;
	byte[] iVec;
	byte[] sKey;

	public void setCipherID(int cipherID) {
		this.cipherID = cipherID;
	}

	public void setModeID(int modeID) {
		this.modeID = modeID;
	}

	public void setPaddingID(int paddingID) {
		this.paddingID = paddingID;
	}

	public void setIVec(byte[] iVec) {
		this.iVec = iVec.clone();
	}

	public void setSKey(byte[] sKey) {
		this.sKey = sKey.clone();
	}
}
