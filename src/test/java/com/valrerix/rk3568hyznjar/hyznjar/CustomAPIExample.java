/*
 * Drives CustomAPI once under Robolectric the way an app would and prints each result instead of
 * asserting it. It covers the navigation bar and start-package settings, a write and read of the
 * boot area at offset 512, a static Ethernet setup read back, and a silent install of the test APK
 * followed by a silent delete.
 */
package com.valrerix.rk3568hyznjar.hyznjar;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import systemservice.PackageService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays an app that calls the library: run with {@code mvn -q test -Dtest=CustomAPIExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomAPIExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CustomAPI api = new CustomAPI(app.getApplicationContext());

        System.out.println("API version: " + api.GetApiVersion());
        System.out.println("switchNavBar(0): " + api.switchNavBar(0));
        System.out.println("setStartPkg(com.example.launchme): " + api.setStartPkg("com.example.launchme"));

        byte[] data = "boot data".getBytes();
        System.out.println("writeDataToMmc: " + api.writeDataToMmc(data, data.length, 512));
        // back has the same length as data, so reading the same offset should print the original
        // "boot data" text.
        byte[] back = new byte[data.length];
        System.out.println("readDataFromMmc: " + api.readDataFromMmc(back, back.length, 512)
                + " \"" + new String(back) + "\"");

        api.setEthernetStaticIP("192.0.2.10", "255.255.255.0", "192.0.2.1", "192.0.2.53", "192.0.2.54");
        EthernetInfo info = api.GetEthernetInfo();
        System.out.println("Ethernet mode " + api.getEthMode() + ", " + Arrays.asList(
                info.ipAddr, info.netmask, info.gateway, info.dns1, info.dns2));

        PackageManager pm = app.getPackageManager();
        PackageInfo self = pm.getPackageInfo(app.getPackageName(), 0);
        // The app lists DELETE_PACKAGES as requested and re-installs its own package info, so the
        // shadow package manager knows the permission before silentDelete runs.
        self.requestedPermissions = new String[] {Manifest.permission.DELETE_PACKAGES};
        shadowOf(pm).installPackage(self);
        // Puts the fake package service in place, so the following silentInstall goes through its
        // installer and starts the app's launcher activity.
        PackageService.register();
        api.silentInstall(getClass().getResource("/launchme.apk").getPath(), true);
        System.out.println("silentInstall started: " + shadowOf(app).getNextStartedActivity().getComponent());
        api.silentDelete("com.example.launchme");
        // Robolectric applies the uninstall only when the pending callbacks run, so the check
        // below sees the delete only after this call.
        shadowOf(pm).doPendingUninstallCallbacks();
        System.out.println("silentDelete left installed: "
                + (pm.getLaunchIntentForPackage("com.example.launchme") != null));
    }
}
