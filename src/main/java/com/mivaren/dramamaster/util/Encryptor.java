package com.mivaren.dramamaster.util;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encryptor {
    // 16 characters, an AES-128 key.
    private static final String KEY = "YOUR_ENCRYPT_KEY";

    /**
     * AES cipher text of the string's UTF-8 bytes, as Base64 text; null if encryption fails.
     */
    public static String encrypt(String data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception exc) {
            Log.e("Encryptor", "encrypt exc:" + exc);
            return null;
        }
    }
}
