/*
 * Checked exception for a lock file that already exists, keeping its absolute path for
 * getLockFilePath.
 */
package com.lantatro.daemon;

import java.io.File;

public class LockFileExistException extends Exception {
	private static final long serialVersionUID = 104L;

	String lockFilePath = null;

	public LockFileExistException(File lockFile) {
		super( lockFile.getAbsolutePath()+" Lock 파일이 이미 존재합니다.");
		lockFilePath = lockFile.getAbsolutePath();
	}

	public String getLockFilePath(){
		return lockFilePath;
	}
}
