package com.lantatro.packet2;

import static org.junit.jupiter.api.Assertions.fail;

import com.lantatro.log.Config;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Settings files, the key-server stand-in of stubs/keyserver and SCKM in a child JVM. */
final class TestSupport {
	static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();

	interface Check {
		void run() throws Exception;
	}

	/**
	 * Writes keymanager_setting.properties in dir and loads it in place of the one that KeyManager
	 * loaded from the working folder when first asked for.
	 */
	static void settings(Path dir, String... lines) throws Exception {
		KeyManager.getInstance();
		Path file = dir.resolve("keymanager_setting.properties");
		Files.write(file, Arrays.asList(lines));
		Config.getInstance().reset();
		Config.getInstance().load(file.toString());
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Starts the stand-in as the README does, with the given JVM options, and waits until it listens. */
	static Process startKeyServer(Path dir, int port, String... options) throws Exception {
		Path out = dir.resolve("keyserver.out");
		List<String> command = new ArrayList<>(List.of(JAVA));
		command.addAll(List.of(options));
		command.addAll(List.of("stubs/keyserver/KeyServer.java", String.valueOf(port), "stubs/keyserver/keyserver.properties"));
		Process server = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out.toFile()).start();
		eventually(() -> {
			if (!Files.readString(out).contains("listening"))
				fail("key server not listening: " + Files.readString(out));
		}, 30);
		return server;
	}

	/** Runs SCKM with args in dir, as a user does, in a child JVM. */
	static Process sckm(Path dir, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(JAVA, "-cp", System.getProperty("java.class.path"), SCKM.class.getName()));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("sckm-" + args[0] + ".out").toFile()).start();
	}

	/** Repeats check until it passes, for at most the given seconds. */
	static void eventually(Check check, int seconds) throws Exception {
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			try {
				check.run();
				return;
			} catch (Exception | AssertionError e) {
				if (System.currentTimeMillis() > deadline)
					throw e;
				Thread.sleep(200);
			}
		}
	}
}
