/*
 * Checks on the timer thread whether the help desk answers again. Each run gets the cached help
 * desk, builds an admin priorities request, sends it with an authtoken header, and treats only
 * status "200" as up. On success it restores the running state through the handler and removes its
 * own job. Any failure leaves the job scheduled for its next period.
 */
package com.me.helpdesk.scheduler;

import com.manageengine.eum.util.URLDatacollectorUtil;
import com.me.helpdesk.conf.HttpHelpDeskConnectionSettings;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskException;
import com.me.helpdesk.factory.HelpDeskMediator;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.object.AdminOperationObject;
import com.me.helpdesk.parser.HelpDeskConfParser;
import com.me.helpdesk.request.HelpDeskRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Polls the configured help desk until it answers, then marks it running and stops its own job.
 * The check is the base v1 one: the request's own path answers HTTP 200.
 */
public class HDMonitorTask extends CMDBTimerTask {

	protected static Logger logger = Logger.getLogger("CMDB");

	public HDMonitorTask(String jobName) {
		super(jobName);
	}

	/**
	 * A conf error is logged only at FINE, and the job keeps running.
	 */
	public void run() {
		try {
			HelpDeskFactory hdFactory = HelpDeskConfParser.getHelpDesk().getHelpDeskFactory();
			HelpDeskRequest request = hdFactory.getReqObjGenerator().getHDRequest(
					new AdminOperationObject(HelpDeskConstants.AdminOperation.priorities));
			if (isHDRunning(request)) {
				// The state is set before the job is stopped; stopJob cancels the task registered
				// under this name.
				hdFactory.getRequestHandler().setHDRunning(true);
				CMDBActivityManager.stopJob(jobName);
			}
		} catch (HelpDeskException e) {
			logger.log(Level.FINE, "Exception occured {0}", e);
		}
	}

	public boolean isHDRunning(HelpDeskRequest request) {
		try {
			HelpDeskMediator mediator = HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getMediator();
			HttpHelpDeskConnectionSettings hdConnectionSettings = (HttpHelpDeskConnectionSettings) mediator.getHelpDeskConnectionSettings();
			Map<String, String> hdconnectionProps = hdConnectionSettings.getConnectionProps();
			String protocol = hdconnectionProps.get("PROTOCOL");
			HashMap<String, String> headers = new HashMap<String, String>();
			// The key goes out as authtoken, not as TECHNICIAN_KEY.
			headers.put("authtoken", request.getTechnKey());
			// apiclient is added only when the stored value is "true", in any case.
			if ("true".equalsIgnoreCase(mediator.getAdditionalMap().get("isSdpIntegVer147AndAbove"))) {
				headers.put("apiclient", "me_apm");
			}
			URLDatacollectorUtil urlUtil = new URLDatacollectorUtil(false);
			urlUtil.setHeaders(headers);
			HashMap<String, Object> responseMap = urlUtil.getData(hdconnectionProps.get("HOST_NAME"),
					Integer.parseInt(hdconnectionProps.get("PORT_NO")), protocol != null && protocol.indexOf("https") != -1,
					"", "", request.getUrlPath(), hdConnectionSettings.isProxyRequired(), hdConnectionSettings.getProxyProperties());
			logger.log(Level.INFO, "{0} | respCode - {1} | errorCode - {2}", new Object[] { jobName,
					responseMap.get("responsecode"), responseMap.get("errorCode") });
			// The raw string is compared, so "201" or a missing code counts as down.
			return "200".equals(responseMap.get("responsecode"));
		} catch (Exception e) {
			// Any exception, such as a missing PORT_NO, counts as down.
			logger.log(Level.WARNING, "Exception occured {0}", e);
			return false;
		}
	}
}
