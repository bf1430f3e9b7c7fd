/*
 * Runs MspDeskRequestHandler against a local test help desk started with the flag true. It checks
 * what the handler sends and how the shared up/down state moves. Requests are compared through the
 * server's request log, and whether the monitor job is in CMDBActivityManager is how each test
 * sees the down state.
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

import org.junit.BeforeClass;
import org.junit.Test;

public class MspDeskRequestHandlerTest extends TestHelpDesk {

    /**
     * The job name the monitor runs under in these tests.
     */
    private static final String MONITOR = "SDPMSPMonitorTask";

    @BeforeClass
    public static void startHelpDesk() throws Exception {
        start("com.me.helpdesk.factory.handler.defaults.MspDeskRequestHandler", true);
    }

    @Test
    public void sendsAdminAndTicketRequestsThroughTheProxy() throws Exception {
        String desk = "http://localhost:" + server.getPort();
        HelpDeskResponse priorities = sendPriorities();
        assertTrue(priorities instanceof XmlDocumentAdapter && priorities.toString().contains("Urgent"));
        // Admin requests carry the format as a query parameter and no apiclient header.
        assertEquals("GET " + desk + "/sdpapi/admin/priorities?format=json", requestLog());

        HelpDeskResponse ticket = send(KEY, "/api/v3/requests", Method.POST, "json", "{\"request\":{\"subject\":\"Disk full\"}}",
                Modules.TICKET_OPERATION, TicketOperation.ADD_REQUEST);
        assertTrue(ticket.toString().contains("\"subject\":\"Disk full\",\"id\":\"1\""));
        // Ticket requests carry the apiclient header and no format query.
        assertEquals("POST " + desk + "/api/v3/requests apiclient: me_apm", requestLog());

        HelpDeskResponse badInput = send(KEY, "/api/v3/requests", Method.POST, "json", "not json", Modules.TICKET_OPERATION, TicketOperation.ADD_REQUEST);
        // A body the desk rejects still comes back as an XmlDocumentAdapter holding the desk's
        // error text.
        assertTrue(badInput instanceof XmlDocumentAdapter && badInput.toString().contains("Invalid input_data"));
    }

    @Test
    public void goesDownOnAnUnexpected404ButNotForAMissingTicket() throws Exception {
        send(KEY, "/api/v3/requests/99", Method.GET, "json", null, Modules.TICKET_OPERATION, TicketOperation.GET_REQUEST);
        // A 404 for a missing ticket does not mark the desk down.
        assertFalse(CMDBActivityManager.isJobScheduled(MONITOR));
        assertTrue(sendPriorities() instanceof XmlDocumentAdapter);

        send(KEY, "/api/v3/nothing", Method.GET, "json", null, Modules.TICKET_OPERATION, TicketOperation.GET_REQUEST);
        // A 404 for an unknown path does schedule the monitor.
        assertTrue(CMDBActivityManager.isJobScheduled(MONITOR));
        // The log is read once first, so only requests made after going down are compared.
        requestLog();
        assertTrue(sendPriorities() instanceof HDNotConnectedAdapter);
        // While down, nothing reaches the server.
        assertEquals("", requestLog());
    }

    @Test
    public void goesDownOn403() throws Exception {
        // A wrong key is answered with 403, which marks the desk down.
        send("wrong-key", "/sdpapi/admin/priorities", Method.GET, "json", null, Modules.ADMIN_OPERATION, AdminOperation.priorities);
        assertTrue(CMDBActivityManager.isJobScheduled(MONITOR));
        assertTrue(sendPriorities() instanceof HDNotConnectedAdapter);
    }

    @Test
    public void refusedConnectionGivesConnectExceptionAndGoesDown() throws Exception {
        server.stop();
        try {
            assertTrue(sendPriorities().toString().contains("reason: ConnectException"));
            assertTrue(CMDBActivityManager.isJobScheduled(MONITOR));
        } finally {
            // Restarting the server does not restore the state; the next assertion shows it stays
            // down until the monitor runs.
            restart(true);
        }
        assertTrue(sendPriorities() instanceof HDNotConnectedAdapter);
    }

    @Test
    public void scheduledMonitorBringsItBack() throws Exception {
        send("wrong-key", "/sdpapi/admin/priorities", Method.GET, "json", null, Modules.ADMIN_OPERATION, AdminOperation.priorities);
        // Waits up to 100 × 100 ms, 10 seconds, for the scheduled monitor to succeed and remove
        // its job.
        for (int i = 0; i < 100 && CMDBActivityManager.isJobScheduled(MONITOR); i++) {
            Thread.sleep(100);
        }
        assertFalse(CMDBActivityManager.isJobScheduled(MONITOR));
        // Once the job is gone, requests reach the desk again.
        assertTrue(sendPriorities() instanceof XmlDocumentAdapter);
    }
}
