package com.lantatro.cipher;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * CipherInputStream
 * 
 */
public final class CipherInputStream extends FilterInputStream {
	private Cipher cipher = null; // 암호화 객체
	private byte[] readBuffer = new byte[0]; // 읽기 버퍼
	private static byte[] keyTable = null;

	static {
		// ARIA암호화를 위한 기본 Key
		keyTable = "DEFAULT_KEY_HERE".getBytes();
	}

	/**
	 * 생성자
	 * 
	 * @param in
	 * @param cipher
	 */
	public CipherInputStream(InputStream in, Cipher cipher) {
		super(in);
		this.cipher = cipher;
		if (cipher.getKey().length == 0) {
			// 키가 없어서 cipher가 초기화 되지 않았다면 default key로 복호화 모드 초기화
			try {
				cipher.init(1, keyTable);
			} catch (CipherException e) {
				System.out.println(e);
			}
		}
	}

	// 스트림이 닫혀 있으면 IOException
	private InputStream ensureOpen() throws IOException {
		InputStream input = in;
		if (input == null)
			throw new IOException("Stream closed");
		return input;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (off + len > b.length)
			throw new IllegalArgumentException("read() FAIL - off(" + off + ") + len(" + len + ") > b.length(" + b.length + ")");

		// 수신 버퍼 크기 증가
		if (readBuffer.length < len) {
			readBuffer = new byte[len];
		}

		int nRead = ensureOpen().read(readBuffer, 0, len);
		// 짧게 읽혔으면 len 또는 스트림 끝까지 마저 읽는다
		for (int n; nRead > 0 && nRead < len && (n = in.read(readBuffer, nRead, len - nRead)) != -1;)
			nRead += n;
		try {
			// 읽은 데이타 만큼 복호화
			if (nRead == len) {
				nRead = cipher.update(readBuffer, 0, nRead, b, off);
			} else if (nRead > 0) { // final block 복호화
				nRead = cipher.doFinal(readBuffer, 0, nRead, b, off);
			}

			return nRead;
		} catch (CipherException e) {
			throw new IOException(e.toString());
		}
	}

	public long skip(long n) throws IOException {
		if (n <= 0)
			return 0;
		return ensureOpen().skip(n);
	}

	public int available() throws IOException {
		return ensureOpen().available();
	}

	public void close() throws IOException {
		ensureOpen().close();
	}
}
