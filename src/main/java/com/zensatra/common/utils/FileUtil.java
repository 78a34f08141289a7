/*
 * Reads a text entry from the app's own installed APK by opening it as a zip archive.
 */
package com.zensatra.common.utils;

import android.content.Context;

import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtil {

    /**
     * 读取apk中META-INF/name的内容（渠道打包写入），没有时返回""
     */
    public static String getMetaInfStr(Context context, String name) {
        // try-with-resources closes the archive on every path. Any failure opening or reading it
        // also yields "".
        try (ZipFile zip = new ZipFile(context.getApplicationInfo().sourceDir)) {
            ZipEntry entry = zip.getEntry("META-INF/" + name);
            if (entry == null) {
                return "";
            }
            // The \A delimiter returns the whole entry as one string; an empty entry has no token
            // and gives "".
            Scanner scanner = new Scanner(zip.getInputStream(entry), "utf-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } catch (Exception e) {
            return "";
        }
    }
}
