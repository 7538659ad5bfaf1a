/*
 * Runs a background key-download service with an interactive registration mode. startDaemon loads
 * server settings through KeyManager and starts one DaemonThread per configured server. While the
 * shared running flag is true, each thread wakes every loopInterval seconds and asks its SckmEnv
 * whether an update is due. If it is, the thread downloads the selected key types, using either
 * the version-4 path (a confirm request, then paged or single downloads written through a Cipher)
 * or the version-3 path (PacketBuilder and KeyReceiver). register instead asks each server for its
 * services on the console and registers the one the user picks.
 */
package com.lantatro.packet2;

import com.lantatro.cipher.Cipher;
import com.lantatro.cipher.CipherOutputStream;
import com.lantatro.daemon.SimpleDaemon;
import com.lantatro.log.Config;
import com.lantatro.log.Logger;
import com.lantatro.log.Utils;
import com.lantatro.packet.DSDataType;
import com.lantatro.packet.Packet;
import com.lantatro.packet.PacketData;
import com.lantatro.packet.PacketDataList;
import com.lantatro.packet.PacketException;
import com.lantatro.packet.PacketHandler;
import com.lantatro.sckm.ServerRejectException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;

public class SCKMDaemon implements SimpleDaemon
{	
	/**
	 * Seconds each polling thread sleeps between checks; multiplied by 1000 for sleep, so 3 gives
	 * a 3000 ms pause per pass.
	 */
	private static int loopInterval = 3;
	/**
	 * Seconds a thread waits after a ServerRejectException before looping again; 30 becomes 30000
	 * ms, and the normal loopInterval sleep still follows it.
	 */
	private static int errorRetryInterval = 30;
	//-------------------------------------------------------------------------
	private KeyManager envManager;
	private int waitTimeout;
	/**
	 * Stop flag shared by every DaemonThread loop; volatile so a shutdown() call from another
	 * thread is seen by each loop on its next check.
	 */
	private volatile boolean running;
	//-------------------------------------------------------------------------
	protected Logger sckmLog = Logger.getInstance();
	private Config config;
	private Utils sysInfo;
	//-------------------------------------------------------------------------
	public SCKMDaemon()
	{
		// Shared singletons: KeyManager supplies one SckmEnv per server index, Config supplies
		// properties, and Utils supplies host address, dates and byte conversions.
		this.envManager = KeyManager.getInstance();
		this.config = Config.getInstance();
		this.sysInfo = Utils.getInstance();
		this.running = false;
	}

	/**
	 * Sets running before any thread starts so each loop's first check passes; the started threads
	 * are not kept, so the flag is the only way to stop them. If loadServers throws, the exception
	 * is logged and no thread is started.
	 */
	public void startDaemon()
	{
		sckmLog.writeLine("Lantatro Key Manager START");
		waitTimeout = 3000;
		running = true;
		//---------------------------------------------------------------------
		try
		{
			//환경설정파일 가져오기
			envManager.loadServers();
			//쓰레드 생성
			DaemonThread thread = null;
			// One thread per configured server; the index passed in is how each thread later finds
			// its own SckmEnv.
			for(int pCount=0; pCount < envManager.getServerCount(); pCount++)
			{
				thread = new DaemonThread(pCount);
				thread.start();
			}//for
		}
		catch(Exception e)
		{
			sckmLog.logException(e);
		}//try~catch
		//---------------------------------------------------------------------
	}
	/**
	 * Only clears the flag and does not wait: each thread finishes its current update attempt and
	 * sleep (up to 3 s, or about 33 s after a rejection) before leaving its loop.
	 */
	public void shutdown()
	{
		sckmLog.writeLine("Lantatro Key Manager SHUTDOWN");
		running = false;
	}
	/**
	 * Reloads settings before printing them, so the output reflects the current configuration
	 * file; any load error propagates to the caller.
	 */
	public void status() throws Exception
	{
		sckmLog.debug("SCKMDaemon.status() method call.");
		envManager.loadServers();
		envManager.printSettings();
	}
	/**
	 * Does no downloading itself; it only sets the update-all flag on the shared KeyManager, which
	 * the polling threads work from.
	 */
	public void update()
	{
		sckmLog.writeLine("Lantatro Key Manager UPDATE");
		//---------------------------------------------------------------------
		envManager.setUpdateAll(true);
		//---------------------------------------------------------------------
	}
	//-------------------------------------------------------------------------
	//non-static
	public void register() throws Exception
	{
		// Interactive registration that runs on the calling thread: for each server it lists
		// services over one connection, reads a choice from standard input, then registers that
		// service over a second connection.
		sckmLog.writeLine("Lantatro Key Manager REGISTER");
		
		SckmEnv sckmEnv = null;
		SocketClient sckmClient = null;
		//---------------------------------------------------------------------
		Packet packet = null;
		Packet receivePacket = null;
		PacketDataList infoList = null;
		//---------------------------------------------------------------------
		//환경설정파일 가져오기
		try
		{
			// If the settings cannot be loaded, the stack trace is printed and no server is
			// contacted.
			envManager.loadServers();
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			return;
		}
		// Each server is handled on its own; exceptions are caught inside the loop body, so a
		// failure on one server does not stop the rest.
		for(int pCount=0; pCount < envManager.getServerCount(); pCount++)
		{
			try
			{

				//-------------------------------------------------------------
				sckmEnv = envManager.getEnv(pCount);
				//-------------------------------------------------------------
				//기존 소켓 인스턴스 생성
				sckmClient = new SocketClient(sckmEnv.getServerIP(), sckmEnv.getServerPort(), sckmEnv.isSSL());
				//-------------------------------------------------------------
				sckmLog.log("INFO", "--> "+sckmEnv.getServerIP());
				System.out.println("--> "+sckmEnv.getServerIP());
				//-------------------------------------------------------------

				//-------------------------------------------------------------
				/*
				 *	서비스 목록 요청 
				 */
				 if(sckmEnv.getKeyVer() == 4 || this.config.getIntProperty("KeyFileV3"+sckmEnv.getIndex(), 0) == 0) {
					 // Registration is done only when the key version is 4 or the KeyFileV3<index>
					 // property is unset or 0; every other server just prints the version-3 line
					 // below.
					 sckmClient.connect();
					 //---------------------------------------------------------
					 packet = new Packet(DSDataType.DMT_SERVICELINKER_UNI_REQUESTSERVICES_35);
					 sckmClient.sendPacket(packet.toBytes());
					 packet.release();
					 //---------------------------------------------------------
					 receivePacket = new Packet(sckmClient.receivePacket());
					 // The error check comes before disconnect, so an error reply skips this
					 // disconnect and leaves it to the finally block.
					 PacketHandler.getInstance().checkError(receivePacket);
					 sckmClient.disconnect();
					 //---------------------------------------------------------
					 if(receivePacket.getCount() > 1)
					 {
						 // The service entries are expected in list 1 of the reply; a reply with
						 // one element or fewer is treated as a server error.
						 infoList = receivePacket.getList(1);
					 }
					 else
					 {
						 throw new SckmException("Server Response is error.");
					 }
					 //---------------------------------------------------------
					 int serviceCount = infoList.size();
					 //---------------------------------------------------------
					 if(serviceCount == 0)
					 {
						 throw new SckmException("Server List is empty.");
					 }
					 //---------------------------------------------------------
					 System.out.println("");
					 for(int i=0; i<serviceCount; i++)
					 {
						 // Service IDs and names arrive as UTF-16LE bytes and are shown numbered
						 // from 1, which is the range the prompt below accepts.
						 System.out.println("    ["+(i+1)+"] Service ID\t: "+new String(infoList.getDataAt(i, DSDataType.DDT_SERVICEID), "UTF-16LE"));
						 System.out.println("        Service Name\t: "+new String(infoList.getDataAt(i, DSDataType.DDT_SERVICENAME), "UTF-16LE"));
						 if(i != serviceCount - 1)
						 {
							 System.out.println("");
						 }//if
					 }//for
					 System.out.println("");
					 System.out.print("Select Service [1] - ["+(serviceCount)+"] : ");
					 //---------------------------------------------------------
					 int serviceIndex;
					 String readString;
					 String serviceID = "";
					 readString = "";
					 serviceIndex = 1;
					 // Re-prompts until a valid number is read. Non-numeric text repeats the
					 // prompt, and out-of-range numbers also print "Invalid Service". For example,
					 // with 3 services, input 4 is rejected and input 2 is accepted. At end of
					 // input the loop ends and serviceID keeps its initial value.
					 BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
					 while  ((readString = br.readLine())  !=  null) 
					 {
						 try
						 {
							 serviceIndex = Integer.parseInt(readString);
						 }
						 catch(Exception e)
						 {
							 System.out.print("Select Service [1] - ["+(serviceCount)+"] : ");
							 continue;
						 }//try~catch
						 
						 if(serviceIndex > 0  && serviceIndex <= serviceCount)
						 {
							 // Converts the one-based choice back to a list index, so input 2
							 // reads entry 1.
							 serviceID = new String(infoList.getDataAt(serviceIndex - 1, DSDataType.DDT_SERVICEID), "UTF-16LE");
							 break;
						 }
						 else
						 {
							 System.out.println("Invalid Service : "+serviceIndex);
							 System.out.print("Select Service [1] - ["+(serviceCount)+"] : ");
							 continue;
						 }//if~else
					 }//while
					 //---------------------------------------------------------
					 sckmClient.connect();
					 sckmClient.sendPacket(PacketHandler.getInstance().getRegisterStream(serviceID));
					 receivePacket.release();
					 receivePacket = new Packet(sckmClient.receivePacket());
					 //---------------------------------------------------------
					 try
					 {
						 PacketHandler.getInstance().checkError(receivePacket);
					 }
					 catch(Exception e1)
					 {
						 // On the first error reply the registration is retried exactly once on a
						 // new connection; a second error propagates to the catch blocks below.
						 sckmClient.disconnect();
						 sckmClient.connect();
						 sckmClient.sendPacket(PacketHandler.getInstance().getRegisterStream(serviceID));
						 receivePacket.release();
						 receivePacket = new Packet(sckmClient.receivePacket());
						 PacketHandler.getInstance().checkError(receivePacket);
					 }//try~catch
					 //---------------------------------------------------------
					 System.out.println("Regist Service Success ("+serviceID+")");
					 sckmClient.disconnect(); 
				 }
				 else {
					 System.out.println("["+sckmEnv.getIndex()+"] Key File version 3"); 
				 }
			}
			catch(ConnectException e1)// 소켓 접속 오류
			{
				// Connection failures are reported with the server's address and port, and the
				// loop moves on to the next server.
				System.out.println("Connection Fail. (IP: "+sckmEnv.getServerIP()+", Port: "+sckmEnv.getServerPort()+")");
				sckmLog.logException(e1);
			}
			catch(PacketException e1)
			{				
				System.out.println(e1);
				sckmLog.logException(e1);
			}
			catch(Exception e1)
			{
				e1.printStackTrace();
			}
			finally
			{
				// Clears per-server state so the next iteration starts with no packets and no open
				// connection.
				if(packet != null)
				{
					packet.release();
					packet = null;
				}//if
				if(receivePacket != null)
				{
					receivePacket.release();
					receivePacket = null;
				}//if
				if(infoList != null)
				{
					infoList = null;
				}//if
				if(sckmClient.isConnected())
				{
					sckmClient.disconnect();
				}//if
				System.out.println("");
				 
			}//try~catch
		}//for
		//---------------------------------------------------------------------
	}//register
	//-------------------------------------------------------------------------
	//private class
	private class DaemonThread extends Thread
	{
		//---------------------------------------------------------------------
		SckmEnv env = null;
		/**
		 * Per-thread connection to this thread's server; each request below opens it and closes it
		 * again.
		 */
		SocketClient client = null;
		/**
		 * Builder and receiver are used only by the version-3 download path.
		 */
		PacketBuilder keyRequestBuilder = null;
		KeyReceiver keyReceiver = null;
		/**
		 * Holds the confirm reply between downloadConfirm and downloadAndSave; the finally block
		 * in run releases it if an exception leaves it set.
		 */
		Packet packet;
		int threadNum;
		//---------------------------------------------------------------------
		public DaemonThread(int threadNum)
		{
			// threadNum is the server index used to fetch this thread's SckmEnv from KeyManager.
			this.threadNum = threadNum;
		}
		//---------------------------------------------------------------------
		public void run()
		{
			//-----------------------------------------------------------------
			//인스턴스 가져오기
			env = envManager.getEnv(threadNum);
			// These objects are created inside run, so they belong to the new thread rather than
			// to the thread that called startDaemon.
			client = new SocketClient(env.getServerIP(), env.getServerPort(), env.isSSL());
			keyRequestBuilder = new PacketBuilder(env.isAKSOSEnabled());
			keyReceiver = new KeyReceiver(env.isAKSOSEnabled());
			
			sckmLog.debug("["+env.getIndex()+"] DaemonThread Start");
			sckmLog.log("INFO", "["+env.getIndex()+"] DaemonThread Start");
			//-----------------------------------------------------------------
			//루프 시작
			while(running == true)
			{
				// computeUpdate must run before isUpdate on each pass, since it decides whether
				// this server is due.
				env.computeUpdate(env.getIndex());
				if (env.isUpdate())
				{
					try
					{
						sckmLog.debug("["+env.getIndex()+"] Update Time");
						
						// The version-4 path is taken when the key version is not 3 and the
						// KeyFileV3<index> property is unset or 0; otherwise the version-3 branch
						// runs.
						if(env.getKeyVer() != 3 && config.getIntProperty("KeyFileV3"+env.getIndex(), 0) == 0) {
							
							// DownloadKeyType is a bitmask. The per-server value defaults to 15
							// (all four bits), and a value of 15 falls back to the global
							// DownloadKeyType, which also defaults to 15. For example, if only the
							// global value is set to 5, bits 1 and 4 select the MAC and GRADE
							// downloads.
							int downLoadKeyType = config.getIntProperty("DownloadKeyType"+env.getIndex(), 15);
							
							if( downLoadKeyType == 15) {
								downLoadKeyType = config.getIntProperty("DownloadKeyType", 15);	
							}
							
							sckmLog.debug("["+env.getIndex()+"] Key File version IV");
							
							// Bit-to-file mapping: 1 is MAC (key type 1), 2 is DAC (6), 4 is GRADE
							// (8) and 8 is DUTY (16). Each selected file gets its own confirm
							// request and backup time.
							if( (downLoadKeyType&(1)) == 1) {
								//////// MAC Key 다운로드///////////
									packet = downloadConfirm();	
									// The backup time is written into the key file body and later
									// compared with the file's modification time in
									// downloadAndSave.
									byte[] backupTime = sysInfo.formatDateBytes(-10);
									downloadAndSave(env.getMACKeyFile(env.getIndex()), 1, packet, backupTime);
									packet.release();
							}
							if( (downLoadKeyType&(2)) == 2) {
								///////DAC Key 다운로드//////////
									packet = downloadConfirm();	
									byte[] backupTime = sysInfo.formatDateBytes(-10);
									downloadAndSave(env.getDACKeyFile(env.getIndex()), 6, packet, backupTime);	
									packet.release();
							}
							if( (downLoadKeyType&(4)) == 4) {
								////////GRADE Key 다운로드///////////
									packet = downloadConfirm();	
									byte[] backupTime = sysInfo.formatDateBytes(-10);
									downloadAndSave(env.getGradeKeyFile(env.getIndex()), 8, packet, backupTime);		
									packet.release();
							}
							if( (downLoadKeyType&(8)) == 8) {
								////////DUTY Key 다운로드///////////
									packet = downloadConfirm();	
									byte[] backupTime = sysInfo.formatDateBytes(-10);
									downloadAndSave(env.getDutyKeyFile(env.getIndex()), 16, packet, backupTime);			
									packet.release();
							}
														
						}else {
							
							// The version-3 mask defaults to 7 and covers only MAC, DAC and GRADE,
							// with the same fallback to the global property. A type is fetched
							// only when its per-type update flag is also set, and that flag is
							// cleared after a successful download.
							int downLoadKeyType = config.getIntProperty("DownloadKeyType"+env.getIndex(), 7);
							
							if( downLoadKeyType == 7) {
								downLoadKeyType = config.getIntProperty("DownloadKeyType", 7);	
							}
							
							if(env.isUpdateMAC() && (downLoadKeyType&(1)) == 1) {
								//////// MAC Key 다운로드///////////
								downloadKeyFileV3(env.getMACKeyFile(env.getIndex()), 1);
								env.setUpdateMAC(false);
							}
							if(env.isUpdateDAC() && (downLoadKeyType&(2)) == 2) {
								///////DAC Key 다운로드//////////
								downloadKeyFileV3(env.getDACKeyFile(env.getIndex()), 6);
								env.setUpdateDAC(false);
							}
							if(env.isUpdateGrade() && (downLoadKeyType&(4)) == 4) {
								////////GRADE Key 다운로드///////////
								downloadKeyFileV3(env.getGradeKeyFile(env.getIndex()), 8);
								env.setUpdateGrade(false);
							}	
						}
						//업데이트 완료 했으므로 업데이트 플래그 내림
						env.setUpdate(false);
					}
					catch(ServerRejectException sre)
					{						
						// The update flag is left set after a rejection, so the next pass tries
						// again once the 30-second wait and the normal sleep are over.
						sckmLog.log("INFO", "["+env.getIndex()+"] "+sre);
						//에러에 대한 대기 처리
						try
						{
							sleep(errorRetryInterval*1000);
						}
						catch(InterruptedException e)
						{
							sckmLog.logException(e);
						}//try~catch
					}
					catch(ConnectException ce)
					{
						// Clears the update flag rather than retrying at once, so the next attempt
						// waits until computeUpdate marks the server due again.
						sckmLog.log("ERROR", "Connection Fail. (IP: "+env.getServerIP()+", Port: "+env.getServerPort()+")");
						sckmLog.log("ERROR", ce.toString());
						//KeyFile Update 서비스를 종료하지는 않고 해당 시간 갱신을 위한 처리만 한다
						env.setUpdate(false);
					}
					catch(Exception e)
					{
						// Any other failure is logged with its stack trace and also clears the
						// update flag.
						sckmLog.log("ERROR", "["+env.getIndex()+"] DaemonThread Exception");
						sckmLog.logException(e);
						env.setUpdate(false);
					}
					finally
					{
						// Runs after every attempt, whether it succeeded or failed.
						env.checkOverUpdateTime();
						if(packet != null)
						{
							packet.release();
							packet = null;
						}//if
					}//try~finally
				}//if
				try
				{
					// Interrupts are only logged; the loop still runs as long as running is true.
					sleep(loopInterval*1000);
				}
				catch(InterruptedException e)
				{
					sckmLog.logException(e);
				}//try~catch
			}//while
			
			// Reached only after shutdown cleared the flag; the thread then logs its stop and
			// ends.
			keyRequestBuilder = null;
			keyReceiver = null;
			
			sckmLog.debug("["+env.getIndex()+"] DaemonThread Stop");
			sckmLog.log("INFO", "["+env.getIndex()+"] DaemonThread Stop");
		}//run
		
		/**
		 * Sends this host's address (UTF-16LE) in a request-key-managers packet and checks the
		 * reply for an error before printing and returning it. The caller owns the returned packet
		 * and must release it; the send packet is always released here.
		 */
		private Packet downloadConfirm() throws Exception {
			
			Packet sendPacket = null;
			Packet confirmPacket = null;
			//------------------------------------
			try {
				
				client.connect();
				sckmLog.log("DEBUG", "downloadConfirmInfo - getHostAddress() : "+sysInfo.getHostAddress());
				
				sendPacket = new Packet(DSDataType.DMT_SERVICELINKER_UNI_REQUESTKEYMANAGERS_35);
				sendPacket.add(new PacketData(DSDataType.DDT_PCIP, sysInfo.getHostAddress().getBytes("UTF-16LE")));
				client.sendPacket(sendPacket.toBytes());
				confirmPacket = new Packet(client.receivePacket());
				PacketHandler.getInstance().checkError(confirmPacket);
				//서버정보 디버그
				PacketHandler.getInstance().printConfirmInfo(confirmPacket);
				client.disconnect();
			
			} catch (Exception e1) {
				throw e1;	
			}
			finally {
				if(sendPacket != null)
				{
					sendPacket.release();
					sendPacket = null;
				}//if
			}
			return confirmPacket;
		}
		
		/**
		 * One request and one reply per key type: setBodyLength must be called before build so the
		 * request carries this keyType, and KeyReceiver writes saveFile and reports the key count.
		 */
		private void downloadKeyFileV3(File saveFile, int keyType) throws Exception {

			sckmLog.log("INFO", "KeyFile Version 3");
			
			//---------------------------------------------------------
			client.connect();
			keyRequestBuilder.setBodyLength(keyType);
			//---------------------------------------------------------
			client.sendPacket(keyRequestBuilder.build());
			keyReceiver.receiveKeyFile(saveFile, client.receivePacket());
			//---------------------------------------------------------
			sckmLog.log("INFO", saveFile.getName()+" file update. "+keyReceiver.getKeyCount()+" keys.");
			client.disconnect();
		}
		
		private void downloadAndSave(File saveFile, int keyType, Packet confirmPacket, byte[] backupTime) throws Exception {
			
			Packet sendPacket = null;
			Packet receviePacket = null;	
			FileOutputStream fos = null;		
			CipherOutputStream cos = null;
			Cipher cipher = null;
			
			byte[] keyfileBytes = null;
			
			String encHead004 = "";
			
			if("ARIA".equals(config.getProperty("Algorithm", "AES"))) {
				encHead004 = "";
			}
			
			sckmLog.log("INFO", "KeyFile Version 4 ["+encHead004+"]");
			
			try {
				
				// A RequestKeyCount above 0 selects the paged download into a .tmp file that is
				// then renamed; 0 or a negative value selects a single request written straight
				// into saveFile.
				int requestKeyCount = config.getIntProperty("RequestKeyCount", 0);
				sckmLog.debug("downloadAndSave - RequestKeyCount : "+requestKeyCount);
				
				if(requestKeyCount > 0) {
					
					// Pages are written to a sibling file first, for example mac.key gives
					// mac.key.tmp, so saveFile is replaced only after every page has arrived.
					File tmpSaveFile = new File(saveFile.getCanonicalPath() + ".tmp");
					byte[] optFindEnd = null; //-> LAST_PACKET : "0"이면 다음 패킷을 계속 요청
					
					byte[] lastTargetID = null;
					byte[] lastTargetType = null;

					boolean isFirst = true;
					int totalDownloadKey = 0;
	
					// The same request packet is reused for every page; each later pass adds more
					// DDT_LAST_TARGET entries to it.
					sendPacket = new Packet(DSDataType.DMT_SERVICELINKER_UNI_REQUESTKEY3);
					sendPacket.add(new PacketData(DSDataType.DDT_KEY_TYPE, keyType));
					sendPacket.add(new PacketData(DSDataType.DDT_REQUESTCOUNT, requestKeyCount));
					
					do { 		
						
						client.connect();
						
						//처음 요청일 때
						if(isFirst) {
							// The first page sends an empty target ID, so the server starts from
							// the beginning.
							sendPacket.add(new PacketData(DSDataType.DDT_LAST_TARGET_ID, new byte[0]));
							sckmLog.debug("downloadAndSave - DDT_LAST_TARGET_ID : new byte[0]");
							
						}else{	//이전 패킷 중에서 다음 패킷을 받아야 할 경우이므로 복사하여 모두 실어서 보냄
							// Later pages copy the last target ID and type from the previous reply
							// so the server can continue after it; that reply is released once
							// they are read.
							lastTargetID = receviePacket.getData(DSDataType.DDT_LAST_TARGET_ID);
							sendPacket.add(new PacketData(DSDataType.DDT_LAST_TARGET_ID, lastTargetID));
							sckmLog.debug("downloadAndSave - DDT_LAST_TARGET_ID : "+new String(lastTargetID, "UTF-16LE"));
							
							lastTargetType = receviePacket.getData(DSDataType.DDT_LAST_TARGET_TYPE);
							sendPacket.add(new PacketData(DSDataType.DDT_LAST_TARGET_TYPE, lastTargetType));
							sckmLog.debug("downloadAndSave - DDT_LAST_TARGET_TYPE : "+sysInfo.bytesToInt(lastTargetType, 0));
							receviePacket.release(); //최초 1회 이후로는 패킷을 비움!
						}
						
						client.sendPacket(sendPacket.toBytes());	
						//---------------------------------------------------------
						if(Config.getInstance().getIntProperty("useStream", 0) == 0) {
							receviePacket = new Packet(client.receivePacket());
						} else {
							receviePacket = new Packet(client.openInputStream(), true);
						}
						//---------------------------------------------------------		
						PacketHandler.getInstance().checkError(receviePacket);
						//---------------------------------------------------------
						receviePacket.remove(0);

						//서버정보 삽입(첫번쨰 패킷에서만 들어가야 하는 내용)
						if(isFirst){
							//서버정보 Insert
							receviePacket.insert(0, confirmPacket.getList(1));
							//KeyFile 백업 시간 Insert
							receviePacket.getList(1).add(new PacketData(DSDataType.DDT_BACKUPTIME, backupTime));
							//서버정보 디버그
							PacketHandler.getInstance().printServerInfo(receviePacket);
						}else{
							//KeyFile 백업 시간 Insert
							receviePacket.getList(0).add(new PacketData(DSDataType.DDT_BACKUPTIME, backupTime));
						}
						
						// Before serializing, element 0 is removed. The first page then has the
						// server-info list from confirmPacket inserted at position 0, with the
						// backup time added to list 1. Later pages get the backup time added to
						// list 0, so every page carries it.
						keyfileBytes = receviePacket.serializeBody();
						
						// The file, header and cipher are set up only on the first page; later
						// pages are written through the same stream, so the file is one continuous
						// encrypted body.
						if(isFirst){//첫번쨰 패킷(범위패킷)만 key파일 헤더 및 초기화 실행, 그후는 그냥 쓰면됨 
							fos = new FileOutputStream(tmpSaveFile);			

							// Header bytes go straight to fos, before the CipherOutputStream wraps
							// it, so they are not encrypted.
							fos.write(encHead004.getBytes());	
							
							// The algorithm comes from the Algorithm property (default AES), and
							// the cipher is initialized with mode 0 and the bytes from
							// sysInfo.getIpBytes().
							cipher = Cipher.getInstance(Config.getInstance().getProperty("Algorithm", "AES"));
								
							cipher.init(0, sysInfo.getIpBytes());
							cos = new CipherOutputStream(fos, cipher, 1024);
						}
						
						cos.write(keyfileBytes);
								
						byte[] keyCount = null;
						
						// totalDownloadKey adds up the five count fields over all pages and skips
						// any field that is absent. For example, a page with 100 user and 20 group
						// keys followed by a page with 50 user keys gives 170.
						keyCount = receviePacket.getData(DSDataType.DDT_COUNT_USERKEY);
						if(keyCount != null) {
							totalDownloadKey += sysInfo.bytesToInt(keyCount, 0);						
										
							sckmLog.debug("DDT_COUNT_USERKEY : "+sysInfo.bytesToInt(keyCount, 0));
						}					
						
						keyCount = receviePacket.getData(DSDataType.DDT_COUNT_GROUPKEY);
						if(keyCount != null) {
							totalDownloadKey += sysInfo.bytesToInt(keyCount, 0);
							sckmLog.debug("DDT_COUNT_GROUPKEY : "+sysInfo.bytesToInt(keyCount, 0));
						}					
						
						keyCount = receviePacket.getData(DSDataType.DDT_COUNT_CATEGORYKEY);
						if(keyCount != null) {
							totalDownloadKey += sysInfo.bytesToInt(keyCount, 0);						
										
							sckmLog.debug("DDT_COUNT_CATEGORYKEY : "+sysInfo.bytesToInt(keyCount, 0));
						}					
						
						keyCount = receviePacket.getData(DSDataType.DDT_COUNT_GRADEKEY);
						if(keyCount != null) {
							totalDownloadKey += sysInfo.bytesToInt(keyCount, 0);
							sckmLog.debug("DDT_COUNT_GRADEKEY : "+sysInfo.bytesToInt(keyCount, 0));						
						}					
						
						keyCount = receviePacket.getData(DSDataType.DDT_COUNT_APPROACHGROUPKEY);
						if(keyCount != null) {
							totalDownloadKey += sysInfo.bytesToInt(keyCount, 0);						
										
							sckmLog.debug("DDT_COUNT_APPROACHGROUPKEY : "+sysInfo.bytesToInt(keyCount, 0));
						}				
						
						//isFirst 초기화
						isFirst = false;
												
						//LAST_PACKET 조회->이값이 "0"이면 다음 패킷을 계속 받음
						optFindEnd = receviePacket.getData(DSDataType.DDT_OPT_STARTEND);
						
						// The loop continues only while DDT_OPT_STARTEND decodes from UTF-16LE to
						// "0"; a missing field or any other value ends the download.
						client.disconnect(); 
			
					} while(optFindEnd != null && "0".equals(new String(optFindEnd, "UTF-16LE")));
					
					// The cipher stream is closed before the rename so the .tmp file is complete
					// when it replaces saveFile.
					cos.flush();
					cos.close();
					cos = null;
					
					//여러번 패킷을 수신했지만 사실 다운로드 된 발급키가 0 이면 갱신안함
					sckmLog.debug("TOTAL DOWNLOAD KEY COUNT : "+totalDownloadKey);
					// The file is swapped only when at least one key arrived; with a total of 0,
					// saveFile is left as it was and the .tmp file stays on disk.
					if(totalDownloadKey > 0) {
						//받은것이 1건 이상이 있을때만 교체 
						
						if(! saveFile.delete()) {
							// A failed delete is only logged, because the rename below decides
							// whether the replacement worked.
							sckmLog.debug("delete() FAIL - "+saveFile.getName());
						}
						
						// A failed rename throws SckmException, which reaches the generic catch in
						// run and clears the update flag.
						boolean isRename = tmpSaveFile.renameTo(saveFile);
						if(!isRename) {
							sckmLog.log("ERROR", "renameTo() FAIL - "+tmpSaveFile.getName());
							throw new SckmException("renameTo() FAIL - "+tmpSaveFile.getName());
						}
						sckmLog.log("INFO", saveFile.getName()+" file update.");
					}
					
				}else{
					
					// The single-request path uses REQUESTKEY2 and overwrites saveFile directly,
					// with no key-count check.
					client.connect();
					sendPacket = new Packet(DSDataType.DMT_SERVICELINKER_UNI_REQUESTKEY2);
					sendPacket.add(new PacketData(DSDataType.DDT_KEY_TYPE, keyType));
					client.sendPacket(sendPacket.toBytes());					
					//---------------------------------------------------------
					if(Config.getInstance().getIntProperty("useStream", 0) == 0) {
						receviePacket = new Packet(client.receivePacket());
					} else {
						receviePacket = new Packet(client.openInputStream(), true);
					}
					//---------------------------------------------------------		
					PacketHandler.getInstance().checkError(receviePacket);
					//---------------------------------------------------------
					sckmLog.log("INFO", saveFile.getName()+" file update.");
					// Applies the same server-info and backup-time insertion as the first page of
					// the paged path.
					receviePacket.remove(0);
					//---------------------------------------------------------
					//서버정보 Insert
					receviePacket.insert(0, confirmPacket.getList(1));
					//KeyFile 백업 시간 Insert
					receviePacket.getList(1).add(new PacketData(DSDataType.DDT_BACKUPTIME, backupTime));
					//서버정보 디버그
					PacketHandler.getInstance().printServerInfo(receviePacket);
					
					keyfileBytes = receviePacket.serializeBody();
					
					fos = new FileOutputStream(saveFile);			
					
					fos.write(encHead004.getBytes());			
					
					cipher = Cipher.getInstance(Config.getInstance().getProperty("Algorithm", "AES"));
						
					cipher.init(0, sysInfo.getIpBytes());
					cos = new CipherOutputStream(fos, cipher, 1024);
					
					cos.write(keyfileBytes);
					cos.flush();
					
					// The cipher stream is flushed here and closed in the finally block below.
					client.disconnect(); 
				}
			}
			catch(Exception e1) {
				throw e1;
			} 
			finally {
				// Always releases both packets. When the cipher stream exists, only it is closed
				// and fos is dropped; fos is closed on its own only if the cipher stream was never
				// created.
				if(sendPacket != null)
				{
					sendPacket.release();
					sendPacket = null;
				}//if
				if(receviePacket != null)
				{
					receviePacket.release();
					receviePacket = null;
				}//if
				if(cos != null) {
					cos.close();
					cos = null;
					fos = null;
				} else if(fos != null) {
					fos.close();
				}
			}
			
			// Reached only when no exception was thrown, including the paged case where no keys
			// arrived. It sets the file time to the current time plus 10 seconds.
			saveFile.setLastModified(sysInfo.currentTimeMillis() + 10000L);//현재 시간 +10sec (단위: ms)
			
			// If the backup time is still later than the file time, the file time is moved past
			// it. For example, with lastModified T and a backup time of T+5000, downloadingTime is
			// 5000 and the new time is T+15000.
			long downloadingTime = (sysInfo.parseDateTime(backupTime) - saveFile.lastModified());
			if(downloadingTime > 0) { //(BACKUP_TIME이 keyFile의 lastModified 보다 크면)
				sckmLog.log("ERROR", "downloadingTime : "+downloadingTime);
				saveFile.setLastModified((saveFile.lastModified() + downloadingTime + 10000));
			}
			// Logs both times in the same format so the backup time and the final modification
			// time can be compared in the log.
			sckmLog.log("INFO", saveFile.getName()+" - BACKUP_TIME : "+sysInfo.formatDateTime(sysInfo.parseDateTime(backupTime)));
			sckmLog.log("INFO", saveFile.getName()+" - LAST_MODIFIED : "+sysInfo.formatDateTime(saveFile.lastModified()));
		}
	}//private class

}//SCKMDaemon
