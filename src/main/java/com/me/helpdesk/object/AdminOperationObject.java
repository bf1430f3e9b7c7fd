/*
 * Carries one admin operation to ReqObjGenerator, which uses the enum name as the last path
 * segment, e.g. /sdpapi/admin/priorities.
 */
package com.me.helpdesk.object;

import com.me.helpdesk.constants.HelpDeskConstants.AdminOperation;

public class AdminOperationObject {

    private AdminOperation adminOperation;

    public AdminOperationObject(AdminOperation adminOperation) {
        this.adminOperation = adminOperation;
    }

    public AdminOperation getAdminOperation() {
        return adminOperation;
    }
}
