package com.jalleza.ssdptestr;

/**
 * Told by NetworkMgr each time the network connection changes.
 */
interface NetworkDelegate {
    void onConnectionNotification();
}
