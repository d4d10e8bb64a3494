/*
 * Writes an integer as decimal text to one of four sysfs files and gives true on success, or false
 * when opening or writing fails. The paths are package-visible and not final, and the tests point
 * them at temporary files.
 */
package com.valrerix.rk3568hyznjar.hyznjar;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes output flags to the board's device nodes, one node per output.
 */
public class Node {
    static String doorNode = "/sys/devices/platform/hyzn_ctl/door";
    static String lightNode = "/sys/devices/platform/hyzn_ctl/light";
    static String pwmNode = "/sys/devices/platform/hyzn_ctl/pwm";
    static String pwm2Node = "/sys/devices/platform/hyzn_ctl/pwm2";

    public static boolean WriteDoorNode(int flag) {
        return writeNode(doorNode, flag);
    }

    public static boolean WriteLightNode(int flag) {
        return writeNode(lightNode, flag);
    }

    public static boolean WritePwmNode(int flag) {
        return writeNode(pwmNode, flag);
    }

    public static boolean WritePwm2Node(int flag) {
        return writeNode(pwm2Node, flag);
    }

    private static boolean writeNode(String path, int flag) {
        // Each call opens the node anew and writes only the digits, so 75 becomes the two bytes
        // "75" with no newline; try-with-resources closes the stream on both paths.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(String.valueOf(flag).getBytes());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
