package com.me.helpdesk.conf;

import java.util.Map;

/**
 * Where the help desk is: PROTOCOL, HOST_NAME, PORT_NO, and the TECHNICIAN_KEY it is called with.
 */
public class HelpDeskConnectionSettings {

    private Map<String, String> connectionProps;

    public HelpDeskConnectionSettings(Map<String, String> connectionProps) {
        this.connectionProps = connectionProps;
    }

    public Map<String, String> getConnectionProps() {
        return connectionProps;
    }
}
