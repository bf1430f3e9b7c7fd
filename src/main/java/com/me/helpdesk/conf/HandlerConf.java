package com.me.helpdesk.conf;

import java.util.Map;
import java.util.Properties;

/**
 * What a request handler is built with: named objects (such as "HD_CONNECTION_SETTINGS") and the
 * conf file's preferences (such as "RESPONSEADAPTER").
 */
public class HandlerConf {

    private Map<String, Object> attributes;
    private Properties preferences;

    public HandlerConf(Map<String, Object> attributes, Properties preferences) {
        this.attributes = attributes;
        this.preferences = preferences;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public String getPreferenceValue(String name) {
        return preferences.getProperty(name);
    }
}
