package com.jalleza.ssdptestr;

public interface SSDPMgrDelegate
{
    /**
     * sentPkt is true for packets this side sent and false for received ones.
     */
    void onSSDPData(String address, int portNum, boolean sentPkt, String data);
    void onSSDPSuspended();
    void onSSDPResumed();
}
