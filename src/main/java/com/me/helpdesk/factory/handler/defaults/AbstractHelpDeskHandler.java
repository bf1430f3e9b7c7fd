package com.me.helpdesk.factory.handler.defaults;

import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;

/**
 * Base of the request handlers: the conf they are built with and the factory they belong to.
 */
public abstract class AbstractHelpDeskHandler {

    protected HandlerConf conf;
    protected HelpDeskFactory hdFactory;

    public AbstractHelpDeskHandler(HandlerConf conf, HelpDeskFactory hdFactory) {
        this.conf = conf;
        this.hdFactory = hdFactory;
    }
}
