package com.valrerix.rk3568hyznjar.hyznjar;

import java.io.IOException;

/**
 * Dumps the system log into a file with the device's logcat.
 */
public class LogSave {
    /**
     * With -d, logcat dumps the log and exits, so waitFor returns once the file is written.
     * Failures are only printed.
     */
    public static void saveLog(String filePath) {
        try {
            Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-f", filePath}).waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
