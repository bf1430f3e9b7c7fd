package com.me.helpdesk.util;

public class HelpDeskUtil {

    /** True for a string that is neither null nor blank. */
    public static boolean stringValidate(String value) {
        return value != null && value.trim().length() > 0;
    }
}
