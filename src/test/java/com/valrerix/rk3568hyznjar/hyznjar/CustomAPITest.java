/*
 * Robolectric tests for CustomAPI. Each test checks an effect outside the API rather than just its
 * return value: Settings.System keys, the shadow PowerManager, AlarmManager, ConnectivityManager,
 * TelephonyManager and WifiManager, device-node files redirected into a temporary folder, a
 * properties file named by SETPROP_FILE, and packages installed through the fake PackageService. A
 * new CustomAPI is built on the application before each test.
 */
package com.valrerix.rk3568hyznjar.hyznjar;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import systemservice.PackageService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomAPITest {
    /**
     * Package name inside /launchme.apk; the install and delete tests look the installed package
     * up by this name.
     */
    private static final String APP = "com.example.launchme";

    /**
     * A fresh folder for each test, holding the redirected node files and the logcat dump.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private CustomAPI api;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        api = new CustomAPI(app);
    }

    @Test
    public void systemBarsStoreTheirSwitch() {
        // Both calls return true and store their argument as-is; -1 as the read default tells a
        // missing key apart from a stored 0.
        assertTrue(api.switchNavBar(0));
        assertTrue(api.switchStatusBar(1));
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "switch_navigation_bar", -1));
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "switch_status_bar", -1));
    }

    @Test
    public void startPackageIsStoredAndNullRefused() {
        assertTrue(api.setStartPkg(APP));
        assertEquals(APP, Settings.System.getString(app.getContentResolver(), "start_package_name"));
        assertFalse(api.setStartPkg(null));
    }

    @Test
    public void ethernetEnableWritesEthernetOn() {
        api.SetEthernetEnable(true);
        // The boolean is stored as 1 or 0 under ethernet_on, and each call overwrites the last.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "ethernet_on", -1));
        api.SetEthernetEnable(false);
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "ethernet_on", -1));
    }

    @Test
    public void rebootRecordsTheReason() {
        api.reboot("recovery");
        // Robolectric's PowerManager shadow records reboot reasons instead of rebooting, so the
        // list holds exactly this one call.
        assertEquals(Collections.singletonList("recovery"),
                shadowOf(app.getSystemService(PowerManager.class)).getRebootReasons());
    }

    @Test
    public void powerOffTimeIsScheduledAndCancelled() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        Calendar when = Calendar.getInstance();
        // Two hours ahead keeps the alarm in the future; enable 1 schedules it at exactly that
        // time, and enable 0 cancels it, leaving no alarm.
        when.add(Calendar.HOUR, 2);
        api.setPowerOffTime(when, 1);
        assertEquals(when.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);
        api.setPowerOffTime(when, 0);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void bootPartitionDataReadsBackAtItsOffset() {
        byte[] data = {1, 2, 3, 4, 5};
        // Length 5 at offset 4096 fits inside the 4 MiB in-memory area of hyzn_2, which returns
        // the byte count; reading the same range gives the bytes back.
        assertEquals(5, api.writeDataToMmc(data, 5, 4096));
        byte[] back = new byte[5];
        assertEquals(5, api.readDataFromMmc(back, 5, 4096));
        assertArrayEquals(data, back);
    }

    @Test
    public void watchDogRefusesFeedUntilEnabled() {
        // Disabling first makes the test start from a known state, because the watchdog flag in
        // hyzn_2 is static; feeding while disabled gives -1, and after an enable it gives 0.
        api.watchDogEnable(0, 0);
        assertEquals(-1, api.feedWatchDog());
        assertEquals(0, api.watchDogEnable(1, 30));
        assertEquals(0, api.feedWatchDog());
    }

    @Test
    public void outputsWriteTheirNodes() throws Exception {
        // Each node points at an empty temporary file, and every write truncates it, so reading
        // "0" after RelayCtl(0) shows that the earlier "1" was replaced.
        Node.doorNode = tmp.newFile().getPath();
        Node.lightNode = tmp.newFile().getPath();
        Node.pwmNode = tmp.newFile().getPath();
        Node.pwm2Node = tmp.newFile().getPath();
        assertTrue(api.RelayCtl(1));
        assertEquals("1", read(Node.doorNode));
        assertTrue(api.RelayCtl(0));
        assertEquals("0", read(Node.doorNode));
        assertTrue(api.CtlLight(1));
        assertTrue(api.WritePwm(50));
        assertTrue(api.WritePwm2(75));
        assertEquals("1", read(Node.lightNode));
        assertEquals("50", read(Node.pwmNode));
        assertEquals("75", read(Node.pwm2Node));

        // The folder "missing" does not exist, so opening the file fails and RelayCtl returns
        // false instead of throwing.
        Node.doorNode = new File(tmp.getRoot(), "missing/door").getPath();
        assertFalse(api.RelayCtl(1));
    }

    @Test
    public void ethernetStaticAndDhcpSettingsReadBack() {
        // Nothing has stored the mode yet in this test, so the default MODE_DHCP is read.
        assertEquals(EthernetInfo.MODE_DHCP, api.getEthMode());
        api.setEthernetStaticIP("192.0.2.10", "255.255.255.0", "192.0.2.1", "192.0.2.53", "192.0.2.54");
        EthernetInfo info = api.GetEthernetInfo();
        assertEquals(EthernetInfo.MODE_STATIC, info.mode);
        assertEquals(Arrays.asList("192.0.2.10", "255.255.255.0", "192.0.2.1", "192.0.2.53", "192.0.2.54"),
                Arrays.asList(info.ipAddr, info.netmask, info.gateway, info.dns1, info.dns2));

        // info still has MODE_STATIC, so SetEthernetInfo rewrites all five fields and the changed
        // address reads back.
        info.ipAddr = "198.51.100.7";
        api.SetEthernetInfo(info);
        assertEquals("198.51.100.7", api.GetEthernetInfo().ipAddr);

        // SetEthernetDhcp changes only the mode key.
        api.SetEthernetDhcp();
        assertEquals(EthernetInfo.MODE_DHCP, api.getEthMode());
    }

    @Test
    public void ethernetConnectStateFollowsConnectivity() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A missing Ethernet NetworkInfo must give 0, and a connected one must give 1.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, null);
        assertEquals(0, api.GetEthConnectState());
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true,
                NetworkInfo.State.CONNECTED));
        assertEquals(1, api.GetEthConnectState());
    }

    @Test
    public void mobileDataIsSwitchedAndReported() {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        api.Set4gEnable(true);
        // The TelephonyManager shadow records setDataEnabled, so isDataEnabled shows what each
        // Set4gEnable call passed.
        assertTrue(tm.isDataEnabled());
        api.Set4gEnable(false);
        assertFalse(tm.isDataEnabled());
        // The data state is set on the shadow, and Get4GDataState must return it unchanged.
        shadowOf(tm).setDataState(TelephonyManager.DATA_CONNECTED);
        assertEquals(TelephonyManager.DATA_CONNECTED, api.Get4GDataState());
    }

    @Test
    public void wifiMacComesFromTheConnectionInfo() {
        // Robolectric creates the WifiInfo and its shadow sets the MAC, which GetWifiMacAddress
        // must return unchanged.
        WifiInfo info = Shadow.newInstanceOf(WifiInfo.class);
        ((ShadowWifiInfo) Shadow.extract(info)).setMacAddress("02:11:22:33:44:55");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        assertEquals("02:11:22:33:44:55", api.GetWifiMacAddress());
    }

    @Test
    public void systemServiceIsStoppedAndStarted() throws Exception {
        // SETPROP_FILE must be set in the environment, or new File(null) throws
        // NullPointerException; the file is deleted first so that lines from an earlier run cannot
        // satisfy the wait.
        File props = new File(System.getenv("SETPROP_FILE"));
        Files.deleteIfExists(props.toPath());
        // Flag 0 must produce ctl.stop=svc and flag 1 must produce ctl.start=svc; the lines are
        // polled for because they may appear after the call returns.
        api.ctlSystemService("svc", 0);
        waitForLine(props, "ctl.stop=svc");
        api.ctlSystemService("svc", 1);
        waitForLine(props, "ctl.start=svc");
    }

    @Test
    public void logcatCapturesWhatTheLibraryLogged() throws Exception {
        // Deleting a package that does not exist makes the library log a NameNotFoundException
        // line, which the logcat dump must then contain.
        api.silentDelete("no.such.package");
        File log = new File(tmp.getRoot(), "log.txt");
        api.getAndroidLogcat(log.getPath());
        assertTrue(read(log.getPath()).contains("silentRemove NameNotFoundException = no.such.package"));
    }

    @Test
    public void silentInstallInstallsAndStartsOnlyWhenAsked() throws Exception {
        PackageService.register();
        // With false the package is installed but nothing starts; with true its launcher activity
        // APP.MainActivity starts. An APK with no launcher activity starts nothing even with true.
        api.silentInstall(apk(), false);
        assertEquals(APP, app.getPackageManager().getPackageInfo(APP, 0).packageName);
        assertNull(shadowOf(app).getNextStartedActivity());

        api.silentInstall(apk(), true);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(APP + ".MainActivity", started.getComponent().getClassName());

        api.silentInstall(apk(), false);
        assertNull(shadowOf(app).getNextStartedActivity());
        api.silentInstall(getClass().getResource("/nolauncher.apk").getPath(), true);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void silentInstallOfANonApkInstallsNothing() throws Exception {
        PackageService.register();
        // The file ends in .apk but holds text, so parsing fails at commit, the package count
        // stays the same and no activity starts.
        File notApk = tmp.newFile("broken.apk");
        Files.write(notApk.toPath(), "not an apk".getBytes());
        List<PackageInfo> before = app.getPackageManager().getInstalledPackages(0);
        api.silentInstall(notApk.getPath(), true);
        assertEquals(before.size(), app.getPackageManager().getInstalledPackages(0).size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void silentDeleteRemovesTheInstalledPackageOnly() throws Exception {
        PackageManager pm = app.getPackageManager();
        // The app requests DELETE_PACKAGES and is re-installed, so the shadow package manager
        // knows the permission before silentDelete runs.
        PackageInfo self = pm.getPackageInfo(app.getPackageName(), 0);
        self.requestedPermissions = new String[] {Manifest.permission.DELETE_PACKAGES};
        shadowOf(pm).installPackage(self);
        PackageService.register();
        api.silentInstall(apk(), false);
        // The count is taken after the test APK is installed: deleting an unknown package must
        // leave it unchanged, and deleting APP must lower it by exactly one.
        int installed = pm.getInstalledPackages(0).size();

        api.silentDelete("no.such.package");
        // Uninstalls take effect in Robolectric only when the pending callbacks run, so this call
        // comes before each count.
        shadowOf(pm).doPendingUninstallCallbacks();
        assertEquals(installed, pm.getInstalledPackages(0).size());

        api.silentDelete(APP);
        shadowOf(pm).doPendingUninstallCallbacks();
        assertEquals(installed - 1, pm.getInstalledPackages(0).size());
        assertTrue(pm.getInstalledPackages(0).stream().noneMatch(p -> APP.equals(p.packageName)));
    }

    private String apk() {
        return getClass().getResource("/launchme.apk").getPath();
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    /**
     * Polls up to 100 times, 50 ms apart (about five seconds), for an exactly matching line, then
     * fails naming the line and the file.
     */
    private static void waitForLine(File file, String line) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (file.exists() && Files.readAllLines(file.toPath()).contains(line)) return;
            Thread.sleep(50);
        }
        throw new AssertionError(line + " not in " + file);
    }
}
