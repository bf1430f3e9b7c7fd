/*
 * Sends JSON-format help desk requests over HTTP to the protocol, host and port in the mediator's
 * connection settings, and wraps a 200 or 201 answer in the configured response adapter. XML
 * requests go straight to the superclass. sendRequest reads and writes the inherited hDRunning and
 * firstTime flags. A 403, some 404s and connection error 5301 call initiateHDMonitorTask, which
 * clears both flags and schedules a monitor job, while any other answer with a body and a code
 * below 500 marks the help desk running. A static flag records that a retried metainfo path
 * succeeded.
 */
package com.me.helpdesk.factory.handler.sdpv3;

import com.manageengine.eum.util.URLDatacollectorUtil;
import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.conf.HttpHelpDeskConnectionSettings;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskHandlerException;
import com.me.helpdesk.factory.handler.defaults.DefaultRequestHandler;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.parser.HelpDeskConfParser;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.response.HDNotConnectedAdapter;
import com.me.helpdesk.response.HelpDeskResponse;
import com.me.helpdesk.scheduler.CMDBActivityManager;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Overrides the default handler for JSON traffic; the logger, connection flags and response
 * adapter constructor are inherited.
 */
public class SDPV3RequestHandler extends DefaultRequestHandler {
 
	/**
	 * Shared by all instances and never reset here; once set, every later request rewrites
	 * _metainfo to metainfo before sending.
	 */
	static boolean isOldMetainfoApi = false;

	public SDPV3RequestHandler(HandlerConf handlerConf, HelpDeskFactory hdFactory)
			throws HelpDeskHandlerException {
		super(handlerConf, hdFactory);
	}

	@Override
	public HelpDeskResponse sendRequest(HelpDeskRequest request) {

		// Default result when the send is skipped or fails; only a 200 or 201 with a valid JSON
		// body replaces it.
		HelpDeskResponse resp = new HDNotConnectedAdapter(request.getModule(), request
				.getOperation());
		if ("xml".equalsIgnoreCase(request.getFormat())) {
			resp = super.sendRequest(request);
			return resp;
		}

		// When the help desk is known to be down, this starts the monitor. Since that clears
		// firstTime and hDRunning was already false, the send below is normally skipped and the
		// not-connected adapter is returned.
		if (!hDRunning && !firstTime) {
			logger.log(Level.WARNING,
					"HD IS NOT RUNNING - initiating the HDMonitorTask ");
			initiateHDMonitorTask();

		}
		if (hDRunning || firstTime) {
			URLDatacollectorUtil urlUtil = new URLDatacollectorUtil(false);
			String method = null;

			String responseString = null;
			// Starts at 404 with responseString null, so if getData never returns, the finally
			// block sees no body and leaves the running state alone.
			int respCode = 404;
			try {
				// One-letter codes for the form submission: PUT gives U, GET gives G, DELETE gives
				// D, and every other method, POST included, falls through to P.
				method = request.getMethod() == HelpDeskConstants.Method.PUT ? "U"
						: request.getMethod() == HelpDeskConstants.Method.GET ? "G"
								: request.getMethod() == HelpDeskConstants.Method.DELETE ? "D"
										: "P";

				HttpHelpDeskConnectionSettings hdConnectionSettings = (HttpHelpDeskConnectionSettings) HelpDeskConfParser
						.getHelpDesk().getHelpDeskFactory().getMediator()
						.getHelpDeskConnectionSettings();
				Map<String, String> hdconnectionProps = hdConnectionSettings
						.getConnectionProps();
				String protocol = hdconnectionProps.get("PROTOCOL");
				String hostName = hdconnectionProps.get("HOST_NAME");
				String portNo = hdconnectionProps.get("PORT_NO");
				String urlStr = new StringBuilder(protocol).append("://")
						.append(hostName).append(":").append(portNo).toString();

				logger.log(Level.FINE, "request uri  {0}{1}", new Object[] {
						urlStr, request.getUrlPath() });
				Properties proxyprop = hdConnectionSettings.getProxyProperties();
				boolean isProxyReqd = hdConnectionSettings.isProxyRequired();
				String urlPath = request.getUrlPath();
				// Matches by substring, so only a protocol string containing https turns on SSL.
				boolean isSslEnabled = (protocol != null) && protocol.indexOf("https") != -1;
				Map<String, String> queryParams = new HashMap<String, String>();
				String inputData = request.getInputData();
				// input_data is added only for non-empty input, encoded as UTF-8.
				if ((inputData != null) && !inputData.isEmpty()) {
					urlUtil.encodedPostPayload(true);
					queryParams.put("input_data", URLEncoder.encode(inputData, "UTF-8"));
				}
				urlUtil.setFormSubmissionData(method, queryParams);

				// Setting headers
				HashMap<String, String> headers = new HashMap<String, String>();
				// The technician key goes in the Authtoken header; apiclient is added only when
				// the mediator's additional map holds the string true under the version flag.
				headers.put("Authtoken", request.getTechnKey());
				if ("true".equalsIgnoreCase(HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getMediator().getAdditionalMap().get("isSdpIntegVer147AndAbove"))) {
					headers.put("apiclient", "me_apm");
				}

				urlUtil.setHeaders(headers);
				String proxyDebug = null;
				if (isProxyReqd) {
					// The proxy properties are cloned so the password can be dropped from the copy
					// used in log lines, while proxyprop stays whole for the request.
					Properties proxyPropClone = (Properties) proxyprop.clone();
					proxyPropClone.remove("password");
					proxyDebug = new StringBuilder("isProxyRequired : ")
							.append(isProxyReqd).append("proxyProp: ")
							.append(proxyPropClone).toString();
				}
				
				//API url transition from _metainfo -> metainfo fix 
				if (isOldMetainfoApi && urlPath.contains("_metainfo")) {
					urlPath = urlPath.replace("_metainfo", "metainfo");
				}
				
				// Empty user and password arguments are passed. The result map carries the status
				// as a string under responsecode and the body under htmlresponse, so a missing or
				// non-numeric code makes parseInt throw into the catch.
				HashMap<String, Object> responseMap = urlUtil.getData(hostName, Integer.parseInt(portNo), isSslEnabled,
								"", "", urlPath, isProxyReqd, proxyprop);

				respCode = Integer.parseInt((String) responseMap.get("responsecode"));
				responseString = (String) responseMap.get("htmlresponse");

				//fix for api url transition from _metainfo -> metainfo
				if(respCode != 200 && urlPath.contains("_metainfo") && responseString.contains("Invalid URL") && responseString.contains("4007")) {
					// A non-200 answer on a _metainfo path whose body contains both Invalid URL
					// and 4007 is retried once with metainfo. A 200 on that retry sets the static
					// flag, so later calls skip the failing attempt.
					urlPath = urlPath.replace("_metainfo", "metainfo");
					responseMap = urlUtil.getData(hostName, Integer.parseInt(portNo), isSslEnabled,
							"", "", urlPath, isProxyReqd, proxyprop);

					respCode = Integer.parseInt((String) responseMap.get("responsecode"));
					responseString = (String) responseMap.get("htmlresponse");
					logger.log(Level.INFO,
							"Second try for metainfo API | request url: {0} - respCode: {1}, Status text:{2} , {3}",
							new Object[] { urlPath, respCode + "", responseString, proxyDebug });
					if(respCode == 200) {
						isOldMetainfoApi = true;
						logger.log(Level.INFO, "SDPV3: response Object: {0} \nrequest url: {1}", new Object[] { resp + "",
								new StringBuilder(getHelpDeskUrl()).append(
										request.getUrlPath()).toString() });
					}
				}
				
				logger.log(Level.INFO,
						"request url: {0} - respCode: {1}, Status text:{2} , {3}",
						new Object[] { urlPath, respCode + "", responseString,
								proxyDebug });

				// Both 200 and 201 count as success. An invalid body makes JSONObject throw, which
				// lands in the catch and leaves resp as the not-connected adapter.
				if ((respCode == 201) || (respCode == 200)) {
					// Parsed only to make sure the response is valid JSON
					new JSONObject(responseString);
					// Built reflectively from the inherited constructor, with request, body,
					// module and operation in that order.
					resp = (HelpDeskResponse) responseAdapterConstructor.newInstance(
							request, responseString, request.getModule(),
							request.getOperation());
					
					logger.log(Level.INFO, "SDPV3: response Object: {0} \nrequest url: {1}", new Object[] { resp + "",
						new StringBuilder(getHelpDeskUrl()).append(
								request.getUrlPath()).toString() });
				} else if (respCode == 0) {
					// A code of 0 means no HTTP answer, and the utility's errorCode decides the
					// outcome: 5301 starts the monitor, 5110 is only logged, and any other code is
					// ignored.
					String errorCode = (String) responseMap
							.get("errorCode");
					if ("5301".equals(errorCode)) {
						logger
								.log(
										Level.WARNING,
										"Exception while connecting to HD: request url: "
												+ new StringBuilder(
														getHelpDeskUrl()).append(
														request.getUrlPath())
														.toString()
												+ "\nrequest Object:"
												+ request
												+ " errorCode:"
												+ errorCode + " "
												+ proxyDebug);

						initiateHDMonitorTask();
					} else if ("5110".equals(errorCode)) {
						logger
								.log(
										Level.WARNING,
										"Exception while connecting to HD: request url: "
												+ new StringBuilder(
														getHelpDeskUrl()).append(
														request.getUrlPath())
														.toString()
												+ "\nrequest Object:"
												+ request
												+ " errorCode:"
												+ errorCode + " "
												+ proxyDebug);
					}

				} else if (respCode == 613) {
					// 613 is logged as a socket timeout and, like 0, leaves the running state
					// untouched in the finally block.
					logger
							.log(
									Level.WARNING,
									"SocketTimeoutException while connecting to HD: request url: {0} Failed to send request - respCode: {1}, Status text:{2} ,{3}",
									new Object[] {
											 new StringBuilder(
											getHelpDeskUrl()).append(
											request.getUrlPath()).toString(),
											respCode + "",
											responseMap
													.get("htmlresponse"),
											proxyDebug });

				} else {
					logger
							.log(
									Level.WARNING,
									"request url: {0} Failed to send request - respCode: {1}, Status text:{2} ,{3}",
									new Object[] {
											new StringBuilder(
											getHelpDeskUrl()).append(
											request.getUrlPath()).toString(),
											respCode + "",
											responseMap
													.get("htmlresponse"),
											proxyDebug });
				}
			} catch (Exception e) {
				
				// Failures such as a non-numeric port, an encoding error or invalid JSON are
				// logged here. resp keeps its default, and the finally block still runs with
				// whatever respCode and responseString were reached.
				logger
				.log(Level.WARNING,
				"SDPV3RequestHandler - Error Connecting to " + getHelpDeskUrl()
						+ ", Response : " + responseString
						+ ". Exception: " + e.getMessage());
				e.printStackTrace();
			} finally {
				String uri = request.getUrlPath();
				// Takes the last path segment and checks that it is all digits: /requests/1234
				// gives 1234, a ticket id, while /requests gives requests, which is not.
				String ticketId = uri.substring(uri.lastIndexOf("/") + 1,
						uri.length());
				Pattern p = Pattern.compile("\\d+");
				Matcher m = p.matcher(ticketId);
				boolean isTicketId = m.matches();
				// A 404 with a body is sorted by operation. Note and logged-in technician failures
				// are only logged. An edit, get or close on a numeric ticket whose body reports
				// Invalid URL or a merge is treated as a missing ticket rather than an outage. Any
				// other 404 starts the monitor.
				if (respCode == 404 && responseString != null) {
					if (HelpDeskConstants.TicketNotesOperation.ADD_NOTE
							.toString().equals(request.getOperation())) {
						logger.log(Level.WARNING, "SDPV3 - Unable to add note");
					}
					else if(HelpDeskConstants.AdminOperation.logged_in_tech
							.toString().equals(request.getOperation())){
						
						logger.log(Level.WARNING, "SDPV3 - Unable to obtain the logged in technician details - API not supported");
						
					}

					else if ((HelpDeskConstants.TicketOperation.EDIT_REQUEST
							.toString().equals(request.getOperation()) || HelpDeskConstants.TicketOperation.GET_REQUEST
							.toString().equals(request.getOperation()) || HelpDeskConstants.TicketOperation.CLOSE_REQUEST
							.toString().equals(request.getOperation()))
							&& ((responseString.indexOf("Invalid URL") != -1 || responseString
									.indexOf("has been Merged with Parent Request") != -1) && isTicketId)) {

						logger.log(Level.INFO,
								"SDPV3: response Object: {0} \nrequest url: {1}",
								new Object[] {
										resp + "",
										new StringBuilder(getHelpDeskUrl())
												.append(request.getUrlPath())
												.toString() });
						logger
								.log(
										Level.WARNING,
										"Operation - {0}, Invalid URL - ticket is deleted or does not exist ",
										new Object[] { request.getOperation() });
					} else {
						logger
								.log(
										Level.WARNING,
										"SDPv3 Exception while connecting to HD: request url: " // NO
																								// I18N
												+ new StringBuilder(
														getHelpDeskUrl())
														.append(
																request
																		.getUrlPath())
														.toString()
												+ "\nrequest Object:"
												+ request); // NO I18N
						initiateHDMonitorTask();
					}
				} else if (respCode == 403) {
					logger
							.log(
									Level.WARNING,
									"Response code 403 while connecting to HD: request url: " // NO
																								// I18N
											+ new StringBuilder(getHelpDeskUrl())
													.append(request.getUrlPath())
													.toString()
											+ "\nrequest Object:"
											+ request); // NO I18N
					initiateHDMonitorTask();
				} else if (respCode == 0 || respCode >= 500 || responseString == null) {
					// No answer (0, 613, a 5xx, or an exception before the body was read): the
					// running state stays as it is.
				} else {
					// Every other answer marks the help desk as running. On the first call the
					// setter is used.
					if (firstTime) {
						firstTime = false;
						setHDRunning(true);
					} else {
						hDRunning = true;
					}

				}
			}
		}

		return resp;
	}

	
	/**
	 * Always clears firstTime and marks the help desk not running. It then schedules the
	 * SDPV3MonitorTask job only if no job by that name is already scheduled, so repeated failures
	 * do not stack jobs. The timing arguments are 5 * 1000 and 30000, and any scheduling error is
	 * logged and swallowed.
	 */
	@Override
	protected void initiateHDMonitorTask() {
		try {
			firstTime = false;
			setHDRunning(false);
			logger.log(Level.INFO, "inside initiateHDMonitorTask for SDPv3");

			if (!CMDBActivityManager.isJobScheduled("SDPV3MonitorTask")) {
				logger.log(Level.INFO, "inside initiateHDMonitorTask for SDPv3 if job is not scheduled already");
				CMDBActivityManager.startJob("SDPV3MonitorTask", "com.me.helpdesk.scheduler.SDPV3MonitorTask", 5 * 1000L,
						30000L);
			}

		} catch (Exception e) {
			logger.log(Level.WARNING,
					"Exception occured while initiating SDPV3MonitorTask: ", e);
		}
	}
}
