package com.lantatro.cipher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lantatro.aescrypto.AESCrypt;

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
	static final byte[] KEY = "0123456789abcdef".getBytes();

	@TempDir
	Path dir;

	static byte[] data(int length) {
		byte[] data = new byte[length];
		new Random(length).nextBytes(data);
		return data;
	}

	/** Writes data as the daemon writes a key file, and reads it back as CipherFiles does. */
	byte[] throughFile(String algorithm, byte[] data) throws Exception {
		File file = dir.resolve(algorithm + data.length).toFile();
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(0, KEY);
		CipherOutputStream cos = new CipherOutputStream(new FileOutputStream(file), cipher, 1024);
		cos.write(data);
		cos.flush();
		cos.close();
		assertFalse(Arrays.equals(data, Files.readAllBytes(file.toPath())));

		Cipher decipher = Cipher.getInstance(algorithm);
		decipher.init(1, KEY);
		return CipherFiles.decryptFile(decipher, file, 0);
	}

	@Test
	void aesFileRoundTrip() throws Exception {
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
	void rsaRoundTrip() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		byte[] data = data(100);

		Cipher encrypt = Cipher.getInstance("RSA");
		encrypt.init(0, pair.getPublic().getEncoded());
		byte[] encrypted = encrypt.doFinal(data, 0, data.length);
		Cipher decrypt = Cipher.getInstance("RSA");
		decrypt.init(1, pair.getPrivate().getEncoded());
		assertArrayEquals(data, decrypt.doFinal(encrypted, 0, encrypted.length));
	}

	@Test
	void badAlgorithmOrKeyIsRefused() throws Exception {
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

		com.lantatro.crypto.CipherException e = assertThrows(com.lantatro.crypto.CipherException.class,
				() -> new AESCrypt().setKey(null, javax.crypto.Cipher.ENCRYPT_MODE));
		assertEquals(4020, e.getExceptionNo());
	}
}
