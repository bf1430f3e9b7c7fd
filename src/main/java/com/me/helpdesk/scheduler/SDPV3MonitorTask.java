/*
 * Checks whether the help desk answers on its v3 API, falls back to the inherited v1 check when v3
 * fails in known ways, and records which version worked. The two-argument isHDRunning calls
 * /api/v3/requests/priority and judges success from the HTTP code plus the JSON response_status.
 * On success it reads /api/v3/app_resources/build_info to store the build number. Results go into
 * the mediator's additional map under apiVersion, taskName and buildNumber, and the stored
 * apiVersion decides whether a later 404 leads straight to the v1 check.
 */
package com.me.helpdesk.scheduler;

import com.manageengine.eum.util.URLDatacollectorUtil;
import com.me.helpdesk.conf.HttpHelpDeskConnectionSettings;
import com.me.helpdesk.parser.HelpDeskConfParser;
import com.me.helpdesk.request.HelpDeskRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.json.JSONObject;

public class SDPV3MonitorTask extends HDMonitorTask {
	public SDPV3MonitorTask(String jobName) {
		super(jobName);
	}

	/**
	 * checkV1 enables the 404 fallback only; the invalid-URL and parse-failure fallbacks below run
	 * whatever its value.
	 */
	public boolean isHDRunning(HelpDeskRequest request, boolean checkV1) {
		boolean toReturn = false;
		String apiVersion = "v3";
		try {
			URLDatacollectorUtil urlUtil = new URLDatacollectorUtil(true);
			HttpHelpDeskConnectionSettings hdConnectionSettings = (HttpHelpDeskConnectionSettings) HelpDeskConfParser
					.getHelpDesk().getHelpDeskFactory().getMediator()
					.getHelpDeskConnectionSettings();
			Map<String, String> hdconnectionProps = hdConnectionSettings
					.getConnectionProps();
			String protocol = hdconnectionProps.get("PROTOCOL");
			String hostName = hdconnectionProps.get("HOST_NAME");
			String portNo = hdconnectionProps.get("PORT_NO");
			// A map of another type throws ClassCastException here, which the outer catch turns
			// into a false result.
			ConcurrentHashMap<String,String> additionalMap = (ConcurrentHashMap<String,String>) HelpDeskConfParser
					.getHelpDesk().getHelpDeskFactory().getMediator()
					.getAdditionalMap();
			String urlStr = new StringBuilder(protocol).append("://")
					.append(hostName).append(":").append(portNo).toString();
			Properties proxyprop = hdConnectionSettings.getProxyProperties();
			boolean isProxyReqd = hdConnectionSettings.isProxyRequired();
			String urlPath = "/api/v3/requests/priority";
			logger.log(Level.FINE, "SDPV3 request uri  {0}{1}", new String[] {
					urlStr, urlPath });
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("authtoken", request.getTechnKey());
			if ("true".equalsIgnoreCase(HelpDeskConfParser
					.getHelpDesk().getHelpDeskFactory().getMediator()
					.getAdditionalMap().get("isSdpIntegVer147AndAbove"))) {
				headers.put("apiclient", "me_apm");
			}
			urlUtil.setHeaders(headers);
			boolean isSslEnabled = protocol != null && protocol.indexOf("https") != -1;
			HashMap<String, Object> responseMap = urlUtil.getData(hostName,
					Integer.parseInt(portNo), isSslEnabled, "", "", urlPath,
					isProxyReqd, proxyprop);
            logger.log(Level.INFO, "Response in SDPV3MonitorTask - " + responseMap);
            logger.log(Level.INFO, "Response in SDPV3MonitorTask responseMap respCode - " + responseMap.get("responsecode"));
			logger.log(Level.INFO, "Monitor task: " + this.jobName);//No I18N
			// A non-numeric responsecode throws here and ends in the outer catch with false and
			// nothing stored.
			int respCode = Integer.parseInt((String) responseMap
					.get("responsecode"));
			String status = null;
			String statusCode = "0";
			String message = null;

			// a 404 on the v3 API falls back to the v1 API check
			if (respCode == 404 && checkV1 && "v3".equals(additionalMap.get("apiVersion"))) {

				// Example: responsecode "404", checkV1 true and a stored apiVersion of "v3" land
				// here; the result then comes only from the v1 check, and apiVersion becomes "v1"
				// only if that check passes.
				toReturn = isHDRunningWithV1Api(request);
				if (toReturn) {
					apiVersion = "v1";
				}
			} else {
				// The status code comes from the first messages entry when present, otherwise from
				// response_status itself; a body not in this JSON shape sets respCode to 0, which
				// triggers the v1 fallback below.
				try {
					String response = (String) responseMap.get("htmlresponse");
					JSONObject resp = new JSONObject(response);
					JSONObject responseObj = resp
							.getJSONObject("response_status");
					status = responseObj.getString("status");
					if (responseObj.has("messages")) {
						JSONObject messageObj = responseObj.getJSONArray(
								"messages").getJSONObject(0);
						statusCode = messageObj.getString("status_code");
						message = messageObj.getString("message");
					} else {
						statusCode = responseObj.getString("status_code");
					}
				} catch (Exception e) {
					e.printStackTrace();
					respCode = 0;
				}
				// Example: HTTP 200, status "success" and status_code "2000" give true; HTTP 200
				// with status "failed" gives false.
				toReturn = (respCode == 200 && "2000".equals(statusCode) && "success"
						.equals(status));
				if (toReturn) {
					// The condition below tests the priority call's statusCode with the new status
					// and code. An exception here jumps to the outer catch, so the method returns
					// the already-true result without writing apiVersion or taskName.
					urlPath = "/api/v3/app_resources/build_info";
					responseMap = urlUtil.getData(hostName,
							Integer.parseInt(portNo), isSslEnabled, "", "",
							urlPath, isProxyReqd, proxyprop);
					String response = (String) responseMap.get("htmlresponse");
					JSONObject resp = new JSONObject(response);
					JSONObject responseObj = resp
							.getJSONObject("response_status");
					status = responseObj.getString("status");
					respCode = Integer.parseInt((String) responseMap
							.get("responsecode"));
					if (respCode == 200 && "2000".equals(statusCode)
							&& "success".equals(status)) {
						JSONObject resultObj = resp.getJSONObject("result");
						String buildNumber = resultObj
								.getString("build_number");
						String productName = resultObj
								.getString("product_name");
						logger.log(Level.INFO,
								"BuildNo. {0}, \nProductName: {1}",
								new String[] { buildNumber, productName });
						additionalMap.put("buildNumber", buildNumber);
					}
				}
				
				// A message starting with "URL is invalid", or a failed parse, replaces the v3
				// result with the outcome of the v1 check.
				if ((message != null && message.startsWith("URL is invalid")) || respCode == 0) {
					logger.log(Level.FINE, "message: {0} respCode: {1}", new String[] {message, String.valueOf(respCode)});
					toReturn = isHDRunningWithV1Api(request);
					if (toReturn) {
						apiVersion = "v1";
					}
					respCode = 400;
				}
			}
			
			// apiVersion stays "v3" unless a v1 fallback succeeded, and the whole map is then set
			// back on the mediator.
			additionalMap.put("apiVersion", apiVersion);
			additionalMap.put("taskName", jobName);
			HelpDeskConfParser
					.getHelpDesk().getHelpDeskFactory().getMediator()
					.setAdditionalMap(additionalMap);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occured {0}", e);
		}
		return toReturn;
	}
	
	/**
	 * Calls the superclass check directly, because calling isHDRunning(request) would reach this
	 * class's override and re-enter the v3 check.
	 */
	private boolean isHDRunningWithV1Api(HelpDeskRequest request) {
		return super.isHDRunning(request);
	}

	/**
	 * Overrides the inherited single-argument check, so callers of the parent method get the v3
	 * check with the 404 fallback enabled.
	 */
	public boolean isHDRunning(HelpDeskRequest request) {
		return isHDRunning(request, true);
	}
}
