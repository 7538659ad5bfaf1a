/*
 * Loads keymanager_setting.properties once through a lazily created single instance, then builds
 * one SckmEnv for each numbered server slot whose ServerIP entry is set. loadServers scans slots 0
 * to maxServerCount-1 twice. The first pass counts the filled slots and checks that count. The
 * second pass copies per-slot and shared settings into each new SckmEnv. getEnv, printSettings and
 * setUpdateAll read the envs array, which stays null until loadServers has run.
 */
package com.lantatro.packet2;

import com.lantatro.log.Config;
import com.lantatro.log.Logger;

public class KeyManager 
{
	//############################################################################################
	// 멤버변수 정의.
	//############################################################################################
	protected Logger logger;
	
	/**
	 * Every property in this class is read through this Config, which the constructor fills from
	 * the settings file.
	 */
	private Config  helper;

	/**
	 * Created on the first getInstance call and returned on every later one.
	 */
	private static KeyManager instance = null;
	
	/**
	 * Holds one entry per filled ServerIP slot, packed in slot order, so the array position can
	 * differ from the slot number.
	 */
	private SckmEnv[] envs;
	private int activeServerCount = 0;
	/**
	 * Holds the number of slots scanned, taken from DSServerCount (default 20); setServerCount
	 * also uses it as the upper limit.
	 */
	private int maxServerCount;
	
	//############################################################################################
	//
	//  생성자 정의.
	//
	//############################################################################################
	
	private KeyManager()
	{
		logger = Logger.getInstance();
		helper = Config.getInstance();
		
		// A failed load is only logged, so the instance is still built and the DSServerCount read
		// below falls back to 20 if the value is absent.
		try
		{
			helper.load("keymanager_setting.properties");
		}
		catch( Exception e )
		{
			logger.logException(e);
		}

		maxServerCount = helper.getIntProperty("DSServerCount", 20);
	}
	
	//############################################################################################
	
	public static KeyManager getInstance()
	{
		if( instance == null )
			instance = new KeyManager();
		
		return instance;
	}
	
	//############################################################################################
	// get required property
	// throw exception if property is empty.
	//############################################################################################
	private String getRequiredProperty(String name) throws SckmException
	{
		// A missing key and an empty value both come back as "", so both are rejected.
		String property = helper.getProperty(name, "");
		if( "".equals(property) ) throw new SckmException(name + " does not exist.");
		return property;
	}
	
	/**
	 * Unlike getRequiredProperty, an absent value comes back as "" instead of failing.
	 */
	private String getOptionalProperty(String name) throws SckmException
	{
		String property = helper.getProperty(name, "");
		return property;
	}
	
	public void loadServers() throws Exception
	{
		// Reset here so that a repeated call recounts from zero instead of adding to the old
		// count.
		activeServerCount = 0;
		
		// The slots need not be contiguous: with only ServerIP0 and ServerIP3 set and max 20, the
		// count is 2.
		for( int cnt = 0; cnt < maxServerCount; cnt++ )
		{
			if( !helper.getProperty("ServerIP" + cnt, "").equals("") )
			{
				activeServerCount++;
			}
		}
		
		// 지정한 카운트 만큼 유효하지 않으면 오류 처리.
		setServerCount(activeServerCount);
		
		// SckmEnv 갯수만큼 생성한다.
		envs = new SckmEnv[activeServerCount];
		
		// 지정한 DS서버 갯수만큼 읽어들여서 설정 값을 등록한다.
		for( int cnt = 0, index = 0; cnt < maxServerCount; cnt++ )
		{
			// Uses the same test as the counting pass, so index fills exactly envs.length entries.
			if( !helper.getProperty("ServerIP" + cnt, "").equals("") )
			{
				SckmEnv sckmEnvTemp = new SckmEnv();
				
				// FirstUpdate is shared by all slots; any non-zero value starts each server with
				// its update flag raised.
				sckmEnvTemp.setUpdate(helper.getIntProperty("FirstUpdate", 0) != 0 ? true : false);
				// Stores the slot number, not the array position: in the example above, envs[1]
				// gets index 3.
				sckmEnvTemp.setIndex(cnt);
				sckmEnvTemp.setServerIP(getRequiredProperty("ServerIP" + cnt));
				// A missing or non-numeric port throws out of loadServers, and entries after this
				// slot stay null.
				sckmEnvTemp.setServerPort(Integer.parseInt(getRequiredProperty("ServerPort" + cnt)));
				// StartTime and RequestCycle are shared by every slot. Their setters reject
				// out-of-range values, and each setter rebuilds the server's hour table.
				sckmEnvTemp.setStartTime(Integer.parseInt(getRequiredProperty("StartTime")));
				sckmEnvTemp.setRequestCycle(Integer.parseInt(getRequiredProperty("RequestCycle")));
				sckmEnvTemp.setAKSOS(helper.getIntProperty("AKSOS" + cnt, 0));
				sckmEnvTemp.setKeyPath(getRequiredProperty("KeyPath"));
				sckmEnvTemp.setLogPath(getOptionalProperty("LogPath"));
				sckmEnvTemp.setLockPath(getOptionalProperty("LockPath"));
				// A slot without KEYVER gets version 4, the same value as the SckmEnv default.
				sckmEnvTemp.setKeyVer(helper.getIntProperty("KEYVER" + cnt, 4));
				
				try {
					// SSL is optional per slot: a missing key keeps the default of false. A
					// non-numeric value still throws NumberFormatException, because only
					// SckmException is caught.
					sckmEnvTemp.setSSL(Integer.parseInt(getRequiredProperty("SSL" + cnt)) != 0);
				}
				catch (SckmException sck) {
					// ignore.
				}
				
				// index advances only for filled slots, which keeps envs dense.
				envs[index++] = sckmEnvTemp;
			}
		}
	}
	
	//############################################################################################
	// dsServerCount의 값은 1부터 ENV_MAX_DSSERVERCOUNT 까지의 범위를 넘어서지 않아야 한다.
	//############################################################################################
	
	public void setServerCount(int dsServerCount) throws SckmException
	{
		// When no ServerIP entry is set, loadServers fails here.
		if( dsServerCount <= 0 )
			throw new SckmException("dsServerCount == 0");
		
		// The loadServers count cannot exceed the maximum because it scans only that many slots;
		// this check matters for other callers.
		if( dsServerCount > maxServerCount )
			throw new SckmException("dsServerCount > ENV_MAX_DSSERVERCOUNT(" + maxServerCount + ")");
		
		// Only the count changes here; envs is not resized.
		this.activeServerCount = dsServerCount;
	}
	public int getServerCount()
	{
		return activeServerCount;
	}
	
	//############################################################################################
	// SCKMEnv 세팅 정보 가져오기
	// idx에 대한 범위는 0 ~ getServerCount() 이전의 값을 처리해야 한다.
	//############################################################################################
	
	public SckmEnv getEnv(int idx)
	{
		// idx is the array position, not SckmEnv.getIndex(); an out-of-range value throws
		// ArrayIndexOutOfBoundsException.
		return envs[idx];
	}
	
	public String getLogFilter()
	{
		// The value is a semicolon-separated list; the default applies when LogFilter is not set.
		return helper.getProperty("LogFilter", "ERROR;WARNING;INFO");
	}
	
	//############################################################################################
	
	public void printSettings()
	{
		System.out.println( "┌                                        ┐" );
		System.out.println( "   user.home       : " + System.getProperty("user.home"   ) );
		System.out.println( "   java.home       : " + System.getProperty("java.home"   ) );
		System.out.println( "   java.vendor     : " + System.getProperty("java.vendor" ) );
		System.out.println( "   java.version    : " + System.getProperty("java.version") );
		System.out.println( "   os.name         : " + System.getProperty("os.name"     ) );
		System.out.println( "   os.arch         : " + System.getProperty("os.arch"     ) );
		System.out.println( "   os.version      : " + System.getProperty("os.version"  ) );
		
		// sun.cpu.endian is printed only when the JVM reports it.
		if (System.getProperty("sun.cpu.endian") != null) {
		System.out.println( "   sun.cpu.endian  : " + System.getProperty("sun.cpu.endian"  ) );
		}
		
		System.out.println( "└                                        ┘" );
		
		System.out.println( "┌                                        ┐" );
		// The shared settings are taken from the first server, because loadServers copies the same
		// KeyPath, paths, StartTime and RequestCycle into every entry.
		System.out.println( "   KeyPath         : " + envs[0].getKeyPath());
		System.out.println( "   LogPath         : " + envs[0].getLogPath());
		System.out.println( "   LockPath        : " + envs[0].getLockPath());
		System.out.println( "   DsServerCount   : " + getServerCount() );
		System.out.println( "   LogFilter       : " + getLogFilter() );
		System.out.println( "   StartTime       : " + envs[0].getStartTime() );
		System.out.println( "   RequestCycle    : " + envs[0].getRequestCycle() );
		System.out.println( "└                                        ┘" );
		
		for(int i=0; i<activeServerCount; i++) {
			
			System.out.println( "┌                                        ┐" );

			
			System.out.println( "   Index       : " + envs[i].getIndex() );
			System.out.println( "   ServerIP    : " + envs[i].getServerIP() );
			System.out.println( "   ServerPort  : " + envs[i].getServerPort() );
			System.out.println( "   AKSOS       : " + envs[i].getAKSOS()   );
			System.out.println( "   SSL         : " + envs[i].isSSL() );
			System.out.println( "   KeyFileVER  : " + envs[i].getKeyVer() );
			
			System.out.println( "└                                        ┘" );
		}
		System.out.println( "┌                                        ┐" );

		// DownloadKeyType is read straight from Config; the default 0x07 prints as 7.
		System.out.println( "   DownloadKeyType : " + helper.getIntProperty("DownloadKeyType", 0x07));
		System.out.println( "└                                        ┘" );
	}
	
	
	//############################################################################################

	public void setUpdateAll(boolean isUpdate) 
	{
		// setUpdate(true) also raises each server's MAC, DAC and Grade flags, while false leaves
		// those flags as they are.
		for(int i=0; i<activeServerCount; i++) 
		{
			envs[i].setUpdate(isUpdate);
		}
	}
}
