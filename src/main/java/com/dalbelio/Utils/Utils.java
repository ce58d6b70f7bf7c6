package com.dalbelio.Utils;

public class Utils {

    /**
     * The current wall-clock time in milliseconds.
     */
    public static long getTime() {
        return System.currentTimeMillis();
    }
}
