package com.lantatro.sckm;

import com.lantatro.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * 소켓을 관리하는 클래스로써 파라메터로 받은 주소로 소켓을 연결하기 위해 SSL(Secure Socket Layer)를 사용할 것인지
 * 아닌지를 판별해 사용한다.
 */

public class SCKMClient {
	/**
	 * 소켓 객체
	 */
	private Socket socket;
	/**
	 * SCKM 서버 IP
	 */
	private String ip;
	/**
	 * SCKM 서버 포트
	 */
	private int port;
	/**
	 * SSL Flag<br>
	 * true, 사용함.<br>
	 * false, 사용하지 않음.
	 */
	private boolean ssl;

	/**
	 * 로그를 남기기 위한 Log Class.
	 */
	protected Log sckmLog;
	
    /**
     * Constructor.<br>
     * IP와 일반서버 포트 설정
     * @param ip SCKM 서버 IP
     * @param	port SCKM 서버 포트
     */
	public SCKMClient(String ip, int port) {
	    this(ip, port, false);
	}

	/**
	 * Constructor.<br>
	 * IP, 포트, SSL Flag 설정
	 * @param ip SCKM 서버 IP
	 * @param port SCKM 서버 포트
	 * @param ssl SSLFlag
	 */ 
	public SCKMClient(String ip, int port, boolean ssl) {
	    this.ip = ip;
	    this.port = port;
	    this.ssl = ssl;
	    sckmLog = Log.getInstance();
	}

	/**
	 * SCKM Server에 연결한다. SSL Flag에 따라 SSL 소켓을 사용한다.
	 * @exception Exception
	 */

	public void connect() throws Exception {
	    sckmLog.out("DEBUG","==================================================");
	    if (ssl) {
	    	 sckmLog.out("DEBUG","AKS SSL connect ("+ip+", "+port+")");
             SocketAddress sockaddr = new InetSocketAddress(ip, port);
	         SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
	         SSLSocket sslSocket = (SSLSocket) factory.createSocket();
	         SSLParameters sslParams = sslSocket.getSSLParameters();
	         sslParams.setEndpointIdentificationAlgorithm("HTTPS");
	         sslSocket.setSSLParameters(sslParams);
	         socket = sslSocket;
	         socket.connect(sockaddr);
	    } else {
	    	sckmLog.out("DEBUG","AKS connect ("+ip+", "+port+")");
	        socket = new Socket(ip, port);
	    }
	}

	/**
	 * SCKM Server와 연결을 해제한다. 소켓을 닫는다.
	 * @exception Exception
	 */
	public void disconnect() throws Exception {
	    sckmLog.out("DEBUG","AKS disconnect ("+ip+", "+port+")");
	    socket.close();
	    socket = null;
	}

	/**
	 * 소켓이 연결되었는지 확인.
	 * 
	 * @return true 소켓이 있음, false 소켓이 없음
	 */
	public boolean isConnected() {
	    if (socket == null)
	        return false;
	    return true;
	}

	/**
	 * 현재 소켓을 반환한다.
	 * @return Socket 현재 소켓
	 */
	public Socket getSocket() {
	    return socket;
	}
	
	/**
	 * 바이트 단위의  어떠한 정보를 데이터 아웃풋 스트림에 쓰여지게 한다. <br>
	 * 쓰여지면서 버퍼를 flush한다.<br>   
	 * @param packetData
	 */
	public void sendPacket(byte[] packetData) {
        sckmLog.out("DEBUG","SCKMClient - sendPacket");
		DataOutputStream dos=null;
		try{
		    dos = new DataOutputStream(socket.getOutputStream());
            dos.write(packetData, 0, packetData.length);
            dos.flush();
            dos = null;
		}catch(IOException ioe){
			sckmLog.out(ioe);	
		}
	}
	
	/**
	 * readpacket
	 * @return byte[] 바이트 단위의 값
	 */
	public byte[] receivePacket(){
		sckmLog.out("DEBUG","SCKMClient - receivePacket");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try{
		    DataInputStream dis = new DataInputStream(socket.getInputStream());
            byte[] bBuf = new byte[1024];
            int readCount;
            int packetSize=0;
            while ((readCount = dis.read(bBuf)) != -1) {
                baos.write(bBuf, 0, readCount);
                packetSize += readCount;
            }
            sckmLog.out("DEBUG","SCKMClient - receivePacket Packet Size : " + packetSize);
            dis = null;
		} 
		catch(SocketException se){
			sckmLog.out(se);
		}
		catch(IOException ioe){
			sckmLog.out(ioe);
		}
		
		return baos.toByteArray();
	}
	
	/**
	 * InputStream 변환
	 * @return InputStream 
	 */
	public InputStream toInputStream() {
	    sckmLog.out("DEBUG","SCKMClient - toInputStream");
	    try {
	    	return new DataInputStream(socket.getInputStream());
	    }
	    catch(Exception e) {
	        sckmLog.out(e);
	        return null;
	    }
	}
}
