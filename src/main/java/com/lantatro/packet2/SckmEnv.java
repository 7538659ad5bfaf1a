/*
 * Holds one server's connection settings and its key-refresh schedule, and decides when that
 * server's keys should be fetched again. setStartTime and setRequestCycle rebuild a 24-entry table
 * of update hours. computeUpdate compares the current hour and minute with that table and with
 * lastUpdate to raise the update flag. checkOverUpdateTime lowers the flag once a new hour starts
 * after the last update. Raising the flag also raises the MAC, DAC and Grade flags, which callers
 * can then clear one by one.
 */
package com.lantatro.packet2;

import com.lantatro.log.Config;
import com.lantatro.log.Logger;
import com.lantatro.log.Utils;

import java.io.File;
import java.util.Calendar;

public class SckmEnv
{
	//############################################################################################
	// Member variable.
	//############################################################################################
	protected Logger logger;
	protected Utils helper;
	protected Config propertyReader;
	
	private int requestCycle;
	private int startTime;
	private String serverIP;
	private int serverPort;
	private String keyPath;
	private String logPath;
	private String lockPath;
	
	private int aksos;
	private int index;
	private int keyVer;
	private boolean ssl;

	private boolean update;

	/**
	 * hours[h] is true when hour h of the day is a scheduled update hour; every entry stays false
	 * until a schedule setter runs.
	 */
	private boolean hours[] = new boolean[24];
	
	private boolean keyUpdateFlag;
	private boolean updateMAC;
	private boolean updateDAC;
	private boolean updateGrade;

	/**
	 * Starts cleared to the Calendar epoch, so it is earlier than any current time.
	 */
	private Calendar lastUpdate;
	
	//############################################################################################
	// Constructor & Destructor.
	//############################################################################################
	
	public SckmEnv()
	{
		logger = Logger.getInstance();
		helper = Utils.getInstance();
		propertyReader = Config.getInstance();
		
		// These defaults last until the setters run; the hour table is not built here, so
		// computeUpdate schedules nothing until StartTime or RequestCycle is set.
		this.requestCycle = 1;
		this.startTime    = 0;
		this.keyVer       = 4;
		this.ssl		  = false;
		this.keyUpdateFlag = false;

		this.updateMAC    = true;
		this.updateDAC    = true;
		this.updateGrade  = true;
		
		lastUpdate = Calendar.getInstance();
		lastUpdate.clear();
		
		logger.log("sckmenv", "SCKMEnv() - lastModified(" + helper.formatDateTime(lastUpdate.getTime().getTime()) + ")"); 
	}
	
	//############################################################################################
	// 키 업데이터 시각에 필요한 정보를 지정한다.
	//############################################################################################

	public void setRequestCycle(int requestCycle) throws SckmException {
		
		// A cycle of 1 to 24 hours is allowed; anything else throws before the field changes.
		if( requestCycle < 1 || requestCycle > 24 )
			throw new SckmException("Invalid requestCycle. " + requestCycle);
		
		this.requestCycle = requestCycle;
		// loadServers calls setStartTime first and setRequestCycle second, so the table is rebuilt
		// twice, and the second build uses both values.
		computeUpdateHours();
		
		// for debugging
		this.printUpdateTime();
	}
	public int getRequestCycle() {
		return this.requestCycle;
	}
	
	public void setStartTime(int startTime) throws SckmException {
		
		// Only hours 0 to 23 are accepted, because the value indexes the hour table.
		if( startTime < 0 || startTime > 23 )
			throw new SckmException("Invalid startTime. " + startTime);
		
		this.startTime = startTime;
		computeUpdateHours();
	}
	public int getStartTime() {
		return this.startTime;
	}
	
	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}
	public String getServerIP() {
		return this.serverIP;
	}
	
	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}
	public int getServerPort() {
		return this.serverPort;
	}
	
	public void setKeyPath(String keyPath) {
		// Normalized here so that the key file getters can append a name directly.
		this.keyPath = helper.ensureTrailingSlash(keyPath);
	}
	public String getKeyPath() {
		return this.keyPath;
	}
	
	public String getLogPath() {
		return logPath;
	}
	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}

	public String getLockPath()
	{
		return lockPath;
	}
	public void setLockPath(String lockPath)
	{
		this.lockPath = lockPath;
	}
	
	public int getKeyVer()
	{
		return keyVer;
	}
	public void setKeyVer(int keyVer)
	{
		this.keyVer = keyVer;
	}
	public File getMACKeyFile(int svrIdx)
	{
		// With keyPath "/keys/", index 2 and no MACKeyFilename2 property, the result is
		// /keys/keyMAC_SVR2.sc; the other three getters follow the same pattern.
		return new File(keyPath + propertyReader.getProperty("MACKeyFilename" + svrIdx, "keyMAC_SVR" + svrIdx) + ".sc");
	}
	public File getDACKeyFile(int svrIdx)
	{
		return new File(keyPath + propertyReader.getProperty("DACKeyFilename" + svrIdx, "keyDAC_SVR" + svrIdx) + ".sc");
	}
	public File getGradeKeyFile(int svrIdx)
	{
		return new File(keyPath + propertyReader.getProperty("GradeKeyFilename" + svrIdx, "keyGrade_SVR" + svrIdx) + ".sc");
	}
	public File getDutyKeyFile(int svrIdx)
	{
		return new File(keyPath + propertyReader.getProperty("DutyKeyFilename" + svrIdx, "keyDuty_SVR" + svrIdx) + ".sc");
	}
	
	public void setAKSOS(int aksos)
	{
		this.aksos = aksos;
	}
	public int getAKSOS()
	{
		return this.aksos;
	}
	public void setIndex(int index)
	{
		this.index = index;
	}
	public int getIndex()
	{
		return this.index;
	}
	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}
	public boolean isSSL()
	{
		return this.ssl;
	}
	
	//############################################################################################
	// Check whether AKSOS is enabled.
	//############################################################################################
	
	public boolean isAKSOSEnabled()
	{
		// Only the value 1 counts; loadServers stores 0 when AKSOS is not configured.
		return (getAKSOS()==1);
	}

	//############################################################################################
	// Clear the update flag once the current hour has passed the last update.
	//############################################################################################

	public void checkOverUpdateTime()
	{
		// The cutoff is the start of the current hour. With a last update at 09:45, the flag is
		// lowered at 10:05 (cutoff 10:00) but kept at 09:55 (cutoff 09:00).
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		if( lastUpdate.getTime().getTime() < calendar.getTime().getTime() )
		{
			update = false;
			logger.log("sckmenv", "checkOverUpdateTime() - lastModified(" + helper.formatDateTime(lastUpdate.getTime().getTime()) + "), " +
								  "calendar(" + helper.formatDateTime(calendar.getTime().getTime()) + ")");
		}
	}
	public void setUpdate(boolean update)
	{
		this.update = update;
		
		// Only raising the flag touches the per-file flags; lowering it keeps their current
		// values.
		if(update)
		{
			this.updateMAC = update;
			this.updateDAC = update;
			this.updateGrade = update;
		}
	}
	public boolean isUpdate()
	{
		return update;
	}

	public void setUpdateMAC(boolean updateMAC)
	{
		this.updateMAC = updateMAC;
	}
	public boolean isUpdateMAC()
	{
		return updateMAC;
	}

	public void setUpdateDAC(boolean updateDAC)
	{
		this.updateDAC = updateDAC;
	}
	public boolean isUpdateDAC()
	{
		return updateDAC;
	}

	public void setUpdateGrade(boolean updateGrade)
	{
		this.updateGrade = updateGrade;
	}
	public boolean isUpdateGrade()
	{
		return updateGrade;
	}
	
	//############################################################################################
	// Compute update flag, 'hours[24]'
	//############################################################################################

	private void computeUpdateHours()
	{
		for( int i = 0; i < 24; i++ )
			hours[i] = false;
		
		// Start 2 with cycle 6 marks i = 6, 12, 18, 24, which gives hours 8, 14, 20 and 2. With
		// cycle 5 the loop stops at 20, so 2 + 24 is never reached.
		for( int i = requestCycle; i <= 24; i += requestCycle )
		{
			int uTime = (startTime + i) % 24;
			hours[uTime] = true;
		}
	}
	
	//############################################################################################
	// Compute update flag.
	//############################################################################################
	
	public void computeUpdate(int svrIdx)
	{
		// The seconds and milliseconds are cleared so that the stored time keeps only whole
		// minutes.
		Calendar calendar = Calendar.getInstance();
		int curHour   = calendar.get(Calendar.HOUR_OF_DAY);
		int curMinute = calendar.get(Calendar.MINUTE);

		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		// While the flag is already raised, lastUpdate just follows the current minute; in an
		// unscheduled hour nothing changes.
		if( isUpdate() || !hours[curHour] )
		{
			if( isUpdate() )
			{
				lastUpdate = calendar;
				logger.log("sckmenv", "[" + svrIdx + "] lastModified(" + helper.formatDateTime(lastUpdate.getTime().getTime()) + ")");
			} 
		} 
		else 
		{
			boolean updated = false;
			// The calendar now marks the start of the current hour, which serves as the cutoff for
			// the comparison below.
			calendar.set(Calendar.MINUTE, 0);

			// This branch handles the first check in a scheduled hour. A minute of 57 or more is
			// snapped to 0: with a last update at 09:58 and a time of 10:02, the minute becomes 0,
			// and 0 <= 2 lets the update fire.
			if ( lastUpdate.get(Calendar.HOUR_OF_DAY) != curHour) {
				
				updateMAC = true;
				updateDAC = true;
				updateGrade = true;
				
				if( lastUpdate.get(Calendar.MINUTE) >= 57 ) {
					lastUpdate.set(Calendar.MINUTE, 0);
				}
			}
			
			logger.log("sckmenv", "[" + svrIdx + "] computeUpdate() - lastModified.get(" + lastUpdate.get(Calendar.MINUTE) + "), curMinute(" + curMinute + ")");

			// The update fires only when lastUpdate is before the start of this hour and its
			// minute is not later than the current minute; the current minute is then restored and
			// stored.
			if( lastUpdate.getTime().getTime() < calendar.getTime().getTime() && 
				lastUpdate.get(Calendar.MINUTE) <= curMinute) {
				calendar.set(Calendar.MINUTE, curMinute);

				logger.log("sckmenv", "[" + svrIdx + "] computeUpdate() - lastModified(" + helper.formatDateTime(lastUpdate.getTime().getTime()) + "), " +
													"calendar(" + helper.formatDateTime(calendar.getTime().getTime()) + ")");

				lastUpdate = calendar;
				setUpdate(true);
			}
		}
		calendar = null;
	}
	
	//############################################################################################
	// Log the update hours.
	//############################################################################################
	
	public void printUpdateTime()
	{
		// Logs the scheduled hours in order, for example "[3] Update Time : 2, 8, 14, 20, ".
		StringBuffer sb = new StringBuffer("[" + this.index + "] Update Time : ");
		
		for( int i = 0; i < 24; i++ )
		{
			if( this.hours[i] )
				sb.append(i + ", ");
		}
		
		logger.debug(sb.toString());
	}
}
