/*
 * A process-wide singleton that holds the text shown on TestScreen, so the log lives on after the
 * activity is recreated. For each SSDP packet it checks the optional source filter and appends a
 * timestamped entry, then keeps the line count within the maximum set in DataModelMgr. It may also
 * answer search packets and log the data to a file before pushing the text to TestScreen, if that
 * is the current activity. Connection changes update SSDPMgr's IP and SSID and, on WiFi, add them
 * to the text. The first packet replaces the welcome message.
 */
package com.jalleza.ssdptestr;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class to implement the standard Test App screen cache where UPnP messages are exchanged.
 *
 */

public class TestScreenCache implements SSDPMgrDelegate, NetworkDelegate {


    private static TestScreenCache instance;
    /**
     * The buffer is static but created only in the constructor, so getInstance must be called
     * before any other use.
     */
    private static StringBuffer screenText;

    private SimpleDateFormat dateTimeFormat = null;
    /**
     * Running count of lines in screenText, compared with the configured maximum when trimming.
     */
    private int numLines = 0;
    /**
     * Stays true until the first packet, which clears the welcome message before its own text is
     * added.
     */
    private boolean welcomeText = false;
    private String packetSentMsg = null;
    private String packetRecvMsg = null;
    private TestScreen testScreen = null;

    /**
     * File extension passed to FileLogger.logData for every logged packet.
     */
    private String ext = "xml";

    /**
     * Needs AndroidUtils to already hold an activity, because the sent and received labels are
     * read from its resources.
     */
    private TestScreenCache(String welcomeMsg) {
        // Initialise the text display on the test screen.
        if (welcomeMsg != null) screenText = new StringBuffer(welcomeMsg);
        else screenText = new StringBuffer();
        welcomeText = true;
        packetSentMsg = AndroidUtils.getInstance().getActivity().getResources().getString(R.string.pkt_sent);
        packetRecvMsg = AndroidUtils.getInstance().getActivity().getResources().getString(R.string.pkt_recv);

        dateTimeFormat = new SimpleDateFormat();
        // Timestamps use the default time zone, as year-month-day then hours:minutes:seconds.
        dateTimeFormat.applyPattern("yyyyMMdd HH:mm:ss");

        // The welcome text counts as one line until the first packet clears it.
        numLines = 1;
    }

    synchronized String getScreenText(){
        return screenText.toString();
    }

    synchronized void clearScreenText(){
        screenText.delete(0, screenText.length());
        numLines = 0;
    }

    /**
     * Adds a timestamp prefix and a trailing newline but doesn't change numLines. The method isn't
     * synchronized itself; handleTextData and onConnectionNotification call it while holding the
     * lock.
     */
    public void appendText(String txt){
        screenText.append(dateTimeFormat.format(new Date()));
        screenText.append(": ");
        screenText.append(txt);
        screenText.append("\n");
    }

    private synchronized void handleTextData(String srcAddress, int port, boolean send, String data){
        String outTxt;
        DataModelMgr dataModel;

        // Empty payloads are ignored entirely.
        if (data.length() > 0) {
            dataModel = DataModelMgr.getInstance();
            if (welcomeText) {
                clearScreenText();
                welcomeText = false;
            }
            outTxt = String.format("%s %s:%d :\n%s", (send ? packetSentMsg : packetRecvMsg), srcAddress, port, data);
            // Replace any CRLF within string - replace with literal character sequence
            appendText(outTxt.replaceAll("\r\n", "\\\\r\\\\n\n")); // Put \r\n back and add \n
            // Lines are counted on outTxt before the substitution; each CRLF stays one line break
            // afterwards, so the count is the same.
            numLines += StringUtils.getNumLinesInString(outTxt);
            // Keep the number of displayed lines within the configured maximum
            if (dataModel.getMaxLines() > 0) while (numLines > dataModel.getMaxLines()) {
                // Packet lines that ended in CRLF now carry the 4-char literal marker. The
                // earliest marker, everything before it and its following newline (4 + 1 = 5
                // chars) are deleted, and the count drops by one. When no marker is left the loop
                // stops, even if the text is still over the limit.
                int p = screenText.indexOf("\\r\\n");
                if (p >= 0) { // drop the oldest packet line, with its \n and any lines above it
                    numLines--;
                    screenText.delete(0, p + 5);
                } else break;
            }
            // The text is pushed only when TestScreen is the current activity; otherwise its
            // onStart picks up the text later.
            if (AndroidUtils.getInstance().getActivity() instanceof TestScreen) {
                // Replace screen text with this value
                testScreen = (TestScreen) AndroidUtils.getInstance().getActivity();
                testScreen.setScreen();
            }
        }
    }

    /**
     * Sent packets always pass. A received packet is dropped only when reply filtering is on and a
     * non-null filter address differs from the sender's; a null sender address also passes.
     */
    public void onSSDPData(String address, int port, boolean sentPkt, String data){
        boolean ok, sendResp;
        DataModelMgr dataModel;
        String udpHost;
        SSDPMgr ssdpMgr;
        FileLogger fileLogger;
        String prevLogFile, msg;

        dataModel = DataModelMgr.getInstance();
        // Based upon data model and received SSDP packet determine source IP address
        if ((sentPkt) || !dataModel.getBooleanValue(DataModelMgr.E_DT_REPLY_FILTER) || (address == null)) ok = true;
        else { // IP address must match if validation is enabled.
            udpHost = dataModel.getStringValue(DataModelMgr.E_DT_FILTER_SRC_IP_ADDR);
            // This is an exact string comparison, so the filter must be written in the same form
            // as the sender address.
            if (udpHost != null) ok = udpHost.compareTo(address) == 0;
            else ok = true;
        }
        if (ok) {
            // Display output text
            handleTextData(address, port, sentPkt, data);
            // Should the response be sent?
            if (dataModel.getBooleanValue(DataModelMgr.E_DT_REPLY_TO_MSEARCH)) {
                ssdpMgr = SSDPMgr.getInstance(null, null);
                // decode parses into the shared SSDPMgr packet object, and only a SEARCH packet
                // gets a response, sent to the sender's address and port.
                sendResp = ssdpMgr.packet.decode(data) && (ssdpMgr.packet.getType() == SSDPPacket.ePacketType.SEARCH);
                if (sendResp){
                    ssdpMgr.sendResponse(dataModel.getStringValue(DataModelMgr.E_DT_SERVICE_NAME),
                                         dataModel.getStringValue(DataModelMgr.E_DT_SERVICE_DESC_URL),
                                         dataModel.getStringValue(DataModelMgr.E_DT_SERVICE_TYPE),
                                         Integer.parseInt(dataModel.getStringValue(DataModelMgr.E_DT_NUM_SEARCH_PKT)), address, port);
                }
            }
            if (dataModel.getBooleanValue(DataModelMgr.E_DT_LOG_DATA)){
                fileLogger = FileLogger.getInstance();
                prevLogFile = fileLogger.getLogFile();
                fileLogger.logData(data, ext);
                // The user is alerted whenever the logger moves to a new file, which shows up as a
                // change in the file name from before to after logging.
                if ((prevLogFile == null) || (prevLogFile.compareTo(fileLogger.getLogFile()) != 0)){
                    msg = AndroidUtils.getInstance().getActivity().getResources().getString(
                            R.string.logging_to) + " ";
                    msg += FileLogger.getInstance().getLogFile();
                    AndroidUtils.getInstance().displayAlertMsg(msg, false);
                }
            }
        }
    }

    public void onSSDPSuspended(){
    }

    public void onSSDPResumed(){
    }

    /**
     * Updates SSDPMgr's local IP and SSID on every notification. On WiFi it also adds them to the
     * text and refreshes TestScreen, switching to the UI thread when called from another thread.
     */
    public synchronized void onConnectionNotification(){
        NetworkMgr networkMgr;
        SSDPMgr ssdpMgr;

        networkMgr = NetworkMgr.getInstance(this, false);
        ssdpMgr = SSDPMgr.getInstance(null, null);
        ssdpMgr.setLocalIPAddress(networkMgr.IPAddress);
        ssdpMgr.setSSID(networkMgr.SSID);

        if (networkMgr.connectionType == NetworkMgr.eNetworkConType.E_NCT_WIFI){
            if (networkMgr.SSID != null) appendText(String.format("SSID = %s\n", networkMgr.SSID));
            if (networkMgr.IPAddress != null) appendText(String.format("IP = %s\n", networkMgr.IPAddress));
            if (AndroidUtils.getInstance().getActivity() instanceof TestScreen) {
                testScreen = (TestScreen) AndroidUtils.getInstance().getActivity();
                // The invoket of setScreen must be from the main thread.
                if (AndroidUtils.getInstance().onUIThread()){
                    testScreen.setScreen();
                    testScreen.updateScreenState();      // setScreen must complete before updatestate.
                } else {
                    // The runnable reads the testScreen field when it runs, not when it is posted.
                    AndroidUtils.getInstance().getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            testScreen.setScreen();
                            testScreen.updateScreenState();
                        }
                    });
                }
            }
        }
    }

    /**
     * Synchronized so concurrent first calls create only one instance; the welcome message matters
     * only on that first call, and later callers pass null.
     */
    static synchronized TestScreenCache getInstance(String welcomeMsg){
        if (instance == null) {
            instance = new TestScreenCache(welcomeMsg);
        }
        return instance;
    }

}
