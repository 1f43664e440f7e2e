/*
 * Runs one scheduled job on CommonJ timers. Each timer expiry hands the job's work to a
 * WorkManager, so the job body runs on a work thread and the timer callback only schedules it.
 * Both managers must be set before startup(), which chooses cron or simple timing from the job.
 * Cron jobs get a one-shot timer that timerExpired re-arms from the next cron start time, while
 * simple jobs use a one-shot or fixed-period timer. stop() and the cron re-arm lock the same
 * instance and share the stopped flag, so no new timer is created after a stop.
 */
package com.obmerex.emp.schedule.commonj;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.schedule.EMPCronTimerSchedule;
import com.obmerex.emp.schedule.EMPScheduledJob;
import com.obmerex.emp.schedule.EMPSimpleTimerSchedule;

import commonj.timers.Timer;
import commonj.timers.TimerListener;
import commonj.timers.TimerManager;
import commonj.work.Work;
import commonj.work.WorkEvent;
import commonj.work.WorkListener;
import commonj.work.WorkManager;

import java.util.Date;

public class CommonjScheduledWork implements TimerListener, WorkListener
{
    private TimerManager timerManager;

    private WorkManager workManager;

    private Work work;

    private EMPScheduledJob theJob;

    private EMPCronTimerSchedule cronTimer;

    private Timer timer;

    /**
     * -1 means unlimited; it is assigned only on the simple-schedule path of startup(), so cron
     * jobs keep -1.
     */
    private long repeatCount = -1;

    /**
     * Counts timer expiries, including those whose scheduling failed; startup() does not reset it.
     */
    private long count = 0;

    /**
     * Read under the monitor in timerExpired; this lets a stop that races with an expiry block the
     * re-arm.
     */
    private volatile boolean stopped = false;

    public CommonjScheduledWork(EMPScheduledJob job)
    {
        theJob = job;
        work = new EMPCommonjWork(theJob);

    }

    public void startup() throws EMPException
    {
        if (timerManager == null)
            throw new EMPException("TimerManager not set for CommonjScheduled work of " + theJob.getId());
        if (workManager == null)
            throw new EMPException("workManager not set for CommonjScheduled work of " + theJob.getId());
        // Clears an earlier stop so that the cron re-arm works again after a restart.
        stopped = false;
        if (theJob.isCronShedule())
        {
            // cron job
            cronTimer = theJob.getEMPCronTimerSchedule();
            Date startDate = cronTimer.getNextStartTime();
            timer = timerManager.schedule(this, startDate);
        }
        else
        {
            // Simple Timer
            EMPSimpleTimerSchedule timeSc = theJob.getEMPSimpleTimerSchedule();
            long delay = timeSc.getDelay();
            long period = timeSc.getPeriod();
            repeatCount = timeSc.getRepeatCount();
            // A period of 0 gives one run after delay ms; otherwise the timer fires every period
            // ms. Example: delay 1000, period 0, repeat count 1 gives a single run after one
            // second, after which the timer is cancelled.
            if (period == 0)
                timer = timerManager.schedule(this, delay);
            else timer = timerManager.schedule(this, delay, period);
        }
        theJob.setJobStatus("Started");
    }

    public void stop()
    {
        synchronized (this)
        {
            stopped = true;
            // Requires that startup() has run so that timer is set; the lock keeps timerExpired
            // from swapping in a new timer between setting the flag and cancelling.
            timer.cancel();
        }
        theJob.setJobStatus("Stopped");
    }

    public void timerExpired(Timer t)
    {
        try
        {
            // Counted before scheduling, so a failed schedule still uses up one repetition.
            count++;
            workManager.schedule(work, this);
            theJob.setJobStatus("Started");
        }
        catch (Exception e)
        {
            EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.ERROR, 0, "Failed to schedule work ", e);
        }

        // stopped when got repeatCount
        if (repeatCount != -1 && count >= repeatCount)
        {
            // Example: with a repeat count of 3, the third expiry cancels the timer after that run
            // has been handed over.
            t.cancel();
            theJob.setJobStatus("Stopped");
            return;
        }

        // repeat for cron schedule; keep the new timer so that stop() can cancel it
        if (theJob.isCronShedule())
        {
            synchronized (this)
            {
                if (!stopped)
                {
                    Date startDate = cronTimer.getNextStartTime();
                    // Stores the new one-shot timer so that stop() cancels the current one, not
                    // the timer that just fired.
                    timer = timerManager.schedule(this, startDate);
                    theJob.setJobStatus("Started");
                }
            }
        }

    }

    public Work getWork()
    {
        return work;
    }

    public void setWork(Work work)
    {
        this.work = work;
    }

    public void workAccepted(WorkEvent e)
    {
        // do nothing
    }

    public void workRejected(WorkEvent e)
    {
        // do nothing
    }

    public void workStarted(WorkEvent e)
    {
        // do nothing
    }

    public void workCompleted(WorkEvent e)
    {
        // do nothing
    }

    public TimerManager getTimerManager()
    {
        return timerManager;
    }

    public void setTimerManager(TimerManager timerManager)
    {
        this.timerManager = timerManager;
    }

    public WorkManager getWorkManager()
    {
        return workManager;
    }

    public void setWorkManager(WorkManager workManager)
    {
        this.workManager = workManager;
    }

}
