/*
 * Runs the connector once from end to end. It gets the cached help desk, or builds it from the
 * conf file. It then sends an admin priorities request made by the factory's generator, builds a
 * ticket request by hand, sends that through the same handler, and prints each response's
 * toString.
 */
package com.me.helpdesk.example;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.factory.handler.interfaces.RequestHandler;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.object.AdminOperationObject;
import com.me.helpdesk.parser.HelpDeskConfParser;
import com.me.helpdesk.request.HelpDeskRequest;

import org.json.JSONObject;

/**
 * Loads the configured help desk, asks it for its priorities and opens a ticket whose subject is
 * the first argument, and prints both answers.
 */
public class HelpDeskExample {

    public static void main(String[] args) throws Exception {
        HelpDeskFactory hdFactory = HelpDeskConfParser.getHelpDesk().getHelpDeskFactory();
        RequestHandler handler = hdFactory.getRequestHandler();
        HelpDeskRequest priorities = hdFactory.getReqObjGenerator().getHDRequest(
                new AdminOperationObject(HelpDeskConstants.AdminOperation.priorities));
        System.out.println("Priorities: " + handler.sendRequest(priorities));

        String subject = args.length > 0 ? args[0] : "Help desk connector example";
        // Builds {"request":{"subject":...}}, which is never blank, so the handler URL-encodes it
        // into the data parameter.
        String inputData = new JSONObject().put("request", new JSONObject().put("subject", subject)).toString();
        // Takes the key and format from the priorities request, so the ticket carries the conf's
        // TECHNICIAN_KEY and FORMAT.
        HelpDeskRequest newTicket = new HelpDeskRequest("/api/v3/requests", priorities.getTechnKey(), HelpDeskConstants.Method.POST,
                priorities.getFormat(), inputData, HelpDeskConstants.Modules.TICKET_OPERATION,
                HelpDeskConstants.TicketOperation.ADD_REQUEST.toString());
        System.out.println("New ticket: " + handler.sendRequest(newTicket));
    }
}
