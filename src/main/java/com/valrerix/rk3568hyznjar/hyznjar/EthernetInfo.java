/*
 * Mutable holder that Ethernet fills from Settings and stores back: a mode constant plus five
 * address strings.
 */
package com.valrerix.rk3568hyznjar.hyznjar;

/**
 * Ethernet mode and static configuration.
 */
public class EthernetInfo {
    public static final int MODE_DHCP = 0;
    public static final int MODE_STATIC = 1;

    public int mode;
    public String ipAddr;
    public String netmask;
    public String gateway;
    public String dns1;
    public String dns2;
}
