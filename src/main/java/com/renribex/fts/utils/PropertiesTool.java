/*
 * Loads properties files as UTF-8 and writes values into a Properties object without ever storing
 * nulls.
 */
package com.renribex.fts.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class PropertiesTool {

    /**
     * 以UTF-8读取配置文件（配置中有中文注释）
     */
    public static void load(Properties properties, File file) throws IOException {
        // Properties.load(InputStream) would decode the file as ISO-8859-1 and garble the Chinese
        // text, so it reads through a UTF-8 Reader instead.
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
    }

    /**
     * value为null时删除key，Properties不能存null
     */
    public static void setByNullSafe(Properties properties, String key, String value) {
        // Removing the key also makes a later getProperty(key) return null, matching the null that
        // was passed in.
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }
}
