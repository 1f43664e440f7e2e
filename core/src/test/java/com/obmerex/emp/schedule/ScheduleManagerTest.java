/*
 * Counts runs of jobs whose work calls a method of Counter, recording each run in the shared RUNS
 * map under the method's name. One test loads the timer, CommonJ and Quartz schedulers from the
 * webapp settings and checks that their jobs start and stop. The others give each engine a 100 ms
 * job with repeat count 3 and read the count after a wait. A cron job on the timer engine must
 * also leave no java.util.Timer thread behind.
 */
package com.obmerex.emp.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.schedule.commonj.EMPCommonJScheduleManager;
import com.obmerex.emp.schedule.commonj.TimerManagerResource;
import com.obmerex.emp.schedule.commonj.WorkManagerResource;
import com.obmerex.emp.schedule.quartz.EMPQuartzScheduleManager;
import com.obmerex.emp.schedule.timer.EMPTimerScheduleManager;

/**
 * The three schedule managers: jobs of the webapp's settings started by the root context (CommonJ's
 * through the JNDI names of WEB-INF/jetty-env.xml, bound for the tests by the build), and a simple
 * job with repeat count 3 on each engine.
 */
public class ScheduleManagerTest {

	static final String SETTINGS = "../webapp/src/main/webapp/WEB-INF/conf/emp/EMPFlowComponent.xml";

	/** Runs counted per id, by the method EMPClassMethodInvorkWork calls on a new instance. */
	static final Map<String, AtomicInteger> RUNS = new ConcurrentHashMap<String, AtomicInteger>();

	/**
	 * Each method name equals the job id that uses it, so simpleJob can set the method name to the
	 * id.
	 */
	public static class Counter {
		public void timer() { count("timer"); }
		public void quartz() { count("quartz"); }
		public void commonj() { count("commonj"); }
		public void cron() { count("cron"); }
		/**
		 * computeIfAbsent on the ConcurrentHashMap creates each counter once even when runs arrive
		 * on several engines' threads.
		 */
		static void count(String id) { RUNS.computeIfAbsent(id, k -> new AtomicInteger()).incrementAndGet(); }
	}

	static EMPSimpleTimerScheduledJob simpleJob(String id, long period, long repeatCount) {
		EMPSimpleTimerSchedule schedule = new EMPSimpleTimerSchedule();
		schedule.setPeriod(period);
		schedule.setRepeatCount(repeatCount);
		EMPClassMethodInvorkWork work = new EMPClassMethodInvorkWork();
		work.setClassName(Counter.class.getName());
		work.setMethodName(id);
		EMPSimpleTimerScheduledJob job = new EMPSimpleTimerScheduledJob();
		job.setId(id);
		job.setEMPSimpleTimerSchedule(schedule);
		job.setEMPWork(work);
		return job;
	}

	/**
	 * Waits, then reads the count; an id that never ran gives 0.
	 */
	static int runsAfter(String id, long ms) throws InterruptedException {
		Thread.sleep(ms);
		AtomicInteger n = RUNS.get(id);
		return n == null ? 0 : n.get();
	}

	@Test
	public void rootContextStartsTheTimerJobs() throws Exception {
		EMPFlowComponentFactory factory = new EMPFlowComponentFactory();
		factory.setName("CMISBiz");
		factory.setRootContextName("rootCtx");
		factory.initializeComponentFactory("CMISBiz", SETTINGS);
		EMPTimerScheduleManager manager = (EMPTimerScheduleManager) factory.getContextNamed("rootCtx").getService("timerScheduler");
		EMPScheduledJob tick = manager.getEMPScheduledJob("tickJob");
		EMPScheduledJob thrice = manager.getEMPScheduledJob("timerThrice");
		// After 3.5 s timerThrice must already have stopped on its own, while tickJob and
		// commonjThrice have started at least once.
		Thread.sleep(3500);
		assertEquals(EMPScheduledJob.JOB_STATUS_STOPPED, thrice.getJobStatus());
		EMPScheduleManager commonj = (EMPScheduleManager) factory.getContextNamed("rootCtx").getService("commonjScheduler");
		assertTrue(commonj.getEMPScheduledJob("commonjThrice").getLastStartTime() > 0);
		assertTrue(tick.getLastStartTime() > 0);
		// Both running schedulers are stopped before the factory is closed; afterwards the timer
		// manager and its tick job report stopped.
		manager.stop();
		((EMPScheduleManager) factory.getContextNamed("rootCtx").getService("quartzScheduler")).stop();
		factory.close();
		assertTrue(manager.isStopped());
		assertEquals(EMPScheduledJob.JOB_STATUS_STOPPED, tick.getJobStatus());
	}

	@Test
	public void timerRunsASimpleJobRepeatCountTimes() throws Exception {
		EMPTimerScheduleManager manager = new EMPTimerScheduleManager();
		manager.addEMPScheduledJob(simpleJob("timer", 100, 3));
		manager.initialize();
		// Runs come about 100 ms apart, so 800 ms would allow more than three if the repeat count
		// did not end the job.
		assertEquals(3, runsAfter("timer", 800));
		manager.terminate();
	}

	@Test
	public void quartzRunsASimpleJobRepeatCountTimes() throws Exception {
		EMPQuartzScheduleManager manager = new EMPQuartzScheduleManager();
		manager.addEMPScheduledJob(simpleJob("quartz", 100, 3));
		manager.initialize();
		assertEquals(3, runsAfter("quartz", 1000));
		manager.terminate();
	}

	@Test
	public void commonjRunsASimpleJobRepeatCountTimes() throws Exception {
		TimerManagerResource timers = new TimerManagerResource();
		timers.setJndiName("java:comp/env/tm/default");
		WorkManagerResource works = new WorkManagerResource();
		works.setJndiName("java:comp/env/wm/default");
		EMPCommonJScheduleManager manager = new EMPCommonJScheduleManager();
		manager.setTimerManagerResource(timers);
		manager.setWorkManagerResource(works);
		manager.addEMPScheduledJob(simpleJob("commonj", 100, 3));
		manager.initialize();
		assertEquals(3, runsAfter("commonj", 800));
		manager.terminate();
	}

	@Test
	public void timerCronJobStopsAfterItsRuns() throws Exception {
		SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss");
		long now = System.currentTimeMillis();
		EMPCronTimerSchedule schedule = new EMPCronTimerSchedule();
		// The two start times lie one and two seconds ahead in HH:mm:ss, so both fall inside the
		// 3.2 s wait.
		schedule.setStartTime(fmt.format(new Date(now + 1000)) + "," + fmt.format(new Date(now + 2000)));
		// The simple job only supplies its work, which calls Counter.cron; its schedule is not
		// used.
		EMPSimpleTimerScheduledJob template = simpleJob("cron", 0, -1);
		EMPCronTimerScheduledJob job = new EMPCronTimerScheduledJob();
		job.setId("cron");
		job.setEMPCronTimerSchedule(schedule);
		job.setEMPWork(template.getEMPWork());
		// Timer threads from earlier tests are noted first so that only threads this manager
		// started are counted.
		Set<Thread> timersBefore = timerThreads();
		EMPTimerScheduleManager manager = new EMPTimerScheduleManager();
		manager.addEMPScheduledJob(job);
		manager.initialize();
		assertEquals(2, runsAfter("cron", 3200));
		manager.stop();
		// A short pause lets the stopped timer's thread end before the threads are listed again.
		Thread.sleep(200);
		Set<Thread> timersLeft = timerThreads();
		timersLeft.removeAll(timersBefore);
		assertEquals(0, timersLeft.size());
	}

	/** The live threads of java.util.Timer. */
	static Set<Thread> timerThreads() {
		Set<Thread> timers = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// java.util.Timer names its threads Timer-0, Timer-1 and so on.
			if (t.isAlive() && t.getName().startsWith("Timer-")) timers.add(t);
		}
		return timers;
	}

}
