package com.lantatro.cipher;

import com.lantatro.log.Config;
import com.lantatro.log.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class CipherFiles {
	/**
	 * 파일을 복호화 하는 메소드
	 * 
	 * @param cipher
	 *            cipher객체
	 * @param encryptedFile
	 *            암호화된 파일
	 * @param fileBodyStartOffset
	 *            file 중 body의 시작
	 * @return 복호화된 data
	 * @throws CipherException
	 */
	public static byte[] decryptFile(Cipher cipher, File encryptedFile, int fileBodyStartOffset) throws CipherException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(encryptedFile);
		} catch (Exception e) {
			throw new CipherException(4001);
		}

		return decryptStream(cipher, fis, fileBodyStartOffset, (int) encryptedFile.length());
	}

	/**
	 * InputStream을 복호화 하는 메소드
	 * 
	 * @param cipher
	 *            cipher객체
	 * @param is
	 *            암호화된 데이터가 담긴 InputStream
	 * @param fileBodyStartOffset
	 *            file 중 body의 시작
	 * @param filesize
	 *            byte array로 변환될 데이터 용량
	 * @return 복호화된 data
	 * @throws CipherException
	 */
	public static byte[] decryptStream(Cipher cipher, InputStream is, int fileBodyStartOffset, int filesize) throws CipherException {
		// 복호화된 데이터를 byte array로 만들기 위해 사용
		ByteArrayOutputStream baos = null;
		// 복호화 작업을 수행
		CipherInputStream cis = null;
		// 복호화할 데이터 파일 스트림
		BufferedInputStream bis = null;

		byte[] bBuf = new byte[1024];
		byte[] backupBuf = new byte[1024];
		int nRead = 0;
		int nReadBackup = 0;

		try {
			baos = new ByteArrayOutputStream(filesize);

			// 성능향상을 위한 버퍼를 제공
			int cdfBufferSize = Config.getInstance().getIntProperty("FileBufferSize", 65536);
			bis = new BufferedInputStream(is, cdfBufferSize);

			// 파일의 데이터 시작위치로 이동
			if (bis.skip(fileBodyStartOffset) != fileBodyStartOffset) {
				throw new CipherException(4001);
			}

			// 복호화 수행하기 위해 InputStream 객체 생성
			cis = new CipherInputStream(bis, cipher);

			boolean isFirst = true;

			// 복호화 수행을 위해 read 수행
			while ((nRead = cis.read(bBuf, 0, 1024)) != -1) {
				nReadBackup = nRead;
				if (nRead == 1024) {
					if (!isFirst)
						baos.write(backupBuf, 0, nRead);
					else
						isFirst = false;

					System.arraycopy(bBuf, 0, backupBuf, 0, nRead);
				}
				// 마지막 부분 padding이 처리 된 부분은 제외시킨다.
				else {
					String strCompareData = new String(bBuf, 0, "SCDSZP".length());
					if (nRead == 15 && "SCDSZP".compareTo(strCompareData) == 0) {
						// 표식 뒤의 padding 크기만큼 이전 블록에서 제외
						int nPadBlockSize = Utils.getInstance().bytesToInt(bBuf, "SCDSZP".length());
						baos.write(backupBuf, 0, 1024 - nPadBlockSize);
					} else {
						if (!isFirst)
							baos.write(backupBuf, 0, 1024);
						baos.write(bBuf, 0, nRead);
					}
				}
			}

			if (nReadBackup == 1024)
				baos.write(backupBuf, 0, 1024);

			return baos.toByteArray();
		} catch (Exception e) {
			throw new CipherException(4001, e.toString());
		} finally {
			try {
				if (cis != null) {
					cis.close();
					cis = null;
				}
				if (bis != null) {
					bis.close();
					bis = null;
				}
				if (is != null)
					is.close();
				if (baos != null) {
					baos.reset();
					baos = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
