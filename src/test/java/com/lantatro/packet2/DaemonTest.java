/*
 * End-to-end tests of the SCKM daemon. A key server from stubs/keyserver runs in its own JVM for
 * the whole class, and SCKM runs start, update and shutdown in child JVMs inside each test's own
 * folder. Key files written under keys are decrypted and compared with the keys listed in
 * keyserver.properties, which DATA loads once. The daemon works in the background, so checks on
 * its files are retried with eventually. Each started daemon is destroyed in a finally block.
 */
package com.lantatro.packet2;

import static com.lantatro.packet2.TestSupport.eventually;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lantatro.cipher.Cipher;
import com.lantatro.cipher.CipherFiles;
import com.lantatro.log.Utils;
import com.lantatro.packet.Packet;
import com.lantatro.packet.PacketDataList;
import com.lantatro.packet.PacketHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SCKM start, update and shutdown in a child JVM, downloading from the key-server stand-in. */
class DaemonTest {
	/**
	 * The lock path is relative and is resolved against each test folder, matching LockPath=. in
	 * settings.
	 */
	static final Path LOCK = Path.of(".NKJSD_com.lantatro.packet2.SCKMDaemon.lock");
	static final Properties DATA = new Properties();

	@TempDir
	static Path serverDir;
	static int port;
	/**
	 * The key server process is shared by all tests and destroyed after the last one.
	 */
	static Process keyServer;

	@TempDir
	Path dir;

	@BeforeAll
	static void startKeyServer() throws Exception {
		try (FileInputStream in = new FileInputStream("stubs/keyserver/keyserver.properties")) {
			DATA.load(in);
		}
		port = TestSupport.freePort();
		keyServer = TestSupport.startKeyServer(serverDir, port);
		SocketClient client = new SocketClient("127.0.0.1", port, false);
		client.connect();
		// SVC-DOC is registered once here so that the daemons in every test can download keys, and
		// keysIn expects this service ID in each key file.
		client.sendPacket(PacketHandler.getInstance().getRegisterStream("SVC-DOC"));
		PacketHandler.getInstance().checkError(new Packet(client.receivePacket()));
		client.disconnect();
	}

	@AfterAll
	static void stopKeyServer() {
		keyServer.destroy();
	}

	void settings(String... more) throws Exception {
		// These lines are the base settings, with keys and log relative to the test folder, and
		// each test adds more server slots or options through more.
		List<String> lines = new ArrayList<>(List.of("ServerIP0=127.0.0.1", "ServerPort0=" + port, "StartTime=0", "RequestCycle=1",
				"KeyPath=keys", "LogPath=log", "LockPath=.", "FirstUpdate=1"));
		lines.addAll(List.of(more));
		// The keys folder is made beforehand, since SettingsTest shows that loadServers refuses a
		// KeyPath that does not exist.
		Files.createDirectories(dir.resolve("keys"));
		Files.write(dir.resolve("keymanager_setting.properties"), lines);
	}

	/** Target IDs of the stand-in's keys of the given kinds, in its order. */
	static List<String> targetIDs(String... kinds) {
		List<String> ids = new ArrayList<>();
		// For each kind, reads kind.1, kind.2 and so on until a number is missing, and takes the
		// first comma-separated field of each entry as the target ID.
		for (String kind : kinds)
			for (int n = 1; DATA.containsKey(kind + "." + n); n++)
				ids.add(DATA.getProperty(kind + "." + n).split(",")[0]);
		return ids;
	}

	static byte[] decrypt(Path file, String algorithm, boolean ipKey) throws Exception {
		Cipher cipher = Cipher.getInstance(algorithm);
		// Version 4 files are keyed with this host's IP bytes, while without ipKey the cipher is
		// used as getInstance returns it, with no init call.
		if (ipKey)
			cipher.init(1, Utils.getInstance().getIpBytes());
		return CipherFiles.decryptFile(cipher, file.toFile(), 0);
	}

	/** The target IDs of the keys in a version 4 key file, over all the bodies that it holds. */
	static List<String> keysIn(Path file, String algorithm) throws Exception {
		ByteArrayInputStream in = new ByteArrayInputStream(decrypt(file, algorithm, true));
		List<String> ids = new ArrayList<>();
		boolean first = true;
		// A file can hold several bodies back to back, so packets are parsed until the decrypted
		// bytes run out.
		while (in.available() > 0) {
			Packet body = new Packet(in, false);
			if (first) {
				assertEquals("SVC-DOC", new String(body.getList(0).getDataAt(0, 3002), "UTF-16LE"));
				assertNotNull(body.getList(1).getData(1311));
				// Only the first body starts with a list naming the service SVC-DOC and holding
				// tag 1311; removing that list moves the server list to index 0, as in later
				// bodies.
				body.remove(0);
			}
			first = false;
			// Every body names the server KS-01 in tag 1526 of list 0, and lists its keys in list
			// 1 with the target ID in tag 3014.
			assertEquals("KS-01", new String(body.getList(0).getData(1526), "UTF-16LE"));
			PacketDataList keys = body.getList(1);
			for (int i = 0; i < keys.size(); i++)
				ids.add(new String(keys.getDataAt(i, 3014), "UTF-16LE"));
		}
		return ids;
	}

	void assertKeyFilesV4(String algorithm) throws Exception {
		// Each kind of key goes to its own file: category to MAC, group then user to DAC, grade to
		// Grade, and duty to Duty.
		assertEquals(targetIDs("category"), keysIn(dir.resolve("keys/keyMAC_SVR0.sc"), algorithm));
		assertEquals(targetIDs("group", "user"), keysIn(dir.resolve("keys/keyDAC_SVR0.sc"), algorithm));
		assertEquals(targetIDs("grade"), keysIn(dir.resolve("keys/keyGrade_SVR0.sc"), algorithm));
		assertEquals(targetIDs("duty"), keysIn(dir.resolve("keys/keyDuty_SVR0.sc"), algorithm));
	}

	/** A version 3 MAC key file: the 316-byte header, then the first 36 bytes of each record. */
	void assertKeyFileV3(String name) throws Exception {
		byte[] file = decrypt(dir.resolve("keys").resolve(name), "AES", false);
		Utils utils = Utils.getInstance();
		int count = targetIDs("category").size();
		// The key count is stored at both offset 8 and offset 16, and the server name KS-01 at
		// offset 32, padded out to 28 bytes.
		assertEquals(count, utils.bytesToInt(file, 8));
		assertEquals(count, utils.bytesToInt(file, 16));
		assertEquals("KS-01", new String(file, 32, 28).trim());
		// Each record keeps 36 bytes, so with 3 category keys, for example, the file holds 316 + 3
		// × 36 = 424 bytes.
		assertEquals(316 + count * 36, file.length);
		byte[] key = HexFormat.of().parseHex(DATA.getProperty("category.2").split(",")[3]);
		// The second record starts at 316 + 36 = 352 and its key at 356, and the key must equal
		// the hex fourth field of category.2.
		assertArrayEquals(key, Arrays.copyOfRange(file, 316 + 36 + 4, 316 + 36 + 4 + key.length));
	}

	@Test
	void startUpdateAndShutdown() throws Exception {
		// Slot 0 writes version 4 files, and slot 1 with KEYVER1=3 and slot 2 with KeyFileV32=1
		// must each also write a version 3 MAC file.
		settings("ServerIP1=127.0.0.1", "ServerPort1=" + port, "KEYVER1=3", "AKSOS1=1",
				"ServerIP2=127.0.0.1", "ServerPort2=" + port, "KeyFileV32=1");
		Process daemon = TestSupport.sckm(dir, "start");
		try {
			eventually(() -> {
				assertKeyFilesV4("AES");
				assertKeyFileV3("keyMAC_SVR1.sc");
				assertKeyFileV3("keyMAC_SVR2.sc");
			}, 20);
			assertTrue(Files.exists(dir.resolve(LOCK)));

			Process second = TestSupport.sckm(dir, "start");
			// A second start while the lock exists must exit quickly with no output, leave the
			// first daemon running and log LockFileExistException.
			assertTrue(second.waitFor(15, TimeUnit.SECONDS));
			assertTrue(Files.readString(dir.resolve("sckm-start.out")).isEmpty());
			assertTrue(daemon.isAlive());
			Path log = dir.resolve("log/SCKM" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
			assertTrue(Files.readString(log).contains("LockFileExistException"));

			// After one file is deleted, the update command must make the running daemon write all
			// four version 4 files again.
			Files.delete(dir.resolve("keys/keyMAC_SVR0.sc"));
			assertTrue(TestSupport.sckm(dir, "update").waitFor(15, TimeUnit.SECONDS));
			eventually(() -> assertKeyFilesV4("AES"), 15);

			assertTrue(TestSupport.sckm(dir, "shutdown").waitFor(15, TimeUnit.SECONDS));
			assertTrue(daemon.waitFor(15, TimeUnit.SECONDS));
			// Shutdown must end the daemon and remove its lock file.
			assertFalse(Files.exists(dir.resolve(LOCK)));
		} finally {
			daemon.destroy();
		}
	}

	@Test
	void pagedAriaDownloadWritesEveryKey() throws Exception {
		// With ARIA and RequestKeyCount=1, every key must still appear in its file.
		settings("Algorithm=ARIA", "RequestKeyCount=1");
		Process daemon = TestSupport.sckm(dir, "start");
		try {
			eventually(() -> assertKeyFilesV4("ARIA"), 20);
		} finally {
			daemon.destroy();
		}
		// destroy was already called in finally, so this waits for the child JVM to end before the
		// test folder is removed.
		assertTrue(daemon.waitFor(15, TimeUnit.SECONDS));
	}

	@Test
	void startRightAfterShutdownWaitsForTheOldDaemonToEnd() throws Exception {
		settings();
		Process first = TestSupport.sckm(dir, "start");
		Process second = null;
		try {
			eventually(() -> assertTrue(Files.exists(dir.resolve(LOCK))), 20);
			// the old daemon has just polled when it has taken the update flag away
			Path update = Files.createFile(dir.resolve(".NKJSD_com.lantatro.packet2.SCKMDaemon.update"));
			eventually(() -> assertFalse(Files.exists(update)), 10);
			assertTrue(TestSupport.sckm(dir, "shutdown").waitFor(15, TimeUnit.SECONDS));
			// The second start comes right after shutdown: the first daemon must end, and the
			// second must then hold the lock and stay alive.
			second = TestSupport.sckm(dir, "start");

			assertTrue(first.waitFor(15, TimeUnit.SECONDS));
			eventually(() -> assertTrue(Files.exists(dir.resolve(LOCK))), 10);
			assertTrue(second.isAlive());
		} finally {
			// second is still null if the test failed before starting it, so it is skipped here.
			for (Process daemon : new Process[] { first, second }) {
				if (daemon != null) {
					daemon.destroy();
					daemon.waitFor(15, TimeUnit.SECONDS);
				}
			}
		}
	}

	@Test
	void versionThreeKeyFileWithTooFewKeysFails() throws Exception {
		TestSupport.settings(dir, "LogPath=" + dir.resolve("log"));
		File file = dir.resolve("keyMAC_SVR3.sc").toFile();
		// A zeroed buffer of the 316-byte header plus 86 bytes, which is two 36-byte records with
		// 14 bytes left over, must be refused and must not leave the file behind.
		assertThrows(SckmException.class, () -> new KeyReceiver(false).receiveKeyFile(file, new byte[316 + 86]));
		assertFalse(file.exists());
	}
}
