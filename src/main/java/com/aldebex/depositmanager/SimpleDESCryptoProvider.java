package com.aldebex.depositmanager;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES of the card fields in the deposit file. The cipher text is Base64 without line breaks, so it
 * can stand in an xml attribute.
 */
public class SimpleDESCryptoProvider {

	private static Cipher getCipher(int mode, byte[] rawkey) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(rawkey, "DES"));
		return cipher;
	}

	public static String encrypt(String cleartext, byte[] rawkey) throws Exception {
		byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, rawkey).doFinal(cleartext.getBytes("UTF-8"));
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}

	public static String decrypt(String encrypted, byte[] rawkey) throws Exception {
		if (encrypted.equals(""))
			return "";
		byte[] decrypted = getCipher(Cipher.DECRYPT_MODE, rawkey).doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
		return new String(decrypted, "UTF-8");
	}
}
