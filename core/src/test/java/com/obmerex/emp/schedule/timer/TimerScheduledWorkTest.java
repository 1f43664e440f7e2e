package com.obmerex.emp.schedule.timer;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.obmerex.emp.schedule.EMPCronTimerSchedule;
import com.obmerex.emp.schedule.EMPCronTimerScheduledJob;
import com.obmerex.emp.schedule.EMPScheduledJob;
import com.obmerex.emp.schedule.EMPSimpleTimerSchedule;
import com.obmerex.emp.schedule.EMPSimpleTimerScheduledJob;

/**
 * Drives TimerScheduledWork directly: a simple job with period 0 must run once and then report
 * stopped, and a cron job whose schedule never yields a next start time must still reach the
 * stopped status when stopped after startup.
 */
public class TimerScheduledWorkTest {

	@Test
	public void simpleJobWithoutPeriodRunsOnceAndStops() throws Exception {
		final AtomicInteger runs = new AtomicInteger();
		EMPSimpleTimerSchedule schedule = new EMPSimpleTimerSchedule();
		schedule.setPeriod(0);
		// With no period, the repeat count of -1 does not make the job repeat: it runs once.
		schedule.setRepeatCount(-1);
		EMPSimpleTimerScheduledJob job = new EMPSimpleTimerScheduledJob();
		job.setId("once");
		job.setEMPSimpleTimerSchedule(schedule);
		job.setEMPWork(() -> runs.incrementAndGet());
		new TimerScheduledWork(job).startup();
		// 300 ms leaves time for the single run on the timer thread.
		Thread.sleep(300);
		assertEquals(1, runs.get());
		assertEquals(EMPScheduledJob.JOB_STATUS_STOPPED, job.getJobStatus());
	}

	@Test
	public void cronJobWithoutNextStartTimeCanBeStopped() throws Exception {
		EMPCronTimerScheduledJob job = new EMPCronTimerScheduledJob();
		job.setId("never");
		job.setEMPCronTimerSchedule(new EMPCronTimerSchedule() {
			public Date getNextStartTime() {
				// A null next start time leaves startup nothing to schedule.
				return null;
			}
		});
		job.setEMPWork(() -> {});
		TimerScheduledWork work = new TimerScheduledWork(job);
		work.startup();
		work.stop();
		assertEquals(EMPScheduledJob.JOB_STATUS_STOPPED, job.getJobStatus());
	}
}
