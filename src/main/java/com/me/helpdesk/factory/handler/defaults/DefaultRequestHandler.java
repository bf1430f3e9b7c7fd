/*
 * Sends one request per call to the help desk over HTTP, turns a 200 or 201 answer into a response
 * object, and updates an up/down state from the status code. The state flags are static, so every
 * handler instance in the process shares them. Once firstTime is false, a false hDRunning makes
 * calls return at once, with no network traffic. A 403, a 404 with a body, or a 0 code with error
 * code "5301" hands off to the subclass's initiateHDMonitorTask.
 */
package com.me.helpdesk.factory.handler.defaults;

import com.manageengine.eum.util.URLDatacollectorUtil;
import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.conf.HttpHelpDeskConnectionSettings;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskHandlerException;
import com.me.helpdesk.factory.handler.interfaces.RequestHandler;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.response.HDNotConnectedAdapter;
import com.me.helpdesk.response.HelpDeskResponse;
import com.me.helpdesk.util.HelpDeskUtil;

import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends XML requests the way the admin API takes them, and keeps the running state that its
 * subclasses share. Subclasses say how a down help desk is monitored.
 */
public abstract class DefaultRequestHandler extends AbstractHelpDeskHandler implements RequestHandler {

    /**
     * Same logger name as the mediator and monitor task, so their messages land together.
     */
    protected static Logger logger = Logger.getLogger("CMDB");
    /**
     * Static, so one value covers all handlers; set true by a later success here or through
     * setHDRunning, which the monitor task calls.
     */
    protected static boolean hDRunning = false;
    /** Until a failure clears it, requests pass even though hDRunning is false. */
    protected static boolean firstTime = true;
    /**
     * Stays null when the named class cannot be loaded or lacks a (HelpDeskRequest, String,
     * Modules, String) constructor; the failure is only logged.
     */
    protected Constructor<?> responseAdapterConstructor = null;

    public DefaultRequestHandler(HandlerConf conf, HelpDeskFactory hdFactory) throws HelpDeskHandlerException {
        super(conf, hdFactory);
        String responseAdapter = conf.getPreferenceValue("RESPONSEADAPTER");
        // Only null or "" fall back to the default adapter; a value of spaces is looked up as a
        // class name.
        if (responseAdapter == null || responseAdapter.equalsIgnoreCase("")) {
            responseAdapter = "com.me.helpdesk.response.XmlDocumentAdapter";
        }
        try {
            responseAdapterConstructor = Class.forName(responseAdapter).getConstructor(HelpDeskRequest.class, String.class, HelpDeskConstants.Modules.class, String.class);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occured {0}", e);
        }
    }

    @Override
    public HelpDeskResponse sendRequest(HelpDeskRequest request) {
        // The default answer (code 0, no reason) for every path that does not replace it: the
        // early return, status codes other than 200, 201 or the refused pair, and exceptions.
        HelpDeskResponse resp = new HDNotConnectedAdapter(request.getModule(), request.getOperation());
        if (!hDRunning && !firstTime) {
            logger.log(Level.WARNING, "HD IS NOT RUNNING ,failed request Object {0}", request);
            return resp;
        }
        String responseString = null;
        // Starts at 404 so that a call that never parses a status ends with 404 and a null body,
        // which the checks below treat as no answer.
        int respCode = 404;
        try {
            // One letter per method: PUT is U, GET is G, DELETE is D, and POST or any other method
            // is P.
            String method = request.getMethod() == HelpDeskConstants.Method.PUT ? "U"
                    : request.getMethod() == HelpDeskConstants.Method.GET ? "G"
                    : request.getMethod() == HelpDeskConstants.Method.DELETE ? "D" : "P";
            HttpHelpDeskConnectionSettings hdConnectionSettings = (HttpHelpDeskConnectionSettings) hdFactory.getMediator().getHelpDeskConnectionSettings();
            Map<String, String> hdconnectionProps = hdConnectionSettings.getConnectionProps();
            String protocol = hdconnectionProps.get("PROTOCOL");
            URLDatacollectorUtil urlUtil = new URLDatacollectorUtil(false);
            HashMap<String, String> headers = new HashMap<String, String>();
            // The key comes from the request, not the conf.
            headers.put("TECHNICIAN_KEY", request.getTechnKey());
            urlUtil.setHeaders(headers);
            Map<String, String> queryParams = new HashMap<String, String>();
            queryParams.put("format", request.getFormat());
            // Blank or null input sends no data parameter; otherwise it is URL-encoded, so {"a":1}
            // travels as %7B%22a%22%3A1%7D.
            if (HelpDeskUtil.stringValidate(request.getInputData())) {
                urlUtil.encodedPostPayload(true);
                queryParams.put("data", URLEncoder.encode(request.getInputData(), "UTF-8"));
            }
            urlUtil.setFormSubmissionData(method, queryParams);
            // HTTPS is used when PROTOCOL contains "https" anywhere; a null PROTOCOL means plain
            // HTTP. A missing PORT_NO fails parseInt and is caught below.
            HashMap<String, Object> responseMap = urlUtil.getData(hdconnectionProps.get("HOST_NAME"), Integer.parseInt(hdconnectionProps.get("PORT_NO")),
                    protocol != null && protocol.indexOf("https") != -1, "", "", request.getUrlPath(),
                    hdConnectionSettings.isProxyRequired(), hdConnectionSettings.getProxyProperties());
            // A missing "responsecode" makes parseInt throw, and the catch leaves respCode at 404
            // with a null body.
            respCode = Integer.parseInt((String) responseMap.get("responsecode"));
            responseString = (String) responseMap.get("htmlresponse");
            logger.log(Level.INFO, "request url: {0} - respCode: {1}, Status text:{2}", new Object[]{request.getUrlPath(), respCode + "", responseString});
            if (respCode == 200 || respCode == 201) {
                resp = (HelpDeskResponse) responseAdapterConstructor.newInstance(request, responseString, request.getModule(), request.getOperation());
            } else if (respCode == 0 && "5301".equals(responseMap.get("errorCode"))) {
                resp = new HDNotConnectedAdapter(request.getModule(), request.getOperation(), respCode, "ConnectException");
                initiateHDMonitorTask();
            }
        } catch (Exception e) {
            // The error is logged and swallowed; the caller still gets resp.
            logger.log(Level.WARNING, "Exception during the API execution " + getHelpDeskUrl() + request.getUrlPath() + ", Response : " + responseString + ". Exception: " + e.getMessage());
        }
        // For example, 403 or a 404 with a body starts monitoring, while the 404 start value with
        // a null body does not.
        if ((respCode == 404 && responseString != null) || respCode == 403) {
            logger.log(Level.WARNING, "Response code {0} while connecting to HD: request url: {1}", new Object[]{respCode + "", getHelpDeskUrl() + request.getUrlPath()});
            initiateHDMonitorTask();
        } else if (respCode == 0 || respCode >= 500 || responseString == null) {
            // No answer: the running state stays as it is.
        } else if (firstTime) {
            // The first success goes through setHDRunning, so the mediator is told hdUp.
            firstTime = false;
            setHDRunning(true);
        } else {
            // Later successes, and any code below 500 with a body such as 400, set the flag
            // without telling the mediator; a 400 still returns the not-connected answer.
            hDRunning = true;
        }
        return resp;
    }

    protected String getHelpDeskUrl() {
        Map<String, String> hdconnectionProps = hdFactory.getMediator().getHelpDeskConnectionSettings().getConnectionProps();
        return hdconnectionProps.get("PROTOCOL") + "://" + hdconnectionProps.get("HOST_NAME") + ":" + hdconnectionProps.get("PORT_NO");
    }

    /** The flag is set before the mediator is told. */
    @Override
    public void setHDRunning(boolean isHDRunning) {
        hDRunning = isHDRunning;
        if (isHDRunning) {
            hdFactory.getMediator().hdUp();
        } else {
            hdFactory.getMediator().hdDown();
        }
    }

    /** Marks the help desk down and schedules the task that polls it until it is back. */
    protected abstract void initiateHDMonitorTask();
}
