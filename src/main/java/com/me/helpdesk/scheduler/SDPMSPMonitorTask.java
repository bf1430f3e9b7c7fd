/*
 * Polls the configured help desk with an admin priorities request and, only when it answers with
 * HTTP 200, sets the running flag on the factory's request handler and stops the SDPMSPMonitorTask
 * job. run gets the help desk from HelpDeskConfParser, builds the request through the factory's
 * request generator, and passes it to isHDRunning. isHDRunning reads host, port and protocol from
 * the mediator's connection settings and sends the call through URLDatacollectorUtil. Every
 * failure is logged, and the job is then left unstopped.
 */
package com.me.helpdesk.scheduler;

import com.manageengine.eum.util.URLDatacollectorUtil;
import com.me.helpdesk.conf.HttpHelpDeskConnectionSettings;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskException;
import com.me.helpdesk.interfaces.HelpDesk;
import com.me.helpdesk.object.AdminOperationObject;
import com.me.helpdesk.parser.HelpDeskConfParser;
import com.me.helpdesk.request.HelpDeskRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPMSPMonitorTask extends CMDBTimerTask implements HelpDeskConstants {
	
	private static Logger logger = Logger.getLogger("CMDB");
	
	public SDPMSPMonitorTask(String jobName) {
		super(jobName);
	}

	public void run() {
		HelpDesk hd = null;
		try {
			// A null help desk or a HelpDeskException here skips the whole check; the object only
			// gates the work, since later steps fetch the help desk again.
			hd = HelpDeskConfParser.getHelpDesk();
		} catch (HelpDeskException e1) {
			logger.log(Level.FINE, "Exception occured {0}", e1);		
		}
		if (hd != null) {
			AdminOperationObject adminOperationObject = new AdminOperationObject(
					HelpDeskConstants.AdminOperation.priorities);
			try {
				HelpDeskRequest request = HelpDeskConfParser
						.getHelpDesk()
						.getHelpDeskFactory()
						.getReqObjGenerator()
						.getHDRequest(adminOperationObject);
				// Only a confirmed running help desk sets the running flag and stops the job; a
				// failure to stop is logged, but the flag has already been set.
				boolean hdRunning = isHDRunning(request);
				if (hdRunning) {
					HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getRequestHandler().setHDRunning(true);
					try {
						CMDBActivityManager.stopJob("SDPMSPMonitorTask");
					}catch (Exception e) {
						logger.log(Level.FINE, "Exception occured ", e);
					}
				}
			} catch (HelpDeskException e) {
				logger.log(Level.FINE, "Exception occured ", e);
			}

		}
	}
	
	/**
	 * Returns true only for response code 200; other codes are logged with the errorCode entry of
	 * the response map, and any exception, such as a missing or non-numeric PORT_NO or
	 * responsecode, is caught and yields false.
	 */
	private boolean isHDRunning(HelpDeskRequest request) {
		boolean toReturn = false;
		try {
			URLDatacollectorUtil urlUtil = new URLDatacollectorUtil(false);
			HttpHelpDeskConnectionSettings hdConnectionSettings = (HttpHelpDeskConnectionSettings) HelpDeskConfParser
					.getHelpDesk().getHelpDeskFactory().getMediator()
					.getHelpDeskConnectionSettings();
			Map<String, String> hdconnectionProps = hdConnectionSettings
					.getConnectionProps();
			String protocol = hdconnectionProps.get("PROTOCOL");
			String hostName = hdconnectionProps.get("HOST_NAME");
			String portNo = hdconnectionProps.get("PORT_NO");
			String urlPath = request.getUrlPath();
			logger.log(Level.FINE, "SDPMSPMonitorTask : request url  {0}",
					new String[] { urlPath });
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("authtoken", request.getTechnKey());
			// The apiclient header is added only when the mediator's additional map holds "true",
			// in any case, under isSdpIntegVer147AndAbove; a missing key gives null, which
			// equalsIgnoreCase treats as no match.
			if ("true".equalsIgnoreCase(HelpDeskConfParser
					.getHelpDesk().getHelpDeskFactory().getMediator()
					.getAdditionalMap().get("isSdpIntegVer147AndAbove"))) {
				headers.put("apiclient", "me_apm");
			}
			urlUtil.setHeaders(headers);
			// The match is case-sensitive, so a PROTOCOL of "HTTPS" gives false, and a null
			// protocol also selects plain HTTP.
			boolean isSslEnabled = protocol != null && protocol.indexOf("https") != -1;
			Properties proxyprop = hdConnectionSettings.getProxyProperties();
			boolean isProxyReqd = hdConnectionSettings.isProxyRequired();
			HashMap<String, Object> responseMap = urlUtil.getData(hostName,
					Integer.parseInt(portNo), isSslEnabled, "", "", urlPath,
					isProxyReqd, proxyprop);
			String respCodeStr = (String)responseMap.get("responsecode");
			int respCode = Integer.parseInt(respCodeStr);
			String responseString = (String)responseMap.get("htmlresponse");
		    logger.log(Level.INFO, "SDPMSPMonitorTask | respCode - " + respCodeStr + " | responseString: " + responseString + " | Monitor task: " + this.jobName);//No I18N
	        logger.log(Level.INFO, "ResponseMap in SDPMSPMonitorTask - " + responseMap);//No I18N
			if (respCode == 200) {
				toReturn = true;
			}
			else {					
			    String errorCode = (String)responseMap.get("errorCode");
				logger.log(Level.WARNING,"Exception while connecting to HD: request url: "								//No I18N
						+ urlPath + "\nrequest Object:" + request									//No I18N
						+ " errorCode:" + errorCode);																			// No I18N
			}
		}

		catch (Exception e) {
			logger.log(Level.WARNING,"Exception occured {0}",e);															// No I18N
		}
		return toReturn;
	} 

}
