package com.jalleza.ssdptestr;

public class Maths {

    /**
     * The text as an int, base 16 when hex is true, else base 10. Null or text that is not a
     * number gives 0.
     */
    static int s2i(String text, boolean hex) {
        int Result;

        try {
            Result = Integer.parseInt(text, hex ? 16 : 10);
        } catch (NumberFormatException ex) {
            Result = 0;
        }

        return Result;
    }
}
