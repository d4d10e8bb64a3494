/*
 * Stand-in for the framework class com.android.internal.content.PackageHelper, which Android 15
 * no longer has in this form. On the board the framework's own class is used; this one holds
 * only the member that silentinstalle calls and is left out of the packaged jar.
 */
package com.android.internal.content;

import android.content.pm.PackageParser;

import java.io.File;
import java.io.IOException;

public class PackageHelper {
    /**
     * Sums only the code file lengths and ignores abiOverride; the framework method also adds
     * native library sizes.
     */
    public static long calculateInstalledSize(PackageParser.PackageLite pkg, String abiOverride)
            throws IOException {
        long size = 0;
        for (String path : pkg.getAllCodePaths()) {
            size += new File(path).length();
        }
        return size;
    }
}
