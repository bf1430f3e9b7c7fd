/*
 * Names shared across the connector: HTTP methods, request modules, and each module's operations.
 */
package com.me.helpdesk.constants;

public interface HelpDeskConstants {

    enum Method { GET, POST, PUT, DELETE }

    enum Modules { ADMIN_OPERATION, TICKET_OPERATION, TICKET_NOTES_OPERATION }

    enum AdminOperation { priorities, logged_in_tech }

    enum TicketOperation { ADD_REQUEST, EDIT_REQUEST, GET_REQUEST, CLOSE_REQUEST }

    enum TicketNotesOperation { ADD_NOTE }
}
