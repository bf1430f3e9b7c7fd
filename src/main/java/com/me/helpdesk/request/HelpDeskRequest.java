package com.me.helpdesk.request;

import com.me.helpdesk.constants.HelpDeskConstants.Method;
import com.me.helpdesk.constants.HelpDeskConstants.Modules;

/**
 * One request to the help desk: where it goes, how, with which key and data, and for which operation.
 */
public class HelpDeskRequest {

    private String urlPath;
    private String technKey;
    private Method method;
    private String format;
    private String inputData;
    private Modules module;
    private String operation;

    public HelpDeskRequest(String urlPath, String technKey, Method method, String format, String inputData, Modules module, String operation) {
        this.urlPath = urlPath;
        this.technKey = technKey;
        this.method = method;
        this.format = format;
        this.inputData = inputData;
        this.module = module;
        this.operation = operation;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public String getTechnKey() {
        return technKey;
    }

    public Method getMethod() {
        return method;
    }

    /** "json" or "xml" */
    public String getFormat() {
        return format;
    }

    public String getInputData() {
        return inputData;
    }

    public Modules getModule() {
        return module;
    }

    public String getOperation() {
        return operation;
    }

    /** Leaves the technician key out, so that the request can be logged. */
    @Override
    public String toString() {
        return "HelpDeskRequest[" + method + " " + urlPath + ", format=" + format + ", module=" + module + ", operation=" + operation + ", inputData=" + inputData + "]";
    }
}
