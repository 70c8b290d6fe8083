/*
 * Resolves a classpath resource name to a file system path string.
 */
package com.renribex.fts.utils;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

public class MClassLoaderUtil {

    /**
     * @return 类路径资源的文件路径，没有该资源时为null
     */
    public static String getResourceFile(String name) {
        URL url = MClassLoaderUtil.class.getClassLoader().getResource(name);
        if (url == null) {
            return null;
        }
        try {
            return new File(url.toURI()).getPath();
        } catch (URISyntaxException | IllegalArgumentException e) {
            // A resource inside a jar has a non-file URI that File rejects, so the raw URL path is
            // returned instead, still percent-encoded, with spaces as %20.
            return url.getPath();
        }
    }
}
