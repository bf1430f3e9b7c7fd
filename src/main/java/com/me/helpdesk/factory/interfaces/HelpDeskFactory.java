/*
 * Hands out the per-help-desk objects: the mediator with its settings, the request generator, and
 * the handler that sends requests.
 */
package com.me.helpdesk.factory.interfaces;

import com.me.helpdesk.factory.HelpDeskMediator;
import com.me.helpdesk.factory.ReqObjGenerator;
import com.me.helpdesk.factory.handler.interfaces.RequestHandler;

public interface HelpDeskFactory {

    HelpDeskMediator getMediator();

    ReqObjGenerator getReqObjGenerator();

    RequestHandler getRequestHandler();
}
