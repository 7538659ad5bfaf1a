package com.lantatro.rijndael;

import com.lantatro.util.Log;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;

/**
 * <p>설명 : 데이터를 Rijndael 알고리즘으로 암호화 해서 스트림에 쓰는 클래스.
 */
public class RijndaelOutputStream extends FilterOutputStream
{
	
    /**<p>설명: 암호화 알고리즘 객체선언
	 */
	private Rijndael_Algorithm algorithm = null;

    /**<p>설명: 세션키
	 */
	private Object sessionKey = null;

    /**<p>설명: 버퍼
	 */
	protected byte buf[];

    /**<p>설명: 버퍼 position
	 */
	protected int count;

    /**<p>설명: 로그
	 */
	protected Log sckmLog=null;
	
    /**<p>설명: 세션키 생성에 사용하는 headKey
	 */	
	private static byte headKey[] = null;
	
	static{
	    // placeholder 키 값
	    headKey = new byte[16];
	}
	
    /**<p>설명: 생성자
     * @param out 아웃풋스트림
	 */
	public RijndaelOutputStream(OutputStream out)
	{
		this(out, null, 1024);
	}

    /**<p>설명: 생성자.
     * @param out 아웃풋스트림
     * @param size 버퍼사이즈
     */
	public RijndaelOutputStream(OutputStream out, int size)
	{
		this(out, null, size);
	}

    /**<p>설명: 생성자.
     * @param out 아웃풋스트림
     * @param algorithm 암호화 알고리즘 객체 (null 이면 새로 생성)
     * @param size 버퍼사이즈
     */
	public RijndaelOutputStream(OutputStream out, Rijndael_Algorithm algorithm, int size)
	{
		super(out);
		sckmLog = Log.getInstance();

		if (size <= 0)
			throw new IllegalArgumentException("RijndaelOutputStream() FAIL - size = " + size);
		if (algorithm == null)
			this.algorithm = new Rijndael_Algorithm();
		else
			this.algorithm = algorithm;

		try {
			this.setKey(headKey);
		}
		catch (InvalidKeyException ike) {
			sckmLog.out(ike);
		}

		buf = new byte[size];
	}
	
	/**설명: 버퍼를 스트림에 쓰는 함수
	 * @throws IOException 입출력 Exception
	 */
	private void flushBuffer()  throws java.io.IOException
	{
		if (count > 0) {
			int retSize = 0;
			byte[] encBuf = new byte[buf.length + 16];

			if (count == buf.length) {
				retSize = Rijndael_Algorithm.blockEncrypt(buf, buf.length * 8, encBuf, sessionKey);
				if (retSize != 1)
					throw new IOException(buf.length + "flushBuffer() FAIL - algorithm.blockEncrypt() = " + retSize);
				out.write(encBuf, 0, count);
			} else {
				retSize = Rijndael_Algorithm.padEncrypt(buf, count, encBuf, sessionKey);
				if (retSize < 0) 
					throw new IOException("flushBuffer() FAIL - algorithm.padEncrypt() = " + retSize);
				out.write(encBuf, 0, retSize);
			}
			count = 0;
		}
	}

    /**
     * This writes the data in the supplied buffer to the stream.
     * 해당 버퍼안의 데이터를 스트림에 쓰여지게 한다.
     * @param b 바이트 단위의 버퍼값
     * @exception IOException 입출력 Exception
     */

    public synchronized void write(byte[] b) throws java.io.IOException
    {
        write(b, 0, b.length);
    }

    /**
     * This writes the data in b to the stream. The data is written from position
     * off and continues for length len.
     *  해당 버퍼안에데이터를 len 길이만큼 쓰여지게 한다. 시작 off 부터 쓰여지게 된다.
     * @param b 바이트 단위의 버퍼값
     * @param off offset
     * @param len 길이
     * @exception IOException 입출력 Exception
     */
	public synchronized void write(byte[] b, int off, int len) 
		throws java.io.IOException
	{
		if (off + len > b.length)
			throw new IllegalArgumentException("write() FAIL - off(" + off + ") + len(" + len + ") > b.length(" + b.length + ")");

		if (count + len >= buf.length) {
			int end = off + len;
			// 버퍼를 가득 채울 때만 암호화해 쓰고, 남는 부분은 버퍼에 둔다.
			for (int nCopy = buf.length - count; end - off >= nCopy; nCopy = buf.length) {
				System.arraycopy(b, off, buf, count, nCopy);
				count += nCopy; off += nCopy;
				flushBuffer();
			}
			if (off != end) {
				System.arraycopy(b, off, buf, count, end - off);
				count += end - off;
			}
		}
		else {
			System.arraycopy(b, off, buf, count, len);
			count += len;
		}
	}

	/**
	 * Flush the out stream. The buffered rest is encrypted with padding by close().
	 * @exception IOException 입출력 Exception
	 */
	public synchronized void flush() throws java.io.IOException
	{
		out.flush();
	}

	/**
	 * Set Buffer size
	 * @param size 버퍼사이즈
	 * @exception IOException 입출력 Exception
	 */
	public void setSize(int size) 
		throws java.io.IOException
	{
		flushBuffer();
		buf = new byte[size];
		sckmLog.out("RijndaelOutputStream.setSize(" + size + ")");
	}

	/**
	 * Close stream
	 * @exception IOException 입출력 Exception
	 */
	public void close() throws java.io.IOException
	{
		try {
			flushBuffer();
		}
		finally {
			out.close();
		}
	}

    /**
     * <p>설명: 키로 세션키를 생성해 세팅하는 작업
     * @param key 세션키 생성에 사용할 키.
     * @throws InvalidKeyException
     */
	public  void setKey(byte[] key) throws InvalidKeyException {
		sessionKey = Rijndael_Algorithm.makeKey(key, 16);
	}
}
