package com.me.helpdesk.response;

import com.me.helpdesk.constants.HelpDeskConstants.Modules;

/**
 * The answer to a request that did not reach the help desk, or that it did not answer usefully.
 */
public class HDNotConnectedAdapter implements HelpDeskResponse {

    private Modules module;
    private String operation;
    private int respCode;
    private String reason;

    public HDNotConnectedAdapter(Modules module, String operation) {
        this(module, operation, 0, null);
    }

    public HDNotConnectedAdapter(Modules module, String operation, int respCode, String reason) {
        this.module = module;
        this.operation = operation;
        this.respCode = respCode;
        this.reason = reason;
    }

    @Override
    public String toString() {
        return "HD not connected: " + module + " " + operation + ", respCode: " + respCode + ", reason: " + reason;
    }
}
