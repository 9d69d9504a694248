/*
 * Encrypts and decrypts strings with 3DES under a key taken from a string. encrypt returns the
 * Base64 of the ciphertext and decrypt reverses both steps. Both use buildKey to make the same
 * 24-byte key, and both return null on any failure, so callers must check for null.
 */
package com.bramebex.sdk.security;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES 加解密（DESede/ECB/PKCS5Padding），用于本地账号库的账号和密码。
 * ECB 无 IV，同一明文总得到同一密文，UserDao 可以直接按密文查 name=?。
 */
public class Des3Util {

    private static final String ALGORITHM = "DESede";
    private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";
    private static final String CHARSET = "UTF-8";
    private static final int KEY_LENGTH = 24;

    /**
     * 加密
     *
     * @param text 明文
     * @param key  密钥字符串，UTF-8 字节不足 24 位补 0，超出截断
     * @return Base64（不换行）密文；text 为 null 或出错时返回 null
     */
    public static String encrypt(String text, String key) {
        // A null key also gives null, without trying to encrypt.
        if (text == null || key == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, buildKey(key));
            byte[] data = cipher.doFinal(text.getBytes(CHARSET));
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            // Exceptions are only printed; the caller sees null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 解密
     *
     * @param text Base64 密文
     * @param key  密钥字符串，同 encrypt
     * @return 明文；text 为 null 或出错时返回 null
     */
    public static String decrypt(String text, String key) {
        if (text == null || key == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, buildKey(key));
            // A wrong key or damaged text normally ends in a padding error, which is returned as
            // null here.
            byte[] data = cipher.doFinal(Base64.decode(text, Base64.NO_WRAP));
            return new String(data, CHARSET);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The key is made from the UTF-8 bytes copied into a 24-byte array. For example, "abc" fills
     * the first 3 bytes and leaves the other 21 as zero, while a 30-byte key keeps only its first
     * 24 bytes. Because the cut is by byte, a multi-byte character may be split.
     */
    private static SecretKeySpec buildKey(String key) throws Exception {
        byte[] src = key.getBytes(CHARSET);
        byte[] keyBytes = new byte[KEY_LENGTH];
        System.arraycopy(src, 0, keyBytes, 0, Math.min(src.length, KEY_LENGTH));
        return new SecretKeySpec(keyBytes, ALGORITHM);
    }
}
