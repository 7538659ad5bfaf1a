/*
 * Decodes the header of a packet received from the server into an inner KeyPacket, then writes a
 * rebuilt header and the packet's payload through a cipher stream into a key file. receiveKeyFile
 * runs parseHeader and then writeKeyFile on the same KeyPacket. That object keeps its field values
 * afterwards, so getKeyCount and getKeyType report on the last packet parsed. Incoming integers
 * are decoded with the endian flag passed to the constructor, while integers written to the file
 * use swapBytes, which is derived from the platform byte order.
 */
package com.lantatro.packet2;

import com.lantatro.cipher.Cipher;
import com.lantatro.cipher.CipherException;
import com.lantatro.cipher.CipherOutputStream;
import com.lantatro.log.Config;
import com.lantatro.log.Logger;
import com.lantatro.log.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class KeyReceiver
{
	protected Logger logger;
	
	Utils    helper = null;

	/**
	 * Reused for every packet; parseHeader overwrites its counts and names each time.
	 */
	KeyPacket packet = null;
	
	boolean endian;
	boolean swapBytes;
	
	//############################################################################################
	// Constructor.
	//############################################################################################
	
	public KeyReceiver(boolean isEndian)
	{
		logger = Logger.getInstance();
		helper = Utils.getInstance();
		
		this.endian = isEndian;

		// A JVM that does not report sun.cpu.endian makes equalsIgnoreCase see null and return
		// false, which sets swapBytes to true.
		if ("little".equalsIgnoreCase(System.getProperty("sun.cpu.endian"))) {
			this.swapBytes = false;
		} else {
			this.swapBytes = true;
		}
		
		packet = new KeyPacket();
	}
	
	//############################################################################################

	public void receiveKeyFile(File keyFile, byte[] receivePacket) throws Exception
	{
		// parsing header
		packet.parseHeader(receivePacket);
		
		// 파라미터로 key 정보를 담은 파일 이름과 AKS에서 받은 패킷을 넘긴다.
		packet.writeKeyFile(keyFile, receivePacket);
	}
	
	//############################################################################################
	// Key count and key type of the last received packet.
	//############################################################################################
	
	public int getKeyCount() {
		// Returns 0 before any packet has been parsed, since int fields start at zero.
		return packet.keyCount;
	}
	
	public int getKeyType() {
		
		// The checks run in a fixed order: any category keys give 1; otherwise group or private
		// keys give 6; all three counts at zero give 8.
		if (packet.categoryKeyCount > 0) {
			return 1;
		} 
		else if (packet.groupKeyCount > 0 || packet.privateKeyCount > 0) {
			return 6;
		}

		return 8;
	}
	
	//############################################################################################
	//
	//  Define KeyPacket class.
	//
	//############################################################################################
	
	private class KeyPacket
	{
		/**
		 * The trailing numbers are byte widths. statusFlag, processId and lcp are not read from
		 * the packet; parseHeader sets them to 0 and writeKeyFile writes them.
		 */
		int statusFlag;        //  4
		int processId;         //  4
		int keyCount;          //  4
		int payloadSize;       //  4
		/**
		 * Decoded with bytesToInt, which ignores the endian flag; it is only logged.
		 */
		int param;             //  4
		
		int categoryKeyCount;  //  4
		int groupKeyCount;     //  4
		int privateKeyCount;   //  4
		int lcp;               //  4

		/**
		 * Fixed-size fields copied from the packet and written to the key file byte for byte.
		 */
		byte[] serverID = new byte[28];
		byte[] serverName = new byte[256];
		
		ArrayList keyList = new ArrayList();
		
		//############################################################################################
		
		void parseHeader(byte[] packetData) throws PacketException
		{
			// The read order fixes the incoming layout. It has an unchecked 4-byte word, a 4-byte
			// status word, six 4-byte integers, then 28 ID bytes and 256 name bytes: 316 bytes in
			// all.
			ByteArrayInputStream bais = new ByteArrayInputStream(packetData);
			byte[] bBuf = new byte[4];
			
			// 첫 4바이트는 건너뛰고, 다음 4바이트가 4444이면 예외를 던진다.
			bais.read(bBuf, 0,  4);
			bais.read(bBuf, 0,  4);
			// A rejected packet throws before any field is assigned, so the values from the
			// previous packet remain.
			if( helper.bytesToIntEndian(bBuf, endian) == 4444 ) throw new PacketException(4444);
			
			bais.read(bBuf, 0,  4); payloadSize       = helper.bytesToIntEndian(bBuf, endian);
			bais.read(bBuf, 0,  4); keyCount          = helper.bytesToIntEndian(bBuf, endian); // 전체 키
			bais.read(bBuf, 0,  4); param             = helper.bytesToInt      (bBuf);
			bais.read(bBuf, 0,  4); categoryKeyCount  = helper.bytesToIntEndian(bBuf, endian);
			bais.read(bBuf, 0,  4); groupKeyCount     = helper.bytesToIntEndian(bBuf, endian);
			bais.read(bBuf, 0,  4); privateKeyCount   = helper.bytesToIntEndian(bBuf, endian);
			bais.read(serverID,   0, serverID.length);
			bais.read(serverName, 0, serverName.length);
		
			// These fields are reset on every parse because the incoming header carries no values
			// for them.
			statusFlag  = 0;
			processId   = 0;
			lcp         = 0;
			
			logger.log("DEBUG", "param: "            + param);
			logger.log("DEBUG", "sizeOfPayload: "    + payloadSize);
			logger.log("DEBUG", "keyCount: "         + keyCount);
			logger.log("DEBUG", "nCountCategoryKey: "+ categoryKeyCount);
			logger.log("DEBUG", "nCountGroupKey: "   + groupKeyCount);
			logger.log("DEBUG", "nCountPrivateKey: " + privateKeyCount);
			logger.log("DEBUG", "szServerID: "       + new String(serverID).trim());
			logger.log("DEBUG", "szServerName: "     + new String(serverName).trim());
			logger.log("DEBUG", "statusFlag: "       + statusFlag);
			logger.log("DEBUG", "pID: "              + processId);
			logger.log("DEBUG", "lcp: "              + lcp);
			

			bais      = null;
		}
		
		//############################################################################################
		
		private synchronized void writeKeyFile(File keyFile, byte[] receivePacket) throws Exception
		{
			ByteArrayInputStream  bais = null;
			CipherOutputStream	   cos = null;
			Cipher			     cipher = null;
			// The payload is copied in 86-byte chunks.
			byte[] in = new byte[86];
			
			try
			{
				// Checked before the FileOutputStream is opened, so a rejected packet leaves any
				// existing key file untouched.
				if( keyCount < 2 ) throw new SckmException("Receive keyCount error. " + keyCount + " < 2");

				bais = new ByteArrayInputStream(receivePacket);
				
				// The cipher algorithm comes from the Algorithm property, with AES as the default.
				cipher = Cipher.getInstance(Config.getInstance().getProperty("Algorithm", "AES"));
				cos = new CipherOutputStream(new FileOutputStream(keyFile), cipher, 1024);
				
				// 헤더 필드를 기록한다.
				cos.write(helper.intToBytes(statusFlag         , swapBytes));
				// The file header order differs from the packet's own order, and param is left
				// out. It runs status, process, keyCount, payloadSize, three counts, lcp, then ID
				// and name: 316 bytes before encryption.
				cos.write(helper.intToBytes(processId          , swapBytes));
				cos.write(helper.intToBytes(keyCount           , swapBytes));
				cos.write(helper.intToBytes(payloadSize        , swapBytes));
				
				cos.write(helper.intToBytes(categoryKeyCount   , swapBytes));
				cos.write(helper.intToBytes(groupKeyCount      , swapBytes));
				cos.write(helper.intToBytes(privateKeyCount    , swapBytes));
				cos.write(helper.intToBytes(lcp                , swapBytes));
				cos.write(serverID);
				cos.write(serverName);
				
				// payload 이전 데이터 읽는 부분 건너뜀
				bais.skip(receivePacket.length - payloadSize);
				
				int mRead ;
				// For key type 1, a 172-byte payload is read as 86 + 86, and 36 + 36 = 72 bytes
				// are written; a final chunk shorter than 36 bytes is written whole.
				if (KeyReceiver.this.getKeyType() == 1 ) {
					while( (mRead = bais.read(in, 0, in.length)) != -1 )
					{	
						// only the first 36 bytes of each read chunk are written
						if (mRead > 36) {
							mRead = 36;
						}
						
						cos.write(in, 0, mRead);
					}
				} else {
					while( (mRead = bais.read(in, 0, in.length)) != -1 )
					{
						cos.write(in, 0, mRead);
					}
				}
				cos.flush();
				
			}
			catch (SckmException e)
			{
				logger.log("ERROR", e.toString());
				throw e;
			}
			catch (CipherException e)
			{
				logger.log("ERROR", e.toString());
				throw e;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
			finally
			{
				// Runs on both success and failure, so the file stream is closed either way. A
				// close failure is only printed, and the count is still logged.
				try
				{
					if( cos != null ) {
						cos.close();
						cos = null;
					}
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
				bais = null;
				logger.debug("param: " + param + " - receive " + keyCount + "keys");
			}
		}
		
	}
}
