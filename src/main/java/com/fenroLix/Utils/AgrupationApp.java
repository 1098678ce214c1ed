package com.fenroLix.Utils;

/**
 * Settings of the agrupation (taxi company group) this build is for.
 */
public class AgrupationApp {

    /**
     * When true a cab cannot be ordered with an empty pickup reference.
     */
    public static boolean reference_required = false;

    /**
     * When true the hours count field is shown once a date and time are picked.
     */
    public static boolean show_hours_count = false;
}
