/*
 * Keeps the Ethernet setup as keys in Settings.System, reads the IPv4 and hardware addresses of
 * the eth0 interface through java.net, and passes Wi-Fi, connectivity and mobile-data calls to the
 * matching Android system services. setEthAddr writes all five static fields first and then the
 * mode. setEthernetDhcp writes only the mode and leaves the static fields in place.
 * getEthernetInfo reads everything back into an EthernetInfo. The methods here only store settings
 * and never apply them to eth0, and the class holds no state of its own.
 */
package com.valrerix.rk3568hyznjar.hyznjar;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Ethernet, Wi-Fi and 4G settings and state; the Ethernet configuration is kept in
 * Settings.System.
 */
public class Ethernet {
    private static final String ETH_INTERFACE = "eth0";
    /**
     * Settings.System key names: MODE holds EthernetInfo.MODE_DHCP (0) or MODE_STATIC (1), and the
     * other keys hold the static address strings.
     */
    private static final String MODE = "ethernet_use_static_ip";
    private static final String IP = "ethernet_static_ip";
    private static final String NETMASK = "ethernet_static_netmask";
    private static final String GATEWAY = "ethernet_static_gateway";
    private static final String DNS1 = "ethernet_static_dns1";
    private static final String DNS2 = "ethernet_static_dns2";

    /**
     * The strings are stored exactly as given, with no format check, and the mode becomes static
     * only after all five are written.
     */
    public static void setEthAddr(Context context, String ip, String netmask, String gateway,
                                  String dns1, String dns2) {
        ContentResolver resolver = context.getContentResolver();
        Settings.System.putString(resolver, IP, ip);
        Settings.System.putString(resolver, NETMASK, netmask);
        Settings.System.putString(resolver, GATEWAY, gateway);
        Settings.System.putString(resolver, DNS1, dns1);
        Settings.System.putString(resolver, DNS2, dns2);
        Settings.System.putInt(resolver, MODE, EthernetInfo.MODE_STATIC);
    }

    /**
     * Only the mode changes, so the last static values stay stored and getEthernetInfo still
     * returns them.
     */
    public static void setEthernetDhcp(Context context) {
        Settings.System.putInt(context.getContentResolver(), MODE, EthernetInfo.MODE_DHCP);
    }

    public static int getEthernetMode(Context context) {
        // A key that was never written reads as MODE_DHCP, so a device with no stored mode reports
        // DHCP.
        return Settings.System.getInt(context.getContentResolver(), MODE, EthernetInfo.MODE_DHCP);
    }

    public static EthernetInfo getEthernetInfo(Context context) {
        ContentResolver resolver = context.getContentResolver();
        EthernetInfo info = new EthernetInfo();
        info.mode = getEthernetMode(context);
        // A field that was never stored comes back as null from Settings.System.getString.
        info.ipAddr = Settings.System.getString(resolver, IP);
        info.netmask = Settings.System.getString(resolver, NETMASK);
        info.gateway = Settings.System.getString(resolver, GATEWAY);
        info.dns1 = Settings.System.getString(resolver, DNS1);
        info.dns2 = Settings.System.getString(resolver, DNS2);
        return info;
    }

    public static void setEthernetInfo(Context context, EthernetInfo info) {
        // Any mode other than MODE_STATIC, including an unknown number, is stored as DHCP, and in
        // that case the address fields of info are not written.
        if (info.mode == EthernetInfo.MODE_STATIC) {
            setEthAddr(context, info.ipAddr, info.netmask, info.gateway, info.dns1, info.dns2);
        } else {
            setEthernetDhcp(context);
        }
    }

    /**
     * Gives the first IPv4 address of eth0 in dotted form and skips IPv6 addresses; it gives null
     * when eth0 does not exist, has no IPv4 address or the lookup throws.
     */
    public static String getEthIpAddress() {
        try {
            NetworkInterface eth = NetworkInterface.getByName(ETH_INTERFACE);
            if (eth == null) return null;
            for (InetAddress address : Collections.list(eth.getInetAddresses())) {
                if (address instanceof Inet4Address) return address.getHostAddress();
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Formats the hardware address as lowercase two-digit hex pairs joined by colons, so bytes
     * 0x02 and 0xAB become "02:ab"; context is not used, and the result is null when eth0 or its
     * address is missing or the lookup throws.
     */
    public static String getEthMacAddress(Context context) {
        try {
            NetworkInterface eth = NetworkInterface.getByName(ETH_INTERFACE);
            byte[] mac = eth == null ? null : eth.getHardwareAddress();
            if (mac == null) return null;
            StringBuilder text = new StringBuilder();
            for (byte b : mac) {
                // A colon goes before every byte except the first, so none appears at either end.
                if (text.length() > 0) text.append(':');
                text.append(String.format("%02x", b));
            }
            return text.toString();
        } catch (SocketException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getWifiMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo().getMacAddress();
    }

    /**
     * Gives 1 only when the legacy TYPE_ETHERNET network info exists and is connected; it gives 0
     * when it is disconnected or unknown.
     */
    public static int getEthConnectState(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        return info != null && info.isConnected() ? 1 : 0;
    }

    public static void set4gEnable(Context context, boolean enable) {
        telephony(context).setDataEnabled(enable);
    }

    /**
     * Returns the TelephonyManager DATA_* state constant unchanged.
     */
    public static int get4GDataState(Context context) {
        return telephony(context).getDataState();
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
