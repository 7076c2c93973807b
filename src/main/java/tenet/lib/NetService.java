/*
 * Finds the local network's default gateway and its MAC address from the kernel's route and ARP
 * tables, and runs one DNS-SD discovery whose events are only logged. getRouterMac is static and
 * stands alone, with any failure giving "". startDiscover is reached through the lazily created
 * instance from get(). It registers a single listener guarded by mDiscovering, and the listener's
 * failure and stop callbacks clear that flag again.
 */
package tenet.lib;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.BufferedReader;
import java.io.FileReader;

import tenet.lib.base.MyLog;
import tenet.lib.base.TenetApp;

/**
 * Debug helpers for the local network: the router's MAC address and a DNS-SD discovery of the
 * services on the network, logged as they are found.
 */
public class NetService {
    private static final String SERVICE_TYPE = "_services._dns-sd._udp";
    private static NetService INST;

    /**
     * While true, startDiscover returns early, so a second listener is never registered.
     */
    private boolean mDiscovering = false;

    public static NetService get() {
        if (INST == null) INST = new NetService();
        return INST;
    }

    /**
     * The MAC address of the default gateway from the kernel's route and ARP tables, "" when it
     * is not known.
     */
    public static String getRouterMac() {
        try {
            // Stays null when no route has destination 00000000, and the method then returns "".
            String gateway = null;
            try (BufferedReader r = new BufferedReader(new FileReader("/proc/net/route"))) {
                // Iface Destination Gateway ...; the default route has destination 00000000.
                String line;
                while ((line = r.readLine()) != null) {
                    String[] f = line.trim().split("\\s+");
                    if (f.length > 2 && "00000000".equals(f[1])) {
                        long g = Long.parseLong(f[2], 16);
                        // Stored little-endian.
                        gateway = (g & 0xff) + "." + (g >> 8 & 0xff) + "." + (g >> 16 & 0xff) + "." + (g >> 24 & 0xff);
                        break;
                    }
                }
            }
            // No gateway found means there is nothing to look up in the ARP table.
            if (gateway == null) return "";
            try (BufferedReader r = new BufferedReader(new FileReader("/proc/net/arp"))) {
                // IP address, HW type, Flags, HW address, Mask, Device.
                String line;
                while ((line = r.readLine()) != null) {
                    String[] f = line.trim().split("\\s+");
                    // Only the first row whose IP matches is used; the header row's first field,
                    // "IP", never equals a dotted address.
                    if (f.length > 3 && gateway.equals(f[0])) return f[3].toUpperCase();
                }
            }
        } catch (Throwable e) {
            // A file that cannot be read or a field that fails to parse lands here, and "" is
            // returned.
            MyLog.err(e);
        }
        return "";
    }

    public void startDiscover() {
        if (mDiscovering) return;
        NsdManager nsd = (NsdManager) TenetApp.getApp().getSystemService(Context.NSD_SERVICE);
        // This meta-query type asks the network which service types are advertised.
        nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // Clearing the flag lets a later startDiscover try again.
                mDiscovering = false;
                MyLog.log("Discovery failed: " + errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                MyLog.log("Discovery stop failed: " + errorCode);
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                MyLog.log("Discovery started: " + serviceType);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                mDiscovering = false;
                MyLog.log("Discovery stopped: " + serviceType);
            }

            @Override
            public void onServiceFound(NsdServiceInfo info) {
                MyLog.log("Service found: " + info.getServiceName() + " " + info.getServiceType());
            }

            @Override
            public void onServiceLost(NsdServiceInfo info) {
                MyLog.log("Service lost: " + info.getServiceName() + " " + info.getServiceType());
            }
        });
        mDiscovering = true;
    }
}
