/*
 * Registers scheduled jobs and runs each one through its own CommonjScheduledWork, all sharing one
 * TimerManager and one WorkManager taken from the two resource objects. Jobs added with
 * addEMPScheduledJob are only recorded until initialize() starts them; addNewEMPScheduledJob
 * starts a job at once, so both resources must already be set. The jobs list holds every
 * registered job, while scheduledJobs maps a job id to its running wrapper and decides which jobs
 * have their status changed. Manager-wide suspend, resume and stop act on the shared TimerManager
 * and so affect every timer it holds; per-job suspend and resume are always refused.
 */
package com.obmerex.emp.schedule.commonj;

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

public class EMPCommonJScheduleManager extends EMPService implements EMPScheduleManager
{

    /* 实际的调度Manager，将所有JOB的调度交给此调度管理器进行统一管理（包括启停） */
    TimerManagerResource timerManagerResource;

    /**
     * Supplies the WorkManager handed to each wrapper; if its lookup failed, the getter yields
     * null and startup() throws.
     */
    WorkManagerResource workManagerResource;

    /**
     * 包含的所有Job定义
     */
    private List jobs = new ArrayList();

    /**
     * 正在调度的Job,Map的key为Job id,value为scheduleWork
     */
    private Map scheduledJobs = new HashMap();

    /*
     * (non-Javadoc)
     *
     * @see com.obmerex.emp.schedule.EMPScheduleManager#addEMPScheduledJob(com.obmerex.emp.schedule.EMPScheduledJob)
     */
    public void addEMPScheduledJob(EMPScheduledJob job)
    {
        // Only records the job; a job added this way after initialize() has run is not started by
        // the code here.
        jobs.add(job);
    }

    public void addNewEMPScheduledJob(EMPScheduledJob job) throws EMPException
    {
        // Add into jobs
        jobs.add(job);

        // Add into ready to scheduledJobs list
        CommonjScheduledWork scWork = new CommonjScheduledWork(job);
        scWork.setTimerManager(timerManagerResource.getTimerManager() );
        scWork.setWorkManager(workManagerResource.getWorkManager());
        // If startup() throws, the job stays in jobs but gets no entry in scheduledJobs.
        scWork.startup();
        // Keyed by id, so a second job with the same id replaces the earlier wrapper in the map,
        // which then can no longer be stopped through the manager.
        scheduledJobs.put(job.getId(), scWork);

        job.setJobStatus("Started");

    }

    public void removeEMPScheduledJob(EMPScheduledJob job)
    {
        // Remove from jobs
        jobs.remove(job);

        // Remove from scheduledJobs list
        CommonjScheduledWork scWork = (CommonjScheduledWork)scheduledJobs.remove(job.getId());

        // Assumes that the job was started here, so that a wrapper exists under its id.
        scWork.stop();
    }

    public TimerManagerResource getTimerManagerResource()
    {
        return timerManagerResource;
    }

    public void setTimerManagerResource(TimerManagerResource timerManagerResource)
    {
        this.timerManagerResource = timerManagerResource;
    }

    public WorkManagerResource getWorkManagerResource()
    {
        return workManagerResource;
    }

    public void setWorkManagerResource(WorkManagerResource workManagerResource)
    {
        this.workManagerResource = workManagerResource;
    }

    public void initialize() throws Exception
    {
        // scan the jobs
        EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.INFO, 0, "Startup the EMP CommonjSchedule Manager: " + getName());
        // An exception from startup() ends the loop and propagates, so later jobs stay unstarted.
        for (int i = 0; i < jobs.size(); i++)
        {
            EMPScheduledJob job = (EMPScheduledJob) jobs.get(i);
            EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.INFO, 0, "add job: " + job);
            // Add into ready to scheduledJobs list
            CommonjScheduledWork scWork = new CommonjScheduledWork(job);
            scWork.setTimerManager(timerManagerResource.getTimerManager());
            scWork.setWorkManager(workManagerResource.getWorkManager());

            scWork.startup();
            scheduledJobs.put(job.getId(), scWork);
            job.setJobStatus("Started");
        }
    }

    /**
     * 终止Manager
     */
    @Override
    public void terminate()
    {
        EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.INFO, 0, "Terminate the EMP QuartzSchedule Manager: " + getName());
        // Each job is handled in its own try block, so a failure on one job is logged and the
        // remaining jobs are still stopped.
        for (int i = 0; i < jobs.size(); i++)
        {
            try
            {
                EMPScheduledJob job = (EMPScheduledJob) jobs.get(i);
                CommonjScheduledWork scWork = (CommonjScheduledWork)scheduledJobs.remove(job.getId());
                scWork.stop();
                job.setJobStatus("Stopped");
            }
            catch (Exception e)
            {
                EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.ERROR, 0, "Failed to terminate JOB.", e);
            }
        }

    }

    public boolean isStopped()
    {
        // These status queries report the shared TimerManager, not any single job.
        return getTimerManagerResource().getTimerManager().isStopped();
    }

    public boolean isStopping()
    {
        return getTimerManagerResource().getTimerManager().isStopping();
    }

    public boolean isSuspended()
    {
        return getTimerManagerResource().getTimerManager().isSuspended();
    }

    public boolean isSuspending()
    {
        return getTimerManagerResource().getTimerManager().isSuspending();
    }

    public void resume() throws EMPException
    {
        timerManagerResource.getTimerManager().resume();

        // setJobsStatus marks only the jobs that still have a wrapper in scheduledJobs.
        setJobsStatus("Resumed");
    }

    public void stop()
    {
        getTimerManagerResource().getTimerManager().stop();

        setJobsStatus("Stopped");

        // After clearing, setJobsStatus marks nothing, and terminate() and removeEMPScheduledJob
        // find no wrappers.
        scheduledJobs.clear();

    }

    public void suspend() throws EMPException
    {
        timerManagerResource.getTimerManager().suspend();

        setJobsStatus("Suspended");
    }

    public void waitForStop(long timeout_ms) throws EMPException
    {
        try
        {
            timerManagerResource.getTimerManager().waitForStop(timeout_ms);

            setJobsStatus("Stopped");

            scheduledJobs.clear();
        }
        catch (InterruptedException e)
        {
            EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.ERROR, 0, "Failed to waitForStop Jobs innner timeout "
                    + timeout_ms, e);
            // The interruption is rethrown as an EMPException that carries only its message.
            throw new EMPException(e.getMessage());
        }

    }

    public void waitForSuspend(long timeout_ms) throws EMPException
    {
        try
        {
            timerManagerResource.getTimerManager().waitForSuspend(timeout_ms);

            setJobsStatus("Suspended");
        }
        catch (InterruptedException e)
        {
            EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.ERROR, 0, "Failed to waitForSuspend Jobs innner timeout "
                    + timeout_ms, e);
            throw new EMPException(e.getMessage());
        }

    }

    public void resumeJob(String jobName) throws EMPException
    {
        // Per-job control is not available with CommonJ timers, so this always throws.
        throw new EMPException("The CommonJ Timer not supported for resumeJob request.");
    }

    public void suspendJob(String jobName) throws EMPException
    {
        throw new EMPException("The CommonJ Timer not supported for suspendJob request.");
    }

    public void setJobsStatus(String status)
    {
        for (int i = 0; i < jobs.size(); i++)
        {
            EMPScheduledJob job = (EMPScheduledJob) jobs.get(i);
            // Jobs that are registered but not running keep their current status.
            if (scheduledJobs.containsKey(job.getId()))
                job.setJobStatus(status);
        }
    }

    public String[] getJobNames()
    {
        // Returns null rather than an empty array when no jobs are registered.
        if (jobs != null && jobs.size() > 0)
        {
            String[] names = new String[jobs.size()];
            for (int i = 0; i < jobs.size(); i++)
            {
                EMPScheduledJob job = (EMPScheduledJob) jobs.get(i);
                names[i] = job.getId();
            }
            return names;
        }
        return null;
    }


    public EMPScheduledJob getEMPScheduledJob(String jobName)
    {
        if (jobs != null && jobs.size() > 0)
        {
            for (int i = 0; i < jobs.size(); i++)
            {
                // Linear search by id; if several jobs share an id, the first one wins, and null
                // is returned when none matches.
                if (((EMPScheduledJob)jobs.get(i)).getId().equals(jobName))
                {
                    return (EMPScheduledJob)jobs.get(i);
                }
            }
            return null;
        }
        return null;
    }

}
