package com.me.helpdesk.response;

import com.me.helpdesk.constants.HelpDeskConstants.Modules;
import com.me.helpdesk.request.HelpDeskRequest;

/**
 * The default response adapter: holds the help desk's answer to a request as the text it came in.
 */
public class XmlDocumentAdapter implements HelpDeskResponse {

    private String response;
    private Modules module;
    private String operation;

    public XmlDocumentAdapter(HelpDeskRequest request, String response, Modules module, String operation) {
        this.response = response;
        this.module = module;
        this.operation = operation;
    }

    @Override
    public String toString() {
        return module + " " + operation + ": " + response;
    }
}
