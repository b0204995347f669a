package com.brarotro.scrittura.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class EncryptDecryptTest {

	/** What Admin -encrypt prints is what the server's decrypt gives back. */
	@Test
	public void encryptedPasswordDecryptsBack() {
		String encrypted = EncryptDecrypt.encrypt("s3cret");
		// The encrypted text must contain no '=' and no trace of the plain password.
		assertEquals(-1, encrypted.indexOf('='));
		assertFalse(encrypted.contains("s3cret"));
		assertEquals("s3cret", EncryptDecrypt.decrypt(encrypted));
	}
}
