/*
 * Encrypts and decrypts strings with one embedded RSA public key. Input is split into blocks that
 * fit the key size, and the outputs of the blocks are joined. Both methods decode the key and
 * build a new Cipher on every call, and wrap any failure in a RuntimeException, so callers see
 * only unchecked errors.
 */
package com.sollarix.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with the server's public key (1024 bits, RSA/ECB/PKCS1Padding). Requests are encrypted with it;
 * responses, which the server encrypts with its private key, are decrypted with it. Text is UTF-8,
 * cipher text is Base64 without line breaks.
 */
public class RsaUtil {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    /**
     * Base64 of an X.509 SubjectPublicKeyInfo, the form that X509EncodedKeySpec expects.
     */
    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCC0TquuxX3id/sLTd5I0/kX0V4CUJqAr2Fbb2MH288uqjWa4Coca5ZncVkGo3caDicPJBE"
            + "eER3CWnEUA2/QYzvNAjgKnl1drOy0s/ITTiedSe/Zc5hP1QznEJ5K/rXZnqzfOxSS8EGLjvZJURjkxOhxZ0Nd57abT7LNSrF0+l0KQIDAQAB";

    // 1024-bit key: at most 117 plain bytes per block (128 minus 11 of padding), 128 bytes per cipher block.
    private static final int MAX_ENCRYPT_BLOCK = 117;
    private static final int MAX_DECRYPT_BLOCK = 128;

    public static String rsaEncrypt(String content) {
        try {
            byte[] data = doFinal(Cipher.ENCRYPT_MODE, content.getBytes(StandardCharsets.UTF_8), MAX_ENCRYPT_BLOCK);
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String rsaDecrypt(String content) {
        try {
            byte[] data = doFinal(Cipher.DECRYPT_MODE, Base64.decode(content, Base64.NO_WRAP), MAX_DECRYPT_BLOCK);
            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] doFinal(int mode, byte[] data, int blockSize) throws Exception {
        byte[] keyBytes = Base64.decode(PUBLIC_KEY, Base64.NO_WRAP);
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, publicKey);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each block is processed on its own and the outputs are concatenated. For example, 300
        // plain bytes become blocks of 117, 117 and 66, giving 3 × 128 = 384 cipher bytes, or 512
        // Base64 characters. When decrypting, the cipher text must be a whole multiple of 128
        // bytes.
        for (int offset = 0; offset < data.length; offset += blockSize) {
            out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        return out.toByteArray();
    }

}
