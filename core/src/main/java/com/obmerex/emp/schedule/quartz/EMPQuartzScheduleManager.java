/*
 * Adapts the EMP schedule-manager contract onto a single Quartz scheduler. Jobs queued with
 * addEMPScheduledJob wait in the jobs list until initialize() obtains the default scheduler,
 * starts it and wraps each job in a cron or simple trigger. addNewEMPScheduledJob does the same
 * for one job at once, so it needs initialize() to have run first. scheduledJobs records which ids
 * got a trigger, and the status setters and isSuspended consult it. Job statuses are plain strings
 * that QuartzJob also writes during execution.
 */
package com.obmerex.emp.schedule.quartz;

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

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Quartz Scheduler的Manager, 用于管理Quartz Schedule
 * 
 */
public class EMPQuartzScheduleManager extends EMPService implements EMPScheduleManager {
	/**
	 * Every job added, whether started or not, in insertion order; lookups by id return the first
	 * match.
	 */
	private List jobs;
	/**
	 * Job id to its trigger object, filled only when a job is started.
	 */
	private Map scheduledJobs;
	private Scheduler scheduler;

	public EMPQuartzScheduleManager() {
		jobs = new ArrayList();
		scheduledJobs = new HashMap();
	}

	/**
	 * 将定时任务添加到默认Quartz Schedule, 所添加的job在初始化的时候统一启动.
	 * 
	 * @param job
	 */
	public void addEMPScheduledJob(EMPScheduledJob job) {
		this.jobs.add(job);
	}

	/**
	 * 新增定时任务执行器,所添加的job将立即启动.
	 * 
	 * @param job
	 */
	public void addNewEMPScheduledJob(EMPScheduledJob job) throws EMPException {
		// Uses this.scheduler, which is assigned only in initialize().
		this.jobs.add(job);
		if (job.isCronShedule()) {
			CronTriggerJob cronJob = new CronTriggerJob(job);
			cronJob.setScheduler(this.scheduler);
			cronJob.start();
			this.scheduledJobs.put(job.getId(), cronJob);
		} else {
			SimpleTriggerJob trJob = new SimpleTriggerJob(job);
			trJob.setScheduler(this.scheduler);
			trJob.start();
			this.scheduledJobs.put(job.getId(), trJob);
		}
		// The trigger's start() returns without throwing on failure, so this status is set even
		// when scheduling failed.
		job.setJobStatus("Started");
	}

	/**
	 * 将已有定时任务Job从默认的Quartz Scheduler中删除.
	 * 
	 * @param job
	 */
	public void removeEMPScheduledJob(EMPScheduledJob job) {
		// The job leaves both collections before Quartz is asked to delete it, so a failed delete
		// is only logged.
		this.jobs.remove(job);
		this.scheduledJobs.remove(job.getId());
		try {
			String jobName = job.getId();
			String jobGroup = Scheduler.DEFAULT_GROUP;

			this.scheduler.deleteJob(jobName, jobGroup);
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.ERROR, 0, "Failed to remove Job " + job.getId(), e);
		}
	}

	/**
	 * 启动EMPQuartzScheduleManager
	 * 
	 * @throws Exception
	 */
	public void initialize() throws Exception {
		EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.INFO, 0, "Start up the EMP QuartzSchedule Manager: " + getName());

		// getDefaultScheduler returns the scheduler built from the default Quartz configuration,
		// so it may be shared with other code in the same process.
		this.scheduler = StdSchedulerFactory.getDefaultScheduler();
		this.scheduler.start();

		for (int i = 0; i < this.jobs.size(); i++) {
			EMPScheduledJob job = (EMPScheduledJob) this.jobs.get(i);
			EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.INFO, 0, "Add a scheduled Job: " + job);
			if (job.isCronShedule()) {
				CronTriggerJob cronJob = new CronTriggerJob(job);
				cronJob.setScheduler(this.scheduler);
				cronJob.start();
				this.scheduledJobs.put(job.getId(), cronJob);
			} else {
				SimpleTriggerJob trJob = new SimpleTriggerJob(job);
				trJob.setScheduler(this.scheduler);
				trJob.start();
				this.scheduledJobs.put(job.getId(), trJob);
			}
			job.setJobStatus("Started");
		}

		EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.INFO, 0, "Start up the EMP QuartzSchedule Manager: " + getName() + " OK!");
	}

	/**
	 * 停止Scheduler，并清理所注册的job 
	 */
	@Override
	public void terminate() {

		EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.INFO, 0, "Terminate the EMP QuartzSchedule Manager: " + getName());
		// Each job is deleted on its own, so one failure does not stop the others; it is marked
		// Stopped only if its delete succeeded.
		for (int i = 0; i < this.jobs.size(); i++) {
			try {
				EMPScheduledJob job = (EMPScheduledJob) this.jobs.get(i);
				String jobGroup = Scheduler.DEFAULT_GROUP;
				String jobName = job.getId();
				this.scheduler.deleteJob(jobName, jobGroup);
				job.setJobStatus("Stopped");
			} catch (Exception e) {
				EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.ERROR, 0, "Failed to terminate JOB.", e);
			}
		}
		
		try {
			this.scheduler.shutdown();
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.ERROR, 0, "Failed to shutdown scheduler.", e);
		}
	}

	public String[] getJobNames() {

		// An empty list yields null rather than an empty array.
		if ((this.jobs == null) || (this.jobs.size() <= 0))
			return null;
		String[] names = new String[jobs.size()];
		for (int i = 0; i < jobs.size(); i++) {
			EMPScheduledJob job = (EMPScheduledJob) jobs.get(i);
			names[i] = job.getId();
		}
		return names;
	}

	/**
	 * 根据JOB ID，返回所注册Job的状态信息
	 * 
	 * @param jobId
	 * @return
	 */
	public String getJobDetail(String jobId) {

		EMPScheduledJob scheJob = null;
		// Returns null both when no jobs exist and when no id matches.
		if ((this.jobs == null) || (this.jobs.size() == 0))
			return null;
		for (int i = 0; i < this.jobs.size(); i++) {
			EMPScheduledJob job = (EMPScheduledJob) this.jobs.get(i);
			if (jobId.equals(job.getId())) {
				scheJob = job;
				break;
			}
		}

		if (scheJob == null)
			return null;
		return scheJob.toString();
	}

	/**
	 * 判断Scheduler是否已经停止
	 * 
	 * @return true - 已停止; false - 未停止
	 */
	public boolean isStopped() {
		
		try {
			// If the status query throws, the error is logged and false is returned.
			return this.scheduler.isShutdown();
		} catch (SchedulerException e) {
			EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.ERROR, 0, "Failed to get Scheduler status by isStopped request", e);
		}
		return false;
	}

	public boolean isStopping() {
		return false;
	}

	public boolean isSuspended() {
		// Only started jobs count, so the result is true when none have been started, for example
		// before initialize().
		for (int i = 0; i < this.jobs.size(); i++) {
			EMPScheduledJob job = (EMPScheduledJob) this.jobs.get(i);
			if (this.scheduledJobs.containsKey(job.getId())) {
				if (!job.getJobStatus().equals("Suspended"))
					return false;
			}
		}
		return true;
	}

	public boolean isSuspending() {
		return false;
	}

	/**
	 * 重启所有定时任务
	 */
	public void resume() throws EMPException {
		try {
			// Statuses change only after resumeAll succeeds; a failure is logged and rethrown with
			// just the message.
			this.scheduler.resumeAll();
			setJobsStatus("Resumed");
		} catch (SchedulerException e) {
			EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.ERROR, 0, "Failed to resumeAll Jobs ", e);
			throw new EMPException(e.getMessage());
		}
	}

	/**
	 * 停止所有定时任务
	 */
	public void stop() {
		// 对Quartz调度器来说 停止等同于终止调度器的运行
		terminate();
	}

	/**
	 * 暂停所有定时任务
	 */
	public void suspend() throws EMPException {
		try {
			// Same pattern as resume: statuses become Suspended only if pauseAll did not throw.
			this.scheduler.pauseAll();
			setJobsStatus("Suspended");
		} catch (SchedulerException e) {
			EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.ERROR, 0, "Failed to pauseAll Jobs ", e);
			throw new EMPException(e.getMessage());
		}
	}

	public void waitForStop(long timeout_ms) throws EMPException {
		// Quartz中无此功能
		throw new EMPException("The Quartz Schduler not supported for waitForStop request.");
	}

	public void waitForSuspend(long timeout_ms) throws EMPException {
		// Quartz中无此功能
		throw new EMPException("The Quartz Schduler not supported for waitForSuspend request.");
	}

	public void resumeJob(String jobName) throws EMPException {
		try {
			// Works on the default group, the only group the trigger classes use.
			this.scheduler.resumeJob(jobName, Scheduler.DEFAULT_GROUP);
			setJobStatus(jobName, "Resumed");
		} catch (SchedulerException e) {
			EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.ERROR, 0, "Failed to resumeJob " + jobName, e);
			throw new EMPException(e.getMessage());
		}
	}

	public void suspendJob(String jobName) throws EMPException {
		try {
			this.scheduler.pauseJob(jobName, Scheduler.DEFAULT_GROUP);
			setJobStatus(jobName, "Suspended");
		} catch (SchedulerException e) {
			EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.ERROR, 0, "Failed to pauseJob " + jobName, e);
			throw new EMPException(e.getMessage());
		}
	}

	/**
	 * 更改JobName对应的Job的运行状态值
	 * 
	 * @param jobName
	 * @param status
	 */
	public void setJobStatus(String jobName, String status) {
		// Sets the status on the first job whose id matches, even one that was never scheduled; an
		// unknown name changes nothing.
		for (int i = 0; i < this.jobs.size(); i++) {
			EMPScheduledJob job = (EMPScheduledJob) this.jobs.get(i);
			if (job.getId().equals(jobName)) {
				job.setJobStatus(status);
				return;
			}
		}
	}

	/**
	 * 更改所有已调度Job的运行状态值
	 * 
	 * @param status
	 */
	public void setJobsStatus(String status) {
		// Queued but unstarted jobs keep their status.
		for (int i = 0; i < this.jobs.size(); i++) {
			EMPScheduledJob job = (EMPScheduledJob) this.jobs.get(i);
			if (this.scheduledJobs.containsKey(job.getId()))
				job.setJobStatus(status);
		}
	}

	/**
	 * 根据jobName返回已注册的定时任务对象
	 * 
	 * @param jobName
	 * @return 找不到时返回null
	 */
	public EMPScheduledJob getEMPScheduledJob(String jobName) {

		if ((this.jobs == null) || (this.jobs.size() <= 0))
			return null;
		for (int i = 0; i < this.jobs.size(); i++) {
			if (((EMPScheduledJob) this.jobs.get(i)).getId().equals(jobName)) {
				return (EMPScheduledJob) this.jobs.get(i);
			}
		}
		return null;
	}
}
