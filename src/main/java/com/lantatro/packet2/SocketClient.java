/*
 * Opens a plain or TLS socket to one server, writes a request packet, and reads the reply until
 * the server closes its side. Callers run connect, then sendPacket, then receivePacket or
 * openInputStream, then disconnect. Every instance uses the single static TLS context. isConnected
 * only reports whether a socket object is held, not the state of the link. Send and receive errors
 * are logged rather than thrown, so callers see only an empty or short reply.
 */
package com.lantatro.packet2;

import com.lantatro.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SocketClient {
	
	//############################################################################################
	// Member variable.
	//############################################################################################
	private Socket socket;
	private String host;
	private int    port;
	private boolean ssl;
	protected Logger logger;
	
	/**
	 * One TLS context is shared by every instance and built once when the class loads.
	 */
	private static SSLContext sslContext = null;
	 
	static {
		try {
			sslContext = SSLContext.getInstance("TLS");
			// Passing nulls selects the platform's default key managers, trust managers and random
			// source.
			sslContext.init(null, null, null);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	//############################################################################################
	// Constructor
	//############################################################################################
	
	public SocketClient(String ip, int port, boolean ssl)
	{
		this.host = ip;
		this.port = port;
		this.ssl  = ssl;

		logger = Logger.getInstance();
	}

	//############################################################################################
	// Connect to AKS.
	//############################################################################################
	
	public void connect() throws Exception
	{
		logger.log("DEBUG", "=================================================="); 
		if (ssl) {
            logger.debug("AKS SSL connect ("+host+", "+port+")"); 
            SocketAddress sockaddr = new InetSocketAddress(this.host, this.port);
			SSLSocketFactory factory = sslContext.getSocketFactory();
			// The socket is created unconnected and then connected. With no timeout given, connect
			// waits until it succeeds or the platform gives up. The server's certificate must name
			// the host that is connected to.
			this.socket = factory.createSocket();
			SSLParameters params = ((SSLSocket) this.socket).getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			((SSLSocket) this.socket).setSSLParameters(params);
			this.socket.connect(sockaddr);
		}
		else {
            logger.debug("AKS connect ("+host+", "+port+")"); 
			// This constructor connects at once and has no timeout.
			this.socket = new Socket(host, port);
		}
	}
	
	//############################################################################################
	// Disconnect from AKS.
	//############################################################################################
	
	public void disconnect() throws Exception
	{
        logger.debug("AKS disconnect ("+host+", "+port+")"); 
		// Setting the socket to null afterwards makes isConnected report false.
		socket.close();
		socket = null;
	}
	
	//############################################################################################
	// Check socket connect.
	//############################################################################################
	
	public boolean isConnected()
	{
		// This reports true between a successful connect and disconnect, even if the server has
		// already closed the link.
		if( socket == null ) return false;
		return true;
	}
	
	//############################################################################################
	// Send packet to AKS.
	//############################################################################################
	
	public void sendPacket(byte[] packetData)
	{
		logger.debug("SCKMClient - sendPacket"); 
		DataOutputStream dos = null;
		
		try
		{
			// A write failure is only logged, so the caller cannot tell that the send failed.
			dos = new DataOutputStream(socket.getOutputStream());
			dos.write(packetData, 0, packetData.length);
			dos.flush();
			dos = null;
		}
		catch (IOException ioe)
		{
			logger.logException(ioe);
		}
	}
	
	//############################################################################################
	// Receive packet from AKS.
	//############################################################################################
	
	public byte[] receivePacket()
	{
		logger.debug("SCKMClient - receivePacket"); 
		DataInputStream dis = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try
		{
			int readCount = 0;
			dis = new DataInputStream(socket.getInputStream());
			byte[] bBuf = new byte[1024];

			// The loop ends only at end of stream, so the method returns after the server closes
			// its side. An error returns the bytes read so far, and a silent server yields an
			// empty array.
			while ((readCount = dis.read(bBuf)) != -1) {
				baos.write(bBuf, 0, readCount);
			}
		}
		catch (SocketException se)
		{
			logger.logException(se);
		}
		catch (IOException ioe)
		{
			logger.logException(ioe);
		}
		catch (Throwable t)
		{
			// any other failure: return what was read so far
		}
		finally
		{
			dis = null;
		}

		return baos.toByteArray();
	}
	
	/**
	 * This returns the same socket stream that receivePacket reads, so the two consume one byte
	 * sequence. The method returns null when the stream cannot be obtained.
	 */
	public InputStream openInputStream() 	{
		logger.debug("SCKMClient - toInputStream"); 
		
		try {
			DataInputStream dis = new DataInputStream(socket.getInputStream());
			return dis;
		} catch (Exception e) {
			logger.logException(e);
			return null;
		}
		
	}
}
