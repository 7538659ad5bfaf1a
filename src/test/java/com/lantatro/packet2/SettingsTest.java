/*
 * Tests of the server slots that KeyManager.loadServers reads, and of SckmEnv's range checks and
 * update hours. Each loading test first writes its own settings through TestSupport.settings.
 */
package com.lantatro.packet2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Calendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** KeyManager's server slots and SckmEnv's schedule rules. */
class SettingsTest {
	@TempDir
	Path dir;

	@Test
	void loadServersSkipsGapsBetweenSlots() throws Exception {
		TestSupport.settings(dir, "ServerIP0=127.0.0.1", "ServerPort0=9700", "ServerIP3=127.0.0.2", "ServerPort3=9703", "SSL3=1",
				"KEYVER3=3", "StartTime=0", "RequestCycle=6", "KeyPath=" + dir, "FirstUpdate=1");
		KeyManager keyManager = KeyManager.getInstance();
		keyManager.loadServers();
		// Slots 0 and 3 are read and slots 1 and 2 skipped, so there are 2 servers, and the second
		// keeps index 3 along with its own port, SSL and KEYVER.
		assertEquals(2, keyManager.getServerCount());
		SckmEnv second = keyManager.getEnv(1);
		assertEquals(3, second.getIndex());
		assertEquals(9703, second.getServerPort());
		assertTrue(second.isSSL());
		assertEquals(3, second.getKeyVer());
		assertFalse(keyManager.getEnv(0).isSSL());
		// With FirstUpdate=1 in the settings, isUpdate is true right after loading.
		assertTrue(second.isUpdate());
	}

	@Test
	void loadServersNeedsEachRequiredSetting() throws Exception {
		TestSupport.settings(dir, "ServerIP0=127.0.0.1", "ServerPort0=9700", "StartTime=0", "RequestCycle=6");
		SckmException e = assertThrows(SckmException.class, () -> KeyManager.getInstance().loadServers());
		// Without KeyPath, loading stops with exactly this message.
		assertEquals("KeyPath does not exist.", e.getMessage());
	}

	@Test
	void scheduleRangesAreChecked() {
		SckmEnv env = new SckmEnv();
		// RequestCycle must be from 1 to 24 and StartTime from 0 to 23, so each value just outside
		// these bounds throws.
		assertThrows(SckmException.class, () -> env.setRequestCycle(0));
		assertThrows(SckmException.class, () -> env.setRequestCycle(25));
		assertThrows(SckmException.class, () -> env.setStartTime(-1));
		assertThrows(SckmException.class, () -> env.setStartTime(24));
	}

	@Test
	void updateFallsOnFlaggedHoursOnly() throws Exception {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

		// cycle 5 flags startTime + 5, + 10, + 15, + 20: the current hour is one of them
		SckmEnv flagged = new SckmEnv();
		flagged.setRequestCycle(5);
		// For example, at hour 14 startTime is 4, which flags 9, 14, 19 and 0, so hour 14 is among
		// them.
		flagged.setStartTime((hour + 24 - 10) % 24);
		flagged.computeUpdate(0);
		assertTrue(flagged.isUpdate());

		// startTime itself is flagged only when the cycle divides 24
		SckmEnv notFlagged = new SckmEnv();
		notFlagged.setRequestCycle(5);
		// At hour 14 with startTime 14, the flagged hours are 19, 0, 5 and 10, which leaves 14
		// out.
		notFlagged.setStartTime(hour);
		notFlagged.computeUpdate(0);
		assertFalse(notFlagged.isUpdate());
	}
}
