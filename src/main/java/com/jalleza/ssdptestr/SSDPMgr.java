package com.jalleza.ssdptestr;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedList;

public class SSDPMgr
{
    protected static int SSDP_PORT = 1900;
    protected static int SSDP_TTL  = 5;

    /**
     * 30 minutes gives 1800 seconds.
     */
    protected static int defaultMaxAgeSec = 30*60;//Minutes to Seconds

    private static int rxBufferSize = 4096;

    protected static SSDPMgr instance = null;

    private MulticastSocket socket = null;
    private InetAddress group = null;
    private DatagramPacket rxBuffer = null;
    private Thread listener = null;

    protected int               maxAgeSec   = 0;
    protected SSDPMgrDelegate   delegate    = null;
    protected volatile boolean  listen      = false;
    protected String            IPAddr      = null;
    protected boolean           IPv6        = false;
    protected String            SSID        = null;
    protected boolean           suspended   = false;
    protected SSDPPacket        packet      = null;

    boolean                             handleIncoming  = true;
    protected LinkedList<CachedPacket>  cachedPackets   = null;

    /**
     * The arguments are used only on the first call. Later calls return the existing instance
     * unchanged.
     */
    protected static synchronized SSDPMgr getInstance(String localIP4Addr6, String SSID)
    {
        if (instance == null)
            instance = new SSDPMgr(localIP4Addr6, SSID);
        return instance;
    }

    /**
     * Failures are only printed, so the instance can exist with a null socket or group.
     */
    protected SSDPMgr(String localIP4Addr6, String SSID)
    {
        try
        {
            this.setLocalIPAddress(localIP4Addr6);

            this.SSID = SSID;
            this.maxAgeSec = defaultMaxAgeSec;

            this.packet = new SSDPPacket();

            this.cachedPackets = new LinkedList<>();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    protected boolean suspended()
    {
        return this.suspended;
    }

    protected void notifyPacket(final CachedPacket cp)
    {
        if(cp != null)
        {
            if (this.delegate != null)
            {
                AndroidUtils.getInstance().getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        boolean cached;
                        synchronized(SSDPMgr.this.cachedPackets)
                        {
                            // Delivers and removes cp itself. The delegate is called after the
                            // lock is released, since a reply it sends locks this SSDPMgr, which a
                            // sending thread holds while it waits for cachedPackets.
                            cached = SSDPMgr.this.cachedPackets.remove(cp); //Remove from the list now we have passed it to the (outside) world
                        }
                        if(cached)
                            delegate.onSSDPData(cp.peerAddress, cp.peerPortNum, !cp.rx, cp.packet);
                    }
                });
            }
            else //If we have no delegate then we can assume the packet can be silently removed
            {
                synchronized(this.cachedPackets)
                {
                    this.cachedPackets.remove(cp); //Remove from the list this packet
                }
            }
        }
    }

    protected synchronized boolean listen(boolean enable)
    {
        this.listen = enable;
        // A call with true starts a listener thread unless the last one still runs; that one,
        // still blocked in receive after a stop, carries on.
        if(this.listen == true && (this.listener == null || !this.listener.isAlive()))
        {
            this.listener = new Thread(new SSDPListener());
            this.listener.start();
        }

        return true;
    }

    /**
     * Sends the cached packet cp; a received one is not sent.
     */
    private synchronized void send(CachedPacket cp, int numTimes2Send)
    {
        if(cp != null && !cp.rx) //DESPITE THE NAME, TX IS false, both rx & tx records are in the cache
        {
            DatagramPacket txBuffer = null;
            DatagramSocket txSocket = null;
            boolean closeSocket = true;

            try
            {
                byte[] msgEncoded = cp.packet.getBytes("UTF-8");
                int i, n = numTimes2Send;

                // A count of zero or below still sends once.
                if (n <= 0) n = 1;

                // An exact, case-sensitive match. Only these two literals go out through the
                // shared multicast socket; any other spelling takes the unicast path.
                if(cp.peerAddress.compareTo("239.255.255.250") == 0
                || cp.peerAddress.compareTo("FF02::C") == 0)
                {
                    txBuffer = new DatagramPacket(msgEncoded, msgEncoded.length, this.group, SSDP_PORT);
                    // The multicast socket is the listener's receiving socket and must stay open,
                    // so finally closes only the per-call unicast socket.
                    closeSocket = false;
                    txSocket = this.socket;
                }
                else
                {
                    txSocket = new DatagramSocket();
                    txBuffer = new DatagramPacket(msgEncoded, msgEncoded.length, InetAddress.getByName(cp.peerAddress), cp.peerPortNum);
                }

                for (i = 0; i < n; i++)
                    txSocket.send(txBuffer);

                // Runs only after every copy was sent. If a send throws, the entry is dropped from
                // the cache unshown.
                notifyPacket(cp);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                synchronized (this.cachedPackets)
                {
                    this.cachedPackets.remove(cp);
                }
            }
            finally
            {
                if (txSocket != null && closeSocket)
                    txSocket.close();  //Only the unicast socket is ours to close
            }
        }
    }

    private boolean cacheAndSend(final String recipientIP, final int port, final String msg, int nrOfTx)
    {
        boolean success = false;

        try
        {
            // Zero date and time mark a packet this side created. Only received packets carry a
            // timestamp.
            CachedPacket cp = new CachedPacket(recipientIP, port, false/*tx*/, 0/*yyyymmdd*/, 0/*hhmmss*/, msg);

            synchronized (this.cachedPackets)
            {
                this.cachedPackets.add(cp);

                Thread txThread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Sends the packet just added, which packets received meanwhile may have
                        // followed in the cache. send() is synchronized on this, so it cannot start
                        // until the calling sendX method has returned.
                        send(cp, nrOfTx);
                    }
                });

                txThread.start();
                // True means the send thread was started, not that the datagram was delivered.
                success = true;
            }
        }
        catch(Exception e)
        {
        }

        return success;
    }

    protected synchronized boolean sendResponse(String UUID, String LOCATION, String ST, int nrOfTx, String RxAddress, int RxPort)
    {
        boolean success = false;

        if(this.packet != null && this.suspended == false)
        {
            if(UUID              != null
            && LOCATION          != null
            && ST                != null
            && RxAddress         != null
            && RxPort            > 0)
            {
                this.packet.clearCache();

                this.packet.setType(SSDPPacket.ePacketType.OK);

                // The prefix check is on "uuid" without a colon. "abc" becomes "uuid:abc::", and
                // with ST "upnp:rootdevice" the USN is "uuid:abc::upnp:rootdevice".
                if(UUID.startsWith("uuid") == false)
                    UUID = "uuid:" + UUID;
                UUID = UUID + "::";

                String usn = UUID + ST;

                this.packet.setStringDataType(SSDPPacket.ePacketDataType.USN, usn);
                this.packet.setStringDataType(SSDPPacket.ePacketDataType.SEARCH_TARGET, ST);
                this.packet.setStringDataType(SSDPPacket.ePacketDataType.DESC_URL, LOCATION);

                //Set & transmit them with the SSDP message
                this.packet.setIntDataType(SSDPPacket.ePacketDataType.MAX_AGE, this.maxAgeSec);

                String packet = this.packet.encode(this.IPv6);
                success = cacheAndSend(RxAddress, RxPort, packet, nrOfTx);
            }
        }

        return success;
    }

    protected synchronized boolean sendSearch(String ST, int maxWaitTimeSeconds, int nrOfTx)
    {
        boolean success = false;

        if(this.packet != null && this.suspended == false )
        {
            this.packet.clearCache();
            this.packet.setType(SSDPPacket.ePacketType.SEARCH);

            // ST must not be null. Empty means "ssdp:all". Any value other than the two fixed
            // targets that lacks a "uuid" prefix gets "uuid:", so "abc" becomes "uuid:abc".
            if(ST.isEmpty())
                ST = "ssdp:all";
            else
            {
                if (ST.compareTo("ssdp:all") == 0)
                    ST = "ssdp:all";
                else if (ST.compareTo("upnp:rootdevice") == 0)
                    ST = "upnp:rootdevice";
                else if (ST.startsWith("uuid") == false)
                    ST = "uuid:"+ST;
            }

            this.packet.setStringDataType(SSDPPacket.ePacketDataType.SEARCH_TARGET, ST);
            this.packet.setIntDataType(SSDPPacket.ePacketDataType.MAX_WAIT_TIME, maxWaitTimeSeconds);

            String multicastAddrIP4   = "239.255.255.250";
            String multicastAddrIP6   = "FF02::C";
            String multicastIP = this.IPv6 ? multicastAddrIP6 : multicastAddrIP4;

            String packet = this.packet.encode(this.IPv6);
            success = cacheAndSend(multicastIP, SSDP_PORT, packet, nrOfTx);
        }

        return success;
    }

    protected synchronized boolean sendAlive(String UUID, String LOCATION, String ST, int maxAge, int nrOfTx)
    {
        boolean success = false;

        if(this.packet != null && this.suspended == false)
        {
            if(UUID              != null
            && LOCATION          != null)
            {
                this.packet.clearCache();

                this.packet.setType(SSDPPacket.ePacketType.ALIVE);

                String USN = "";

                // With UUID "1234": ST "upnp:rootdevice" gives USN "uuid:1234::upnp:rootdevice". A
                // null ST gives USN and ST both "uuid:1234".
                if(UUID.startsWith("uuid") == true)
                {
                    if(ST != null)
                    {
                        USN = UUID+"::"+ST;
                    }
                    else
                    {
                        ST = UUID;
                        USN = UUID;
                    }
                }
                else
                {
                    if(ST != null)
                    {
                        USN = "uuid:" + UUID + "::" + ST;
                    }
                    else
                    {
                        USN = "uuid:" + UUID;
                        ST = USN;
                    }
                }

                this.packet.setStringDataType(SSDPPacket.ePacketDataType.USN, USN);
                this.packet.setStringDataType(SSDPPacket.ePacketDataType.SEARCH_TARGET, ST);
                this.packet.setStringDataType(SSDPPacket.ePacketDataType.DESC_URL, LOCATION);

                //Set & transmit them with the SSDP message
                this.packet.setIntDataType(SSDPPacket.ePacketDataType.MAX_AGE, maxAge);

                String multicastAddrIP4   = "239.255.255.250";
                String multicastAddrIP6   = "FF02::C";
                String multicastIP = this.IPv6 ? multicastAddrIP6 : multicastAddrIP4;

                String packet = this.packet.encode(this.IPv6);
                success = cacheAndSend(multicastIP, SSDP_PORT, packet, nrOfTx);
            }
        }

        return success;
    }

    protected synchronized boolean sendByeBye(String UUID, String LOCATION, String ST, int maxAge, int nrOfTx)
    {
        boolean success = false;

        if(this.packet != null && this.suspended == false)
        {
            if(UUID              != null
            && LOCATION          != null)
            {
                this.packet.clearCache();

                this.packet.setType(SSDPPacket.ePacketType.BYEBYE);

                String USN = "";

                // The same USN/ST rules as sendAlive. For example, "1234" with a null ST sends
                // "uuid:1234" as both.
                if(UUID.startsWith("uuid") == true)
                {
                    if(ST != null)
                    {
                        USN = UUID+"::"+ST;
                    }
                    else
                    {
                        ST = UUID;
                        USN = UUID;
                    }
                }
                else
                {
                    if(ST != null)
                    {
                        USN = "uuid:" + UUID + "::" + ST;
                    }
                    else
                    {
                        USN = "uuid:" + UUID;
                        ST = USN;
                    }
                }

                this.packet.setStringDataType(SSDPPacket.ePacketDataType.USN, USN);
                this.packet.setStringDataType(SSDPPacket.ePacketDataType.SEARCH_TARGET, ST);
                this.packet.setStringDataType(SSDPPacket.ePacketDataType.DESC_URL, LOCATION);

                //Set & transmit them with the SSDP message
                this.packet.setIntDataType(SSDPPacket.ePacketDataType.MAX_AGE, maxAge);

                String multicastAddrIP4   = "239.255.255.250";
                String multicastAddrIP6   = "FF02::C";
                String multicastIP = this.IPv6 ? multicastAddrIP6 : multicastAddrIP4;

                String packet = this.packet.encode(this.IPv6);
                success = cacheAndSend(multicastIP, SSDP_PORT, packet, nrOfTx);
            }
        }

        return success;
    }

    public boolean handlePacket(CachedPacket cp)
    {
        // When suspended, a received packet is not delivered; handlePackets drops it from the cache.
        if(cp.peerAddress     != null
        && cp.peerPortNum     > 0
        && cp.packet          != null
        && cp.packet.length() > 0
        && this.suspended     == false)
        {
            // puts us through to the delegate
            notifyPacket(cp);
        }

        return true;
    }

    protected boolean handlePackets(final CachedPacket cp)
    {
        boolean success = true;

        if(cp != null)
        {
            if(cp.peerAddress     != null
            && cp.peerPortNum     > 0
            && cp.packet          != null
            && cp.packet.length() > 0
            && this.suspended     == false)
            {
                //If there are multiple messages in an SSDP (UDP) packet, then create new CachedPacket records for each of these and save to the cache.
                String[] packets = cp.packet.split("\r\n\r\n");

                if(packets.length != 1)
                {
                    for(int i = 0; i < packets.length; i++)
                    {
                        if(i == 0)
                        {
                            // The first part reuses cp, which the listener has already cached.
                            // Only the following parts are added as new entries.
                            cp.packet = packets[i] + "\r\n";
                            success = handlePacket(cp);
                        }
                        else
                        {
                            CachedPacket newCP = new CachedPacket(cp.peerAddress, cp.peerPortNum, cp.rx, cp.rxYYYYMMDD, cp.rxHHMMSS, packets[i] + "\r\n");

                            synchronized(this.cachedPackets)
                            {
                                this.cachedPackets.add(newCP);
                            }

                            success = handlePacket(newCP);
                        }

                        // handlePacket always returns true, so every part is processed.
                        if (success == false)
                            break;
                    }
                }
                else
                    success = handlePacket(cp);
            }
            else
                synchronized(this.cachedPackets)
                {
                    this.cachedPackets.remove(cp); //Not delivered, so not kept
                }
        }

        return success;
    }

    boolean initialised()
    {
        // Checks the static singleton, not this object.
        return instance != null;
    }

    protected synchronized void setLocalIPAddress(String IP4Addr6)
    {
        this.IPAddr = IP4Addr6;

        if(IP4Addr6 != null)
        {
            this.IPv6 = StringUtils.isIPv6Address(IP4Addr6);

            try
            {
                // Binds port 1900. A null address skips this, leaving socket, group and rxBuffer
                // null.
                this.socket = new MulticastSocket(SSDP_PORT);
                // Applies only to sends through this socket. Unicast replies use a fresh socket
                // with its default TTL.
                this.socket.setTimeToLive(SSDP_TTL);
                this.group = InetAddress.getByName(this.IPv6 ? "FF02::C" : "239.255.255.250");
                this.socket.joinGroup(this.group);
                this.rxBuffer = new DatagramPacket(new byte[rxBufferSize], rxBufferSize, this.group, SSDP_PORT);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    protected synchronized void setSSID(String SSID)
    {
        this.SSID = SSID;
    }

    protected synchronized void suspend()
    {
        if(this.suspended == false)
        {
            // Listeners hear about the suspension before the flag is set. resume() clears the flag
            // first. Both act only on a real state change.
            if(this.delegate != null)
                this.delegate.onSSDPSuspended();

            this.suspended = true;
        }
    }

    protected synchronized void resume()
    {
        if(this.suspended == true)
        {
            this.suspended = false;
            if(this.delegate != null)
                this.delegate.onSSDPResumed();
        }
    }

    class SSDPListener implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                // Clearing listen takes effect only after the blocked receive returns with the
                // next datagram. Any exception, including a null socket, ends this thread.
                while(SSDPMgr.this.listen)
                {
                    // The single rxBuffer is reused for every receive. Datagrams longer than 4096
                    // bytes are truncated.
                    SSDPMgr.this.socket.receive(SSDPMgr.this.rxBuffer);// blocks until data arrives
                    synchronized (SSDPMgr.this.rxBuffer)
                    {
                        if (SSDPMgr.this.rxBuffer.getLength() > 0)
                        {
                            String theString = new String(SSDPMgr.this.rxBuffer.getData(), SSDPMgr.this.rxBuffer.getOffset(), SSDPMgr.this.rxBuffer.getLength(), StandardCharsets.UTF_8);

                            String multicastAddrIP4 = "239.255.255.250";
                            String multicastAddrIP6 = "FF02::C";
                            String peerAddress = (SSDPMgr.this.IPv6 == true ? multicastAddrIP6 : multicastAddrIP4);//Set a default - this is replaced below if the received packet turns out to be a unicast OK response or a search
                            int peerPort = SSDP_PORT;

                            Date now = new Date();
                            int rxYYYYMMDD = TimeUtils.getInstance().getUTCDate(now);
                            int rxHHMMSS = TimeUtils.getInstance().getUTCTime(now);

                            SSDPPacket.ePacketType packetType = SSDPPacket.decodePacketType(theString);

                            // Only OK responses, and searches, which are answered there, keep the real
                            // sender address and port. Every other received type is recorded against
                            // the multicast group and port 1900.
                            if (packetType == SSDPPacket.ePacketType.OK || packetType == SSDPPacket.ePacketType.SEARCH)
                            {
                                // Removes the first '/' of InetAddress.toString() so the address
                                // can be compared and reused as a plain string.
                                peerAddress = SSDPMgr.this.rxBuffer.getAddress().toString().replaceFirst("/", "");
                                peerPort = SSDPMgr.this.rxBuffer.getPort();
                            }

                            CachedPacket cp = new CachedPacket(peerAddress, peerPort, true/*rx*/, rxYYYYMMDD, rxHHMMSS, theString);

                            synchronized (SSDPMgr.this.cachedPackets)
                            {
                                SSDPMgr.this.cachedPackets.add(cp);
                            }

                            if (SSDPMgr.this.handleIncoming == true)
                                handlePackets(cp);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    protected class CachedPacket
    {
        String      peerAddress = null;        //If rx==true then peerAddress is the source address, else it is the destination address
        int         peerPortNum = 0;           //If rx==true then peerPortNum is the source port,    else it is the destination port
        boolean     rx          = false;       //False means tx, this has to be transmitted, and has not been sent yet.  True means rx, and has been transmitted by the peer
        int         rxYYYYMMDD  = 0;           //UTC Date packet was received
        int         rxHHMMSS    = 0;           //UTC Time packet was received
        String      packet      = null;        //The entire UDP packet, as Rx'd or to be Tx'd across UDP

        private CachedPacket(String peerAddress, int peerPort, boolean rx, int rxYYYYMMDD, int rxHHMMSS, String packet)
        {
            this.peerAddress = peerAddress;
            this.peerPortNum = peerPort;
            this.rx = rx;
            this.rxYYYYMMDD = rxYYYYMMDD;
            this.rxHHMMSS = rxHHMMSS;
            this.packet = packet;
        }
    }
}
