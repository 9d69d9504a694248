/*
 * RSA helpers for the SDK's wire protocol: a hex codec, single-block encryption and decryption
 * with a public key, block-wise decryption of hex responses with the built-in client key, and
 * SHA1withRSA signing. Key strings are parsed on every call, except the client key, which is
 * parsed once into sClientKey. pubencode and pubdecode handle exactly one block, so splitting is
 * up to the caller, while pridecode splits by itself.
 */
package com.bramebex.sdk.security;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * SDK 与服务端之间的 RSA 协议：
 * <ul>
 * <li>请求：明文按 117 字节分段，用服务端公钥加密（pubencode），每段结果转 hex 拼接；</li>
 * <li>HttpUtil.postRequest 的返回：服务端用私钥加密的 128 字节分段，用服务端公钥解密（pubdecode）；</li>
 * <li>postPHPRequest 的返回：用 SDK 公钥加密的 128 字节分段 hex，用 SDK 私钥解密（pridecode）；</li>
 * <li>订单签名：SHA1withRSA，用 CP 的私钥（sign）。</li>
 * </ul>
 * 1024 位密钥，PKCS#1 v1.5 填充。
 */
public class Rsa {

    private static final String KEY_ALGORITHM = "RSA";
    private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";
    private static final String SIGN_ALGORITHM = "SHA1WithRSA";
    // 1024 位密钥的密文分段长度
    private static final int BLOCK_SIZE = 128;

    // SDK 自己的私钥（PKCS#8, Base64），公钥一半在服务端，用于解密 postPHPRequest 的返回
    private static final String CLIENT_PRIVATE_KEY = "MIICdgIBADANBgkqhkiG9w0BAQEFAASCAmAwggJcAgVZRwLMBIz81tuNynxCRJBbeuLY6wNFXMPqfTFV0rfbl0+LReFiBIwsJaw+b4HAWbcYOrqAyzlRNv35Y86uE1o6BW6yvEdBxPcH90ZhgMrNV7bhd4LBD9HDBZswwWNHpOsJEGMdeW+72J4vHm9Wa3hhRksHj4vlVajWOkjbbCkaMekK+fdgKhGMPPKGpSDFXCmRQvtLTO9UboYSnaHAFfOxqRpv189v1bq+VdTpmZlivLT3QuXQaHErzFqv0WDPlVZwTUlHzZ1EwI+P4w0rVWmlkfniybL4dxQjmBTe3tDLvvHytPDWHVfvQznOzjXjp5Vm6itbgreKO1ESOf+sloOLC23etC9ohxDPqujlbHLMLK1jWR/3Oic+2/NekeE9Nb8tDmtdf1Bmjt0Y4+gAsKMJlhgs532rB6FUl/Wxh91BytAnoG824wAviFv/3Zom5+DSPTL0pQ3q6ASSGoUTDVQZsHkQ1qcQuU7aQYvV0FWFGpcDUduM5JcambK13HvkIDAp4C0WpbRAzv9ZlZ35CmS2J8HxWgLKngOldzMOj305uEksj0RCaVp9eljlsVHv2aN91QyVHJkLVz3TpyZxJX+aRRBc8mT/SQhWeam55W0UlEx9IrPMAjDFzcRXfZ0xoILPkg682lj6DdgbEELEjFLuOAf3UuNJWuydeOnzFH6sC71nD0uhE0MdQEGZSo5i0B1fkMg7CBom+HPHOfZxxncb+PGFr+PubeOVBJm3MNLJ66O8R1R2K4rdPwEHBUDpk/5QKjVeqHvrjjS/onX8gAEtqPEACfpEwUqFDa==";

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Loaded lazily by getClientKey and held for the life of the process.
     */
    private static PrivateKey sClientKey;

    /**
     * 字节数组转小写 hex
     */
    public static String encodeHex(byte[] data) {
        if (data == null) {
            return "";
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask is needed because >> sign-extends negative bytes. For example, 0xA3 (-93)
            // gives 'a' from the high nibble and '3' from the low one, so the output is "a3".
            out[i * 2] = HEX[(data[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[data[i] & 0x0f];
        }
        return new String(out);
    }

    /**
     * hex 转字节数组（大小写均可，忽略首尾空白）
     *
     * @throws IllegalArgumentException 长度为奇数或含非 hex 字符
     */
    public static byte[] decodeHex(String hex) {
        // null gives an empty array rather than an exception.
        if (hex == null) {
            return new byte[0];
        }
        String s = hex.trim();
        // The check runs on the trimmed text, so " 0a " decodes to one byte 0x0a while "abc"
        // throws.
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + s.length());
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit returns -1 for anything that is not a hex digit, and accepts both
            // letter cases.
            int hi = Character.digit(s.charAt(i * 2), 16);
            int lo = Character.digit(s.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("bad hex at " + (i * 2));
            }
            // For example, "Ff" gives 15<<4|15 = 255, which is stored as the byte -1.
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /**
     * 公钥加密一段数据（不超过 117 字节）
     *
     * @param data            明文
     * @param publicKeyBase64 X.509 格式公钥的 Base64
     */
    public static byte[] pubencode(byte[] data, String publicKeyBase64) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, getPublicKey(publicKeyBase64));
        // A single doFinal is used, so input longer than one block (117 bytes for a 1024-bit key)
        // fails with an exception thrown to the caller.
        return cipher.doFinal(data);
    }

    /**
     * 公钥解密一段服务端用私钥加密的 128 字节数据
     *
     * @param block           密文
     * @param publicKeyBase64 X.509 格式公钥的 Base64
     */
    public static byte[] pubdecode(byte[] block, String publicKeyBase64) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, getPublicKey(publicKeyBase64));
        // block must be exactly one ciphertext block; the padding is checked and removed, and only
        // the payload is returned.
        return cipher.doFinal(block);
    }

    /**
     * 用 SDK 私钥解密 hex 密文（多个 128 字节分段），按 UTF-8 还原字符串
     *
     * @return 明文，失败返回 null
     */
    public static String pridecode(String hex) {
        if (hex == null) {
            return null;
        }
        try {
            byte[] data = decodeHex(hex);
            // For example, 512 hex characters give 256 bytes, which is two blocks, while 300 hex
            // characters give 150 bytes and return null.
            if (data.length == 0 || data.length % BLOCK_SIZE != 0) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, getClientKey());
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
            // One cipher is reused, because doFinal resets it after each block. The plaintexts are
            // joined before decoding, so a UTF-8 character split across two blocks still comes out
            // whole.
            for (int i = 0; i < data.length; i += BLOCK_SIZE) {
                out.write(cipher.doFinal(data, i, BLOCK_SIZE));
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            // Bad hex (IllegalArgumentException), a wrong key or bad padding all end here as null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * SHA1withRSA 签名
     *
     * @param content          待签名内容（UTF-8）
     * @param privateKeyBase64 PKCS#8 格式私钥的 Base64
     * @return Base64（不换行）签名，失败返回 null
     */
    public static String sign(String content, String privateKeyBase64) {
        if (content == null || privateKeyBase64 == null) {
            return null;
        }
        try {
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            // The private key is parsed on every call; a bad key string fails here and gives null.
            signature.initSign(getPrivateKey(privateKeyBase64));
            signature.update(content.getBytes("UTF-8"));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static PublicKey getPublicKey(String keyBase64) throws Exception {
        // Invalid Base64 or a key that is not X.509 throws to the caller of pubencode or
        // pubdecode.
        byte[] keyBytes = Base64.decode(keyBase64, Base64.DEFAULT);
        return KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
    }

    private static PrivateKey getPrivateKey(String keyBase64) throws Exception {
        byte[] keyBytes = Base64.decode(keyBase64, Base64.DEFAULT);
        return KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
    }

    /**
     * synchronized so that callers racing on first use get the same key; it is parsed on the first
     * pridecode.
     */
    private static synchronized PrivateKey getClientKey() throws Exception {
        if (sClientKey == null) {
            sClientKey = getPrivateKey(CLIENT_PRIVATE_KEY);
        }
        return sClientKey;
    }
}
