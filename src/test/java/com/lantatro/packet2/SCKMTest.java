/*
 * Tests of SCKM.main with status and with no or unknown arguments, run in this JVM. Each test
 * captures System.out and reads today's log file in the test folder to check what is printed and
 * what is logged. LogFilter, LogWrite and showLog are each varied to show their effect.
 */
package com.lantatro.packet2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lantatro.log.Logger;
import com.lantatro.log.Version;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SCKMTest {
	@TempDir
	Path dir;

	@AfterEach
	void quiet() {
		// Logger is shared by all tests, so a showLog turned on by one test is turned off again
		// after each test.
		Logger.getInstance().setShowLog(false);
	}

	String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			SCKM.main(args);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	Path logFile() {
		// The log file name carries today's date, as in SCKMyyyyMMdd.log.
		return dir.resolve("log").resolve("SCKM" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
	}

	void settings(String... more) throws Exception {
		// status must print these values back, for example ServerPort 9999 and RequestCycle 8.
		String[] lines = { "ServerIP0=127.0.0.1", "ServerPort0=9999", "StartTime=3", "RequestCycle=8", "KeyPath=" + dir.resolve("keys"),
				"LogPath=" + dir.resolve("log"), "LockPath=" + dir };
		String[] all = new String[lines.length + more.length];
		System.arraycopy(lines, 0, all, 0, lines.length);
		System.arraycopy(more, 0, all, lines.length, more.length);
		TestSupport.settings(dir, all);
	}

	@Test
	void statusPrintsSettingsAndLogsByFilter() throws Exception {
		settings();
		String printed = run("status");
		assertTrue(printed.contains("ServerPort  : 9999"), printed);
		assertTrue(printed.contains("RequestCycle    : 8"), printed);
		// By default, log lines go only to the file, not to the console.
		assertFalse(printed.contains("[INFO]"), printed);
		String log = Files.readString(logFile());
		assertTrue(log.contains("[INFO] Version : " + Version.getVersion()), log);
		assertFalse(log.contains("[DEBUG] SCKMDaemon.status()"), "default LogFilter leaves DEBUG off: " + log);
	}

	@Test
	void showLogPrintsLogLines() throws Exception {
		settings();
		String printed = run("status", "showLog");
		assertTrue(printed.contains("[DEBUG] SCKMDaemon.status() method call."), printed);
	}

	@Test
	void logFilterAndLogWriteAreHonoured() throws Exception {
		settings("LogFilter=ERROR;DEBUG");
		run("status");
		// Listing DEBUG in LogFilter makes DEBUG lines reach the file.
		assertTrue(Files.readString(logFile()).contains("[DEBUG] SCKMDaemon.status() method call."));

		settings("LogWrite=0");
		// The file from the first run is deleted, so its absence after the second run shows that
		// LogWrite=0 stopped the writing.
		Files.delete(logFile());
		run("status");
		assertFalse(Files.exists(logFile()));
	}

	@Test
	void statusWithoutServerLogsTheError() throws Exception {
		TestSupport.settings(dir, "StartTime=3", "RequestCycle=8", "KeyPath=" + dir, "LogPath=" + dir.resolve("log"));
		String printed = run("status");
		assertFalse(printed.contains("ServerPort"), printed);
		// With no ServerIP slot, the error is logged and no server settings are printed.
		assertTrue(Files.readString(logFile()).contains("dsServerCount == 0"));
	}

	@Test
	void usageForNoOrUnknownArgument() throws Exception {
		settings();
		String usage = "Usage: java -jar SCKM_" + Version.getVersion() + ".jar [register | start | shutdown | status | update]";
		assertEquals(usage, run().trim());
		// An unknown argument prints the usage line, followed by Invalid argument with the word
		// that was given.
		assertTrue(run("stop").startsWith(usage + System.lineSeparator() + "Invalid argument: stop"));
	}
}
