package com.obmerex.emp.schedule.quartz;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.schedule.EMPScheduledJob;
import com.obmerex.emp.schedule.EMPSimpleTimerSchedule;

import java.util.Date;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;

public class SimpleTriggerJob extends SimpleTrigger {
	private Scheduler scheduler;
	private EMPScheduledJob theJob;
	private JobDetail jobDetail;

   public SimpleTriggerJob() {
  }

	public SimpleTriggerJob(EMPScheduledJob empScheduledJob) {
		this.theJob = empScheduledJob;
	}

	/**
	 * 执行Job
	 */
	public void start() {
		this.setName(this.theJob.getId());
		this.setGroup(Scheduler.DEFAULT_GROUP);
		EMPSimpleTimerSchedule tsc = this.theJob.getEMPSimpleTimerSchedule();
		super.setJobName(this.theJob.getId());

		this.jobDetail = new JobDetail();
		jobDetail.setJobClass(QuartzJob.class);
		jobDetail.setName(theJob.getId());
		jobDetail.setGroup(Scheduler.DEFAULT_GROUP);
		jobDetail.getJobDataMap().put(EMPConstance.ATTR_JOB_OBJ, this.theJob);
		jobDetail.setVolatility(true);

		long delay = tsc.getDelay();
		long repeatCount = tsc.getRepeatCount();
		long period = tsc.getPeriod();

		// The cast requires the count to fit in an int. repeatCount is the number of runs in all, as
		// for the timer and CommonJ engines, while Quartz fires its repeat count + 1 times; -1 repeats
		// without end.
		super.setRepeatCount(repeatCount > 0 ? (int)repeatCount - 1 : (int)repeatCount);
		// The interval is in milliseconds. For example, delay 5000 and period 60000 give a first
		// firing 65 s after start().
		super.setRepeatInterval(period);
		//调度开始执行时间 = 当前时间 + 延迟时间（delay) + 修正时间(period, 目前写死为1个间隔)
		super.setStartTime(new Date(System.currentTimeMillis() + delay + period)); 

		try {
			this.scheduler.scheduleJob(jobDetail, this);
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.ERROR, 0, "Failed to start job " + theJob.getId(), e);
			return;
		}
		theJob.setJobStatus("Started");
	}

	public void setScheduler(Scheduler scheduler) {
		this.scheduler = scheduler;
	}

}
