/*
 * Runs one scheduled job as a java.util.TimerTask on its own Timer. startup schedules it once, at
 * the cron schedule's next start time, or with the simple schedule's delay and period. run
 * executes the job's EMPWork and records its timing. Then it either cancels the timer or, for cron
 * jobs, schedules a clone on the same timer, so that stop still ends the chain.
 */
package com.obmerex.emp.schedule.timer;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.schedule.EMPCronTimerSchedule;
import com.obmerex.emp.schedule.EMPScheduledJob;
import com.obmerex.emp.schedule.EMPSimpleTimerSchedule;
import com.obmerex.emp.schedule.EMPWork;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TimerScheduledWork extends TimerTask {

	private EMPScheduledJob theJob;

	private EMPCronTimerSchedule cronTimer;

	private Timer timer;

	private EMPWork empWork;

	/**
	 * -1 means no limit; only the simple branch of startup sets it, so a cron work ends when no
	 * next start time remains.
	 */
	private long repeatCount = -1;

	private long count = 0;

	public TimerScheduledWork(EMPScheduledJob job) {
		this.theJob = job;
		empWork = theJob.getEMPWork();
		if (this.theJob.isCronShedule()) {
			cronTimer = theJob.getEMPCronTimerSchedule();
		}
	}

	public void startup() throws EMPException {
		if (theJob.isCronShedule()) {
			Date startDate = cronTimer.getNextStartTime();
			// With no next start time the timer stays null and nothing runs; stop allows for the
			// null timer.
			if (startDate != null) {
				timer = new Timer();
				timer.schedule(this, startDate);
			}
			theJob.setJobStatus("Started");
		} else {
			timer = new Timer();
			EMPSimpleTimerSchedule timeSc = theJob.getEMPSimpleTimerSchedule();
			long delay = timeSc.getDelay();
			long period = timeSc.getPeriod();
			repeatCount = timeSc.getRepeatCount();
			// A zero period means one run, so repeatCount becomes 1. With period 1000 and
			// repeatCount 3, runs fall at delay, delay+1000 and delay+2000, and the third run
			// cancels the timer.
			if (period == 0) {
				repeatCount = 1;
				timer.schedule(this, delay);
			} else {
				timer.schedule(this, delay, period);
			}
			theJob.setJobStatus("Started");
		}
	}

	public void stop() {
		if (timer != null) {
			timer.cancel();
		}
		theJob.setJobStatus("Stopped");
	}

	public void run() {
		try {
			EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.INFO, 0, "Begin to execute timer scheduled work: "
					+ theJob.toString() + "...");
			theJob.setJobStatus("Running");
			theJob.setLastStartTime(System.currentTimeMillis());
			empWork.execute();
			theJob.setLastCostTime(System.currentTimeMillis() - theJob.getLastStartTime());
			EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.INFO, 0, "Begin to execute timer scheduled work: "
					+ theJob.toString() + "OK.");
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.ERROR, 0, "Failed to execute scheduled work: "
					+ empWork.toString(), e);
		}
		// Counted even when the work failed.
		count++;
		if (repeatCount != -1 && count >= repeatCount) {
			timer.cancel();
			theJob.setJobStatus("Stopped");
			return;
		}
		if (theJob.isCronShedule()) {
			// a TimerTask runs only once per schedule, so the next cron run needs a fresh task,
			// scheduled on the same timer so that stop() of the first task still cancels it
			Date startDate = cronTimer.getNextStartTime();
			if (startDate == null) {
				timer.cancel();
				theJob.setJobStatus("Stopped");
				return;
			}
			timer.schedule((TimerTask) this.clone(), startDate);
		}
		theJob.setJobStatus("WaitingNextExecuting");
	}

	/**
	 * The copy starts with count 0 and shares only the job and the timer. Clearing the job's times
	 * here means they read -1 after a cron run.
	 */
	public Object clone() {
		TimerScheduledWork work = new TimerScheduledWork(theJob);
		work.timer = this.timer;
		theJob.setJobStatus(null);
		theJob.setLastCostTime(-1);
		theJob.setLastStartTime(-1);
		return work;
	}
}
