/*
 * Computes a file's MD5 digest as lowercase hex, reading the file in 8 KB chunks. Any failure to
 * open, read or digest gives an empty string instead of an exception.
 */
package com.garvator.magicbeansdk;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

final class FileUtils {

    private FileUtils() {
    }

    /**
     * 文件MD5,32位小写;读取失败返回空串
     */
    static String getFileMd5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder md5 = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte gives exactly two hex digits, so the result is always 32 characters.
                // %02x keeps leading zeros (byte 0x0a gives "0a"), and a negative byte prints
                // unsigned (-1 gives "ff").
                md5.append(String.format("%02x", b));
            }
            return md5.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
