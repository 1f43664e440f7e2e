package com.obmerex.emp.schedule.commonj;

import com.obmerex.emp.schedule.EMPScheduledJob;
import com.obmerex.emp.schedule.EMPWork;

import commonj.work.Work;

/**
 * EMP Work Adapter for CommonJ, invoke EMPWork directly
 */
public class EMPCommonjWork implements Work
{

	/**
     * Work Job
     */
    private EMPScheduledJob theJob;


	public EMPCommonjWork(EMPScheduledJob theJob)
	{
		super();
        this.theJob = theJob;
	}

	/* (non-Javadoc)
	 * @see commonj.work.Work#release()
	 */
	public void release() {

	}

	/* (non-Javadoc)
	 * @see commonj.work.Work#isDaemon()
	 */
	public boolean isDaemon() {
		// false tells the WorkManager this is short-lived work suited to a pooled thread.
		return false;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run()
    {
        theJob.setJobStatus("Running");

        theJob.setLastStartTime(System.currentTimeMillis());

        EMPWork empWork = theJob.getEMPWork();
        // The status and the last cost time are updated even if execute() throws.
        try
        {
            empWork.execute();
        }
        finally
        {
            theJob.setJobStatus("WaitingNextExecuting");

            // Cost is measured in milliseconds from the start time recorded above.
            theJob.setLastCostTime(System.currentTimeMillis() - theJob.getLastStartTime());
        }

    }

}
