/*
 * Builds the byte streams for the service linker's register and key-manager request messages, and
 * reads fields from server reply packets: it checks the return code, logs confirm info and adds up
 * key counts chosen by a bit mask. A single shared instance holds the log and util singletons and
 * keeps no per-call state. Each builder creates a Packet, adds fields encoded as UTF-16LE,
 * serializes it with getStream and clears the packet in a finally block. Version 5 fields (type
 * "SL_5", MAC and host name) are added only when keyVer is greater than 4.
 */
package com.lantatro.packet;

import com.lantatro.util.Log;
import com.lantatro.util.PropertyManager;
import com.lantatro.util.Util;
import com.lantatro.util.Version;

import java.util.Arrays;

public class PacketHelper {

	/**
	 * Bit flags that printServerInfo tests against keyType, one per count field; they can be
	 * OR-ed, so 0x6 selects both the private and group counts.
	 */
	static final int CATEGORY_KEY		= 0x00000001;
	static final int GROUP_KEY			= 0x00000002;
	static final int PRIVATE_KEY		= 0x00000004;
	static final int DOCU_GRADE_INFO	= 0x00000008;
	static final int DOCU_DUTY_INFO		= 0x00000010;
	
	private Log		sckmLog		= Log.getInstance();
	private Util	sckmUtil	= Util.getInstance();

	private PacketHelper(){

	}

	/**
	 * The JVM initializes Holder only on the first getInstance call, so the instance is created
	 * once and lazily without explicit locking.
	 */
	private static class Holder {
		public static PacketHelper instance = new PacketHelper();
	}

	public static PacketHelper getInstance(){
		return Holder.instance;
	}



	/**
	 * GUARD Return Code 체크
	 */
	public void checkErrorCode(Packet packet) throws PacketException{
		// If the field is absent, the exception carries -1; otherwise the first four bytes are
		// read as an int, zero returns normally and any other value is thrown as the exception's
		// code.
		byte[] errCode = packet.getValue(701);
		
		if(errCode == null){
			throw new PacketException(-1, "DDT_ERRCODE is NULL"); 
		
		} else {
			int errNo = sckmUtil.byteArrayToInt(errCode, 0);
			
			if (errNo != 0) {
				throw new PacketException(errNo, "DDT_ERRCODE is "+sckmUtil.byteArrayToInt(errCode, 0)); 
			}
		}

	}

	public byte[] getRegisterStream(int keyVer, String serviceID) throws Exception {
		PropertyManager pManager = PropertyManager.getInstance();
		Packet				packet	= null;
		
		byte[] _byte 		= null;
		byte[] systemIP		= null;

		try {
			sckmLog.out("DEBUG", "getRegisterStream('" + keyVer + "','" + serviceID + "') : ip[" + sckmUtil.getHostAddress() + "], hostName[" + sckmUtil.getHostName() + "]");

			packet = new Packet(DSDataType.DMT_SERVICELINKER_UNI_REGISTER_35);

			packet.add(new PacketData(DSDataType.DDT_SERVICEID,	serviceID.getBytes("UTF-16LE")));
			
			// With fixedIP set, system IP slots are scanned from index 0 until getSystemIP returns
			// null or the index reaches 1024. Each slot is compared with the address parsed from
			// the property, and the first match becomes systemIP.
			if(!pManager.readString("fixedIP","").equals("")) {	// 값 존재 하는가
				sckmLog.out("DEBUG", "getRegisterStream fixedIP prop found. ");
				for(int idx=0; true ;idx++) {
					byte[] ip = null;
					ip = sckmUtil.getSystemIP(idx);
					if(ip==null || idx>=1024) {
						sckmLog.out("DEBUG", "getRegisterStream fixedIP not matched. use default ip");
						break;
					}
					if(Arrays.equals(ip, sckmUtil.getSystemIP(pManager.readString("fixedIP","")))) {
						sckmLog.out("DEBUG", "getRegisterStream fixedIP matched!!");
						systemIP = ip;
						break;
					}
				}
			}
			
			// With KeyManagerAuthType 1, the PC IP field carries the host name cut to
			// HostnameMaxLength characters. A 20-character name with the default of 15 sends its
			// first 15 characters. Otherwise the matched fixed IP is sent, or the host address
			// string if none matched.
			if(pManager.readInteger("KeyManagerAuthType", 0) == 1){
				int hostMaxLength = pManager.readInteger("HostnameMaxLength", 15);
				systemIP = sckmUtil.getHostName().substring(0, sckmUtil.getHostName().length() > hostMaxLength ? hostMaxLength : sckmUtil.getHostName().length()).getBytes("UTF-16LE");
			} else {
				systemIP	= (systemIP == null)?sckmUtil.getHostAddress().getBytes("UTF-16LE"):systemIP;
			}
			
			packet.add(new PacketData(DSDataType.DDT_PCIP,	systemIP));
			packet.add(new PacketData(DSDataType.DDT_VERSION,		Version.version().getBytes("UTF-16LE")));
			// StartTime and RequestCycle default to 0 when unset and are converted to bytes by
			// intsToBytes.
			packet.add(new PacketData(DSDataType.DDT_STANDARDTIME,	sckmUtil.intsToBytes(pManager.readInteger("StartTime", 0))));
			packet.add(new PacketData(DSDataType.DDT_PERIOD,		sckmUtil.intsToBytes(pManager.readInteger("RequestCycle", 0))));			

			if(keyVer > 4){
					String slType  = "SL_5";
					// KMHostName overrides the host name sent here. It is independent of the
					// length-limited name that may go in the PC IP field.
					String hostName= pManager.readString("KMHostName",sckmUtil.getHostName());
					String hostMac = sckmUtil.getHardwareAddress();

					packet.add(new PacketData(DSDataType.DDT_SERVICELINKER_TYPE,		slType.getBytes("UTF-16LE")));
					packet.add(new PacketData(DSDataType.DDT_PCMAC,hostMac.getBytes("UTF-16LE")));
					packet.add(new PacketData(DSDataType.DDT_HOSTNAME,		hostName.getBytes("UTF-16LE")));
			}

			// The stream is taken before finally clears the packet, so the returned array is
			// produced while the fields are still present.
			_byte = packet.getStream();
		} catch (Exception e){
			// The exception is rethrown unchanged; the catch only lets finally clear the packet on
			// both success and failure.
			throw e;
		} finally{
			if(packet != null){
				packet.clear();
				packet = null;
			}
		}

		return _byte;
	}

	/**
	 * Follows the same create, serialize and clear pattern as getRegisterStream. The service ID is
	 * the fixed string "1", and serviceUID is sent only in the keyVer > 4 block.
	 */
	public byte[] getRegisterStatusStream(int keyVer, String serviceUID) throws Exception {
		PropertyManager pManager = PropertyManager.getInstance();
		Packet				packet	= null;
		
		byte[] _byte 		= null;

		try {
			sckmLog.out("DEBUG", "getRegisterStream('" + keyVer + "','" + serviceUID + "') : ip[" + sckmUtil.getHostAddress() + "]");
			
			packet = new Packet(DSDataType.DMT_SERVICELINKER_UNI_REQUESTKEYMANAGERS_35);
	
			packet.add(new PacketData(DSDataType.DDT_PCIP,	sckmUtil.getHostAddress().getBytes("UTF-16LE")));
			packet.add(new PacketData(DSDataType.DDT_SERVICEID,		"1".getBytes("UTF-16LE")));
			
			if(keyVer > 4){
					String slType  = "SL_5";
					String hostName= pManager.readString("KMHostName",sckmUtil.getHostName());
					String hostMac = sckmUtil.getHardwareAddress();

					packet.add(new PacketData(DSDataType.DDT_SERVICELINKER_TYPE,		slType.getBytes("UTF-16LE")));
					packet.add(new PacketData(DSDataType.DDT_PCMAC,hostMac.getBytes("UTF-16LE")));
					packet.add(new PacketData(DSDataType.DDT_HOSTNAME,		hostName.getBytes("UTF-16LE")));
					packet.add(new PacketData(DSDataType.DDT_SERVICELINKER_UID, serviceUID.getBytes("UTF-16LE")));
			}
			
			_byte = packet.getStream();
		} catch (Exception e){
			throw e;
		} finally{
			if(packet != null){
				packet.clear();
				packet = null;
			}
		}

		return _byte;
	}
	
	public void printConfirmInfo(Packet packet){
		byte[] _tmp = null;

		try
		{
			// Only the list at index 1 is read. For each entry every field is optional and is
			// logged only if present: text fields are decoded as UTF-16LE and numeric ones with
			// byteArrayToInt. Any exception stops logging without being reported.
			PacketDataList confirmInfo	= packet.getPacketDataList(1);

			sckmLog.out("DEBUG", "=================== Server Confirm Info =====================");		
			sckmLog.out("DEBUG", "printConfirmInfo - confirmInfo.getCount() : " + confirmInfo.getCount());
			
			for(int i = 0; i < confirmInfo.getCount(); i++) {
				sckmLog.out("DEBUG", "--------------------------------------------------");
	
				_tmp = confirmInfo.getValue(i,30366);
				if(_tmp != null) sckmLog.out("DEBUG", "DDT_SERVICELINKER_UID : " +	new String(_tmp, "UTF-16LE"));

				_tmp = confirmInfo.getValue(i,3002);
				if(_tmp != null) sckmLog.out("DEBUG", "DDT_SERVICEID : " +	new String(_tmp, "UTF-16LE"));
				
				_tmp = confirmInfo.getValue(i,3003);
				if(_tmp != null) sckmLog.out("DEBUG", "DDT_SERVICENAME : " +	new String(_tmp, "UTF-16LE"));
				
				_tmp = confirmInfo.getValue(i,3005);
				if(_tmp != null) sckmLog.out("DEBUG", "DDT_STANDARDTIME : " +	sckmUtil.byteArrayToInt(_tmp, 0));
				
				_tmp = confirmInfo.getValue(i,1309);
				if(_tmp != null) sckmLog.out("DEBUG", "DDT_PERIOD : " +	sckmUtil.byteArrayToInt(_tmp, 0));
				
				_tmp = confirmInfo.getValue(i,133);
				if(_tmp != null) sckmLog.out("DEBUG", "DDT_VALIDTIME : " +	sckmUtil.byteArrayToInt(_tmp, 0));
				
				_tmp = confirmInfo.getValue(i,3006);
				if(_tmp != null) sckmLog.out("DEBUG", "DDT_USE_SERVICELINKER : " +	new String(_tmp, "UTF-16LE"));
				
				_tmp = confirmInfo.getValue(i,4127);
				if(_tmp != null) sckmLog.out("DEBUG", "DDT_USE_SECPROPERTY_FILE : " +	new String(_tmp, "UTF-16LE"));
			}
						
			sckmLog.out("=================== Server Confirm Info =====================");		
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Returns the sum of the counts whose flag is set in keyType. For keyType 0x5 with a private
	 * count of 3 and a category count of 2, it returns 5. Flags whose field is absent add nothing.
	 * An exception prints the stack trace and returns 0.
	 */
	public int printServerInfo(int keyType, Packet packet){
		int keyCount = 0;
		byte[] _tmp = null;

		sckmLog.out("DEBUG", "=================== Key Server Info =====================");		
		
		try
		{
			PacketDataList serverInfo	= packet.getPacketDataList(1);
			
			_tmp = serverInfo.getValue(1526);				
			
			if(_tmp != null) sckmLog.out("DEBUG", "SERVER_ID : " +	new String(_tmp, "UTF-16LE"));
	
			_tmp = serverInfo.getValue(1527);				
	
			if(_tmp != null) sckmLog.out("DEBUG", "SERVER_NAME : " +	new String(_tmp, "UTF-16LE"));
	
			// Each flag test below requires that flag's exact bit, so other bits in keyType do not
			// affect it.
			if ((keyType & PacketHelper.PRIVATE_KEY) == PacketHelper.PRIVATE_KEY) {							
				_tmp = serverInfo.getValue(3129);
	
				if(_tmp != null)
				{
					keyCount += sckmUtil.byteArrayToInt(_tmp, 0);
					sckmLog.out("DEBUG", "USERKEY_COUNT : " +	sckmUtil.byteArrayToInt(_tmp, 0));
				}
			}
			
			if ((keyType & PacketHelper.GROUP_KEY) == PacketHelper.GROUP_KEY) {							
				_tmp = serverInfo.getValue(3130);
	
				if(_tmp != null)
				{
					keyCount += sckmUtil.byteArrayToInt(_tmp, 0);
					sckmLog.out("DEBUG", "GROUPKEY_COUNT : " +	sckmUtil.byteArrayToInt(_tmp, 0));
				}
			}
			
			if ((keyType & PacketHelper.CATEGORY_KEY) == PacketHelper.CATEGORY_KEY) {							
				_tmp = serverInfo.getValue(3131);
			
				if(_tmp != null)
				{
					keyCount += sckmUtil.byteArrayToInt(_tmp, 0);
					sckmLog.out("DEBUG", "CATEGORYKEY_COUNT : " +	sckmUtil.byteArrayToInt(_tmp, 0));
				}
			}
		
			if ((keyType & PacketHelper.DOCU_GRADE_INFO) == PacketHelper.DOCU_GRADE_INFO) {							
				_tmp = serverInfo.getValue(3132);
			
				if(_tmp != null)
				{
					keyCount += sckmUtil.byteArrayToInt(_tmp, 0);
					sckmLog.out("DEBUG", "GRADEKEY_COUNT : " +	sckmUtil.byteArrayToInt(_tmp, 0));
				}
			}
		
			if ((keyType & PacketHelper.DOCU_DUTY_INFO) == PacketHelper.DOCU_DUTY_INFO) {															
				_tmp = serverInfo.getValue(4220);
				
				if(_tmp != null)
				{
					keyCount += sckmUtil.byteArrayToInt(_tmp, 0);
					sckmLog.out("DEBUG", "APPROACHGROUPKEY_COUNT: " +	sckmUtil.byteArrayToInt(_tmp, 0));
				}
			}
	
			_tmp = serverInfo.getValue(1311);
		
			// The backup time is decoded with the platform default charset rather than UTF-16LE,
			// so its text depends on the sender's encoding.
			if(_tmp != null) sckmLog.out("DEBUG", "BACKUPTIME : " + new String(_tmp));
		

		} catch(Exception e) {
			e.printStackTrace();
			return 0;
		}



		// The total is logged only when some flag was requested; keyType 0 still returns 0.
		if (keyType != 0)
			sckmLog.out("DEBUG", "KeyType : ["+keyType+"], Total Key Count : "+keyCount);

		sckmLog.out("DEBUG", "=================== Key Server Info =====================");		
		
		return keyCount;
	}
}
