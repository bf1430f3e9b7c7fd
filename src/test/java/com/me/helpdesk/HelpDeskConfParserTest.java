/*
 * Checks that a missing conf file throws HelpDeskException and is not cached, so the next
 * default-path call builds the handler the shipped conf names.
 */
package com.me.helpdesk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.me.helpdesk.exception.HelpDeskException;
import com.me.helpdesk.factory.handler.sdpv3.SDPV3RequestHandler;
import com.me.helpdesk.parser.HelpDeskConfParser;

import org.junit.Test;

public class HelpDeskConfParserTest {

    @Test
    public void loadsTheHandlerTheShippedConfNames() throws Exception {
        System.setProperty("helpdesk.conf", "conf/no-such.properties");
        try {
            HelpDeskConfParser.getHelpDesk();
            fail("a missing conf loaded");
        } catch (HelpDeskException expected) {
        }
        // Clearing the property sends the next uncached call to conf/helpdesk.properties.
        System.clearProperty("helpdesk.conf");
        assertTrue(HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getRequestHandler() instanceof SDPV3RequestHandler);
    }
}
