/*
 * Narrower help desk error that request handler constructors declare.
 */
package com.me.helpdesk.exception;

public class HelpDeskHandlerException extends HelpDeskException {

    public HelpDeskHandlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
