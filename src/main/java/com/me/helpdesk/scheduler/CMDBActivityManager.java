package com.me.helpdesk.scheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs named jobs on one timer thread.
 */
public class CMDBActivityManager {

	private static Timer timer = new Timer("CMDBActivityManager", true);
	private static Map<String, TimerTask> jobs = new HashMap<String, TimerTask>();

	/**
	 * Makes the task class through its (String jobName) constructor and runs it after delay, then
	 * every period, in milliseconds.
	 */
	public static synchronized void startJob(String jobName, String className, long delay, long period) throws Exception {
		TimerTask task = (TimerTask) Class.forName(className).getConstructor(String.class).newInstance(jobName);
		timer.schedule(task, delay, period);
		jobs.put(jobName, task);
	}

	public static synchronized boolean isJobScheduled(String jobName) {
		return jobs.containsKey(jobName);
	}

	public static synchronized void stopJob(String jobName) {
		TimerTask task = jobs.remove(jobName);
		if (task != null) {
			task.cancel();
		}
	}
}
