/*
 * Round-trip tests for the com.lantatro.cipher package. Data is encrypted through
 * CipherOutputStream with a 1024-byte buffer and read back through CipherFiles, under AES, ARIA
 * and RSA. Each test builds one Cipher initialised with mode 0 to encrypt and a separate one
 * initialised with mode 1 to decrypt. Further tests pin down how update reports the bytes it wrote
 * and which codes failures carry. A last test checks that AESCrypt from com.lantatro.aescrypto
 * round-trips with the same 16-byte key.
 */
package com.lantatro.cipher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lantatro.aescrypto.AESCrypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CipherTest {
	/**
	 * The same 16 ASCII bytes key AES, ARIA and AESCrypt in these tests, while
	 * badAlgorithmOrKeyIsRefused shows that a 10-byte key is refused.
	 */
	static final byte[] KEY = "0123456789abcdef".getBytes();

	@TempDir
	Path dir;

	static byte[] data(int length) {
		byte[] data = new byte[length];
		// Seeding Random with the length makes the bytes the same on every run, so a failure shows
		// the same data again.
		new Random(length).nextBytes(data);
		return data;
	}

	/** Writes data as the daemon writes a key file, and reads it back as CipherFiles does. */
	byte[] throughFile(String algorithm, byte[] data) throws Exception {
		// The file name joins algorithm and length, for example AES3000, so the two calls in
		// aesFileRoundTrip never share a file.
		File file = dir.resolve(algorithm + data.length).toFile();
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(0, KEY);
		CipherOutputStream cos = new CipherOutputStream(new FileOutputStream(file), cipher, 1024);
		cos.write(data);
		cos.flush();
		cos.close();
		// The written file must differ from the plain data, which shows that the stream enciphered
		// the bytes rather than copying them.
		assertFalse(Arrays.equals(data, Files.readAllBytes(file.toPath())));

		Cipher decipher = Cipher.getInstance(algorithm);
		decipher.init(1, KEY);
		return CipherFiles.decryptFile(decipher, file, 0);
	}

	@Test
	void aesFileRoundTrip() throws Exception {
		// 3000 bytes span several 1024-byte buffers of the stream, while the 100 bytes below fit
		// in one.
		byte[] longData = data(3000);
		assertArrayEquals(longData, throughFile("AES", longData));
		byte[] shortData = data(100);
		assertArrayEquals(shortData, throughFile("AES", shortData));
	}

	@Test
	void ariaFileRoundTrip() throws Exception {
		byte[] longData = data(2500);
		assertArrayEquals(longData, throughFile("ARIA", longData));
	}

	@Test
	void streamEncryptsTheTailOnCloseOnly() throws Exception {
		byte[] data = data(1200);
		for (String algorithm : new String[] { "AES", "ARIA" }) {
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(0, KEY);
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			CipherOutputStream cos = new CipherOutputStream(file, cipher, 1024);
			cos.write(data, 0, 100);
			// A flush after the first 100 bytes must not end the cipher: the other 1100 bytes
			// still go to the same stream, and all 1200 bytes must decrypt as one whole.
			cos.flush();
			cos.write(data, 100, 1100);
			cos.close();

			Cipher decipher = Cipher.getInstance(algorithm);
			decipher.init(1, KEY);
			// The algorithm name is the assertion message, so a failure says which of the two
			// broke.
			assertArrayEquals(data, CipherFiles.decryptStream(decipher, new ByteArrayInputStream(file.toByteArray()), 0, file.size()), algorithm);
		}
	}

	@Test
	void shortReadsStillDecryptWhole() throws Exception {
		byte[] data = data(3000);
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(0, KEY);
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		CipherOutputStream cos = new CipherOutputStream(file, cipher, 1024);
		cos.write(data);
		cos.close();

		// a socket: at most 100 bytes a read, nothing said to be available
		ByteArrayInputStream socket = new ByteArrayInputStream(file.toByteArray()) {
			// Returning at most 100 bytes a read, and 0 from available, makes decryptStream keep
			// reading until it has all file.size() bytes instead of relying on one read or on
			// available.
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 100));
			}

			public synchronized int available() {
				return 0;
			}
		};
		Cipher decipher = Cipher.getInstance("AES");
		decipher.init(1, KEY);
		assertArrayEquals(data, CipherFiles.decryptStream(decipher, socket, 0, file.size()));
	}

	@Test
	void updateContinuesAndReportsTheBytesItWrote() throws Exception {
		byte[] data = data(1500);
		Cipher aria = Cipher.getInstance("ARIA");
		aria.init(0, KEY);
		byte[] out = new byte[1600];
		int written = aria.update(data, 0, 1000, out, 0);
		// 1000 bytes hold 62 whole 16-byte blocks, so update writes 62 × 16 = 992 bytes and keeps
		// the last 8 bytes for doFinal.
		assertEquals(992, written);
		byte[] tail = aria.doFinal(data, 1000, 500);
		// The tail from doFinal goes right after the 992 bytes, so the decipher sees one
		// continuous ciphertext.
		System.arraycopy(tail, 0, out, written, tail.length);
		Cipher ariaBack = Cipher.getInstance("ARIA");
		ariaBack.init(1, KEY);
		assertArrayEquals(data, ariaBack.doFinal(out, 0, written + tail.length));

		Cipher aes = Cipher.getInstance("AES");
		aes.init(0, KEY);
		aes.update(data, 0, 32, out, 0);
		// A second update on the same cipher must report exactly the 16 bytes that it wrote.
		assertEquals(16, aes.update(data, 0, 16, out, 0));

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		Cipher rsa = Cipher.getInstance("RSA");
		rsa.init(0, generator.generateKeyPair().getPublic().getEncoded());
		// With a 2048-bit key, update on 100 bytes of input reports 256, the size of one RSA
		// block.
		assertEquals(256, rsa.update(data, 0, 100, new byte[256], 0));
	}

	@Test
	void rsaRoundTrip() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		byte[] data = data(100);

		Cipher encrypt = Cipher.getInstance("RSA");
		// The public key encrypts and the private key decrypts, and both are passed to init as
		// encoded bytes.
		encrypt.init(0, pair.getPublic().getEncoded());
		byte[] encrypted = encrypt.doFinal(data, 0, data.length);
		Cipher decrypt = Cipher.getInstance("RSA");
		decrypt.init(1, pair.getPrivate().getEncoded());
		assertArrayEquals(data, decrypt.doFinal(encrypted, 0, encrypted.length));
	}

	@Test
	void badAlgorithmOrKeyIsRefused() throws Exception {
		// Failures carry a code in their message: 4010 for an algorithm name that is not accepted,
		// and 4020 for a key that is too short or null.
		assertTrue(assertThrows(CipherException.class, () -> Cipher.getInstance("DES")).getMessage().contains("4010"));
		Cipher aes = Cipher.getInstance("AES");
		assertTrue(assertThrows(CipherException.class, () -> aes.init(0, new byte[10])).getMessage().contains("4020"));
		assertTrue(assertThrows(CipherException.class, () -> aes.init(0, null)).getMessage().contains("4020"));
	}

	@Test
	void aesCryptRoundTripAndNullKey() throws Exception {
		byte[] data = data(50);
		AESCrypt encrypt = new AESCrypt();
		encrypt.setKey(KEY, javax.crypto.Cipher.ENCRYPT_MODE);
		byte[] encrypted = encrypt.encrypt(data, true);
		AESCrypt decrypt = new AESCrypt();
		decrypt.setKey(KEY, javax.crypto.Cipher.DECRYPT_MODE);
		assertArrayEquals(data, decrypt.decrypt(encrypted, true));

		// This CipherException comes from com.lantatro.crypto, and its number is read with
		// getExceptionNo instead of from the message.
		com.lantatro.crypto.CipherException e = assertThrows(com.lantatro.crypto.CipherException.class,
				() -> new AESCrypt().setKey(null, javax.crypto.Cipher.ENCRYPT_MODE));
		assertEquals(4020, e.getExceptionNo());
	}
}
