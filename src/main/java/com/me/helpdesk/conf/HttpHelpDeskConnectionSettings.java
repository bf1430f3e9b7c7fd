package com.me.helpdesk.conf;

import java.util.Map;
import java.util.Properties;

/**
 * Connection settings of a help desk reached over HTTP, perhaps through a proxy whose properties
 * are host, port, username and password.
 */
public class HttpHelpDeskConnectionSettings extends HelpDeskConnectionSettings {

    private Properties proxyProperties;
    private boolean proxyRequired;

    public HttpHelpDeskConnectionSettings(Map<String, String> connectionProps, Properties proxyProperties, boolean proxyRequired) {
        super(connectionProps);
        this.proxyProperties = proxyProperties;
        this.proxyRequired = proxyRequired;
    }

    public Properties getProxyProperties() {
        return proxyProperties;
    }

    public boolean isProxyRequired() {
        return proxyRequired;
    }
}
