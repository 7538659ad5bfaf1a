/*
 * Defines numeric protocol codes as int constants, with DMT_ names for message types and DDT_
 * names for data item types. The constants are grouped loosely by area rather than sorted by
 * value, and the class holds no state or behavior.
 */
package com.lantatro.packet;

/**
 * Every member is a compile-time constant, which Java copies into the classes that use it, so a
 * changed value takes effect there only after those classes are recompiled.
 */
public class DSDataType {
	


	/**
	 * Service linker message codes span 0x0388 to 0x038e with 0x0389 absent; the version and
	 * number suffixes belong to the names only.
	 */
	public static final int DMT_SERVICELINKER_UNI_REGISTER_35 = 0x0388;
	public static final int DMT_SERVICELINKER_UNI_SENDLOG_35 = 0x038a;
	public static final int DMT_SERVICELINKER_UNI_REQUESTKEY2 = 0x038b;
	public static final int DMT_SERVICELINKER_UNI_REQUESTSERVICES_35 = 0x038c;	
	public static final int DMT_SERVICELINKER_UNI_REQUESTKEYMANAGERS_35	= 0x038d;
	public static final int DMT_SERVICELINKER_UNI_REQUESTKEY3 = 0x038e;			
	
	/**
	 * Mobile message codes run from 0x2af8 to 0x2b05 with gaps at 0x2afb and 0x2afe through
	 * 0x2b01, so matching must use exact values, not a range check.
	 */
	public static final int DMT_MDS_UNI_REGISTER_MOBILEINFO		= 0x2af8;	
	public static final int DMT_MDS_UNI_MOBILE_AUTHENTICATEINFO	= 0x2af9;	
	public static final int DMT_MDS_UNI_SEND_MOBILELOGINFO		= 0x2afa;	
	public static final int DMT_MDS_UNI_REGISTER_MOBILEINFO_NOPW		= 0x2afc;	
	public static final int DMT_MDS_UNI_MOBILE_AUTHENTICATEINFO_NOPW	= 0x2afd;	
	public static final int DMT_MDS_UNI_REQUEST_OTP		= 0x2b02; 
	public static final int DMT_MDS_UNI_MOBILE_AUTHENTICATEINFO_OTP	= 0x2b03; 
	public static final int DMT_MDS_UNI_CHECK_ENCRYPT_IDPW = 0x2b04; 
	public static final int DMT_MDS_UNI_FIND_MOBILECHECKVERLISTINFO	= 0x2b05;
	
	
	/**
	 * Data item codes start here; several form consecutive blocks, such as DDT_KEY_TYPE at 0x0C38
	 * followed by the four counts at 0x0C39 to 0x0C3C and the two auth flags at 0x0C3D and 0x0C3E.
	 */
	public static final int DDT_KEY_TYPE = 0x0C38;								
	public static final int DDT_ERRCODE = 0x02BD;								
	public static final int DDT_COUNT_USERKEY = 0x0C39;							
	public static final int DDT_COUNT_GROUPKEY = 0x0C3A;						
	public static final int DDT_COUNT_CATEGORYKEY = 0x0C3B;						
	public static final int DDT_COUNT_GRADEKEY = 0x0C3C;						
	public static final int DDT_COUNT_APPROACHGROUPKEY = 0x107C;				
	public static final int DDT_SERVERID = 0x05F6;								
	public static final int DDT_SERVERNAME = 0x05F7;								
	public static final int DDT_MASTERKEY = 0x0259;								
	public static final int DDT_OLD_MASTERKEY = 0x9C4F;							
	/**
	 * Written without a leading zero, this equals 0x051F.
	 */
	public static final int DDT_BACKUPTIME = 0x51F;								
	public static final int DDT_DSHEADERKEY = 0x0FE5;								
	public static final int DDT_TARGET_ID = 0x0BC6;								
	public static final int DDT_TARGET_NAME = 0x0BC7;							
	public static final int DDT_ENCRYPTKEY = 0x025B;								
	public static final int DDT_ENCRYPTKEY_ID = 0x0BF3;								
	public static final int DDT_DISTRIBID = 0x000A;								
	public static final int DDT_ONLINE_AUTH = 0x0C3D;						
	public static final int DDT_OFFLINE_AUTH = 0x0C3E;						
	public static final int DDT_COUNTREAD = 0x006B;								
	public static final int DDT_COUNTPRINT = 0x006C;								
	public static final int DDT_OFFLINE_COUNTREAD = 0x0C08;							
	public static final int DDT_OFFLINE_COUNTPRINT = 0x0C0D;						
	public static final int DDT_GROUPPATH = 0x0013;								


	public static final int DDT_SERVICEID = 0x0BBA;							
	public static final int DDT_SERVICENAME = 0x0BBB;							
	public static final int DDT_HOSTNAME = 0x0BBC;							
	public static final int DDT_STANDARDTIME = 0x0BBD;							


	public static final int DDT_USE_SERVICELINKER = 0x0BBE;						

	public static final int DDT_USE_SECPROPERTY_FILE = 0x101F;						






	/**
	 * These follow DDT_PCID (0x0321), which is declared further down, in numeric order.
	 */
	public static final int DDT_PCIP = 0x0322;								
	public static final int DDT_PCMAC = 0x0323;								







	public static final int DDT_VERSION = 0x006E;								
	public static final int DDT_PERIOD = 0x051D;

	public static final int DDT_VALIDTIME = 0x0085;							

	public static final int DDT_SERVICELINKER_UID = 0x769E;							
	public static final int DDT_SERVICELINKER_TYPE = 0x769F;						


	/**
	 * The two RSA key items take consecutive values, private before public.
	 */
	public static final int DDT_RSA_PRIVATEKEY = 0x0FCA;						
	public static final int DDT_RSA_PUBLICKEY = 0x0FCB;							






	
	public static final int DDT_REQUESTCOUNT = 0x0089;
	

	public static final int DDT_OPT_STARTEND = 0x0BFF;							
	public static final int DDT_LAST_TARGET_TYPE = 0x0FE8;						
	public static final int DDT_LAST_TARGET_ID = 0x0FE9;						
	public static final int DDT_LOGTYPEID = 0x0391;								
	public static final int DDT_TIMESTAMP = 0x006F;								
	public static final int DDT_USERID = 0x0001;								
	public static final int DDT_USERNAME = 0x0003;								
	public static final int DDT_GROUPNAME = 0x0004;								
	public static final int DDT_DUTYNAME = 0x0005;								
	public static final int DDT_PCID = 0x0321;									
	public static final int DDT_FNAME = 0x0386;									
	public static final int DDT_SRCFNAME = 0x0387;								
	public static final int DDT_CREATETIME = 0x0071;							
	/**
	 * Has the same value as DMT_SERVICELINKER_UNI_REQUESTSERVICES_35, so code that handles both
	 * kinds must separate them by context, not by value.
	 */
	public static final int DDT_SOMREASONTEXT = 0x038C;							
	public static final int DDT_CATEGORYNAME = 0x0070;							




	public static final int DDT_WORKNAME = 0x05df;								
	public static final int DDT_DOCTYPE = 0x083e;								
	public static final int DDT_DOCGRADE = 0x083f;								
	public static final int DDT_OTHERMATTERS = 0x0840;							
	public static final int DDT_COMPANY_SERVERID = 0x0C18;


	public static final int DDT_LOGTEXT = 0x0385;								
	public static final int DDT_CREATEUSERID = 0x0399;							
	public static final int DDT_USERKEY = 0x1017;								
	public static final int DDT_LINKSYSTEM = 0x03A1;							
	public static final int DDT_INTRANET_LOG = 0x0C36;							
	public static final int DDT_DOC_UID = 0x03A6;
	public static final int DDT_MOBILE_ID = 0x1033;

	public static final int DDT_MOBILE_UUID = 0x1034;

	public static final int DDT_MOBILE_SYSINFO = 0x1035;



	public static final int DDT_MOBILE_IP = 0x1036;

	public static final int DDT_MOBILE_MAC = 0x1072;

	public static final int DDT_DSSERVER_IP = 0x0C12;
	public static final int DDT_DSSERVER_PORT = 0x0C13;


	public static final int DDT_MOBILEVERLIST_OSTYPE = 0x271A;
	public static final int DDT_MOBILEVERLIST_CLIENTVERSION = 0x271B;
	public static final int DDT_MOBILEVERLIST_DOWNLOADURL = 0x271C;

	public static final int DDT_MOBILE_CLIENT_VERSION = 0x2721;	
	/**
	 * A message code declared among the data item codes; its prefix, not its position, marks its
	 * kind, as with DMT_MDS_UNI_LOGOUT_MOBILEINFO further down.
	 */
	public static final int DMT_COMMON_UNI_FIND_CUSTOMPOLICYAUTHINFO2_40 = 0X2343;
	/**
	 * Sits directly below DDT_TARGET_ID and DDT_TARGET_NAME in value though it is declared apart
	 * from them.
	 */
	public static final int DDT_TARGET_TYPE = 0x0BC5;


	public static final int DDT_POLICY_ID    = 0x0FFC;
	public static final int DDT_POLICY_TITLE = 0x1020;
	public static final int DDT_MNG_USE_POLICY  = 0x1021;
	public static final int DDT_MNG_USE_USERPOLICY = 0x1022;
	public static final int DDT_POLICY_DESC    = 0x1023;
	public static final int DDT_POLICY_VALUE    = 0x1024;
	
	public static final int DDT_CUSTOMPOLICY_PRODUCT_TYPE = 0x75AD;
	
	public static final int DMT_MDS_UNI_LOGOUT_MOBILEINFO = 0x2B0B; 
	public static final int DDT_MOBILEAUTH_LOGINKEEP_AUTH = 0x272A;
	public static final int DDT_MOBILEAUTH_LOGINKEEP_TIME = 0x272B;
	public static final int DDT_MOBILEAUTH_LOGINKEEP_UNIT = 0x272C;
	
	/**
	 * Sits two below DDT_ENCRYPTKEY_ID; nothing in this class enforces unique values, so a new
	 * code must be checked against every existing one.
	 */
	public static final int DDT_GRADE_ID = 0x0BF1;


	
}
