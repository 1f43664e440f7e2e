package com.obmerex.emp.schedule;

import com.obmerex.emp.core.EMPException;

/**
 * The EMP Schedule Manager.
 *
 */
public interface EMPScheduleManager {

	/**
	 * Tell the Schedule Manager to stop all schedule jobs.
	 */
	public void stop();

	/**
	 * Tell the Schedule Manager to Resume all schedule jobs.
	 * @exception EMPException e
	 */
	public void resume() throws EMPException;

	/**
	 * Tell the Schedule Manager to suspend all schedule jobs.
	 * @exception EMPException e
	 */
	public void suspend() throws EMPException;

	/**
	 * Tell the Schedule Manager to wait for all schedule jobs stopped.
	 * @param timeout - timeout value
	 * @exception EMPException if any exceptions caught.
	 */
	public void waitForStop(long timeout) throws EMPException;

	/**
	 * Tell the Schedule Manager to wait for all scheduled jobs suspended.
	 * @param timeout - timeout value
	 * @exception EMPException if any exceptions caught.
	 */
	public void waitForSuspend(long timeout) throws EMPException;

	/**
	 * Judge if all schedule jobs are stopped.
	 * @return true if all jobs are stopped
	 */
	public boolean isStopped();

	/**
	 * Judge if the scheduler is stopping, not all jobs are stopped.
	 * @return true if some or not all jobs are stopped
	 */
	public boolean isStopping();

	/**
	 * Judge if the scheduler are suspended.
	 * @return true if all jobs are suspended
	 */
	public boolean isSuspended();

	/**
	 * Judge if the scheduler are suspending
	 * @return true if some or not all jobs are suspended
	 */
	public boolean isSuspending();

	/**
	 * Add a new EMPScheduledJob to the Scheduler.
	 * @param job the job to be added.
	 * @throws EMPException if any exceptions caught.
	 */
	public void addNewEMPScheduledJob(EMPScheduledJob job) throws EMPException;

	/**
	 * Remove a EMPScheduledJob from the Scheduler.
	 * @param job the job to be removed.
	 */
	public void removeEMPScheduledJob(EMPScheduledJob job);

	/**
	 * Resume a specified EMPScheduledJob.
	 * @param id the id of the job to be resumed.
	 * @throws EMPException if any exceptions caught.
	 */
	public void resumeJob(String id) throws EMPException;

	/**
	 * Suspend a specified EMPScheduledJob.
	 * @param id the id of the job to be suspended.
	 * @throws EMPException if any exceptions caught.
	 */
	public void suspendJob(String id) throws EMPException;

	/**
	 * Get a EMPScheduleJob by its id.
	 * @param id the id of the EMPScheduleJob.
	 * @return the EMPScheduleJob has the id.
	 */
	public EMPScheduledJob getEMPScheduledJob(String id);

	/**
	 * Get all the job names.
	 * @return an array of job names.
	 */
	public String[] getJobNames();
}
