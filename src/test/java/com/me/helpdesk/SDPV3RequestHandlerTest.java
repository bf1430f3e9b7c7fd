/*
 * Runs SDPV3RequestHandler against a local test help desk started with the flag false. It covers
 * JSON ticket requests, the metainfo path retry, XML admin requests, and refusing requests while
 * down. It also runs SDPV3MonitorTask directly on the test thread to check the facts it records in
 * the mediator's additional map and its fall-back to the v1 check. The request log and the
 * scheduled job show the effects.
 */
package com.me.helpdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.helpdesk.constants.HelpDeskConstants.AdminOperation;
import com.me.helpdesk.constants.HelpDeskConstants.Method;
import com.me.helpdesk.constants.HelpDeskConstants.Modules;
import com.me.helpdesk.constants.HelpDeskConstants.TicketOperation;
import com.me.helpdesk.response.HDNotConnectedAdapter;
import com.me.helpdesk.response.HelpDeskResponse;
import com.me.helpdesk.response.XmlDocumentAdapter;
import com.me.helpdesk.scheduler.CMDBActivityManager;
import com.me.helpdesk.scheduler.SDPV3MonitorTask;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class SDPV3RequestHandlerTest extends TestHelpDesk {

    private static final String MONITOR = "SDPV3MonitorTask";

    @BeforeClass
    public static void startHelpDesk() throws Exception {
        start("com.me.helpdesk.factory.handler.sdpv3.SDPV3RequestHandler", false);
    }

    /**
     * An unknown path answers 404 with a body, so the handler schedules its monitor and goes down.
     */
    private static void goDown() throws Exception {
        send(KEY, "/api/v3/nothing", Method.GET, "json", null, Modules.TICKET_OPERATION, TicketOperation.GET_REQUEST);
        assertTrue(CMDBActivityManager.isJobScheduled(MONITOR));
    }

    @Test
    public void sendsJsonRequests() throws Exception {
        HelpDeskResponse ticket = send(KEY, "/api/v3/requests", Method.POST, "json", "{\"request\":{\"subject\":\"VPN fails\"}}",
                Modules.TICKET_OPERATION, TicketOperation.ADD_REQUEST);
        assertTrue(ticket instanceof XmlDocumentAdapter && ticket.toString().contains("\"subject\":\"VPN fails\",\"id\":\"1\""));
        // JSON ticket requests carry apiclient and no format query.
        assertEquals("POST /api/v3/requests apiclient: me_apm", requestLog());
    }

    @Test
    public void retriesTheOldMetainfoPathOnceThenSendsTheNewOne() throws Exception {
        String metainfo = "/api/v3/requests/_metainfo";
        assertTrue(send(KEY, metainfo, Method.GET, "json", null, Modules.TICKET_OPERATION, TicketOperation.GET_REQUEST) instanceof XmlDocumentAdapter);
        // The first call to _metainfo is retried once at metainfo, and both requests are logged.
        assertEquals("GET /api/v3/requests/_metainfo apiclient: me_apm\nGET /api/v3/requests/metainfo apiclient: me_apm", requestLog());
        send(KEY, metainfo, Method.GET, "json", null, Modules.TICKET_OPERATION, TicketOperation.GET_REQUEST);
        // The handler remembers the retry, so a second call goes straight to the new path.
        assertEquals("GET /api/v3/requests/metainfo apiclient: me_apm", requestLog());
    }

    @Test
    public void sendsXmlRequestsThroughTheDefaultHandler() throws Exception {
        HelpDeskResponse priorities = send(KEY, "/sdpapi/admin/priorities", Method.GET, "xml", null, Modules.ADMIN_OPERATION, AdminOperation.priorities);
        assertTrue(priorities instanceof XmlDocumentAdapter && priorities.toString().contains("<name>Urgent</name>"));
        // XML requests take the default handler's path: the format goes in the query and no
        // apiclient header is sent.
        assertEquals("GET /sdpapi/admin/priorities?format=xml", requestLog());
    }

    @Test
    public void refusesRequestsWhileDown() throws Exception {
        goDown();
        requestLog();
        assertTrue(sendPriorities() instanceof HDNotConnectedAdapter);
        // While down, the request is answered locally and the log stays empty.
        assertEquals("", requestLog());
    }

    @Test
    public void staysDownAfterARefusedConnection() throws Exception {
        // Both formats are tried, because JSON and XML requests go out by different paths and each
        // must go down on a refused connection.
        for (String format : new String[] {"json", "xml"}) {
            server.stop();
            try {
                send(KEY, "/sdpapi/admin/priorities", Method.GET, format, null, Modules.ADMIN_OPERATION, AdminOperation.priorities);
                assertTrue(CMDBActivityManager.isJobScheduled(MONITOR));
            } finally {
                restart(true);
            }
            // A restarted server alone does not bring the handler back; the next line brings it up
            // before the next format.
            assertTrue(sendPriorities() instanceof HDNotConnectedAdapter);
            helpDeskUp();
        }
    }

    @Test
    public void monitorRecordsTheV3ApiAndBringsItBack() throws Exception {
        goDown();
        // Called directly, so no timer wait is needed.
        new SDPV3MonitorTask(MONITOR).run();
        Map<String, String> additionalMap = factory().getMediator().getAdditionalMap();
        // The recorded build number comes from the test server's answer.
        assertEquals("v3", additionalMap.get("apiVersion"));
        assertEquals("1001", additionalMap.get("buildNumber"));
        assertEquals(MONITOR, additionalMap.get("taskName"));
        // A successful run removes its own job.
        assertFalse(CMDBActivityManager.isJobScheduled(MONITOR));
        assertTrue(sendPriorities() instanceof XmlDocumentAdapter);
    }

    @Test
    public void monitorFallsBackToTheV1Check() throws Exception {
        SDPV3MonitorTask task = new SDPV3MonitorTask(MONITOR);
        // A first run while the desk is still up.
        task.run();
        // From here the server runs with the flag false, so the monitor has to use the v1 check.
        restart(false);
        try {
            Map<String, String> additionalMap = factory().getMediator().getAdditionalMap();
            goDown();
            task.run();
            assertEquals("v1", additionalMap.get("apiVersion"));
            assertFalse(CMDBActivityManager.isJobScheduled(MONITOR));
            // A second fall to down, monitored by the same task, also ends in v1 and stops the
            // job.
            goDown();
            task.run();
            assertEquals("v1", additionalMap.get("apiVersion"));
            assertFalse(CMDBActivityManager.isJobScheduled(MONITOR));
        } finally {
            // Restores the server mode the other tests use.
            restart(true);
        }
    }
}
