package com.me.helpdesk.factory;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.object.AdminOperationObject;
import com.me.helpdesk.request.HelpDeskRequest;

/**
 * Makes the help desk requests for admin operations, in the configured format and with the
 * configured technician key.
 */
public class ReqObjGenerator {

    private String format;
    private String technKey;

    public ReqObjGenerator(String format, String technKey) {
        this.format = format;
        this.technKey = technKey;
    }

    public HelpDeskRequest getHDRequest(AdminOperationObject adminOperationObject) {
        String operation = adminOperationObject.getAdminOperation().name();
        return new HelpDeskRequest("/sdpapi/admin/" + operation, technKey, HelpDeskConstants.Method.GET, format, null,
                HelpDeskConstants.Modules.ADMIN_OPERATION, operation);
    }
}
