/*
 * Stand-in for the Salesforce Mobile SDK's SalesforceSDKManager (not served): only the token
 * encryption the app and the OAuth stand-in use. The refresh token kept as the Salesforce
 * account's password is AES-encrypted with a key made from the passcode (a fixed key without one).
 */
package com.salesforce.androidsdk.app;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SalesforceSDKManager {

    private static final String NO_PASSCODE_KEY = "com.salesforce.androidsdk.no-passcode";

    /** The data encrypted for the passcode (null: no passcode), Base64 of IV then cipher text. */
    public static String encryptWithPasscode(String data, String passcode) {
        if (data == null) {
            return null;
        }
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key(passcode), new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(data.getBytes("UTF-8"));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reverses encryptWithPasscode; null when the data is null or was sealed with another passcode. */
    public static String decryptWithPasscode(String data, String passcode) {
        if (data == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(data, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key(passcode), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static SecretKeySpec key(String passcode) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                (passcode == null ? NO_PASSCODE_KEY : passcode).getBytes("UTF-8"));
        return new SecretKeySpec(hash, 0, 16, "AES");
    }
}
