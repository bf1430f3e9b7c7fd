/*
 * A base class for help desk tests that starts a local HTTP server for each test class and writes
 * a temporary properties file describing it, whose path goes into the system property
 * helpdesk.conf. A subclass must call start before anything else, because every other helper uses
 * server or reads that conf through HelpDeskConfParser. Standard output is redirected into an
 * in-memory buffer, so the lines printed per request can be read back and cleared with requestLog.
 * After each test two scheduler jobs are stopped, the request handler is marked running again and
 * the log is emptied; after the class the server stops.
 */
package com.me.helpdesk;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskException;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.object.AdminOperationObject;
import com.me.helpdesk.parser.HelpDeskConfParser;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.response.HelpDeskResponse;
import com.me.helpdesk.scheduler.CMDBActivityManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;

import standin.HelpDeskServer;

/**
 * Runs the stand-in help desk on a free port for one test class, with a conf pointing at it, keeps
 * the request lines it prints, and has the help desk up again after each test.
 */
public abstract class TestHelpDesk {

    static final String KEY = "test-key";
    private static final ByteArrayOutputStream requestLines = new ByteArrayOutputStream();
    static HelpDeskServer server;

    /** Through the server itself as the proxy when proxy is true. */
    static void start(String handler, boolean proxy) throws IOException {
        // Port 0 lets the system pick a free port, and getPort then reports the port actually
        // bound, which the conf below records.
        server = new HelpDeskServer(0, KEY, true);
        Properties conf = new Properties();
        conf.setProperty("HANDLER", handler);
        conf.setProperty("PROTOCOL", "http");
        conf.setProperty("HOST_NAME", "localhost");
        conf.setProperty("PORT_NO", String.valueOf(server.getPort()));
        conf.setProperty("TECHNICIAN_KEY", KEY);
        conf.setProperty("FORMAT", "json");
        conf.setProperty("PROXY_REQUIRED", String.valueOf(proxy));
        conf.setProperty("PROXY_HOST", "localhost");
        conf.setProperty("PROXY_PORT", String.valueOf(server.getPort()));
        conf.setProperty("isSdpIntegVer147AndAbove", "true");
        File file = File.createTempFile("helpdesk", ".properties");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        conf.store(out, null);
        out.close();
        System.setProperty("helpdesk.conf", file.getPath());
        // Auto-flush makes each printed line land in the buffer at once. From here on, anything
        // printed in this JVM goes into the buffer, and the earlier stream is not restored.
        System.setOut(new PrintStream(requestLines, true));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void helpDeskUp() throws Exception {
        CMDBActivityManager.stopJob("SDPMSPMonitorTask");
        CMDBActivityManager.stopJob("SDPV3MonitorTask");
        factory().getRequestHandler().setHDRunning(true);
        // The returned text is discarded; the call only clears the buffer so the next test's log
        // starts empty.
        requestLog();
    }

    static void restart(boolean v3) throws IOException {
        int port = server.getPort();
        // The old server is stopped first so that the new one can bind the same port, which keeps
        // the written conf valid; with v3 false the new server answers 404 to every /api/v3/ path.
        server.stop();
        server = new HelpDeskServer(port, KEY, v3);
    }

    /** The request lines printed since the last call, trimmed. */
    static String requestLog() {
        String lines = requestLines.toString().trim();
        requestLines.reset();
        return lines;
    }

    static HelpDeskFactory factory() throws HelpDeskException {
        return HelpDeskConfParser.getHelpDesk().getHelpDeskFactory();
    }

    static HelpDeskResponse sendPriorities() throws HelpDeskException {
        return factory().getRequestHandler().sendRequest(factory().getReqObjGenerator().getHDRequest(
                new AdminOperationObject(HelpDeskConstants.AdminOperation.priorities)));
    }

    static HelpDeskResponse send(String key, String path, HelpDeskConstants.Method method, String format, String inputData,
            HelpDeskConstants.Modules module, Enum<?> operation) throws HelpDeskException {
        return factory().getRequestHandler().sendRequest(new HelpDeskRequest(path, key, method, format, inputData, module, operation.toString()));
    }
}
