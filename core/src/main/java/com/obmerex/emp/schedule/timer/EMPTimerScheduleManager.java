/*
 * Runs a set of scheduled jobs on JDK timers. It keeps every registered job in a list, and keeps a
 * map from job id to the running TimerScheduledWork of each started job. Jobs added with
 * addEMPScheduledJob wait until initialize starts them all, while addNewEMPScheduledJob starts one
 * at once. terminate and stop cancel the works and drop them from the map, and isStopped reads
 * that map together with each job's status. Suspend, resume and wait requests throw an
 * EMPException.
 */
package com.obmerex.emp.schedule.timer;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.schedule.EMPScheduleManager;
import com.obmerex.emp.schedule.EMPScheduledJob;
import com.obmerex.emp.service.EMPService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMPTimerScheduleManager extends EMPService implements EMPScheduleManager {

	/**
	 * Every registered job, started or not, in the order it was added; the queries and the start
	 * and stop loops all walk this list.
	 */
	private List jobs = new ArrayList();

	/**
	 * Holds an entry only between starting a job and stopping it, so isStopped treats an empty map
	 * as fully stopped.
	 */
	private Map scheduledJobs = new HashMap();

	/**
	 * Only registers the job; it gets a timer when initialize walks the list.
	 */
	public void addEMPScheduledJob(EMPScheduledJob job) {
		jobs.add(job);
	}

	/**
	 * Registers and starts the job at once; if startup throws, the job is left in the list but not
	 * in the map.
	 */
	public void addNewEMPScheduledJob(EMPScheduledJob job) throws EMPException {
		jobs.add(job);
		TimerScheduledWork scWork = new TimerScheduledWork(job);
		scWork.startup();
		scheduledJobs.put(job.getId(), scWork);
		job.setJobStatus("Started");
	}

	/**
	 * A job that never started gives a null lookup here, so only its status changes.
	 */
	public void removeEMPScheduledJob(EMPScheduledJob job) {
		jobs.remove(job);
		TimerScheduledWork scWork = (TimerScheduledWork) scheduledJobs.remove(job.getId());
		if (scWork != null) {
			scWork.stop();
		}
		job.setJobStatus("Stopped");
	}

	public void initialize() throws Exception {
		EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.INFO, 0, "Startup the EMP Timmer Schedule Manager: "
				+ this.getName());
		for (int i = 0; i < jobs.size(); i++) {
			EMPScheduledJob job = (EMPScheduledJob) jobs.get(i);
			EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.INFO, 0, "add job: " + job);
			TimerScheduledWork scWork = new TimerScheduledWork(job);
			scWork.startup();
			scheduledJobs.put(job.getId(), scWork);
			job.setJobStatus("Started");
		}
	}

	/**
	 * Each job has its own try, so a job that can't be stopped (for example one with no entry in
	 * the map) is logged, and the loop goes on with the rest.
	 */
	public void terminate() {
		EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.INFO, 0, "Terminate the EMP Timmer Schedule Manager: "
				+ this.getName());
		for (int i = 0; i < jobs.size(); i++) {
			try {
				EMPScheduledJob job = (EMPScheduledJob) jobs.get(i);
				TimerScheduledWork scWork = (TimerScheduledWork) scheduledJobs.remove(job.getId());
				scWork.stop();
				job.setJobStatus("Stopped");
			} catch (Exception e) {
				EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.ERROR, 0, "Failed to terminate JOB.", e);
			}
		}
	}

	/**
	 * Returns null, not an empty array, when no job is registered.
	 */
	public String[] getJobNames() {
		if (jobs == null || jobs.size() <= 0) {
			return null;
		}
		String[] names = new String[jobs.size()];
		for (int i = 0; i < jobs.size(); i++) {
			EMPScheduledJob job = (EMPScheduledJob) jobs.get(i);
			names[i] = job.getId();
		}
		return names;
	}

	public String getJobDetail(String jobId) {
		EMPScheduledJob scheJob = null;
		if (jobs == null || jobs.size() == 0) {
			return null;
		}
		for (int i = 0; i < jobs.size(); i++) {
			EMPScheduledJob job = (EMPScheduledJob) jobs.get(i);
			if (jobId.equals(job.getId())) {
				scheJob = job;
				break;
			}
		}
		if (scheJob == null) {
			return null;
		}
		return scheJob.toString();
	}

	/**
	 * Jobs missing from the map are skipped; any mapped job whose status isn't "Stopped" makes the
	 * answer false.
	 */
	public boolean isStopped() {
		if (scheduledJobs.isEmpty()) {
			return true;
		}
		for (int i = 0; i < jobs.size(); i++) {
			EMPScheduledJob job = (EMPScheduledJob) jobs.get(i);
			if (!scheduledJobs.containsKey(job.getId())) {
				continue;
			}
			if (!job.getJobStatus().equals("Stopped")) {
				return false;
			}
		}
		return true;
	}

	public boolean isStopping() {
		return false;
	}

	public boolean isSuspended() {
		return false;
	}

	public boolean isSuspending() {
		return false;
	}

	public void resume() throws EMPException {
		throw new EMPException("The JDK Timer not supported for resume request.");
	}

	/**
	 * Unlike terminate, this skips jobs with no work in the map, so a second call does nothing for
	 * them.
	 */
	public void stop() {
		for (int i = 0; i < jobs.size(); i++) {
			EMPScheduledJob job = (EMPScheduledJob) jobs.get(i);
			TimerScheduledWork scWork = (TimerScheduledWork) scheduledJobs.get(job.getId());
			if (scWork != null) {
			  EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.INFO, 0, "stopping job: " + job);
			  scWork.stop();
			  job.setJobStatus("Stopped");
			  scheduledJobs.remove(job.getId());
			  EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.INFO, 0, "job: " + job + " stopped");
			}
		}
	}

	public void suspend() throws EMPException {
		throw new EMPException("The JDK Timer not supported for suspend request.");
	}

	public void waitForStop(long timeout_ms) throws EMPException {
		throw new EMPException("The JDK Timer not supported for waitForStop request.");
	}

	public void waitForSuspend(long timeout_ms) throws EMPException {
		throw new EMPException("The JDK Timer not supported for waitForSuspend request.");
	}

	public void resumeJob(String jobName) throws EMPException {
		throw new EMPException("The JDK Timer not supported for resumeJob request.");
	}

	public void suspendJob(String jobName) throws EMPException {
		throw new EMPException("The JDK Timer not supported for suspendJob request.");
	}

	public EMPScheduledJob getEMPScheduledJob(String jobName) {
		if (jobs != null && jobs.size() > 0) {
			for (int i = 0; i < jobs.size(); i++) {
				if (((EMPScheduledJob) jobs.get(i)).getId().equals(jobName)) {
					return (EMPScheduledJob) jobs.get(i);
				}
			}
			return null;
		}
		return null;
	}

}
