/*
 * Registers one scheduled job with Quartz as a cron trigger. start() names both the trigger and a
 * volatile JobDetail after the job id in the default group. It stores the job object in the
 * detail's data map, where QuartzJob later reads it. It then applies the cron expression, may
 * attach a per-job working-day calendar, and hands both objects to the scheduler. The job must
 * come through the one-argument constructor, and setScheduler must run before start().
 */
package com.obmerex.emp.schedule.quartz;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.schedule.EMPCronTimerSchedule;
import com.obmerex.emp.schedule.EMPScheduledJob;
import com.obmerex.emp.schedule.WorkingDaysDefine;

import java.util.ArrayList;
import java.util.Calendar;

import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.calendar.AnnualCalendar;
import org.quartz.impl.calendar.WeeklyCalendar;

public class CronTriggerJob extends CronTrigger {
	private Scheduler scheduler;
	private EMPScheduledJob theJob;
	private JobDetail jobDetail;

	public CronTriggerJob() {
		super();
	}

	public void start() {
		this.setName(this.theJob.getId());
		this.setGroup(Scheduler.DEFAULT_GROUP);
		super.setJobName(this.theJob.getId());

		this.jobDetail = new JobDetail();
		jobDetail.setJobClass(QuartzJob.class);
		jobDetail.setName(theJob.getId());
		jobDetail.setGroup(Scheduler.DEFAULT_GROUP);
		jobDetail.getJobDataMap().put(EMPConstance.ATTR_JOB_OBJ, this.theJob);
		// A volatile Quartz job is not kept in a persistent job store across scheduler restarts.
		jobDetail.setVolatility(true);

		String cropExpress = theJob.getEMPCronTimerSchedule().getCronExpression();
		try {
			super.setCronExpression(cropExpress);
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.ERROR, 0, "Invalid cronExpress for job " + theJob.getId(), e);
			// An invalid expression stops here, before any calendar is added or anything is
			// scheduled, and the job status is left unchanged.
			return;
		}

		// 检查是否有节假日设定
		setHolidays();

		try {
			this.scheduler.scheduleJob(jobDetail, this);
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.ERROR, 0, "Failed to start job " + theJob.getId(), e);
			return;
		}
		// The status is set only after scheduleJob succeeds.
		theJob.setJobStatus("Started");
	}

	public CronTriggerJob(EMPScheduledJob empScheduledJob) {
		super();
		this.theJob = empScheduledJob;
	}

	public void setScheduler(Scheduler scheduler) {
		this.scheduler = scheduler;
	}

	/**
	 * 设定节假日及工作日
	 */
	public void setHolidays() {
		EMPCronTimerSchedule cronSched = this.theJob.getEMPCronTimerSchedule();
		// Without the working-day flag no calendar is attached, so the trigger fires on every cron
		// match.
		if (!cronSched.isOnlyWorkingDay())
			return;

		WorkingDaysDefine wDefine = cronSched.getWorkingDaysDefine();
		if (wDefine == null)
			wDefine = new WorkingDaysDefine();

		WeeklyCalendar wcal = new WeeklyCalendar();
		boolean defaultWorkingDays[] = wDefine.getDefaultWorkingDays();
		// Index i maps to Quartz day i + 1, so the array needs at least seven entries with index 0
		// meaning Sunday; for example, defaultWorkingDays[0] == false excludes Sunday.
		for (int i = 0; i < 7; i++) {
			// WeeklyCalendar excludes Saturday and Sunday from the start: every day is set here.
			wcal.setDayExcluded(i + 1, !defaultWorkingDays[i]); // for WeeklyCalendar -
			// 1=Sunday, for Calendar
			// class 1=Sunday
		}

		// The weekly calendar becomes the base, so a time is excluded if either calendar excludes
		// it; AnnualCalendar matches month and day and ignores the year.
		AnnualCalendar acal = new AnnualCalendar(wcal);
		ArrayList nonWorkingDayExceptions = wDefine.getNonWorkingDayExceptions();
		for (int i = 0; i < nonWorkingDayExceptions.size(); i++) {
			acal.setDayExcluded((Calendar) nonWorkingDayExceptions.get(i), true);
		}

		// replace and updateTriggers are true, so a calendar left under the same name is
		// overwritten; on failure setCalendarName is skipped and the trigger runs without a
		// calendar.
		try {
			// Each cron job registers its own calendar, so its working days apply to it alone.
			this.scheduler.addCalendar("holidays-" + theJob.getId(), acal, true, true);
			this.setCalendarName("holidays-" + theJob.getId());
		} catch (SchedulerException e) {
			EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.ERROR, 0, "Set working days error for job " + theJob.getId(), e);
		}
	}
}
