/*
 * Builds the help desk once per process from a properties file and caches it. The steps run in
 * order: load the file, copy the connection keys and proxy values into the settings, make the
 * mediator and request generator, and then reflectively construct the handler with a conf and the
 * factory. Any failure throws HelpDeskException before the cache is set, so the next call reads
 * the file again.
 */
package com.me.helpdesk.parser;

import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.conf.HttpHelpDeskConnectionSettings;
import com.me.helpdesk.exception.HelpDeskException;
import com.me.helpdesk.factory.HelpDeskMediator;
import com.me.helpdesk.factory.ReqObjGenerator;
import com.me.helpdesk.factory.handler.interfaces.RequestHandler;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.interfaces.HelpDesk;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the help desk conf (the file named by the system property helpdesk.conf, by default
 * conf/helpdesk.properties) once, and builds the help desk it describes: its connection settings,
 * mediator, request generator and the request handler class named by HANDLER.
 */
public class HelpDeskConfParser {

    /**
     * Null until a build completes; a failed build leaves it null.
     */
    private static HelpDesk helpDesk = null;

    /**
     * Synchronized so that concurrent first calls build only one instance; later calls ignore
     * changes to the property or the file.
     */
    public static synchronized HelpDesk getHelpDesk() throws HelpDeskException {
        if (helpDesk != null) {
            return helpDesk;
        }
        // The property is read on every uncached call, so a test can point it elsewhere and then
        // clear it.
        String confPath = System.getProperty("helpdesk.conf", "conf/helpdesk.properties");
        Properties conf = new Properties();
        try {
            // The stream is closed in finally; open and load errors both become HelpDeskException.
            InputStream in = new FileInputStream(confPath);
            try {
                conf.load(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new HelpDeskException("Cannot read the help desk conf " + confPath, e);
        }

        Map<String, String> connectionProps = new HashMap<String, String>();
        // Only keys present in the file are copied, so absent ones read as null in the handler,
        // and PORT_NO then fails parseInt.
        for (String key : new String[]{"PROTOCOL", "HOST_NAME", "PORT_NO", "TECHNICIAN_KEY"}) {
            if (conf.getProperty(key) != null) {
                connectionProps.put(key, conf.getProperty(key));
            }
        }
        Properties proxyProps = new Properties();
        // Each missing proxy value becomes "".
        proxyProps.setProperty("host", conf.getProperty("PROXY_HOST", ""));
        proxyProps.setProperty("port", conf.getProperty("PROXY_PORT", ""));
        proxyProps.setProperty("username", conf.getProperty("PROXY_USER", ""));
        proxyProps.setProperty("password", conf.getProperty("PROXY_PASSWORD", ""));
        // The proxy is required only for "true", in any case; a missing value means false.
        HttpHelpDeskConnectionSettings settings = new HttpHelpDeskConnectionSettings(connectionProps, proxyProps,
                "true".equalsIgnoreCase(conf.getProperty("PROXY_REQUIRED")));

        final Factory factory = new Factory();
        factory.mediator = new HelpDeskMediator(settings);
        // The key is passed on only when present; HDMonitorTask reads it from the additional map.
        if (conf.getProperty("isSdpIntegVer147AndAbove") != null) {
            factory.mediator.getAdditionalMap().put("isSdpIntegVer147AndAbove", conf.getProperty("isSdpIntegVer147AndAbove"));
        }
        // FORMAT and TECHNICIAN_KEY may be null here.
        factory.generator = new ReqObjGenerator(conf.getProperty("FORMAT"), conf.getProperty("TECHNICIAN_KEY"));
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("HD_CONNECTION_SETTINGS", settings);
        String handler = conf.getProperty("HANDLER");
        try {
            // The handler gets the whole properties as preferences, so it can read
            // RESPONSEADAPTER. A missing HANDLER makes Class.forName throw, and that is wrapped
            // below.
            factory.handler = (RequestHandler) Class.forName(handler).getConstructor(HandlerConf.class, HelpDeskFactory.class)
                    .newInstance(new HandlerConf(attributes, conf), factory);
        } catch (Exception e) {
            throw new HelpDeskException("Cannot create the request handler " + handler, e);
        }
        // Assigned only after the handler is built, so every earlier failure leaves the cache
        // empty.
        helpDesk = new HelpDesk() {
            public HelpDeskFactory getHelpDeskFactory() {
                return factory;
            }
        };
        return helpDesk;
    }

    /**
     * Holder whose three fields are filled in one by one above, before it is published.
     */
    private static class Factory implements HelpDeskFactory {

        private HelpDeskMediator mediator;
        private ReqObjGenerator generator;
        private RequestHandler handler;

        public HelpDeskMediator getMediator() {
            return mediator;
        }

        public ReqObjGenerator getReqObjGenerator() {
            return generator;
        }

        public RequestHandler getRequestHandler() {
            return handler;
        }
    }
}
