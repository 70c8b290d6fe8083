/*
 * Sleeps without declaring InterruptedException. An interruption ends the sleep early and restores
 * the thread's interrupt flag for callers to see.
 */
package com.renribex.fts.utils;

public class ThreadSleepUtil {

    public static void sleepSecondIngoreEx(int seconds) {
        sleepIngoreEx(seconds * 1000);
    }

    public static void sleepIngoreEx(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
