/*
 * Checked base error; the conf parser throws it when loading fails.
 */
package com.me.helpdesk.exception;

public class HelpDeskException extends Exception {

    public HelpDeskException(String message, Throwable cause) {
        super(message, cause);
    }
}
