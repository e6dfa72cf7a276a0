/*
 * Small shared helpers: the SDK version, read once from the classpath, and standard base64 text.
 */
package com.aliyun.encdb.common.common;

import java.io.InputStream;
import java.util.Base64;
import java.util.Properties;

public class Utils {
    private static String sdkVersion;

    /**
     * The version in project.properties, which Maven fills in; null if it can't be read.
     */
    public static synchronized String getSDKVersion() {
        // Cached after the first success; while the value stays null, each call tries the file
        // again.
        if (sdkVersion == null) {
            try (InputStream stream = Utils.class.getClassLoader().getResourceAsStream("project.properties")) {
                Properties props = new Properties();
                props.load(stream);
                sdkVersion = props.getProperty("version");
            } catch (Exception e) { /* ignore */ }
        }
        return sdkVersion;
    }

    public static String bytesTobase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
