/*
 * Static helpers that convert hex characters and bytes, turn byte buffers into text or
 * space-separated hex and back, strip a known suffix from a StringBuffer, count lines, and run
 * quick shape checks on IPv4 and IPv6 address strings. Most of them return 0, false or null for
 * null or non-hex input instead of throwing.
 */
package com.jalleza.ssdptestr;

import java.nio.charset.Charset;

public class StringUtils {

    /**
     * True for 0-9 and for a-f in either case; any other letter gives false.
     */
    static boolean isHex(char Value) {
        boolean Result;

        Result = true;
        if (!Character.isDigit(Value)) {
            switch (Character.toLowerCase(Value)) {
                case 'a':
                case 'b':
                case 'c':
                case 'd':
                case 'e':
                case 'f':
                        Result = true;
                        break;
                default:
                        Result = false;
            }
        }

        return Result;
    }

    /**
     * Gives the digit value 0-15, or 0 for a non-hex char, so '0' and 'z' both yield 0.
     */
    static int hex2Int(char Value) {
        int Result;

        Result = 0;
        if (isHex(Value)) Result = Character.digit(Value, 16);

        return Result;
    }

    /**
     * Reads up to two hex chars starting at start: "Af" gives 0xAF, which is -81 as a byte. A lone
     * final hex char gives its own value ("F" gives 15). A non-hex high or low char gives 0, and
     * so do null input or a start past the end.
     */
    static byte hex2Byte(String str, int start) {
        byte Result;
        char high, low;

        Result = 0;
        if ((str != null) && (start < str.length())) {
            high = str.charAt(start);
            if (isHex(high)) {
                Result = (byte) Character.digit(high, 16);
                if ((start+1) < str.length()) {
                    low = str.charAt(start + 1);
                    if (isHex(low)) {
                        // Result is at most 15 before the shift, so the sum stays within 0..255
                        // and the cast turns values above 127 into negatives.
                        Result = (byte) ((Result << 4) + Character.digit(low, 16));
                    } else {
                        Result = 0;
                    }
                }
            }
        }

        return Result;
    }

    static String byteToHex(byte data) {
        char[] hexDigits = new char[2];
        String Result;

        // The & 0xF strips the sign bits that the arithmetic shift carries in, so -81 (0xAF) gives
        // 'a','f'; the output is always two lowercase digits.
        hexDigits[0] = Character.forDigit((data >> 4) & 0xF, 16);
        hexDigits[1] = Character.forDigit((data & 0xF), 16);
        Result = new String(hexDigits);

        return Result;
    }

    /**
     * Deletes trimStr from the end of str only when str ends with it, and returns whether it did.
     * For example, "abc\r\n" trimmed by "\r\n" becomes "abc". An empty trimStr matches and removes
     * nothing.
     */
    static boolean trimLastChars(StringBuffer str, String trimStr) {
        int curLen, trimLen, pos;
        boolean Result;

        curLen = str.length();
        trimLen = trimStr.length();
        if (curLen >= trimLen) {
            Result = true;
            for (pos = 0; pos < trimLen; ++pos) {
                if (!Result) break;
                // curLen - (trimLen - pos) steps through the last trimLen chars of str in step
                // with trimStr.
                if (str.charAt(curLen - (trimLen - pos)) != trimStr.charAt(pos)) Result = false;
            }
        } else Result = false;

        if (Result) str.delete(curLen - trimLen, curLen);

        return Result;
    }

    static int getNumLinesInString(String txt){
        int Result;
        String[] subStrs;

        if ((txt != null) && (txt.length() > 0)) {
            // Splits on CRLF, CR or LF, so "a\r\nb" counts 2; split drops trailing empty pieces,
            // so "a\n" counts 1.
            subStrs = txt.split("\r\n|\r|\n");
            Result = subStrs.length;
        } else Result = 0;

        return Result;
    }

    static String bytesToString(byte[] buf, int len, boolean makeHex) {
        return bytesToString(buf, 0, len, makeHex);
    }

    /**
     * Returns null for a null buf, a len of 0 or less, or a negative start. In hex mode each byte
     * becomes two digits, with single spaces between bytes, so {0x01, 0xAF} gives "01 af".
     * Otherwise the bytes are decoded with the platform default charset.
     */
    static String bytesToString(byte[] buf, int start, int len, boolean makeHex) {
        int nr;
        String Result;
        StringBuffer res;
        byte[] buffer;

        if ((buf != null) && (len > 0) && (start >= 0)) {
            if (makeHex) {
                res = new StringBuffer();
                for (nr = start; nr < start + len; ++nr) {
                    if (nr > start) res.append(" ");
                    res.append(byteToHex(buf[nr]));
                }
                Result = res.toString();
            } else {
                // The slice is copied unless it already is the whole array starting at index 0.
                if ((start > 0) || (buf.length != len)) {
                    buffer = new byte[len];
                    System.arraycopy(buf, start, buffer, 0, len);
                } else buffer = buf;
                Result = new String(buffer, Charset.defaultCharset());
            }
        } else Result = null;

        return Result;
    }

    /**
     * In hex mode every two chars become one byte through hex2Byte, and an odd length adds a final
     * byte from the lone char, so "ABC" gives {0xAB, 0x0C}. Otherwise the string is encoded as
     * UTF-8. Null or empty input yields null.
     */
    static byte[] stringToBytes(String str, boolean hexEncoded){
        int nr, pos, maxNr;
        byte[] Result;

        Result = null;
        if ((str != null) && (str.length() > 0)) {
            if (hexEncoded){
                maxNr = str.length() / 2;
                if ((str.length() % 2) == 1) ++maxNr;
                Result = new byte[maxNr];
                pos = 0;
                for(nr = 0; nr < maxNr; ++nr){
                    Result[nr] = StringUtils.hex2Byte(str, pos);
                    pos += 2;
                }
            } else {
                // If encoding throws, the exception is dropped and null is returned.
                try {
                Result = str.getBytes("UTF-8");
                } catch (Exception ex) {
                }
            }
        }

        return Result;
    }

    static boolean isIPv4Address(String strVal){
        int dotNum, ipNum, digitNum, ind;
        boolean Result;

        Result = false;

        if (strVal != null){
            ind        = 0;
            Result     = true;
            digitNum   = 0;
            dotNum     = 0;
            ipNum      = 0;
            while ((ind < strVal.length()) && Result) {
                if (strVal.charAt(ind) == '.'){         // Separator
                    // Each digit clears dotNum, so a positive dotNum here means two dots in a row;
                    // digitNum == 0 catches a leading dot or an empty group.
                    if ((dotNum > 0) || (digitNum == 0)) Result = false;
                    dotNum++;
                    ipNum++;
                    digitNum = 0;
                } else {
                    // Scanning stops at ':', and ipNum must already be 3, so a port can only
                    // follow the fourth group.
                    if (strVal.charAt(ind) == ':'){      // Port separator. Always last.
                        if (ipNum != 3) Result = false;
                        break;                          // Finished
                    } else {
                        if (Character.isDigit(strVal.charAt(ind))){
                            ++digitNum;
                            if (digitNum > 3) Result = false;
                            dotNum = 0;
                        } else Result = false;
                    }
                }
                ++ind;
            }
            if (ipNum != 3) Result = false;
        }

        return Result;
    }

    /**
     * Checks the address shape: groups of up to four hex digits separated by ':', at most seven
     * colons, and at most one '[' allowed. Scanning stops at the closing ']' or at a '/' that
     * starts a path. A leading ':' fails, so "::1" is rejected while "fe80::1" and "[fe80::1]"
     * pass.
     */
    static boolean isIPv6Address(String strVal){
        int colNum, digitNum, ind;
        boolean Result, inBrackets;

        Result = false;

        if (strVal != null){
            ind        = 0;
            Result     = true;
            inBrackets = false;
            digitNum   = 0;
            colNum     = 0;
            while ((ind < strVal.length()) && Result) {
                if (strVal.charAt(ind) == '['){
                    if (!inBrackets) inBrackets = true;
                    else Result = false;
                } else {
                    if (strVal.charAt(ind) == ']'){
                        if (inBrackets) break;        // Finished.
                        else Result = false;
                    } else {
                        if (strVal.charAt(ind) == ':'){   // Colon separator?
                            // A colon needs digits before it or an earlier colon; colNum never
                            // resets, so after the first colon any later colon is accepted.
                            if ((digitNum != 0) || (colNum != 0)) {
                                ++colNum;
                                if (colNum > 7) Result = false;
                                digitNum = 0;
                            } else Result = false;
                        } else {
                            if (StringUtils.isHex(strVal.charAt(ind))){
                                ++digitNum;
                                if (digitNum > 4) Result = false;
                            } else {
                                if (strVal.charAt(ind) == '/'){     // If path follows
                                    break;
                                } else Result = false;
                            }
                        }
                    }
                }
                ++ind;
            }
        }

        return Result;
    }

    /**
     * Replaces every literal occurrence of substFrom. A null source yields null, and a null
     * substFrom or substTo returns source unchanged.
     */
    static String substituteString(String source, String substFrom, String substTo){
        String Result;

        if (source != null){
            if ((substFrom != null) && (substTo != null)){
                Result = source.replace(substFrom, substTo);
            } else Result = source;
        } else Result = null;

        return Result;
    }
}
