/*
 * Command-line entry point that sets up logging and then runs one subcommand for SCKMDaemon. Log
 * level filtering comes from the "LogFilter" config property unless the second argument is
 * showLog, which turns on every listed level. The start, shutdown and update commands go through
 * SimpleDaemonManager keyed by SCKMDaemon.class, while status and register call a fresh SCKMDaemon
 * instance directly. Failures are logged rather than rethrown.
 */
package com.lantatro.packet2;

import com.lantatro.daemon.IllegalSimpleDaemonClassException;
import com.lantatro.daemon.SimpleDaemonManager;
import com.lantatro.log.Config;
import com.lantatro.log.Logger;
import com.lantatro.log.Version;

import java.io.IOException;

public class SCKM {
	public static void printUsage() {
		System.out.println("Usage: java -jar SCKM_" + Version.getVersion()
				+ ".jar [register | start | shutdown | status | update]");
	}
	
	public static void main(String args[]) {
		final Logger sckmLog = Logger.getInstance();
		
		// Called only to obtain the KeyManager singleton; the returned instance is not kept.
		KeyManager.getInstance();
		sckmLog.setLogFileName("SCKM");

		sckmLog.log("INFO", "Version : " + Version.getVersion());
		// The showLog switch applies only when exactly two arguments are given, as in "start
		// showLog"; any other argument count uses the configured filter.
		if (args.length == 2 && args[1].equals("showLog")) {
			sckmLog.setShowLog(true);
			sckmLog.setEnabledLevels("ERROR;WARNING;INFO;DEBUG;LIB");
		}
		else {
			String enabledLevel = Config.getInstance().getProperty("LogFilter", "ERROR;WARNING;INFO");
			sckmLog.setEnabledLevels(enabledLevel);
		}

		try {
			if (args.length == 0) {
				printUsage();
				return;
			}

			if (args[0].equals("start")) {
				SimpleDaemonManager dm = null;

				try {
					dm = SimpleDaemonManager.getInstance(SCKMDaemon.class);
					dm.start();
				}
				catch (Exception e) {
					sckmLog.logException(e);
				}
			}
			else if (args[0].equals("shutdown")) {
				try {
					SimpleDaemonManager dm = SimpleDaemonManager.getInstance(SCKMDaemon.class);
					dm.shutdownDaemon();
				}
				catch (IOException ioe) {
					sckmLog.logException(ioe);
				}
				catch (IllegalSimpleDaemonClassException nde) {
					sckmLog.logException(nde);
				}
			}
			else if(args[0].equals("status"))
			{
				SCKMDaemon kmd = new SCKMDaemon();
				kmd.status();
			}
			else if(args[0].equals("update"))
			{
				try {
					SimpleDaemonManager dm = SimpleDaemonManager.getInstance(SCKMDaemon.class);
					dm.updateDaemon();
				}
				catch (IOException ioe) {
					sckmLog.logException(ioe);
				}
				catch (IllegalSimpleDaemonClassException nde) {
					sckmLog.logException(nde);
				}
			}
			else if(args[0].equals("register")) {
				SCKMDaemon kmd = new SCKMDaemon();
				kmd.register();
			}
			else {
				printUsage();
				System.out.print("Invalid argument: "+args[0]);
			}
		}
		catch (SckmException ke) {
			sckmLog.logException(ke);
		}
		catch (Exception e) {
			sckmLog.logException(e);
		}
	}
}
