/*
 * Tests of the register command against the key server from stubs/keyserver, started once for the
 * class on a free port. register runs SCKM.main in this JVM with typed input and captures what it
 * prints. send talks to the server directly to confirm what it stored. A last test runs SCKM in a
 * child JVM over TLS to check that the server's certificate must name the host that was used.
 */
package com.lantatro.packet2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lantatro.log.Utils;
import com.lantatro.packet.Packet;
import com.lantatro.packet.PacketData;
import com.lantatro.packet.PacketException;
import com.lantatro.packet.PacketHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SCKM register against the key-server stand-in. */
class RegisterTest {
	/**
	 * Shared by all tests in the class: it holds the settings, logs, key server output and TLS
	 * store.
	 */
	@TempDir
	static Path dir;
	static int port;
	static Process keyServer;

	@BeforeAll
	static void startKeyServer() throws Exception {
		port = TestSupport.freePort();
		keyServer = TestSupport.startKeyServer(dir, port);
	}

	@AfterAll
	static void stopKeyServer() {
		keyServer.destroy();
	}

	static String register(int serverPort, String typed) throws Exception {
		// Settings are written afresh on each call with slot 0 pointing at the given port, so a
		// closed port can be tried as well.
		TestSupport.settings(dir, "ServerIP0=127.0.0.1", "ServerPort0=" + serverPort, "StartTime=2", "RequestCycle=12",
				"KeyPath=" + dir, "LogPath=" + dir.resolve("log"));
		PrintStream out = System.out;
		InputStream in = System.in;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out and System.in are swapped for the call and restored in finally, so a failure
		// does not leave later tests printing into this buffer or reading this input.
		System.setOut(new PrintStream(printed, true));
		System.setIn(new ByteArrayInputStream(typed.getBytes()));
		try {
			SCKM.main(new String[] { "register" });
		} finally {
			System.setOut(out);
			System.setIn(in);
		}
		return printed.toString();
	}

	/**
	 * Each request uses its own connection: connect, send, read one reply, then disconnect.
	 */
	static Packet send(Packet request) throws Exception {
		SocketClient client = new SocketClient("127.0.0.1", port, false);
		client.connect();
		client.sendPacket(request.toBytes());
		Packet reply = new Packet(client.receivePacket());
		client.disconnect();
		return reply;
	}

	@Test
	void registerAsksAgainThenRegistersTheChosenService() throws Exception {
		// The word mail is not a number, so the prompt is printed twice before 2 picks the second
		// service, SVC-MAIL.
		String printed = register(port, "mail\n2\n");
		assertTrue(printed.contains("[2] Service ID\t: SVC-MAIL"), printed);
		assertTrue(printed.contains("Select Service [1] - [3] : Select Service [1] - [3] : Regist Service Success (SVC-MAIL)"), printed);

		// Packet 909, carrying this host's address in tag 802, gets back the service that register
		// stored for this host.
		Packet confirm = new Packet(909);
		confirm.add(new PacketData(802, Utils.getInstance().getHostAddress().getBytes("UTF-16LE")));
		Packet reply = send(confirm);
		PacketHandler.getInstance().checkError(reply);
		assertEquals("SVC-MAIL", new String(reply.getList(1).getDataAt(0, 3002), "UTF-16LE"));
		// The 12 is the same number as RequestCycle in the settings that register wrote.
		assertEquals(12, Utils.getInstance().bytesToInt(reply.getList(1).getDataAt(0, 1309)));
	}

	@Test
	void registerWithoutServerReportsConnectionFailure() throws Exception {
		// freePort closes its socket before returning, so nothing listens on this port.
		int closed = TestSupport.freePort();
		String printed = register(closed, "1\n");
		assertTrue(printed.contains("Connection Fail. (IP: 127.0.0.1, Port: " + closed + ")"), printed);
	}

	@Test
	void unknownServiceIsRefused() throws Exception {
		SocketClient client = new SocketClient("127.0.0.1", port, false);
		client.connect();
		client.sendPacket(PacketHandler.getInstance().getRegisterStream("SVC-NONE"));
		Packet reply = new Packet(client.receivePacket());
		client.disconnect();
		// The server must answer SVC-NONE with an error that checkError turns into a
		// PacketException.
		assertThrows(PacketException.class, () -> PacketHandler.getInstance().checkError(reply));
	}

	@Test
	void tlsServerMustBeNamedInItsCertificate() throws Exception {
		Path store = dir.resolve("keyserver.p12");
		String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-alias", "keyserver", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "30", "-dname", "CN=keyserver", "-ext", "SAN=ip:127.0.0.1", "-keystore", store.toString(),
				"-storetype", "PKCS12", "-storepass", "changeit").redirectErrorStream(true).start().waitFor());
		int tlsPort = TestSupport.freePort();
		Process server = TestSupport.startKeyServer(Files.createDirectories(dir.resolve("tls")), tlsPort,
				"-Djavax.net.ssl.keyStore=" + store, "-Djavax.net.ssl.keyStorePassword=changeit");
		try {
			for (String host : new String[] { "127.0.0.1", "localhost" }) {
				Path run = Files.createDirectories(dir.resolve("tls-" + host));
				Files.write(run.resolve("keymanager_setting.properties"), List.of("ServerIP0=" + host, "ServerPort0=" + tlsPort,
						"SSL0=1", "StartTime=0", "RequestCycle=1", "KeyPath=.", "LogPath=log"));
				// The child JVM trusts the same store, so only the host name can make the
				// handshake fail.
				Process sckm = new ProcessBuilder(TestSupport.JAVA, "-Djavax.net.ssl.trustStore=" + store,
						"-Djavax.net.ssl.trustStorePassword=changeit", "-cp", System.getProperty("java.class.path"),
						SCKM.class.getName(), "register").directory(run.toFile()).redirectErrorStream(true).start();
				// Typing 1 picks the first service, and closing stdin lets register end without
				// waiting for more input.
				sckm.getOutputStream().write("1\n".getBytes());
				sckm.getOutputStream().close();
				String printed = new String(sckm.getInputStream().readAllBytes());
				if (host.equals("127.0.0.1")) {
					assertTrue(printed.contains("Regist Service Success (SVC-DOC)"), printed);
				} else {
					assertFalse(printed.contains("Regist Service Success"), printed);
					try (var logs = Files.list(run.resolve("log"))) {
						String log = Files.readString(logs.findFirst().get());
						// Connecting as localhost must fail the host name check and log No name
						// matching localhost.
						assertTrue(log.contains("No name matching localhost"), log);
					}
				}
			}
		} finally {
			server.destroy();
		}
	}
}
