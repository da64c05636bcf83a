/*
 * Runs the SSDP jobs end to end. A real UDP peer from AppHarness exchanges SSDP text with the app
 * over loopback while Robolectric runs TestScreen. startOnWifi starts the app, reports WiFi, and
 * only then opens the peer, which closePeer closes after each test. The helpers alternate socket
 * reads with idling the main looper so the app's UI work can run, then look for a packet or a log
 * line. They cover sending, listening, answering, filtering, stopping, clearing, the log's line
 * cap, and log files on disk.
 */
package com.jalleza.ssdptestr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;

/** Jobs 2-10: WiFi state, Send, Listen, Reply, Reply filter, Stop, Clear, Max lines, Log data. */
@RunWith(RobolectricTestRunner.class)
public class SsdpJobsTest {

    /**
     * Each canned packet carries its own marker (peer-notify, urn:peer:search:1, peer-ok), so log
     * checks can tell them apart.
     */
    private static final String NOTIFY = "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNT: upnp:rootdevice\r\n"
            + "NTS: ssdp:alive\r\nUSN: uuid:peer-notify::upnp:rootdevice\r\nCACHE-CONTROL: max-age=60\r\n\r\n";
    private static final String SEARCH = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n"
            + "MAN: \"ssdp:discover\"\r\nST: urn:peer:search:1\r\nMX: 1\r\n\r\n";
    private static final String OK = "HTTP/1.1 200 OK\r\nST: ssdp:all\r\nUSN: uuid:peer-ok::upnp:rootdevice\r\n"
            + "LOCATION: http://127.0.0.1:8080/desc.xml\r\nCACHE-CONTROL: max-age=1800\r\n\r\n";

    private AppHarness.Peer peer;
    private TestScreen screen;

    /**
     * WiFi is reported before the peer opens. Until then Send and Listen stay disabled.
     */
    private TestScreen startOnWifi() throws Exception {
        screen = AppHarness.start().get();
        AppHarness.connectWifi();
        peer = new AppHarness.Peer();
        return screen;
    }

    @After
    public void closePeer() {
        // peer stays null in tests that do not call startOnWifi.
        if (peer != null) peer.close();
    }

    private void click(String name) {
        AppHarness.button(screen, name).performClick();
    }

    private boolean logShows(String text) throws InterruptedException {
        // False when the log never shows the text before idleUntil stops polling.
        return AppHarness.idleUntil(() -> AppHarness.log(screen).contains(text));
    }

    /** The next packet the peer's socket hears that contains text, or null. */
    private DatagramPacket hear(DatagramSocket socket, String text) {
        // Tries at most 50 reads, idling between them, and skips packets that lack the text.
        for (int i = 0; i < 50; i++) {
            DatagramPacket packet = peer.receive(socket);
            AppHarness.idle();
            if (packet != null && AppHarness.text(packet).contains(text)) return packet;
        }
        return null;
    }

    private static int packetLines(String log) {
        int n = 0;
        // The log view shows CR LF as the literal text "\r\n", so each line ending that way is one
        // packet line.
        for (String line : log.split("\n")) if (line.endsWith("\\r\\n")) n++;
        return n;
    }

    /** Counts the packets the peer hears, until it is quiet for a second, that contain text. */
    private int count(DatagramSocket socket, String text) {
        int n = 0;
        // quiet never resets, so any five empty reads end the count, not only five in a row.
        for (int quiet = 0; quiet < 5; ) {
            DatagramPacket packet = peer.receive(socket);
            AppHarness.idle();
            if (packet == null) quiet++;
            else if (AppHarness.text(packet).contains(text)) n++;
        }
        return n;
    }

    @Test
    public void wifiChangeShowsSsidAndIpAndEnablesSendAndListen() throws Exception {
        screen = AppHarness.start().get();
        // Before WiFi, Send is disabled. Afterwards the SSID and IP are logged, SSDPMgr holds the
        // IP, Send and Listen are enabled, and Stop is not.
        assertFalse(AppHarness.button(screen, "Send").isEnabled());
        AppHarness.connectWifi();
        assertTrue(AppHarness.log(screen).contains("SSID = TestNet"));
        assertTrue(AppHarness.log(screen).contains("IP = 127.0.0.1"));
        assertEquals("127.0.0.1", SSDPMgr.getInstance(null, null).IPAddr);
        assertTrue(AppHarness.button(screen, "Send").isEnabled());
        assertTrue(AppHarness.button(screen, "Listen").isEnabled());
        assertFalse(AppHarness.button(screen, "Stop").isEnabled());
    }

    @Test
    public void sendMulticastsSearchAndShowsTheAnswer() throws Exception {
        startOnWifi();
        click("Send");
        DatagramPacket search = hear(peer.group, "M-SEARCH");
        assertNotNull(search);
        String text = AppHarness.text(search);
        // Default search settings: target ssdp:all and a max wait of 5.
        assertTrue(text, text.contains("ST: ssdp:all\r\n") && text.contains("MX: 5\r\n"));
        // Answers to the search's source address and port, so the reply reaches the socket that
        // sent the search.
        peer.send(OK, search.getAddress().getHostAddress(), search.getPort());
        // A received packet is logged as "packet received address:port :", a line break, then the
        // packet text.
        assertTrue(logShows("packet received 127.0.0.1:" + peer.sender.getLocalPort() + " :\nHTTP/1.1 200 OK"));
        assertTrue(AppHarness.log(screen).contains("packet sent 239.255.255.250:1900 :\nM-SEARCH * HTTP/1.1"));
        // Send multicasts three copies. hear consumed one, so two remain.
        assertEquals(2, count(peer.group, "M-SEARCH * HTTP/1.1\r\nMAN")); // the other two of 3 copies
    }

    @Test
    public void listenAnnouncesAliveAndShowsOthersPackets() throws Exception {
        startOnWifi();
        String name = DataModelMgr.getInstance().getStringValue(DataModelMgr.E_DT_SERVICE_NAME);
        click("Listen");
        // While listening, the action bar's custom view is visible and Stop is the only one of the
        // two buttons enabled.
        assertEquals(View.VISIBLE, screen.getSupportActionBar().getCustomView().getVisibility());
        assertFalse(AppHarness.button(screen, "Listen").isEnabled());
        assertTrue(AppHarness.button(screen, "Stop").isEnabled());
        DatagramPacket alive = hear(peer.group, "NTS: ssdp:alive");
        assertNotNull(alive);
        String text = AppHarness.text(alive);
        // Default alive fields: NT ssdp:all, USN "uuid:" plus the service name and "::ssdp:all", a
        // fixed LOCATION, and max-age 10000.
        assertTrue(text, text.contains("NT: ssdp:all\r\n") && text.contains("USN: uuid:" + name + "::ssdp:all\r\n")
                && text.contains("LOCATION: http://192.168.1.1:2800/myservicedesc.xml\r\n")
                && text.contains("max-age=10000\r\n"));

        peer.send(NOTIFY, "239.255.255.250", 1900);
        peer.send(SEARCH, "239.255.255.250", 1900);
        assertTrue(logShows("USN: uuid:peer-notify"));
        assertTrue(logShows("ST: urn:peer:search:1"));

        SSDPMgr mgr = SSDPMgr.getInstance(null, null); // a packet heard while suspended is dropped
        mgr.suspend();
        peer.send(NOTIFY.replace("peer-notify", "peer-suspended"), "239.255.255.250", 1900);
        // The pause lets the suspended packet arrive before resume. A later one is then shown
        // while the earlier one is not.
        Thread.sleep(500);
        mgr.resume();
        peer.send(NOTIFY.replace("peer-notify", "peer-resumed"), "239.255.255.250", 1900);
        assertTrue(logShows("uuid:peer-resumed"));
        assertFalse(AppHarness.log(screen).contains("peer-suspended"));
    }

    @Test
    public void searchFromOthersIsAnsweredNrOfSearchPacketsTimes() throws Exception {
        startOnWifi();
        DataModelMgr model = DataModelMgr.getInstance();
        // Alive announcements are turned off, so only the answer to the search is awaited.
        model.setBooleanValue(DataModelMgr.E_DT_SEND_ALIVE, false);
        String usn = "USN: uuid:" + model.getStringValue(DataModelMgr.E_DT_SERVICE_NAME) + "::ssdp:all\r\n";
        click("Listen");
        peer.send(SEARCH, "239.255.255.250", 1900);
        // The answer goes unicast to the searcher's socket. hear takes one and count finds two
        // more, three in all.
        DatagramPacket ok = hear(peer.sender, "HTTP/1.1 200 OK"); // to the searcher, not the group
        assertNotNull(ok);
        String text = AppHarness.text(ok);
        assertTrue(text, text.contains(usn) && text.contains("ST: ssdp:all\r\n") && text.contains("LOCATION: http://")
                && text.contains("max-age="));
        assertEquals(2, count(peer.sender, usn));
    }

    @Test
    public void replyFilterShowsAndAnswersOnlyTheFilterAddress() throws Exception {
        startOnWifi();
        DataModelMgr model = DataModelMgr.getInstance();
        model.setBooleanValue(DataModelMgr.E_DT_REPLY_FILTER, true);
        model.setStringValue(DataModelMgr.E_DT_FILTER_SRC_IP_ADDR, "127.0.0.1");
        click("Send");
        DatagramPacket search = hear(peer.group, "M-SEARCH");
        peer.send(NOTIFY, "239.255.255.250", 1900);
        // A socket bound to another loopback address sends the search to the group as a different
        // searcher. try closes it.
        try (DatagramSocket other = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"))) { // searcher elsewhere
            other.send(new DatagramPacket(SEARCH.getBytes(), SEARCH.length(), InetAddress.getByName("239.255.255.250"), 1900));
        }
        peer.send(OK, search.getAddress().getHostAddress(), search.getPort());
        assertTrue(logShows("uuid:peer-ok"));
        String log = AppHarness.log(screen);
        assertFalse(log.contains("peer-notify"));
        assertFalse(log.contains("urn:peer:search:1"));
        // The group hears exactly three OK packets, all answering the app's own sent search.
        assertEquals(3, count(peer.group, "HTTP/1.1 200 OK")); // the answers to its own sent search alone
    }

    @Test
    public void stopSendsByeByeAndClosesTheLogFile() throws Exception {
        startOnWifi();
        click("Listen");
        assertTrue(logShows("NTS: ssdp:alive"));
        // Listening opens a log file.
        assertNotNull(FileLogger.getInstance().getLogFile());
        click("Stop");
        assertNotNull(hear(peer.group, "NTS: ssdp:byebye"));
        assertFalse(SSDPMgr.getInstance(null, null).listen);
        assertTrue(AppHarness.button(screen, "Listen").isEnabled());
        assertFalse(AppHarness.button(screen, "Stop").isEnabled());
        assertEquals(View.GONE, screen.getSupportActionBar().getCustomView().getVisibility());
        // Stop shows "Closing log file". The file name clears only after the main looper runs on
        // for a second.
        assertEquals("Closing log file", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(FileLogger.getInstance().getLogFile());
    }

    @Test
    public void clearEmptiesTheLogAndLaterPacketsShowWithinMaxLines() throws Exception {
        startOnWifi();
        click("Send");
        // Counting drains all three copies, so none arrive after Clear and refill the log.
        assertEquals(3, count(peer.group, "M-SEARCH"));
        click("Clear");
        assertEquals("", AppHarness.log(screen));
        // Clear empties the screen cache as well as the view.
        assertEquals("", TestScreenCache.getInstance(null).getScreenText());
        DataModelMgr.getInstance().setStringValue(DataModelMgr.E_DT_MAX_LINES, "10");
        click("Send");
        assertEquals(3, count(peer.group, "M-SEARCH"));
        String log = AppHarness.log(screen);
        assertTrue(log, packetLines(log) > 0 && packetLines(log) <= 10);
        // The first line must be empty, a line starting with eight digits, a header line starting
        // with a capital, or a bare escaped CR LF. So trimming cuts at a whole line, never inside
        // one.
        assertTrue(log, log.split("\n")[0].matches("|\\d{8} .*|[A-Z].*|\\\\r\\\\n"));
    }

    @Test
    public void logKeepsMaxLinesOfWholePacketLines() throws Exception {
        startOnWifi();
        DataModelMgr.getInstance().setStringValue(DataModelMgr.E_DT_MAX_LINES, "10");
        click("Send");
        assertEquals(3, count(peer.group, "M-SEARCH * HTTP/1.1\r\nMAN"));
        String log = AppHarness.log(screen);
        // Three searches produce more than 10 packet lines, so exactly 10 are kept.
        assertEquals(log, 10, packetLines(log));
        assertTrue(log, log.split("\n")[0].matches("|\\d{8} .*|[A-Z].*|\\\\r\\\\n"));
    }

    @Test
    public void shownPacketsAreLoggedToTheNamedXmlFile() throws Exception {
        startOnWifi();
        click("Send");
        DatagramPacket search = hear(peer.group, "M-SEARCH");
        peer.send(OK, search.getAddress().getHostAddress(), search.getPort());
        assertTrue(logShows("uuid:peer-ok"));
        String file = FileLogger.getInstance().getLogFile();
        // The file lies under the app's data directory, ends in .xml, and is named in a toast.
        assertTrue(file, file.endsWith(".xml") && file.startsWith(AndroidUtils.getInstance().getDataDir().getPath()));
        assertTrue(ShadowToast.showedToast("Logging to " + file));
        click("Stop");
        // Waits for the file to close before reading it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String logged = new String(Files.readAllBytes(new File(file).toPath()));
        assertTrue(logged, logged.contains("M-SEARCH * HTTP/1.1") && logged.contains("uuid:peer-ok"));
    }

    @Test
    public void savingSettingsDeletesLogFilesOlderThanTheKeepPeriod() throws Exception {
        AppHarness.start();
        File dir = new File(FileLogger.getInstance().getLogDir());
        File old = new File(dir, "20200101000000.xml");
        File recent = new File(dir, "20991231000000.xml");
        assertTrue(old.createNewFile() && recent.createNewFile());
        // 4 * 24 * 3600 * 1000 ms = 345,600,000 ms, four days back, which passes the keep period
        // of 3 days set below. The other file keeps its fresh time.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L));
        DataModelMgr model = DataModelMgr.getInstance();
        model.setStringValue(DataModelMgr.E_DT_LOG_FILE_KEEP_PERIOD, "3");
        model.saveValues();
        // Deletion is not checked at once: the test polls until the old file is gone, then checks
        // the recent one is kept.
        assertTrue(AppHarness.idleUntil(() -> !old.exists()));
        assertTrue(recent.exists());
    }
}
