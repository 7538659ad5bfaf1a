package com.lantatro.sckm;

import com.lantatro.util.Log;
import com.lantatro.util.PropertyManager;
import com.lantatro.util.Util;

/**
 * SCKM의 환경설정파일(Property 설정파일)을 다루는 클래스로 싱글톤 패턴을 사용하고 있다.<br><br>
 * keymanager_setting.properties 파일을 읽어서 환경설정 구성요소를 담은 
 * SCKMEnv 객체를 생성한다.
 */

public class SCKMEnvManager {
    /**
     * 환경 설정 파일 명
     */
	private static final String ENV_FILE = "keymanager_setting.properties";
    /**
     * 환경 설정에 DS SERVER COUNT가 없을 때의 기본값
     */
	private static final int ENV_MAX_DSSERVERCOUNT = 20;
    /**
     * 로깅을 담당하는 Log Class
     */
	protected Log sckmLog;
    /**
     * PropertyManager Singleton instance
     * 
     */
	private PropertyManager pManager;
	
    /**
     * SCKMEnvManager Singleton instance
     * 
     */
	private static SCKMEnvManager instance = null;
    /**
     * SCKMEnv 객체 배열(DS SERVER COUNT)
     * 
     */
	private SCKMEnv[] sckmEnv;
    /**
     * DS SERVER COUNT
     * 
     */
	private int dsServerCount = 0;
    /**
     * 환경 설정에 가능한 최대 DS SERVER COUNT
     * 
     */
    private int maxDSServerCount;
    /**
     * 설정 파일 로드 성공 여부.
     * 
     */
    private boolean loadEnvFile = false;

	/**
	* Constructor.<br>
	* PropertyManager getInstance()<br>
	* ENV_FILE 파일을 설정하고 최대 DS SERVER COUNT를 읽는다.<br>
	*/
	private SCKMEnvManager() 
	{			
		dsServerCount = 0;
	 	sckmLog = Log.getInstance();
		pManager = PropertyManager.getInstance();
		try {
			pManager.setPropertyFile(ENV_FILE);
			loadEnvFile = true;
		} catch (Exception e) {
			sckmLog.out("ERROR", "KeyManager Env File[" + ENV_FILE + "] Not Found!!, The configuration file must be in the execution path.");
		}
		maxDSServerCount = pManager.readInteger("DSServerCount", ENV_MAX_DSSERVERCOUNT);
	}

    /**
     * 유일한 SCKMEnvManager객체를 구한다.
     * <br>
     * @return SCKMEnvManager instance
     */
	public static SCKMEnvManager getInstance() {
		if (instance == null) {
			instance = new SCKMEnvManager();
		}
		return instance;
	}

    /**
     * 주어진 프로퍼티 name의 값을 문자열로 반환한다.
     * <br>
     * @param name 프로퍼티 키값.
	 * @return String Property 값
     * @exception SCKMException if property does not exist. name 설정값이 없으면
     *            예외를 발생시킨다.
     */
	private String getProperty(String name) throws SCKMException {
		String property = pManager.readString(name, "");
		if ("".equals(property)) {
			throw new SCKMException(-1001, name + " does not exist.");
		}
		return property;
	}
    /**
     * 주어진 프로퍼티 name의 값을 문자열로 반환한다. 값이 없으면 빈 문자열을 반환한다.
     * <br>
     * @param name 프로퍼티 키값.
	 * @return String Property 값
     */
	private String getPropertyNull(String name) throws SCKMException {
		String property = pManager.readString(name, "");
		return property;
	}

    /**
     * 설정 파일 내용을 읽는다.
	 * @return void
     * @exception Exception Exception
     */
	public void readFile() throws Exception {
		int index = 0;
		if (!loadEnvFile) {
			// 설정파일을 읽지 못함.
			throw new SCKMException(-1000, ENV_FILE + " load failed!!");
		}
		sckmLog.setLogFilter(pManager.readString("LogFilter", "ERROR;WARNING;INFO"));
		// DS 서버 카운트 결정
		dsServerCount = 0;
		for (int cnt = 0; cnt < maxDSServerCount; cnt++) {
			if (!pManager.readString("ServerIP" + cnt, "").equals("")) {
				dsServerCount++;
			}
		}
		// DS 서버 카운트 설정
		setDsServerCount(dsServerCount);
		
		sckmEnv = new SCKMEnv[dsServerCount];

		for (int cnt = 0; cnt < maxDSServerCount; cnt++) {
			if (!pManager.readString("ServerIP" + cnt, "").equals("")) {
				SCKMEnv sckmEnvTemp = new SCKMEnv();
	            
				// 공통 설정 정보.
				sckmEnvTemp.setIndex(cnt);
				sckmEnvTemp.setKeyPath(getProperty("KeyPath"));
				sckmEnvTemp.setLogPath(pManager.readString("LogPath", "./log"));
				sckmEnvTemp.setLockPath(getPropertyNull("LockPath"));
				sckmEnvTemp.setBackupFlag(pManager.readInteger("BackupFlag", 0));
				sckmEnvTemp.setErrorKeyBackup(pManager.readInteger("ErrorKeyBackup", 0));
				// 최초 업데이트 여부
				sckmEnvTemp.setUpdate( (pManager.readInteger("FirstUpdate", 0) != 0) );

				// 서버별 설정 정보 설정
				sckmEnvTemp.setStartTime(Integer.parseInt(getProperty("StartTime")));
				sckmEnvTemp.setRequestCycle(Integer.parseInt(getProperty("RequestCycle")));
				sckmEnvTemp.setServerIP(getProperty("ServerIP" + cnt));
				sckmEnvTemp.setServerPort(Integer.parseInt(getProperty("ServerPort" + cnt)));
				sckmEnvTemp.setAKSOS(pManager.readInteger("AKSOS" + cnt, 0));
				sckmEnvTemp.setKeyFileVer(pManager.readInteger("KEYVER" + cnt, 4));
				sckmEnvTemp.setServiceLinkerUID(getPropertyNull("SLUID" + cnt));
				try {
					sckmEnvTemp.setSSL(Integer.parseInt(getProperty("SSL" + cnt)) != 0);
				}
				catch (SCKMException se) {
				}
				sckmEnv[index++] = sckmEnvTemp;
			}
		}
	}

    /**
     * DS 서버 카운트 설정
     * 
	 * @param dsServerCount DS SERVER COUNT
     * @exception SCKMException 카운트가 0 이하이거나 최대값을 넘으면
     */
	public void setDsServerCount(int dsServerCount) throws SCKMException {
		if (dsServerCount <= 0)
			throw new SCKMException(-1010, "dsServerCount == 0");
		if (dsServerCount > maxDSServerCount)
			throw new SCKMException(-1011, "dsServerCount > ENV_MAX_DSSERVERCOUNT(" + maxDSServerCount + ")");
		this.dsServerCount = dsServerCount;
	}

    /**
     * DS 서버 카운트 반환
     * 
	 * @return int DS SERVER COUNT를 반환한다.
     */
	public int getDsServerCount() {
		return dsServerCount;
	}

    /**
     * 주어진 idx에 대한 SCKMEnv를 getter
     * 
	 * @param idx 인덱스값
	 * @return SCKMEnv 해당 idx 위치에 있는 SCKMEnv를 반환한다.
     */
	public SCKMEnv getSCKMEnv(int idx) {
		return sckmEnv[idx];
	}

    /**
     * logFilter 설정 정보 반환
     * 
	 * @return String logFilter 설정 정보를 반환한다.
     */
	public String getLogFilter() {
		return pManager.readString("LogFilter", "ERROR;WARNING;INFO");
	}


	/**
	 * 현재 환경설정 정보 출력
     * 
	 * @return void
	 */
	public void show() {
	    System.out.println("┌                                        ┐");
	    System.out.println("   user.home       : "+System.getProperty("user.home"));
	    System.out.println("   java.home       : "+System.getProperty("java.home"));
	    System.out.println("   java.vendor     : "+System.getProperty("java.vendor"));
	    System.out.println("   java.version    : "+System.getProperty("java.version"));
	    System.out.println("   os.name         : "+System.getProperty("os.name"));
	    System.out.println("   os.arch         : "+System.getProperty("os.arch"));
	    System.out.println("   os.version      : "+System.getProperty("os.version"));
	    if (System.getProperty("sun.cpu.endian") != null)
	        System.out.println("   sun.cpu.endian  : "+System.getProperty("sun.cpu.endian"));
        System.out.println("└                                        ┘");

        System.out.println("┌                                        ┐");
		System.out.println("   HostName        : "+pManager.readString("KMHostName", Util.getInstance().getHostName()));
		System.out.println("   HostIP          : "+Util.getInstance().getHostAddress());
		System.out.println("   HostMAC         : "+Util.getInstance().getHardwareAddress());
		System.out.println("   KeyPath         : "+sckmEnv[0].getKeyPath());
		System.out.println("   LogPath         : "+sckmEnv[0].getLogPath());
		System.out.println("   LockPath        : "+sckmEnv[0].getLockPath());
		System.out.println("   DsServerCount   : "+getDsServerCount());
		System.out.println("   LogFilter       : "+getLogFilter());
		System.out.println("   StartTime       : "+sckmEnv[0].getStartTime());
		System.out.println("   RequestCycle    : "+sckmEnv[0].getRequestCycle());
		System.out.println("└                                        ┘");

		for (int i = 0; i < dsServerCount; i++) {
		    System.out.println("┌                                        ┐");
			System.out.println("   Index           : "+sckmEnv[i].getIndex());
			System.out.println("   ServerIP        : "+sckmEnv[i].getServerIP());
			System.out.println("   ServerPort      : "+sckmEnv[i].getServerPort());
			System.out.println("   AKSOS           : "+sckmEnv[i].getAKSOS());
			System.out.println("   SSL             : "+sckmEnv[i].isSSL());
			System.out.println("   KeyFileVER      : "+sckmEnv[i].getKeyFileVer());
			System.out.println("   SLUID           : "+sckmEnv[i].getServiceLinkerUID());
			System.out.println("└                                        ┘");
		}

        System.out.println("┌                                        ┐");
		System.out.println("   DownloadKeyType : "+pManager.readInteger("DownloadKeyType", 7));
		System.out.println("   Enc Algorithm   : "+pManager.readString("Algorithm", "AES"));
		System.out.println("   RequestKeyCount : "+pManager.readInteger("RequestKeyCount", 0));
		System.out.println("   BackupFlag      : "+pManager.readInteger("BackupFlag", 0));
		System.out.println("   ErrorKeyBackup  : "+pManager.readInteger("ErrorKeyBackup", 0));
        System.out.println("└                                        ┘");
	}

    /**
     * 모든 서버 설정의 업데이트 여부를 설정한다.
	 * @param isUpdate 업데이트 설정 여부.
     */
	public void setUpdate(boolean isUpdate) {
		for (int i = 0; i < dsServerCount; i++) {
		    sckmEnv[i].setUpdate(isUpdate);
		}
	}
}
