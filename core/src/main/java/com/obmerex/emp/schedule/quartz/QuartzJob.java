/*
 * Quartz entry point that reads the EMPScheduledJob stored under ATTR_JOB_OBJ by the trigger
 * classes. It marks the job Running and runs its work. It then marks the job as waiting and
 * records how long the run took.
 */
package com.obmerex.emp.schedule.quartz;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.schedule.EMPScheduledJob;
import com.obmerex.emp.schedule.EMPWork;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class QuartzJob implements Job {

	public void execute(JobExecutionContext execCtx) throws JobExecutionException {

		EMPScheduledJob theJob = (EMPScheduledJob) execCtx.getMergedJobDataMap().get(EMPConstance.ATTR_JOB_OBJ);
		theJob.setJobStatus("Running");
		theJob.setLastStartTime(System.currentTimeMillis());
		EMPWork work = theJob.getEMPWork();
		EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.INFO, 0, "Start Scheduled job：" + work);
		// If the work throws, the status stays Running and the cost time is not updated.
		work.execute();
		EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.INFO, 0, "Scheduled job：" + work + " execute finished!");
		theJob.setJobStatus("WaitingNextExecuting");
		// Elapsed time in milliseconds, for example a start at 1000 and an end at 1250 records
		// 250.
		theJob.setLastCostTime(System.currentTimeMillis() - theJob.getLastStartTime());
	}

}
