package com.jalleza.ssdptestr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Singleton that follows the network connection. After register it reads the connection type,
 * SSID and IP address on every connectivity change and then tells its delegate.
 */
public class NetworkMgr {

    enum eNetworkConType {
        E_NCT_NONE,
        E_NCT_WIFI
    }

    private static NetworkMgr instance = null;

    eNetworkConType connectionType = eNetworkConType.E_NCT_NONE;
    String SSID = null;
    String IPAddress = null;

    private NetworkDelegate delegate = null;
    private boolean ipv6 = false;
    private BroadcastReceiver receiver = null;
    private WifiManager.MulticastLock multicastLock = null;

    private NetworkMgr(NetworkDelegate delegate, boolean ipv6) {
        this.delegate = delegate;
        this.ipv6 = ipv6;
    }

    /**
     * The arguments are used only on the first call.
     */
    static synchronized NetworkMgr getInstance(NetworkDelegate delegate, boolean ipv6) {
        if (instance == null)
            instance = new NetworkMgr(delegate, ipv6);
        return instance;
    }

    /**
     * Listens for connectivity changes on the application context, so that unregister from any
     * screen finds the receiver, and holds a multicast lock so that the WiFi passes multicast
     * packets on to the listener. The first notification comes with the next broadcast.
     */
    synchronized void register(Activity activity) {
        Context context = activity.getApplicationContext();
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    readConnection(context);
                    if (delegate != null) delegate.onConnectionNotification();
                }
            };
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        if (multicastLock == null) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            multicastLock = wifiManager.createMulticastLock("SSDPTestr");
            multicastLock.setReferenceCounted(false);
            multicastLock.acquire();
        }
    }

    synchronized void unregister(Activity activity) {
        if (receiver != null) {
            activity.getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
        if (multicastLock != null) {
            multicastLock.release();
            multicastLock = null;
        }
    }

    private synchronized void readConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        connectionType = eNetworkConType.E_NCT_NONE;
        SSID = null;
        IPAddress = null;
        if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
            connectionType = eNetworkConType.E_NCT_WIFI;
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                SSID = StringUtils.substituteString(wifiInfo.getSSID(), "\"", "");
                int ip = wifiInfo.getIpAddress();   // IPv4 address, first byte lowest
                if (ip != 0) {
                    IPAddress = String.format("%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff,
                                              (ip >> 16) & 0xff, (ip >> 24) & 0xff);
                    if (ipv6) IPAddress = getIPv6Address(IPAddress);
                }
            }
        }
    }

    /**
     * The IPv6 address of the interface that has the given IPv4 address, or null without one.
     */
    private String getIPv6Address(String ip4Address) {
        try {
            NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getByName(ip4Address));
            Enumeration<InetAddress> addresses = ni.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress address = addresses.nextElement();
                if (address instanceof Inet6Address)
                    return address.getHostAddress().replaceFirst("%.*", "");
            }
        } catch (Exception ex) {
            // no such interface
        }
        return null;
    }
}
