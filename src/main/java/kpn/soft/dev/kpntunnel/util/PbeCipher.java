/*
 * Turns strings into Base64 text and back with password-based DES, using a key derived from the
 * constructor's passphrase, a fixed salt and 20 iterations. encrypt and decrypt rebuild the key
 * and cipher on every call, so an instance keeps no cipher state between calls. A null input is
 * treated as empty bytes.
 */
package kpn.soft.dev.kpntunnel.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PbeCipher {
	private final String charset = "utf-8";
	private char[] password = null;
	/**
	 * copyOf cuts or zero-pads to exactly 8 bytes, the salt length this algorithm takes; the
	 * string is 7 characters, so one zero byte is appended.
	 */
	private final byte[] salt = java.util.Arrays.copyOf("GTL VPN".getBytes(), 8);

	public PbeCipher(String passphrase) {
		// A null passphrase throws here, because toCharArray is called on it.
		this.password = passphrase.toCharArray();
	}

	public String encrypt(String str) throws UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		byte[] data;
		if (str != null)
			data = str.getBytes(charset);
		else
			data = new byte[0];

		SecretKey k = SecretKeyFactory.getInstance("PBEWithMD5AndDES")
				.generateSecret(new PBEKeySpec(password));
		Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
		cipher.init(Cipher.ENCRYPT_MODE, k, new PBEParameterSpec(salt, 20));

		// NO_WRAP keeps the output on one line, and decrypt's DEFAULT decoding accepts it.
		data = Base64.encode(cipher.doFinal(data), Base64.NO_WRAP);
		return new String(data, charset);
	}

	public String decrypt(String str) throws UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		byte[] data;
		if (str != null)
			data = Base64.decode(str, Base64.DEFAULT);
		else
			data = new byte[0];

		SecretKey k = SecretKeyFactory.getInstance("PBEWithMD5AndDES")
				.generateSecret(new PBEKeySpec(password));
		Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
		cipher.init(Cipher.DECRYPT_MODE, k, new PBEParameterSpec(salt, 20));

		// A wrong passphrase or altered text usually fails here with BadPaddingException, which is
		// passed on to the caller.
		data = cipher.doFinal(data);
		return new String(data, charset);
	}
}
