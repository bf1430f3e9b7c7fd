/*
 * Sends help desk API calls over HTTP, turns the replies into HelpDeskResponse objects through a
 * response adapter class loaded by reflection, and tracks whether the help desk can be reached.
 * sendRequest maps the request to a method letter, headers and form fields, then calls
 * URLDatacollectorUtil.getData and chooses a response by status code. Its finally block then
 * updates two static flags that every instance shares. While firstTime is false and hDRunning is
 * false, sendRequest returns a not-connected response without contacting the server. Failures that
 * mark the help desk down go through initiateHDMonitorTask, which notifies the mediator and
 * schedules the monitor job only if it is not already scheduled.
 */
package com.me.helpdesk.factory.handler.defaults;

import com.manageengine.eum.util.URLDatacollectorUtil;
import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.conf.HelpDeskConnectionSettings;
import com.me.helpdesk.conf.HttpHelpDeskConnectionSettings;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskHandlerException;
import com.me.helpdesk.factory.handler.interfaces.HelpDeskHandler;
import com.me.helpdesk.factory.handler.interfaces.RequestHandler;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.parser.HelpDeskConfParser;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.response.HDNotConnectedAdapter;
import com.me.helpdesk.response.HelpDeskResponse;
import com.me.helpdesk.scheduler.CMDBActivityManager;
import com.me.helpdesk.util.HelpDeskUtil;

import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MspDeskRequestHandler extends AbstractHelpDeskHandler implements HelpDeskConstants,HelpDeskHandler, RequestHandler {

    private static Logger logger = Logger.getLogger("CMDB");
    /**
     * Static, so every instance shares it. It is true until either the first answered request or
     * the first call to initiateHDMonitorTask. While true, requests are sent even though hDRunning
     * is still false.
     */
    private static boolean firstTime=true;
    /**
     * Static running state, read by the short-circuit at the top of sendRequest. It is written by
     * setHDRunning and directly by the finally block of sendRequest.
     */
    private static boolean hDRunning=false;
        HelpDeskConnectionSettings hdConnectionSettings ;
    /**
     * Default adapter class name. A non-empty RESPONSEADAPTER preference replaces it in the
     * constructor.
     */
    private String responseAdapter = "com.me.helpdesk.response.XmlDocumentAdapter";
    /**
     * Set once in the constructor. If the class or its constructor cannot be found, the warning
     * below is logged and this field stays null.
     */
    private Constructor<?> responseAdapterConstructor = null;

    public MspDeskRequestHandler(HandlerConf conf,HelpDeskFactory hdFactory) throws HelpDeskHandlerException {
        super(conf, hdFactory);
        hdConnectionSettings=(HelpDeskConnectionSettings) this.conf.getAttribute("HD_CONNECTION_SETTINGS");

        if((conf.getPreferenceValue("RESPONSEADAPTER")!= null) && !conf.getPreferenceValue("RESPONSEADAPTER").equalsIgnoreCase("")){
            responseAdapter = conf.getPreferenceValue("RESPONSEADAPTER");
        }
        try{
            Class c = Class.forName(this.responseAdapter);
            this.responseAdapterConstructor = c.getConstructor(new Class[]{HelpDeskRequest.class,String.class,Modules.class,String.class});
        }
        catch(Exception e){
            logger.log(Level.WARNING,"Exception occured {0}",e);
        }
    }

    /**
     * Always returns a response object. It starts as an HDNotConnectedAdapter and is replaced only
     * on the branches below, so unhandled codes and exceptions return the not-connected response.
     */
    @Override
    public HelpDeskResponse sendRequest(HelpDeskRequest request){

        HelpDeskResponse resp = new HDNotConnectedAdapter(request.getModule(),request.getOperation());
        // Once the help desk has been marked down after the first call, requests are not sent at
        // all. This early return sits before the try, so the finally block's state updates do not
        // run.
        if(!MspDeskRequestHandler.hDRunning && !MspDeskRequestHandler.firstTime){
            logger.log(Level.WARNING,"HD IS NOT RUNNING ,failed request Object {0}",request);
            return resp;
        }
        else{
            logger.log(Level.FINE,"request Object {0}",request);
        }

        String responseString=null;
        int respCode=404;

        try{
            URLDatacollectorUtil urlUtil = new URLDatacollectorUtil(false);

            // The utility takes a one-letter method code: PUT gives U, GET gives G, DELETE gives
            // D, and every other method, including POST, falls through to P.
            String method = "";
            if (request.getMethod() == HelpDeskConstants.Method.PUT) {
                method = "U";
            } else if (request.getMethod() == HelpDeskConstants.Method.GET) {
                method = "G";
            } else if (request.getMethod() == HelpDeskConstants.Method.DELETE) {
                method = "D";
            } else {
                method = "P";
            }
            // This local shadows the field of the same name. Connection properties are read fresh
            // from the global mediator on each call, so a settings change takes effect on the next
            // request.
            HttpHelpDeskConnectionSettings hdConnectionSettings = (HttpHelpDeskConnectionSettings)(HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getMediator().getHelpDeskConnectionSettings());
            Map<String, String> hdconnectionProps = hdConnectionSettings.getConnectionProps();
            String protocol = hdconnectionProps.get("PROTOCOL");
            String hostName =  hdconnectionProps.get("HOST_NAME");
            String portNo =  hdconnectionProps.get("PORT_NO");
            String urlStr =  protocol + "://" + hostName + ":" + portNo ;
            String urlPath = request.getUrlPath();
            logger.log(Level.FINE,"request url  {0}",urlStr+urlPath);
            Properties proxyprop = hdConnectionSettings.getProxyProperties();
            boolean isProxyReqd = hdConnectionSettings.isProxyRequired();
            String proxyDebug=null;
            // Builds a log-only description of the proxy from a clone, so removing the password
            // does not change the properties passed to getData.
            if(isProxyReqd){
                Properties proxyPropClone = (Properties) proxyprop.clone();
                    proxyPropClone.remove("password");
                    proxyDebug= "isProxyRequired : "+isProxyReqd+"proxyProp: "+ proxyPropClone;
            }
            Map<String, String> queryParams = new HashMap();
            String inputData=request.getInputData();
            // A substring test, so a protocol such as "https" enables SSL and "http" does not; a
            // null protocol also disables it.
            boolean isSslEnabled=protocol!=null&&protocol.indexOf("https")!=-1;

            HashMap<String, String> headers = new HashMap<String, String>();
            // Admin API paths authenticate with a TECHNICIAN_KEY header and send the body as a
            // "data" field. All other paths use an authtoken header and an "input_data" field.
            if(request.getUrlPath().contains("/sdpapi/admin/"))
            {
                headers.put("TECHNICIAN_KEY",request.getTechnKey());
                queryParams.put("format", request.getFormat());
                if(HelpDeskUtil.stringValidate(inputData))
                {
                    urlUtil.encodedPostPayload(true);
                    queryParams.put("data",URLEncoder.encode(inputData, "UTF-8"));
                }
            }
            else
            {
                headers.put("authtoken", request.getTechnKey());
                // The extra apiclient header is added only when the mediator's additional map
                // holds "true" for this key, compared case-insensitively.
                if("true".equalsIgnoreCase(HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getMediator().getAdditionalMap().get("isSdpIntegVer147AndAbove"))) {
                    headers.put("apiclient", "me_apm");
                }
                // Unlike the admin branch, an empty non-null string is still sent here as
                // input_data.
                if(inputData != null)
                {
                    urlUtil.encodedPostPayload(true);
                    queryParams.put("input_data",URLEncoder.encode(inputData, "UTF-8"));
                }
            }
            urlUtil.setHeaders(headers);
            urlUtil.setFormSubmissionData(method, queryParams);

            // The empty strings fill the utility's two arguments after the SSL flag. An unparsable
            // PORT_NO throws here and ends in the catch block with respCode still 404.
            HashMap<String, Object> responseMap = urlUtil.getData(hostName, Integer.parseInt(portNo), isSslEnabled, "", "", urlPath, isProxyReqd, proxyprop);
            respCode = Integer.parseInt((String)responseMap.get("responsecode"));
            responseString = (String) responseMap.get("htmlresponse");
           
            logger.log(Level.INFO,"request url: {0} - respCode: {1}, Status text:{2} , {3}", new String[]{urlPath, respCode+"", responseString, proxyDebug});
            
            // 200, 201 and client errors other than 404 carry a JSON body for the response adapter
            if ((respCode == 201) || (respCode == 200) || ( ( respCode>=400) && (respCode<=500) && (respCode!= 404) )) {
                // fails with an exception when the response is not valid JSON
                new JSONObject(responseString);
                // Example: a 200 reply whose body is not a JSON object throws at the parse above.
                // The catch then logs it, and the finally block still marks the help desk running,
                // because the code is 200 and a body exists.
                resp=(HelpDeskResponse) this.responseAdapterConstructor.newInstance(new Object[]{request,responseString,request.getModule(),request.getOperation()});
                logger.log(Level.FINE,"response Object {0} \nrequest url{1}",new Object[]{resp,urlStr+urlPath});
            } else if (respCode == 0) {
                // A code of 0 means no HTTP reply. Only error codes 5301 and 5110 replace the
                // default response, and only 5301 marks the help desk down.
                String errorCode = (String)responseMap.get("errorCode");
                if("5301".equals(errorCode)) {    //ConnectException
                    resp=new HDNotConnectedAdapter(request.getModule(),request.getOperation(), respCode, "ConnectException");
                    logger.log(Level.WARNING, "ConnectException while connecting to HD: request url: " + urlStr+ urlPath + "\nrequest Object:"+ request + " errorCode:" + errorCode + " " + proxyDebug);
                    initiateHDMonitorTask();
                } else if("5110".equals(errorCode)) {
                    resp=new HDNotConnectedAdapter(request.getModule(),request.getOperation(), respCode, "NoHttpResponseException");
                    logger.log(Level.WARNING, "NoHttpResponseException while connecting to HD: request url: " + urlStr+ urlPath + "\nrequest Object:"+ request + " errorCode:" + errorCode + " " + proxyDebug);
                }
            } else if(respCode == 613) {
                // 613 is a status the utility returns for a timeout. It gets its own not-connected
                // cause but does not start the monitor task.
                resp=new HDNotConnectedAdapter(request.getModule(),request.getOperation(), respCode, "SocketTimeoutException");
                logger.log(Level.WARNING,"SocketTimeoutException while connecting to HD: request url: {0} Failed to send request - respCode: {1}, Status text:{2} ,{3}", new String[]{urlStr + urlPath, respCode+"", (String) responseMap.get("htmlresponse"), proxyDebug});
            } else {
                logger.log(Level.WARNING,"request url: {0} Failed to send request - respCode: {1}, Status text:{2} ,{3}", new String[]{urlStr + urlPath, respCode+"", (String) responseMap.get("htmlresponse"), proxyDebug});
            }
            // The finally block runs before this value is returned. It can change the shared flags
            // but not which object is returned.
            return resp;
        }
        catch(Exception e){
             // Reached for parse, reflection or encoding failures. Execution falls through to the
             // finally block and then to the return after it.
             logger.log(Level.WARNING,"Exception during the API execution "+getHelpDeskUrl()+request.getUrlPath()+", Response : "+responseString+". Exception: "+e.getMessage());
             logger.log(Level.WARNING,"Detailed exception trace {0}",e);
             e.printStackTrace();
        }//errorHandling starts
        finally  {
        String uri = request.getUrlPath();
        // Takes the last path segment: "/requests/1234" gives "1234", which matches. A trailing
        // slash gives "", which fails, because \d+ needs at least one digit.
        String ticketId = uri.substring(uri.lastIndexOf("/")+1,uri.length());
        Pattern p = Pattern.compile("\\d+");
        Matcher m = p.matcher(ticketId);
        boolean isTicketId = m.matches();
        
        // A 404 with a body is the only case that looks at the operation. A 404 without a body
        // falls to the no-answer branch and leaves the state unchanged.
        if ( respCode == 404 && responseString != null) {
            // Resource does not exist in HD
            logger.log(Level.FINE, "message: {0}, request properties:{1} {2} ", new String[]{responseString, request.getModule().toString(), request.getOperation()});
            // Known 404 causes are logged and the help desk stays up. These are a note that could
            // not be added, a numeric ticket that was deleted or merged, and an admin GET without
            // an account name.
            if( HelpDeskConstants.TicketNotesOperation.ADD_NOTE.toString().equals(request.getOperation())) {
                logger.log(Level.WARNING, "SDP MSP - Unable to add note");
            }
            else if( (HelpDeskConstants.TicketOperation.EDIT_REQUEST.toString().equals(request.getOperation()) ||
                    HelpDeskConstants.TicketOperation.GET_REQUEST.toString().equals(request.getOperation()) ||
                    HelpDeskConstants.TicketOperation.CLOSE_REQUEST.toString().equals(request.getOperation()))
                    && (responseString != null && (responseString.indexOf("Invalid URL") != -1
                    || responseString.indexOf("has been Merged with Parent Request") != -1) )&& isTicketId) {
                logger.log(Level.INFO, "SDP MSP: response Object: {0} \nrequest url: {1}", new Object[]{resp,getHelpDeskUrl()+request.getUrlPath()});
                logger.log(Level.WARNING, "Operation - {0}, Invalid URL - ticket is deleted or does not exist ", new String[]{request.getOperation()});                
            }
            else if( request.getModule().toString().equals("ADMIN_OPERATION") && ("GET".equalsIgnoreCase(request.getMethod().toString())) &&
                    (responseString != null && responseString.indexOf("Mandatory element 'accountname' not found") != -1)) {
                logger.log(Level.INFO, "SDP MSP: operation: {0} \nrequest url: {1}", new String[]{request.getOperation(),getHelpDeskUrl()+request.getUrlPath()});
            }
            else {
                // Any other 404 is taken to mean the help desk endpoint itself is wrong or gone,
                // so it is marked down.
                logger.log(Level.INFO, "SDP MSP: Before Initiating the HDMonitorTask - response Object: {0} \nrequest url: {1}", new Object[]{resp,getHelpDeskUrl()+request.getUrlPath()});
                initiateHDMonitorTask();
            }
        }//errorHandling ends
        else if ( respCode == 403) {        
        // A 403 also marks the help desk down and starts monitoring, whatever the operation.
        logger.log(Level.WARNING, "Response code 403 while connecting to HD: request url: " + getHelpDeskUrl()+request.getUrlPath()+ "\nrequest Object:"+ request);
        initiateHDMonitorTask();
        }
        else if(respCode == 0 || respCode >= 500 || responseString == null){
            // No answer (no response, a timeout, a 5xx, or an exception before the body was read):
            // the running state stays as it is.
        }
        else if(MspDeskRequestHandler.firstTime){
            // The first answered request goes through setHDRunning, so the mediator is told the
            // help desk is up.
            MspDeskRequestHandler.firstTime=false;            
            setHDRunning(true);
        }
        else{
            // Later answered requests set the flag directly, without calling hdUp on the mediator.
            // This covers 2xx, 3xx and 4xx codes other than 403 and 404.
            MspDeskRequestHandler.hDRunning=true;
        }
      }
       // Reached only after the catch block. It returns whatever resp held when the exception was
       // thrown, usually the initial not-connected adapter.
       return resp;
        
        
    }
    private String getHelpDeskUrl() {
        Map<String, String> hdconnectionProps = hdFactory.getMediator().getHelpDeskConnectionSettings().getConnectionProps();
        return hdconnectionProps.get("PROTOCOL") + "://" + hdconnectionProps.get("HOST_NAME") + ":" + hdconnectionProps.get("PORT_NO") ;
    }
    /**
     * Sets the shared flag before notifying the mediator, so the flag changes even if hdUp or
     * hdDown throws. Such an exception is logged only at FINE.
     */
    @Override
    public void setHDRunning(boolean isHDRunning){
            try{
                MspDeskRequestHandler.hDRunning=isHDRunning;
                if(isHDRunning){
                    hdFactory.getMediator().hdUp();
                }
                else{
                    hdFactory.getMediator().hdDown();
                }
            }

            catch(Exception e){
                logger.log(Level.FINE,"Exception occured {0}",e);
            }
        }


    @Override
    public HelpDeskResponse sendMultiPartRequest(HelpDeskRequest request){
        return null;
    }
    
       /**
        * Clearing firstTime here lets the short-circuit in sendRequest take effect at once, even
        * if the help desk never answered. The isJobScheduled check keeps repeated failures from
        * starting a second monitor job.
        */
       private void initiateHDMonitorTask() {
     try {
      MspDeskRequestHandler.firstTime = false;

       setHDRunning(false);
        if(!CMDBActivityManager.isJobScheduled("SDPMSPMonitorTask"))
        {
        CMDBActivityManager.startJob("SDPMSPMonitorTask","com.me.helpdesk.scheduler.SDPMSPMonitorTask", 5*1000, 30*1000);
        }

     } catch (Exception e) {
      logger.log(Level.WARNING, "Exception occured {0}", e);
     }
    }
}
