package com.jalleza.ssdptestr;

public interface SSDPMgrDelegate
{
    /**
     * left2right is true for packets this side sent and false for received ones.
     */
    void onSSDPData(String address, int portNum, boolean left2right, String data);
    void onSSDPSuspended();
    void onSSDPResumed();
}
