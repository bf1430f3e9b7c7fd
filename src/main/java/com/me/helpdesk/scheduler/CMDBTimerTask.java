package com.me.helpdesk.scheduler;

import java.util.TimerTask;

/**
 * A task that CMDBActivityManager runs under a job name.
 */
public abstract class CMDBTimerTask extends TimerTask {

	protected String jobName;

	public CMDBTimerTask(String jobName) {
		this.jobName = jobName;
	}
}
