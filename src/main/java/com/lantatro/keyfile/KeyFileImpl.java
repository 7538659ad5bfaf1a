/*
 * Holds one key file's entries in memory and hands out keys from them. The constructor runs the
 * subclass's parse() to fill the id table and master-key fields, then records the file's
 * modification time so isUpdate() can detect a changed file. Entries are objects whose public
 * fields are read by reflection through getValue() and getValueCharArray(), keyed by lowercased
 * id. Stored symmetric and master keys pass through a cipher initialized with the shared header
 * key before use, while RSA keys are Base64 text. getDocuEncKey() combines these, trying the
 * master key and then the category key to unwrap a document key.
 */
package com.lantatro.keyfile;

import com.lantatro.cryptoLinker.Cipher;
import com.lantatro.cryptoLinker.CipherException;
import com.lantatro.cryptoLinker.SCBase64;
import com.lantatro.util.Log;
import com.lantatro.util.PropertyManager;
import com.lantatro.util.Util;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * KeyFile의 기본 구현 추상 클래스
 *
 */
public abstract class KeyFileImpl implements KeyFile {

	public final static int T_MAC_KEY			= 1;
	public final static int T_DAC_KEY 			= 6;
	public final static int T_GRADE_KEY 			= 8;
	public final static int T_DUTY_KEY 			= 16;

	/**
	 * getKey() rejects RSA when getVersion() is below VERSION_4, so entry RSA keys are served only
	 * from version 4 files and later.
	 */
	public final static int VERSION_3			= 3;
	public final static int VERSION_4			= 4;

	protected Util util;
	protected PropertyManager pManager;

	protected File file;
	/**
	 * Maps an id to an entry object whose public fields are read by name; containsKey() and the
	 * getters lowercase the id first, so an entry is found only if parse() stored it under a
	 * lowercase key.
	 */
	protected Hashtable hashtable = null;

	/**
	 * Master keys in stored form; getMasterKey() and getOldMasterKey() run them through a cipher
	 * initialized with headKey. tOldMasterKey may be null, which compareMasterKey() checks before
	 * using it.
	 */
	protected byte[] tMasterKey;
	protected byte[] tOldMasterKey;

	protected int keyBlockCount = 1;


	/**
	 * Base64 text of the master RSA key pair; getMasterKey() throws 3050 for RSA unless both are
	 * set.
	 */
	protected char[] tMasterPrivateKey = null;
	protected char[] tMasterPublicKey  = null;

	protected String algorithm;

	private long lastModified;

	protected byte[] systemIP;

	/**
	 * Shared by every instance and assigned once in the static initializer; getHeaderKey() returns
	 * this same array, so a write to it changes the key used by all instances.
	 */
	private static byte[] headKey = null;


	/**
	 * parse() runs inside this constructor, before a subclass's field initializers and constructor
	 * body, so a subclass's parse() cannot rely on them; util, pManager, file and hashtable are
	 * already set.
	 */
	public KeyFileImpl(String fileName) throws KeyFileException {
		util = Util.getInstance();
		pManager = PropertyManager.getInstance();

		file = new File(fileName);
		hashtable = new Hashtable();

		parse();
		lastModified = file.lastModified();
	}

	public Hashtable getKeyList() {
		return new Hashtable();
	}

	public File getFile() {
		return this.file;
	}

	public void clear() {
		hashtable.clear();
	}

	public int getKeyCount() {
		return hashtable.size();
	}

	public int getKeyBlockCount() {
		return this.keyBlockCount;
	}

	public int getRequestKeyCount() {
		return getKeyCount();
	}

	public long getLastModified() {
		return lastModified;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public abstract int getKeyType() throws KeyFileException;
	public abstract int getVersion();


	/**
	 * opmode 0 selects the public half of an RSA entry and any other value the private half; other
	 * algorithms unwrap the entry's key field with headKey. Cipher failures are logged and
	 * rethrown carrying the cipher's error number.
	 */
	public byte[] getKey(int opmode, String algorithm, String id)
			throws KeyFileException {
		try {
			if ("RSA".compareTo(algorithm) == 0) {

				if (getVersion() < KeyFileImpl.VERSION_4)
					throw new KeyFileException(3050,
						"NOT_SUPPORT_ALGORITHM : "
						+algorithm);

				char[] tKey = null;

				if(opmode == 0)
					tKey = getValueCharArray(id, "publicKey");
				else
					tKey = getValueCharArray(id, "privateKey");
				return SCBase64.decode(tKey);
			}

			else {
				byte[] tKey = getValue(id, "key");
				Cipher cipher = Cipher.getInstance(algorithm, 0);
				cipher.init(1, KeyFileImpl.headKey);
				return cipher.update(tKey);
			}

		} catch (CipherException e) {
			Log.getInstance().out(e);
			throw new KeyFileException(e.getExceptionNo());
		}
	}

	/**
	 * The pseudo-field "id" returns the id's bytes without reading the entry. A missing field or a
	 * char[] field gives null; any other failure, such as a field of a third type failing the
	 * byte[] cast, is logged and becomes error -61.
	 */
	public byte[] getValue(String id, String value)
			throws KeyFileException {
		if (!containsKey(id))
			throw new KeyFileException(3001,
				"getValue("
				+ id
				+ ", "
				+ value
				+ ")");


		if ("id".compareTo(value) == 0) {
			return id.getBytes();
		}

		Object obj = null;
		Class cls = null;
		Field field = null;
		byte[] tmp = null;

		try {
			obj = hashtable.get(new String(id).toLowerCase());
			cls = obj.getClass();
			field = cls.getField(value);

			if (field.get(obj) instanceof char[]) {
				return null;
			} else {
				tmp = (byte[]) field.get(obj);
				return (tmp);
			}
		} catch (NoSuchFieldException e) {


			return null;

		} catch (Exception e) {
			Log.getInstance().out(e);
			throw new KeyFileException(-61);
		}
	}


	/**
	 * Mirror of getValue() for char[] fields: a byte[] or missing field gives null, other failures
	 * become -61, and there is no "id" pseudo-field.
	 */
	public char[] getValueCharArray(String id, String value)
		throws KeyFileException {
		if (!containsKey(id))
			throw new KeyFileException(3001,
				"getValueCharArray("
				+ id
				+ ", "
				+ value
				+ ")");

		Object obj = null;
		Class cls = null;
		Field field = null;
		char[] tmp = null;

		try {
			obj = hashtable.get(new String(id).toLowerCase());
			cls = obj.getClass();
			field = cls.getField(value);

			if (field.get(obj) instanceof byte[]) {
				return null;
			} else {
				tmp = (char[]) field.get(obj);
				return (tmp);
			}
		} catch (NoSuchFieldException e) {
			return null;
		} catch (Exception e) {
			Log.getInstance().out(e);
			throw new KeyFileException(-61);
		}
	}

	protected abstract void parse() throws KeyFileException;

	public boolean containsKey(String id) {
		return hashtable.containsKey(new String(id).toLowerCase());
	}

	public byte[] getHeaderKey() {
		return KeyFileImpl.headKey;
	}

	static
	{

			// 헤더 키 (placeholder)
			headKey = new byte[16];

	}

	public byte[] getMasterKey(int opmode, String algorithm)
			throws KeyFileException {
		try {
			if ("RSA".compareTo(algorithm) == 0) {

				if(tMasterPrivateKey == null || tMasterPublicKey == null)
					throw new KeyFileException(3050,
						"NOT_SUPPORT_ALGORITHM : "
						+algorithm);

				if(opmode == 0)
					return SCBase64.decode(tMasterPublicKey);
				else
					return SCBase64.decode(tMasterPrivateKey);

			} else {
				Cipher cipher = Cipher.getInstance(algorithm, 0);
				cipher.init(1, KeyFileImpl.headKey);
				return cipher.update(tMasterKey);
			}

		} catch (CipherException e) {
			Log.getInstance().out(e);
			throw new KeyFileException(e.getExceptionNo());
		}
	}


	public byte[] getOldMasterKey(int opmode, String algorithm)
			throws KeyFileException {
		try {
			Cipher cipher = Cipher.getInstance(algorithm, 0);
			cipher.init(1, KeyFileImpl.headKey);
			return cipher.update(tOldMasterKey);

		} catch (CipherException e) {
			Log.getInstance().out(e);
			throw new KeyFileException(e.getExceptionNo());
		}
	}


	/**
	 * Accepts masterEncKey if unwrapping it with the current master key yields ENCDOCUMENTKEY02 in
	 * its first 16 bytes, otherwise retries with the old master key when one exists. Any failure,
	 * including a result shorter than 16 bytes, becomes error 1.
	 */
	public boolean compareMasterKey(byte[] masterEncKey, String algorithm)
		throws KeyFileException {

		if (tMasterKey == null) {
			return false;
		}

		if (masterEncKey == null) {
			return false;
		}

		try {
			Cipher cipher = Cipher.getInstance(algorithm, 0);

			byte[] masterKey = this.getMasterKey(1, algorithm);
			cipher.init(1, masterKey);
			byte[] tBuf = cipher.update(masterEncKey);

			String tKeyHead = new String(tBuf, 0, 16);

			if ("ENCDOCUMENTKEY02".compareTo(tKeyHead) == 0) {
				return true;
			} else {
				Log.getInstance().out("compareMasterKeyFailed! - Trying oldMasterKey ... "
					+ (tOldMasterKey == null ? "false" : "true"));
				if (tOldMasterKey == null)
					return false;

				cipher = Cipher.getInstance(algorithm, 0);
				masterKey = this.getOldMasterKey(1, algorithm);
				cipher.init(1, masterKey);
				tBuf = cipher.update(masterEncKey);

				tKeyHead = new String(tBuf, 0, 16);

				return "ENCDOCUMENTKEY02".compareTo(tKeyHead) == 0;
			}

		} catch (Exception e) {
			Log.getInstance().out(e);
			throw new KeyFileException(1);
		}
	}

	protected void printKeys() {
		Enumeration enums = hashtable.keys();
		while (enums.hasMoreElements())
			System.out.println(":" + (String) enums.nextElement() + ":");
	}

	/**
	 * Returns the 16 bytes after the header, so an unwrapped buffer needs at least 32 bytes; a
	 * shorter one fails the copy and surfaces as error 1, while KeyFileExceptions pass through
	 * unchanged.
	 */
	public byte[] getDocuEncKey(String id, byte[] masterEncKey,
			byte[] categoryEncKey, String algorithm) throws KeyFileException {
		byte[] tBuf = null;
		byte[] encKey = new byte[16];

		try {
			String tKeyHead = null;
			Cipher cipher = Cipher.getInstance(algorithm, 0);

			// A header mismatch on the master-key path falls through to the category key rather
			// than failing.
			if(PropertyManager.getInstance().readInteger("UseMasterKey", 0) != 0) {
				Log.getInstance().out("keyfile", "KeyFileImpl.getDocuEncKey() - UseMasterKey");

				if(KeyFileManager.getInstance().isUseMasterKey(tMasterKey)) {
					byte[] masterKey = this.getMasterKey(1, algorithm);
					cipher.init(1, masterKey);
					tBuf = cipher.update(masterEncKey);
					tKeyHead = new String(tBuf, 0, 16);

					if ("ENCDOCUMENTKEY02".compareTo(tKeyHead) == 0) {
						System.arraycopy(tBuf, 16, encKey, 0, 16);
						return encKey;
					}
				}
			}


			byte[] categoryKey = this.getKey(1, algorithm, id);

			cipher.init(1, categoryKey);
			tBuf = cipher.update(categoryEncKey);

			tKeyHead = new String(tBuf, 0, 16);

			if ("ENCDOCUMENTKEY02".compareTo(tKeyHead) == 0) {
				System.arraycopy(tBuf, 16, encKey, 0, 16);
				return encKey;
			}

		} catch (KeyFileException e) {
			throw e;
		} catch (Exception e) {
			Log.getInstance().out(e);
			throw new KeyFileException(1);
		}

		throw new KeyFileException(3002,
			"getDocuEncKey("
			+ id
			+ ", "
			+ algorithm
			+ ")");
	}

	/**
	 * File.lastModified() returns 0 for a missing file, so deleting the file after construction
	 * also reports an update.
	 */
	public boolean isUpdate() {
		return lastModified != file.lastModified();
	}


	/**
	 * With 3 keys and Math.random() at 0.99, randx is (int)2.97 = 2, so two keys are skipped and
	 * the third returned; an empty table returns an empty string.
	 */
	public String getRandomID() {
		int keyCount = hashtable.size();

		if (keyCount > 0) {

			int randx = ((int) (Math.random() * keyCount)) % keyCount;

			Enumeration enums = hashtable.keys();

			for (int i = 0; i < randx; i++) {
				if (enums.hasMoreElements()) {
					enums.nextElement();
				}
			}

			if (enums.hasMoreElements()) {
				return (String) enums.nextElement();
			}
		}
		return "";
	}

	public abstract String getServerID();
	public abstract String getServerName();
	public abstract void checkService(String serviceID) throws Exception;
}
