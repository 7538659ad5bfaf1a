package com.lantatro.cipher;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * CipherOutputStream
 * 
 */
public final class CipherOutputStream extends FilterOutputStream {

	protected byte[] buffer; // 쓰기 버퍼
	protected int count;// 쓰기 버퍼 사용중인 포지션
	private Cipher cipher = null; // 암호화 객체
	private static byte[] keyTable = null;

	static {
		// ARIA 암호화를 위한 기본 Key
		keyTable = "DEFAULT_KEY_HERE".getBytes();
	}

	/**
	 * 생성자
	 * 
	 * @param out
	 * @param cipher
	 * @param size
	 */
	public CipherOutputStream(OutputStream out, Cipher cipher, int size) {
		super(out);

		this.cipher = cipher;

		if (size <= 0)
			throw new IllegalArgumentException("CipherOutputStream() FAIL - size = " + size);

		if (cipher.getKey().length == 0) {
			// 키가 없어서 cipher가 초기화 되지 않았다면 default key로 암호화 모드 초기화
			try {
				cipher.init(0, keyTable);
			} catch (CipherException e1) {
				System.out.println(e1);
			}
		}

		buffer = new byte[size];
	}

	/**
	 * write 버퍼에 있는 정보를 암호화 후 flush
	 * 
	 * @throws IOException
	 */
	private void flushBuffer() throws IOException {
		if (count > 0) {
			try {
				// 정해진 사이즈 만큼 모아졌으면 update함수에서 처리
				if (count == buffer.length) {
					byte[] encBuf = cipher.update(buffer);
					out.write(encBuf, 0, encBuf.length);
				}
				// 마지막 데이터 처리는 doFinal함수에서 처리
				else {
					byte[] encBuf = cipher.doFinal(buffer, 0, count);
					out.write(encBuf, 0, encBuf.length);
				}
			} catch (CipherException e1) {
				e1.printStackTrace();
				throw new IOException(e1.toString());
			}

			count = 0;
		}
	}

	/**
	 * write() 메소드 호출 시 암호화 후 전송
	 * 
	 * @param b
	 *            출력할 데이터
	 * @throws IOException
	 */
	public synchronized void write(byte b[]) throws IOException {
		write(b, 0, b.length);
	}

	public synchronized void write(byte b[], int off, int len) throws IOException {
		if ((off | len | (b.length - (len + off)) | (off + len)) < 0)
			throw new IndexOutOfBoundsException();

		// 입력 데이타를 다 써도 버퍼 크기가 안되면 flush하지 않음
		// doFinal()을 통해 padding처리를 하기 위함
		if (count + len >= buffer.length) {
			int nCopy = 0;
			// 입력된 데이터를 버퍼 크기 단위로 잘라서 암호화
			for (int i = 0; i < len; i += nCopy) {
				nCopy = buffer.length - count;
				if (nCopy > (len - i)) {
					nCopy = (len - i);
				}
				System.arraycopy(b, off, buffer, count, nCopy);
				count += nCopy;
				off += nCopy;
				if (count >= buffer.length) {
					flushBuffer();
				}
			}
		} else {
			System.arraycopy(b, off, buffer, count, len);
			count += len;
		}
	}

	// 남은 데이터는 padding과 함께 close()에서 암호화한다
	public synchronized void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		try {
			flushBuffer();
		} finally {
			out.close();
		}
	}
}
