/*
 * What callers use: send one request, or set whether the help desk is running.
 */
package com.me.helpdesk.factory.handler.interfaces;

import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.response.HelpDeskResponse;

public interface RequestHandler {

    HelpDeskResponse sendRequest(HelpDeskRequest request);

    void setHDRunning(boolean isHDRunning);
}
