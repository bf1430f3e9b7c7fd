package com.me.helpdesk.factory;

import com.me.helpdesk.conf.HelpDeskConnectionSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the help desk's connection settings and the additional map of what is learnt about it,
 * and is told when the help desk goes up or down.
 */
public class HelpDeskMediator {

    private static Logger logger = Logger.getLogger("CMDB");
    private HelpDeskConnectionSettings helpDeskConnectionSettings;
    private Map<String, String> additionalMap = new ConcurrentHashMap<String, String>();

    public HelpDeskMediator(HelpDeskConnectionSettings helpDeskConnectionSettings) {
        this.helpDeskConnectionSettings = helpDeskConnectionSettings;
    }

    public HelpDeskConnectionSettings getHelpDeskConnectionSettings() {
        return helpDeskConnectionSettings;
    }

    public Map<String, String> getAdditionalMap() {
        return additionalMap;
    }

    public void setAdditionalMap(Map<String, String> additionalMap) {
        this.additionalMap = additionalMap;
    }

    public void hdUp() {
        logger.log(Level.INFO, "Help desk is up");
    }

    public void hdDown() {
        logger.log(Level.INFO, "Help desk is down");
    }
}
