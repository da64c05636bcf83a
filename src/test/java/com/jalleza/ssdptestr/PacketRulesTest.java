/*
 * Fixes SSDPPacket's text format, which the SSDP jobs depend on. Encode is checked for each packet
 * type with an IPv4 or IPv6 host. decodePacketType is checked on the start line. Decode is checked
 * for the headers it requires, its USN handling and its reset between calls. StringUtils' address
 * checks and hex output from an offset are also covered. Plain JUnit is enough here because no
 * Android class is touched.
 */
package com.jalleza.ssdptestr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalleza.ssdptestr.SSDPPacket.ePacketDataType;
import com.jalleza.ssdptestr.SSDPPacket.ePacketType;

import org.junit.Test;

/** SSDPPacket's encode and decode rules, and StringUtils' address checks and hex, that the jobs rest on. */
public class PacketRulesTest {

    /**
     * Every packet gets both MAX_AGE 1800 and MAX_WAIT_TIME 3, so the expected text shows which
     * fields each type writes: SEARCH writes only MX, and OK writes only max-age.
     */
    private static SSDPPacket packet(ePacketType type, String usn, String st, String url) {
        SSDPPacket packet = new SSDPPacket();
        packet.setType(type);
        packet.setStringDataType(ePacketDataType.USN, usn);
        packet.setStringDataType(ePacketDataType.SEARCH_TARGET, st);
        packet.setStringDataType(ePacketDataType.DESC_URL, url);
        packet.setIntDataType(ePacketDataType.MAX_AGE, 1800);
        packet.setIntDataType(ePacketDataType.MAX_WAIT_TIME, 3);
        return packet;
    }

    @Test
    public void encodeWritesEachTypeAndNeedsATarget() {
        // The false argument selects the IPv4 multicast host. The header order is MAN, HOST, ST,
        // MX, and a blank line ends the packet.
        assertEquals("M-SEARCH * HTTP/1.1\r\nMAN: \"ssdp:discover\"\r\nHOST: 239.255.255.250:1900\r\nST: ssdp:all\r\n"
                + "MX: 3\r\n\r\n", packet(ePacketType.SEARCH, null, "ssdp:all", null).encode(false));
        // True selects the IPv6 host, written in brackets with the port: [FF02::C]:1900.
        assertTrue(packet(ePacketType.SEARCH, null, "ssdp:all", null).encode(true).contains("HOST: [FF02::C]:1900\r\n"));
        // A bare USN "1234" is written as "uuid:1234". EXT stays empty and Content-Length is 0.
        assertEquals("HTTP/1.1 200 OK\r\nST: upnp:rootdevice\r\nUSN: uuid:1234\r\nEXT: \r\n"
                + "CACHE-CONTROL: max-age=1800\r\nContent-Length: 0\r\n\r\n",
                packet(ePacketType.OK, "1234", "upnp:rootdevice", null).encode(false));
        // A USN that already starts with "uuid:" is written unchanged, with no second prefix. NT
        // comes from the search target and LOCATION from DESC_URL.
        String alive = packet(ePacketType.ALIVE, "uuid:a::t", "t", "http://h/d.xml").encode(false);
        assertTrue(alive, alive.startsWith("NOTIFY * HTTP/1.1\r\nNTS: ssdp:alive\r\n")
                && alive.contains("NT: t\r\nUSN: uuid:a::t\r\nLOCATION: http://h/d.xml\r\n"));
        assertTrue(packet(ePacketType.BYEBYE, "a", "t", null).encode(false).contains("NTS: ssdp:byebye\r\n"));
        // Encode gives null for a SEARCH with no target and for the UNKNOWN type.
        assertNull(packet(ePacketType.SEARCH, null, null, null).encode(false));
        assertNull(packet(ePacketType.UNKNOWN, "a", "t", null).encode(false));
    }

    @Test
    public void packetTypeComesFromTheFirstWord() {
        // Leading spaces and blank lines before the start line are skipped. Matching is
        // case-sensitive, so lowercase "m-search" is UNKNOWN.
        assertEquals(ePacketType.SEARCH, SSDPPacket.decodePacketType(" \r\nM-SEARCH * HTTP/1.1\r\n"));
        assertEquals(ePacketType.UNKNOWN, SSDPPacket.decodePacketType("m-search * HTTP/1.1\r\n"));
        // A NOTIFY takes its type from the NTS value, and an unknown NTS gives UNKNOWN.
        assertEquals(ePacketType.BYEBYE, SSDPPacket.decodePacketType("NOTIFY * HTTP/1.1\r\nNTS: ssdp:byebye\r\n"));
        assertEquals(ePacketType.UNKNOWN, SSDPPacket.decodePacketType("NOTIFY * HTTP/1.1\r\nNTS: other\r\n"));
        // Extra spaces between the status tokens are tolerated. Only status 200 counts as OK.
        assertEquals(ePacketType.OK, SSDPPacket.decodePacketType("HTTP/1.1  200  OK\r\n"));
        assertEquals(ePacketType.UNKNOWN, SSDPPacket.decodePacketType("HTTP/1.1 404 Not Found\r\n"));
        assertEquals(ePacketType.UNKNOWN, SSDPPacket.decodePacketType(null));
    }

    @Test
    public void decodeReadsWhatEncodeWritesAndRefusesIncompletePackets() {
        // One packet is reused for every decode below. The final null shows that a decode clears
        // the earlier fields even when it fails.
        SSDPPacket packet = new SSDPPacket();
        assertTrue(packet.decode(packet(ePacketType.SEARCH, null, "upnp:rootdevice", null).encode(false)));
        assertEquals(ePacketType.SEARCH, packet.getType());
        assertEquals("upnp:rootdevice", packet.getStringDataType(ePacketDataType.SEARCH_TARGET));
        assertEquals(3, packet.getIntDataType(ePacketDataType.MAX_WAIT_TIME));

        assertTrue(packet.decode(packet(ePacketType.ALIVE, "uuid:abc::t", "t", "http://h/d.xml").encode(false)));
        assertEquals(ePacketType.ALIVE, packet.getType());
        // Decode strips the "uuid:" prefix from USN, and encode adds it back.
        assertEquals("abc::t", packet.getStringDataType(ePacketDataType.USN));
        assertEquals("http://h/d.xml", packet.getStringDataType(ePacketDataType.DESC_URL));
        assertEquals(1800, packet.getIntDataType(ePacketDataType.MAX_AGE));

        // An OK packet accepts the AL header as its description URL.
        assertTrue(packet.decode("HTTP/1.1 200 OK\r\nST: t\r\nAL: http://h/a.xml\r\n\r\n"));
        assertEquals("http://h/a.xml", packet.getStringDataType(ePacketDataType.DESC_URL));
        assertTrue(packet.decode("HTTP/1.1 200 OK\r\nST: t\r\nUSN: uuid:abc::t\r\n\r\n"));
        assertEquals("abc::t", packet.getStringDataType(ePacketDataType.USN));
        assertTrue(packet.encode(false).contains("USN: uuid:abc::t\r\n"));

        // The required headers are MAN for a search, a numeric MX, ST for an OK, and NT for a
        // NOTIFY. The MX case also has no closing blank line.
        assertFalse(packet.decode("M-SEARCH * HTTP/1.1\r\nST: t\r\n\r\n"));                       // no MAN
        assertFalse(packet.decode("M-SEARCH * HTTP/1.1\r\nMAN: \"ssdp:discover\"\r\nST: t\r\nMX: x\r\n"));
        assertFalse(packet.decode("HTTP/1.1 200 OK\r\nUSN: uuid:a\r\n\r\n"));                      // no ST
        assertFalse(packet.decode("NOTIFY * HTTP/1.1\r\nNTS: ssdp:alive\r\n\r\n"));                // no NT
        assertNull(packet.getStringDataType(ePacketDataType.SEARCH_TARGET));
    }

    @Test
    public void addressChecksAndHexFromAnOffset() {
        // Starts at offset 1 and takes 2 bytes, so 0x02 and 0xab become lowercase hex pairs joined
        // by a space: "02 ab".
        assertEquals("02 ab", StringUtils.bytesToString(new byte[] {1, 2, (byte) 0xab, 3}, 1, 2, true));
        for (String ok : new String[] {"127.0.0.1", "239.255.255.250:1900"})
            assertTrue(ok, StringUtils.isIPv4Address(ok));
        // Rejected cases are three or five parts, an empty part, a four-digit part, letters, a
        // port on a three-part address, and null. A port is accepted only after a full four-part
        // address.
        for (String bad : new String[] {"1.2.3", "1.2.3.4.5", "1..2.3", ".1.2.3", "1234.1.1.1", "a.b.c.d", "1.2.3:80", null})
            assertFalse(bad, StringUtils.isIPv4Address(bad));
        // Accepted forms are compressed groups, a bracketed address with a port, and a prefix
        // length.
        for (String ok : new String[] {"FF02::C", "fe80::1", "[fe80::1]:1900", "fe80::1/64"})
            assertTrue(ok, StringUtils.isIPv6Address(ok));
        // Rejected cases are a leading "::", nine groups, a five-digit group, a non-hex digit,
        // unbalanced brackets, and null.
        for (String bad : new String[] {"::1", "1:2:3:4:5:6:7:8:9", "12345::1", "g::1", "[[fe80::1]", "fe80::1]", null})
            assertFalse(bad, StringUtils.isIPv6Address(bad));
    }
}
