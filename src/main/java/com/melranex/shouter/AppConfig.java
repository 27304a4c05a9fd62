package com.melranex.shouter;

public class AppConfig {
    // When set, no job is scheduled and scheduled jobs do nothing.
    public static boolean disabled = false;
}
