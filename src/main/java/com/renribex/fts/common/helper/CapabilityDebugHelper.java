/*
 * Logs a name with the current epoch milliseconds at debug level, so output appears only when
 * debug is enabled; subtracting two marks gives the elapsed time.
 */
package com.renribex.fts.common.helper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 性能调试：记录命名的时间点
 */
public class CapabilityDebugHelper {

    private static final Logger log = LoggerFactory.getLogger(CapabilityDebugHelper.class);

    public static void markCurrTime(String name) {
        log.debug("{}#{}", name, System.currentTimeMillis());
    }
}
