package com.lantatro.sckm;

import com.lantatro.log.Logger;

import java.io.ByteArrayOutputStream;

/**
 * <p>설명 : SCKM 서버에 요청을 보내기 위한 패킷을 
 * 생성하는 클래스.
 */
public class SCKMRequestPacket
{
	/**
	 * SERVER_COMM_MSG
	 */
	static final int SERVER_COMM_MSG = 902; //0x386
	/**
	 * KEY_REQUEST_MAC
	 */
	static final int KEY_REQUEST_MAC = 0x1;
	/**
	 * KEY_REQUEST_DAC
	 */
	static final int KEY_REQUEST_DAC = 0x2;
	/**
	 * KEY_REQUEST_GRADE
	 */
	static final int KEY_REQUEST_GRADE = 0x4;
	/**
	 * KEY_REQUEST_DUTY
	 */
	static final int KEY_REQUEST_DUTY = 0x8;
	
	static final int CATEGORY_KEY = 0x1;
	
	static final int GROUP_KEY = 0x2;
	
	static final int PRIVATE_KEY = 0x4;
	
	static final int DOCU_GRADE_INFO = 0x8;
	
	static final int DOCU_DUTY_INFO = 0x10;
	
	/**
	 * SCKM 유틸리티 객체
	 */
	SCKMUtil sckmUtil = null;
	/**PrePacketHeader 객체*/
	PrePacketHeader prePacketHeader = null;
	/**PacketHeader 객체*/
	PacketHeader packetHeader = null;
	/** 프로토콜 : endian 여부*/
	boolean isEndian;
	/**
	 * 로그 객체
	 */
	Logger sckmLog;

	/**
	 *
	 * @param isEndian true 이면 nParam 값의 바이트 순서를 바꿔서 보낸다.
	 */
	public SCKMRequestPacket(boolean isEndian)
	{
	    sckmUtil = SCKMUtil.getInstance();
		sckmLog = Logger.getInstance();
		this.isEndian = isEndian;
		packetHeader = new PacketHeader();
		prePacketHeader = new PrePacketHeader(packetHeader.getPacketHeaderData().length);
		sckmLog.log("DEBUG", "isEndian: " + isEndian);
	}

	/**
	 * 패킷 데이터를 구한다.
	 * @return PrePacketHeader 와 PacketHeader 를 이어 붙인 패킷 데이터
	 */
	public byte[] getPacketData()
	{
		byte[] prePacketHeaderData = prePacketHeader.getPrePacketHeaderData();
		byte[] packetHeaderData = packetHeader.getPacketHeaderData();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(prePacketHeaderData, 0, prePacketHeaderData.length);
		baos.write(packetHeaderData, 0, packetHeaderData.length);

		return baos.toByteArray();
	}
	
	/**<p>설명 : SCKM 서버에 요청을 보내기 위한 패킷헤더 생성을 한다.<br>
	 * SCNAME (SFTCAMP, 7바이트),<br>
	 * nNumber (넘버 2바이트),<br>
	 * totalSize (4 + 패킷 헤더의 길이, 4바이트),<br>
	 * Msg (메시지 4바이트)<br>
	 * 저장순서대로 스트림에 write한다.
	 */
	private class PrePacketHeader
	{
		/** prePacketHeader.scName*/
	    byte[] scName = new byte[7];
	    /** prePacketHeader.nNumber*/
	    short nNumber;
	    /** prePacketHeader.totalSize*/
	    int totalSize;
	    /** prePacketHeader.msg*/
	    int msg;

	    /**
	     * 생성자
	     * @param packetHeaderLength 패킷 헤더의 길이
	     */
	    public PrePacketHeader(int packetHeaderLength) {
	        scName = "SFTCAMP".getBytes();
	        nNumber = 0x4A;//74
	        totalSize = 0x04+packetHeaderLength;
	        msg = SERVER_COMM_MSG;
	    }

	    /**
	     * prePacketHeader의 Header 데이터를 차례대로 스트림에 쓴다.
	     * scName,nNumber,totalSize,msg
	     * @return prePacketHeader 데이터
	     */
	    byte[] getPrePacketHeaderData()
	    {
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        byte [] byteBuf = null;

	        baos.write(scName, 0, scName.length);
	        
	        byteBuf = sckmUtil.shortToByteArray(nNumber);
	        baos.write(byteBuf, 0, byteBuf.length);
	        
	        byteBuf = sckmUtil.intsToBytes(totalSize);
	        baos.write(byteBuf, 0, byteBuf.length);
	        
	        byteBuf = sckmUtil.intsToBytes(msg);
	        baos.write(byteBuf, 0, byteBuf.length);
	        
	        return baos.toByteArray();
	    }
	}

	/**<p>설명 : SCKM 서버에 요청을 보내기 위한 PacketHeader 생성을 한다.<br>
	 * EndianTag (엔디안여부 4바이트),<br>
	 * Command (명령 4바이트),<br>
	 * PayLoadSize (PayLoadSize 크기, 4바이트),<br>
	 * Key_t Count (Key_t 카운트 4바이트),<br>
	 * Param (요청 파라미터 4바이트),<br>
	 * CountCategoryKey (nCountCategoryKey, 4바이트),<br>
	 * nCountGroupKey (nCountGroupKey, 4바이트)<br>
	 * nCountPrivateKey (nCountPrivateKey, 4바이트)<br>
	 * szServerID (28바이트), szServerName (256바이트)<br>
	 * 저장순서대로 스트림에 write한다.
	 */
	private class PacketHeader
	{
	    /** packetHeader.nEndian*/
	    int nEndian;
	    /** packetHeader.nCommand*/
	    int nCommand;
	    /** packetHeader.nPayloadSize*/
	    int nPayloadSize;
	    /** packetHeader.nKey_tCount*/
	    int nKey_tCount;
	    /** packetHeader.nParam*/
	    int nParam;
	    /** packetHeader.nCountCategoryKey*/
	    int nCountCategoryKey;
	    /** packetHeader.nCountGroupKey*/
	    int nCountGroupKey;
	    /** packetHeader.nCountPrivateKey*/
	    int nCountPrivateKey;
	    /** packetHeader.Server ID*/
	    byte[] szServerID = new byte[28];
	    /** packetHeader.Server Name*/
	    byte[] szServerName = new byte[256];

	    /**
	     * 생성자 nEndian = 1, nCommand = 1, nPayloadSize = 0, nKey_tCount = 0, nCountCategoryKey = 0, nCountGroupKey = 0, nCountPrivateKey = 0, 
	    */
	    public PacketHeader()
	    {
	        nEndian = 1;
	        nCommand = 1;
	        nPayloadSize = 0;
	        nKey_tCount = 0;
	        nCountCategoryKey = 0;
	        nCountGroupKey = 0;
	        nCountPrivateKey = 0;
	    }

	    /**
	     * PacketHeader의 Header 데이터를 차례대로 스트림에 쓴다.
	     * nEndian,nCommand,nPayloadSize,nKey_tCount,nParam,nCountCategoryKey,nCountGroupKey,nCountPrivateKey,szServerID,szServerName
	     * @return PacketHeader 데이터
	     */
	    byte[] getPacketHeaderData()
	    {
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        byte[] byteBuf = null;
	        byteBuf = sckmUtil.intsToBytes(nEndian);
	        baos.write(byteBuf, 0, byteBuf.length);
	        byteBuf = sckmUtil.intsToBytes(nCommand);
	        baos.write(byteBuf, 0, byteBuf.length);
	        byteBuf = sckmUtil.intsToBytes(nPayloadSize);
	        baos.write(byteBuf, 0, byteBuf.length);
	        byteBuf = sckmUtil.intsToBytes(nKey_tCount);
	        baos.write(byteBuf, 0, byteBuf.length);
	        if (isEndian){
	            byteBuf = sckmUtil.intsToBytes(sckmUtil.swap(nParam));
	        }else{
	            byteBuf = sckmUtil.intsToBytes(nParam);
	        }
	        baos.write(byteBuf, 0, byteBuf.length);
	                
	        byteBuf = sckmUtil.intsToBytes(nCountCategoryKey);
	        baos.write(byteBuf, 0, byteBuf.length);
	        byteBuf = sckmUtil.intsToBytes(nCountGroupKey);
	        baos.write(byteBuf, 0, byteBuf.length);
	        byteBuf = sckmUtil.intsToBytes(nCountPrivateKey);
	        baos.write(byteBuf, 0, byteBuf.length);

	        baos.write(szServerID, 0, szServerID.length);
	        baos.write(szServerName, 0, szServerName.length);
	        return baos.toByteArray();
	    }
	    
	    public void setParam(int param) {
	    	this.nParam = param;
	    }
	}
	
	public void setParam(int param) {
		packetHeader.setParam(param);
	}
}
