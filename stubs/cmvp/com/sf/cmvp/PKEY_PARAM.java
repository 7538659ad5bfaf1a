/*
 * Stand-in for the outside crypto module's public key parameters, which can't be had here.
 * Only the members that com.lantatro.cipher.RsaCipher calls. The key ID, key size, encoding and
 * hash IDs are kept but not interpreted: SFCrypto always uses RSA with PKCS#1 v1.5 padding.
 */
package com.sf.cmvp;

public class PKEY_PARAM {
	int pkeyID;
	int rsaKeyBit;
	int encID;
	int hashID;
	byte[] pubkey;
	byte[] privkey;

	public void setPkeyID(int pkeyID) {
		this.pkeyID = pkeyID;
	}

	public void setRsaKeyBit(int rsaKeyBit) {
		this.rsaKeyBit = rsaKeyBit;
	}

	public void setEncID(int encID) {
		this.encID = encID;
	}

	public void setHashID(int hashID) {
		this.hashID = hashID;
	}

	/** X.509 DER encoded public key */
	public void setPubkey(byte[] pubkey) {
		this.pubkey = pubkey.clone();
	}

	/** PKCS#8 DER encoded private key */
	public void setPrivkey(byte[] privkey) {
		this.privkey = privkey.clone();
	}
}
