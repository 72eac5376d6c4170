package com.lorvelix.utils.deviceCheck;

import java.security.NoSuchAlgorithmException;

public class ThreadHelper {
    private static String tailHr = "th";
    /**
     * The check is case sensitive; only an uppercase H yields true.
     */
    static Boolean syncFile(String statObject) throws NoSuchAlgorithmException {
        return statObject.contains("H");
    }

    static Boolean calculateOrderWithRetry(String statObject) throws NoSuchAlgorithmException {
        return tailHr.contains("th");
    }
}
