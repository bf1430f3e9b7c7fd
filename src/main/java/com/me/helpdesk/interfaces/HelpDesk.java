/*
 * Entry point the conf parser returns; it exposes the factory.
 */
package com.me.helpdesk.interfaces;

import com.me.helpdesk.factory.interfaces.HelpDeskFactory;

public interface HelpDesk {

    HelpDeskFactory getHelpDeskFactory();
}
