/*
 * Produces a request signature by hashing the content with the package name appended.
 */
package com.sollarix.utils;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Signs a request body: the lower-case MD5 hex of the content followed by the app's package name.
 */
public class SecTool {

    public String enCode(Context context, String content) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest((content + context.getPackageName()).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x renders each signed byte as two hex digits, so -1 becomes ff and 10 becomes
                // 0a; the 16 MD5 bytes give 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
