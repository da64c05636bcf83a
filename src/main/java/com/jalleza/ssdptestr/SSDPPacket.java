package com.jalleza.ssdptestr;

// This class represents a generic packet to be sent or received over SSDP.

public class SSDPPacket {

    // STATIC DATA.

    // Multicast data.
    static final String MULTICAST_IP_ADDR = "239.255.255.250";
    /**
     * Multicast destinations used in the HOST line, the IPv6 one in brackets so that the port can
     * follow it; both share PORT.
     */
    static final String MULTICAST_IPV6_ADDR = "[FF02::C]";
    static final int PORT = 1900;

    // Search+notify data.
    static final String DIAL_DEV_TYPE = "urn:dial-multiscreen-org";
    static final String ALL = "ssdp:all";
    static final String ROOT_DEVICE = "upnp:rootdevice";
    static final String UUID = "uuid";

    // This enum represents the default string (specifier) data types.
    enum ePacketDataType {
        USN,
        SEARCH_TARGET,
        DESC_URL,
        SERVER,
        MAX_WAIT_TIME,
        MAX_AGE
    }

    // STRING CONSTANTS.

    static final String EOL = "\r\n";

    // Encoding strings.
    private static final String MA = "max-age";
    private static final String SEARCH = "M-SEARCH";
    private static final String NOTIFY = "NOTIFY";
    private static final String HTTP = "HTTP/1.1";
    private static final String OK = "OK";
    /**
     * Compared as a three-character status code after "HTTP/1.1".
     */
    private static final String RC200 = "200";
    private static final String DISCOVER = "ssdp:discover";

    // Tags.
    private static final String ALIVE = "ssdp:alive";
    private static final String BYEBYE = "ssdp:byebye";
    private static final String MAN = "MAN";
    private static final String HOST = "HOST";
    private static final String ST = "ST";
    private static final String MX = "MX";
    private static final String NTS = "NTS";
    private static final String NT = "NT";
    private static final String USN = "USN";
    private static final String AL = "AL";
    private static final String LOCATION = "LOCATION";
    private static final String SERVER = "SERVER";
    private static final String CC = "CACHE-CONTROL";

    // CLASS DATA OBJECTS.

    // This enum represents the possible SSDP packet types.
    enum ePacketType {
        UNKNOWN,
        SEARCH,
        OK,
        ALIVE,
        BYEBYE
    }

    private ePacketType packetType;

    // The following members define basic information to be shared
    // across all packet types.

    // USN (Unique Service Name).
    private String usn;

    // ST:/NT: (SSDP Type: Search Target/Notification Type).
    private String searchTarget;

    // ALIVE/OK: AL:/LOCATION: (Network location of xml description file).
    private String descriptionURL;

    // ALIVE/OK: SERVER:.
    private String server;

    // SEARCH: MX: (Maximum wait time in seconds)
    private int maxWaitTimeSec;

    // OK: CACHE-CONTROL: Max-Age= (Time to cache results in seconds).
    private int maxAgeSec;

    // Default constructor.
    protected SSDPPacket() {
        packetType = ePacketType.UNKNOWN;
        usn = null;
        searchTarget = null;
        descriptionURL = null;
        server = null;
        maxWaitTimeSec = 0;
        maxAgeSec = 0;
    }

    /**
     * Returns null when no search target is set. The trailing empty CRLF line ends the header
     * block; without it the request is incomplete.
     */
    private String encodeSearch(boolean mIPv6) {
        StringBuffer formData = null;
        String encodedString = null;

        // Ensure that at least (minimal) formData has been supplied.
        if (searchTarget != null) {
            formData = new StringBuffer();
            // Add the search line.
            formData.append(String.format("%s * %s%s", SEARCH, HTTP, EOL));
            // Add the discovery line (value in quotes).
            formData.append(String.format("%s: \"%s\"%s", MAN, SSDPPacket.DISCOVER, EOL));
            // Add the host line.
            formData.append(String.format("%s: %s:%d%s", HOST, mIPv6 ? MULTICAST_IPV6_ADDR : MULTICAST_IP_ADDR, PORT, EOL));
            // Add the search target line.
            formData.append(String.format("%s: %s%s", ST, searchTarget, EOL));
            // Add the maximum wait time line.
            formData.append(String.format("%s: %d%s", MX, maxWaitTimeSec, EOL));
            // Add the final concluding blank line.
            formData.append(String.format("%s", EOL));
        }
        if (formData != null) {
            encodedString = formData.toString();
        }

        return encodedString;
    }

    private String encodeOK() {
        StringBuffer formData = null;
        String encodedString = null;

        // Ensure that at least (minimal) formData has been supplied.
        if (searchTarget != null) {
            formData = new StringBuffer();
            // Add the HTTP result line.
            formData.append(String.format("%s %s %s%s", HTTP, RC200, OK, EOL));
            // Add the search target line.
            formData.append(String.format("%s: %s%s", ST, searchTarget, EOL));
            // Add the unique service name line.
            if (usn != null) {
                // A value already starting with "uuid" is written unchanged, and anything else
                // gets "uuid:" prepended, so "1234" becomes "USN: uuid:1234".
                if (usn.substring(0, Math.min(usn.length(), 4)).compareTo(UUID) == 0) {
                    formData.append(String.format("%s: %s%s", USN, usn, EOL));
                } else {
                    formData.append(String.format("%s: %s:%s%s", USN, UUID, usn, EOL));
                }
            }
            // Add the extended (even though empty) line.
            formData.append(String.format("EXT: %s", EOL));
            // Add the location line.
            if (descriptionURL != null) {
                formData.append(String.format("%s: %s%s", LOCATION, descriptionURL, EOL));
            }
            // Add the server line.
            if (server != null) {
                formData.append(String.format("%s: %s%s", SERVER, server, EOL));
            }
            // Add the cache control line.
            formData.append(String.format("%s: %s=%d%s", CC, MA, maxAgeSec, EOL));
            // Add the HTTP content length line.
            formData.append(String.format("Content-Length: 0%s", EOL));
            // Add the final concluding blank line.
            formData.append(String.format("%s", EOL));
        }
        if (formData != null) {
            encodedString = formData.toString();
        }

        return encodedString;
    }

    private String encodeNotification(boolean mIPv6) {
        StringBuffer formData = null;
        String encodedString = null;

        // Ensure that at least (minimal) formData has been supplied.
        if (searchTarget != null) {
            formData = new StringBuffer();
            // Add the notify line.
            formData.append(String.format("%s * %s%s", NOTIFY, HTTP, EOL));
            // Add the notification sub-type line.
            formData.append(String.format("%s: %s%s", NTS, packetType == ePacketType.ALIVE ? ALIVE : BYEBYE, EOL));
            // Add the host line.
            formData.append(String.format("%s: %s:%d%s", HOST, mIPv6 ? MULTICAST_IPV6_ADDR : MULTICAST_IP_ADDR, PORT, EOL));
            // Add the notification type line.
            formData.append(String.format("%s: %s%s", NT, searchTarget, EOL));
            // Add the unique service name line.
            if (usn != null) {
                if (usn.substring(0, Math.min(usn.length(), 4)).compareTo(UUID) == 0) {
                    formData.append(String.format("%s: %s%s", USN, usn, EOL));
                } else {
                    formData.append(String.format("%s: %s:%s%s", USN, UUID, usn, EOL));
                }
            }
            // Add the location line.
            if (descriptionURL != null) {
                formData.append(String.format("%s: %s%s", LOCATION, descriptionURL, EOL));
            }
            // Add the server line.
            if (server != null) {
                formData.append(String.format("%s: %s%s", SERVER, server, EOL));
            }
            // Add the cache control line.
            formData.append(String.format("%s: %s=%d%s", CC, MA, maxAgeSec, EOL));
            // Add the HTTP content length line.
            formData.append(String.format("Content-Length: 0%s", EOL));
            // Add the final concluding blank line.
            formData.append(String.format("%s", EOL));
        }
        if (formData != null) {
            encodedString = formData.toString();
        }

        return encodedString;
    }

    /**
     * Classifies a packet by its first word only, after stripping leading whitespace; the compare
     * is case-sensitive. A null input stays UNKNOWN. A NOTIFY packet becomes ALIVE if "ssdp:alive"
     * appears anywhere in the text, which is checked before byebye; if neither appears it stays
     * UNKNOWN.
     */
    static ePacketType decodePacketType(String packetData) {
        ePacketType type = ePacketType.UNKNOWN;

        // Remove all leading whitespace.
        if (packetData != null) {
            String strippedPacketData = packetData.replaceAll("^\\s+", "");

            // First check to see if it's an M-SEARCH packet.
            if (strippedPacketData.substring(0, Math.min(strippedPacketData.length(), 8)).compareTo(SEARCH) == 0) {
                type = ePacketType.SEARCH;
            }
            // Next check to see if it's a NOTIFY packet.
            else if (strippedPacketData.substring(0, Math.min(strippedPacketData.length(), 6)).compareTo(NOTIFY) == 0) {
                if (strippedPacketData.indexOf(SSDPPacket.ALIVE) >= 0) {
                    type = ePacketType.ALIVE;
                } else if (strippedPacketData.indexOf(SSDPPacket.BYEBYE) >= 0) {
                    type = ePacketType.BYEBYE;
                }
            }
            // Finally check to see if it's an HTTP OK packet.
            else if (strippedPacketData.substring(0, Math.min(strippedPacketData.length(), 8)).compareTo(HTTP) == 0) {
                // Remove HTTP and leading whitespace.
                String remainingPacketData = strippedPacketData.substring(8).replaceAll("^\\s+", "");

                if (remainingPacketData.substring(0, Math.min(remainingPacketData.length(), 3)).compareTo(RC200) == 0) {
                    // Remove result code and leading whitespace.
                    remainingPacketData = remainingPacketData.substring(3).replaceAll("^\\s+", "");
                    if (remainingPacketData.substring(0, Math.min(remainingPacketData.length(), 2)).compareTo(OK) == 0) {
                        type = ePacketType.OK;
                    }
                }
            }
        }

        return type;
    }

    private boolean decodeSearch(String packetData) {
        String[] tokens;
        // Retain a local copy of all the discovered flags.
        boolean foundMSearch = false;
        boolean foundMan = false;
        boolean foundST = false;
        boolean foundMX = false;

        // Lines are split on CRLF only, so a packet using bare LF stays one token and only its
        // first line is examined.
        tokens = packetData.split(EOL);

        for (int i = 0; i < tokens.length; i++) {
            // Tags match by case-sensitive prefix, and the found flags make the first occurrence
            // of each tag win.
            String token = tokens[i].replaceAll("^\\s+", "");
            String remainingToken;

            // The first line should be the M-SEARCH line.
            if (i == 0 && token.substring(0, Math.min(token.length(), 8)).compareTo(SEARCH) == 0) {
                packetType = ePacketType.SEARCH;
                foundMSearch = true;
            }
            // Do we have the discovery tag?
            // Full line should be: "ssdp:discover".
            else if (token.substring(0, Math.min(token.length(), 3)).compareTo(MAN) == 0 && !foundMan) {
                remainingToken = token.substring(4).replaceAll("^\\s+", "");
                // The value has a leading quote.
                if (remainingToken.substring(1, Math.min(remainingToken.length(), SSDPPacket.DISCOVER.length()) + 1).compareTo(DISCOVER) == 0) {
                    foundMan = true;
                }
            }
            // Do we have the search target tag?
            // Full line should be: "ST: [search target][EOL]".
            else if (token.substring(0, Math.min(token.length(), 2)).compareTo(ST) == 0 && !foundST) {
                // Remove leading spaces
                searchTarget = token.substring(3).replaceAll("^\\s+", "");
                foundST = true;
            }
            // Do we have the maximum wait time tag?
            // Full line should be: "MX: [max wait time (seconds)][EOL]".
            else if (token.substring(0, Math.min(token.length(), 2)).compareTo(MX) == 0 && !foundMX) {
                // Remove leading spaces
                remainingToken = token.substring(3).replaceAll("^\\s+", "");
                // A non-numeric MX throws NumberFormatException, which decode turns into false. MX
                // is optional, and maxWaitTimeSec stays 0 without it.
                maxWaitTimeSec = Integer.parseInt(remainingToken);
                foundMX = true;
            }
        }

        // A search needs the request line, MAN and ST; MX is not required.
        return foundMSearch && foundMan && foundST;
    }

    private boolean decodeOK(String packetData) {
        String[] tokens;
        // Retain a local copy of all the discovered flags.
        boolean foundOK = false;
        boolean foundST = false;
        boolean foundUSN = false;
        boolean foundAL = false;
        boolean foundServer = false;
        boolean foundCC = false;

        tokens = packetData.split(EOL);

        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i].replaceAll("^\\s+", "");
            String remainingToken;

            // The first line should be the HTTP result line.
            if (i == 0 && token.substring(0, Math.min(token.length(), 8)).compareTo(HTTP) == 0) {
                // Remove HTTP and leading whitespace.
                remainingToken = token.substring(8).replaceAll("^\\s+", "");

                if (remainingToken.substring(0, Math.min(remainingToken.length(), 3)).compareTo(RC200) == 0) {
                    // Remove result code and leading whitespace.
                    remainingToken = remainingToken.substring(3).replaceAll("^\\s+", "");
                    if (remainingToken.substring(0, Math.min(token.length(), 2)).compareTo(OK) == 0) {
                        packetType = ePacketType.OK;
                        foundOK = true;
                    }
                }
            }

            // Do we have the search target tag?
            // Full line should be: "ST: [search target][EOL]".
            else if (token.substring(0, Math.min(token.length(), 2)).compareTo(ST) == 0 && !foundST) {
                // Remove leading spaces
                searchTarget = token.substring(3).replaceAll("^\\s+", "");
                foundST = true;
            }
            // Do we have the unique service name tag?
            // Full line should be: "USN: [unique service name][EOL]".
            else if (token.substring(0, Math.min(token.length(), 3)).compareTo(USN) == 0 && !foundUSN) {
                // Remove leading spaces
                remainingToken = token.substring(4).replaceAll("^\\s+", "");
                // Check for the UUID and remove it.
                if (remainingToken.substring(0, Math.min(remainingToken.length(), 4)).compareTo(UUID) == 0) {
                    usn = remainingToken.substring(5).replaceAll("^\\s+", "");
                    foundUSN = true;
                }
            }
            // Do we have the Alive Location (aka Location) tag?
            // Full line should be: "AL: [description url][EOL]".
            // Or: "LOCATION: [description url][EOL]".
            else if (((token.substring(0, Math.min(token.length(), 2)).compareTo(AL) == 0) ||
                    (token.substring(0, Math.min(token.length(), 8)).compareTo(LOCATION) == 0)) && !foundAL) {
                // The first two characters tell the forms apart. "AL" skips three characters
                // ("AL:") and anything else skips nine ("LOCATION:").
                String type = token.substring(0, Math.min(token.length(), 2));
                // Remove leading spaces
                descriptionURL = token.substring(type.compareTo(AL) == 0 ? 3 : 9).replaceAll("^\\s+", "");
                foundAL = true;
            }
            // Do we have the server tag?
            // Full line should be: "SERVER: [server info. e.g. Android/4.1.2][EOL]".
            else if (token.substring(0, Math.min(token.length(), 6)).compareTo(SERVER) == 0 && !foundServer) {
                // Remove leading spaces
                server = token.substring(7).replaceAll("^\\s+", "");
                foundServer = true;
            }
            // Do we have the cache control tag?
            // Full line should be: "CACHE-CONTROL: [cache control][EOL]".
            else if (token.substring(0, Math.min(token.length(), 13)).compareTo(CC) == 0 && !foundCC) {
                // Remove leading spaces
                remainingToken = token.substring(14).replaceAll("^\\s+", "");
                // substring(8) skips "max-age=", so "max-age=1800" stores 1800; a non-numeric
                // value makes decode return false.
                if (remainingToken.substring(0, Math.min(remainingToken.length(), 7)).compareTo("max-age") == 0) {
                    remainingToken = remainingToken.substring(8).replaceAll("^\\s+", "");
                    maxAgeSec = Integer.parseInt(remainingToken);
                    foundCC = true;
                }
            }
        }

        // An OK response is valid with just the status line and ST; every other header is
        // optional.
        return foundOK && foundST;
    }

    private boolean decodeNotification(String packetData) {
        String[] tokens;
        // Retain a local copy of all the discovered flags.
        boolean foundNotify = false;
        boolean foundNTS = false;
        boolean foundNT = false;
        boolean foundUSN = false;
        boolean foundAL = false;
        boolean foundServer = false;
        boolean foundCC = false;

        tokens = packetData.split(EOL);

        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i].replaceAll("^\\s+", "");
            String remainingToken;

            // The first line should be the NOTIFY line.
            if (i == 0 && token.substring(0, Math.min(token.length(), 6)).compareTo(NOTIFY) == 0) {
                foundNotify = true;
            }

            // Was it an alive notification?.
            // Full line should be: "NTS: ssdp:alive[EOL]".
            // OR: NTS: ssdp:byebye[EOL]".
            else if (token.substring(0, Math.min(token.length(), 3)).compareTo(NTS) == 0 && !foundNTS) {
                // substring(4) skips "NTS:".
                remainingToken = token.substring(4).replaceAll("^\\s+", "");
                if (remainingToken.substring(0, Math.min(remainingToken.length(), SSDPPacket.ALIVE.length())).
                        compareTo(ALIVE) == 0) {
                    packetType = ePacketType.ALIVE;
                    foundNTS = true;
                } else if (remainingToken.substring(0, Math.min(remainingToken.length(), SSDPPacket.BYEBYE.length())).
                        compareTo(BYEBYE) == 0) {
                    packetType = ePacketType.BYEBYE;
                    foundNTS = true;
                }
            }
            // Do we have the notification type tag?
            // Full line should be: "NT: [device type][EOL]".
            else if (token.substring(0, Math.min(token.length(), 2)).compareTo(NT) == 0 && !foundNT) {
                // Remove leading spaces.
                searchTarget = token.substring(3).replaceAll("^\\s+", "");
                foundNT = true;
            }
            // Do we have the unique service name tag?
            // Full line should be: "USN: [unique service name][EOL]".
            else if (token.substring(0, Math.min(token.length(), 3)).compareTo(USN) == 0 && !foundUSN) {
                // Remove leading spaces.
                remainingToken = token.substring(4).replaceAll("^\\s+", "");
                // Check for the UUID and remove it.
                if (remainingToken.substring(0, Math.min(remainingToken.length(), 4)).compareTo(UUID) == 0) {
                    // Strips "uuid:" so that usn holds the bare identifier; encoding adds the
                    // prefix back. For example, "uuid:abc::upnp:rootdevice" is stored as
                    // "abc::upnp:rootdevice".
                    usn = remainingToken.substring(5).replaceAll("^\\s+", "");
                    foundUSN = true;
                }
            }
            // Do we have the Alive Location (aka Location) tag?
            // Full line should be: "AL: [description url][EOL]".
            // Or: "LOCATION: [description url][EOL]".
            else if (((token.substring(0, Math.min(token.length(), 2)).compareTo(AL) == 0) ||
                    (token.substring(0, Math.min(token.length(), 8)).compareTo(LOCATION) == 0)) && !foundAL) {
                String type = token.substring(0, Math.min(token.length(), 2));
                // Remove leading spaces
                descriptionURL = token.substring(type.compareTo(AL) == 0 ? 3 : 9).replaceAll("^\\s+", "");
                foundAL = true;
            }
            // Do we have the server tag?
            // Full line should be: "SERVER: [server info. e.g. Android/4.1.2][EOL]".
            else if (token.substring(0, Math.min(token.length(), 6)).compareTo(SERVER) == 0 && !foundServer) {
                // Remove leading spaces
                server = token.substring(7).replaceAll("^\\s+", "");
                foundServer = true;
            }
            // Do we have the cache control tag?
            // Full line should be: "CACHE-CONTROL: [cache control][EOL]".
            else if (token.substring(0, Math.min(token.length(), 13)).compareTo(CC) == 0 && !foundCC) {
                // Remove leading spaces
                remainingToken = token.substring(14).replaceAll("^\\s+", "");
                if (remainingToken.substring(0, Math.min(remainingToken.length(), 7)).compareTo("max-age") == 0) {
                    // Remove equals sign and space.
                    remainingToken = remainingToken.substring(8).replaceAll("^\\s+", "");
                    maxAgeSec = Integer.parseInt(remainingToken);
                    foundCC = true;
                }
            }
        }

        // A notification needs the NOTIFY line, a recognised NTS value and NT.
        return foundNotify && foundNTS && foundNT;
    }

    // Clear the local packet data of interest.
    protected void clearCache() {
        packetType = ePacketType.UNKNOWN;
        usn = null;
        searchTarget = null;
        descriptionURL = null;
        server = null;
        maxWaitTimeSec = 0;
        maxAgeSec = 0;
    }

    // Encode the packet data into a string ready for broadcast on the network.
    protected String encode(boolean mIPv6) {
        String encodedString;

        switch (packetType) {
            case SEARCH:
                encodedString = encodeSearch(mIPv6);
                break;
            case OK:
                encodedString = encodeOK();
                break;
            case ALIVE:
            case BYEBYE:
                encodedString = encodeNotification(mIPv6);
                break;
            case UNKNOWN:
            default:
                encodedString = null;
                break;
        }

        return encodedString;
    }

    // Decode the packet data from the network and store locally for retrieval.
    protected boolean decode(String packetData) {
        boolean decodedValid;

        // Must run first so fields from a previously decoded packet never leak into this one; a
        // failed decode also leaves the fields partly filled.
        clearCache();

        try {
            switch (decodePacketType(packetData)) {
                case SEARCH:
                    decodedValid = decodeSearch(packetData);
                    break;

                case OK:
                    decodedValid = decodeOK(packetData);
                    break;

                case ALIVE:
                case BYEBYE:
                    decodedValid = decodeNotification(packetData);
                    break;

                case UNKNOWN:
                default:
                    decodedValid = false;
            }
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            // Malformed packet data.
            decodedValid = false;
        }

        return decodedValid;
    }

    // Data retrieval functions.

    protected void setType(ePacketType type) {
        packetType = type;
    }

    protected ePacketType getType() {
        return packetType;
    }

    // Default data retrieval functions.

    protected void setStringDataType(ePacketDataType type, String data) {
        switch (type) {
            case USN:
                usn = data;
                break;
            case SEARCH_TARGET:
                searchTarget = data;
                break;
            case DESC_URL:
                descriptionURL = data;
                break;
            case SERVER:
                server = data;
                break;
            case MAX_WAIT_TIME:
                // parseInt throws NumberFormatException on null or non-numeric data, and nothing
                // here catches it.
                maxWaitTimeSec = Integer.parseInt(data);
                break;
            case MAX_AGE:
                maxAgeSec = Integer.parseInt(data);
                break;
            default:
                break;
        }
    }

    protected String getStringDataType(ePacketDataType type) {
        String data;

        switch (type) {
            case USN:
                data = usn;
                break;
            case SEARCH_TARGET:
                data = searchTarget;
                break;
            case DESC_URL:
                data = descriptionURL;
                break;
            case SERVER:
                data = server;
                break;
            case MAX_WAIT_TIME:
                // Int fields come back as decimal strings, e.g. "0" when unset; the string fields
                // may be null.
                data = Integer.toString(maxWaitTimeSec);
                break;
            case MAX_AGE:
                data = Integer.toString(maxAgeSec);
                break;
            default:
                data = null;
                break;
        }

        return data;
    }

    /**
     * Only the two int types are stored; any other type is ignored.
     */
    protected void setIntDataType(ePacketDataType type, int data) {
        switch (type) {
            case MAX_WAIT_TIME:
                maxWaitTimeSec = data;
                break;
            case MAX_AGE:
                maxAgeSec = data;
                break;
            default:
                break;
        }
    }

    protected int getIntDataType(ePacketDataType type) {
        int data;

        switch (type) {
            case MAX_WAIT_TIME:
                data = maxWaitTimeSec;
                break;
            case MAX_AGE:
                data = maxAgeSec;
                break;
            // String types have no int value and read as 0.
            default:
                data = 0;
                break;
        }

        return data;
    }
}
