package com.fenroLix.Utils;

/**
 * Values kept in memory for the life of the process.
 */
public class StaticValues {

    /**
     * Id of the last service whose "ready to pay" notification was shown.
     */
    public static String last_service_to_pay = "";
}
