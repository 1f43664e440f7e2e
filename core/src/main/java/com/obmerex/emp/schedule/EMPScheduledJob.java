/*
 * Describes a job for the scheduler: the work to run, which of two schedule kinds drives it, its
 * id and name, and a status plus last-run timing that can be read and set.
 */
package com.obmerex.emp.schedule;

/**
 * EMP Scheduled Job
 *
 */
public interface EMPScheduledJob {
	
	/** Is this a CronSchedule Job?
	 * @return true if it is a CronSchedule job, false otherwise
	 */
	public boolean isCronShedule();

	/**
	 * In the shown implementations, the schedule that isCronShedule does not select is returned as
	 * null.
	 */
	public EMPSimpleTimerSchedule getEMPSimpleTimerSchedule();
	public EMPCronTimerSchedule getEMPCronTimerSchedule();
	public EMPWork getEMPWork();
	public String getId();
	public String getName();
	
	static public final String JOB_STATUS_STOPPED = "Stopped";
	static public final String JOB_STATUS_SUSPENDED = "Suspended";
	static public final String JOB_STATUS_RUNNING = "Running";
	static public final String JOB_STATUS_STARTED = "Started";
	static public final String JOB_STATUS_RESUMED = "Resumed";
	static public final String JOB_STATUS_WAITING = "WaitingNextExecuting";
	
	public String getJobStatus();
	public void setJobStatus(String status);
	public long getLastStartTime();
	public void setLastStartTime(long time);
	/**
	 * The cost is how long the last run took, in milliseconds.
	 */
	public long getLastCostTime();
	public void setLastCostTime(long time);
}
