/*
 * Checks EMPCronTimerSchedule's next start time and Quartz cron expression for the daily, weekly
 * and monthly types, which the tests number 0, 1 and 2. It also checks WorkingDaysDefine's default
 * week with exceptions that add or remove a day. Finally it covers CronTriggerJob, which gives
 * each job its own calendar on the default Quartz scheduler, built from that job's working days.
 */
package com.obmerex.emp.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

import com.obmerex.emp.schedule.quartz.CronTriggerJob;

/**
 * Next start times of cron schedules and the working-day calendar they follow.
 */
public class CronTimerScheduleTest {

	static EMPCronTimerSchedule schedule(int cronType, String cronDays, String startTime) {
		EMPCronTimerSchedule s = new EMPCronTimerSchedule();
		s.setCronType(cronType);
		s.setCronDays(cronDays);
		s.setStartTime(startTime);
		return s;
	}

	static Calendar at(int y, int m, int d, int h, int min) {
		// GregorianCalendar months start at 0, so m - 1 lets callers write 12 for December.
		return new GregorianCalendar(y, m - 1, d, h, min, 0);
	}

	static WorkingDaysExceptions day(String date) {
		WorkingDaysExceptions e = new WorkingDaysExceptions();
		e.setDate(date);
		return e;
	}

	@Test
	public void nextStartTimesFollowTypeDaysAndTimes() {
		// 2026-12-17 is a Thursday
		EMPCronTimerSchedule daily = schedule(0, null, "09:00,18:00:30");
		// At 10:00 the next time in the list is 18:00:30, so the expected millis are 18:00 plus
		// 30000 for the seconds.
		assertEquals(at(2026, 12, 17, 18, 0).getTime().getTime() + 30000, daily.tryToGetNextStartTime(at(2026, 12, 17, 10, 0)).getTimeInMillis());
		// At 20:00 both of today's times have passed, so the first time of the list on the next
		// day is taken.
		assertEquals(at(2026, 12, 18, 9, 0), daily.tryToGetNextStartTime(at(2026, 12, 17, 20, 0)));
		// weekly Monday to Friday: from Friday evening to Monday
		assertEquals(at(2026, 12, 21, 9, 0), schedule(1, "2-6", "09:00").tryToGetNextStartTime(at(2026, 12, 18, 20, 0)));
		// a later day starts at the first time of the list: from Friday 10:00 to Monday 08:30
		assertEquals(at(2026, 12, 21, 8, 30), schedule(1, "2,4", "08:30,17:45").tryToGetNextStartTime(at(2026, 12, 18, 10, 0)));
		// monthly on the 1st, 15th and the last day
		EMPCronTimerSchedule monthly = schedule(2, "1,15,L", "02:00");
		// From the 17th the next day among 1, 15 and L is L, here the 31st; in a 28-day February,
		// from the 15th after 02:00 it is the 28th.
		assertEquals(at(2026, 12, 31, 2, 0), monthly.tryToGetNextStartTime(at(2026, 12, 17, 10, 0)));
		assertEquals(at(2027, 2, 28, 2, 0), monthly.tryToGetNextStartTime(at(2027, 2, 15, 3, 0)));
	}

	@Test
	public void cronExpressionsForQuartz() {
		// Fields are seconds, minutes, hours, day of month, month and day of week; daily and
		// weekly schedules put ? in the day of month, a monthly one in the day of week.
		assertEquals("0 30 12 ? * *", schedule(0, null, "12:30").getCronExpression());
		assertEquals("0 30 12 ? * 2-6", schedule(1, "2-6", "12:30").getCronExpression());
		assertEquals("0 30 12 1,15 * ?", schedule(2, "1,15", "12:30").getCronExpression());
		// several start times: each field lists its values
		assertEquals("0 00 8,12 ? * *", schedule(0, null, "8:00,12:00").getCronExpression());
	}

	@Test(timeout = 5000)
	public void fieldsPastTheSecondsAreDropped() {
		// Hours, minutes and seconds come from the first three parts and the fourth is ignored;
		// the timeout turns a hang on the extra part into a failure.
		assertEquals("15 30 12 ? * *", schedule(0, null, "12:30:15:99").getCronExpression());
	}

	@Test
	public void workingDaysHaveExceptionsBothWays() {
		WorkingDaysDefine define = new WorkingDaysDefine();
		// By default Friday is a working day and Sunday is not; the exceptions make Saturday the
		// 19th a working day and Monday the 21st a non-working one.
		define.addWorkingDaysException(day("2026-12-19"));
		define.addNonWorkingDaysException(day("2026-12-21"));
		assertTrue(define.isWorkingDay(at(2026, 12, 18, 0, 0)));
		assertTrue(define.isWorkingDay(at(2026, 12, 19, 0, 0)));
		assertFalse(define.isWorkingDay(at(2026, 12, 20, 0, 0)));
		assertFalse(define.isWorkingDay(at(2026, 12, 21, 0, 0)));
	}

	@Test
	public void aStartOnAnExceptionDayMovesToTheNextWorkingDay() {
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		for (boolean autoDelay : new boolean[] { false, true }) {
			WorkingDaysDefine define = new WorkingDaysDefine();
			// Every weekday is a working day, so only today's exception can push the start off
			// today; 23:59:59 keeps today's start time still ahead.
			define.setDefaultWorkingDaysOfWeek("1234567");
			define.addNonWorkingDaysException(day(today));
			EMPCronTimerSchedule s = schedule(0, null, "23:59:59");
			s.setOnlyWorkingDay(true);
			s.setAutoDelay(autoDelay);
			s.setWorkingDaysDefine(define);
			Calendar next = Calendar.getInstance();
			// Whether autoDelay is off or on, the start moves to tomorrow at the same hour.
			next.setTime(s.getNextStartTime());
			Calendar tomorrow = Calendar.getInstance();
			tomorrow.add(Calendar.DATE, 1);
			assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
			assertEquals(23, next.get(Calendar.HOUR_OF_DAY));
		}
	}

	@Test
	public void eachQuartzCronJobKeepsItsOwnHolidays() throws Exception {
		// Both jobs register on the shared default scheduler and are deleted at the end so later
		// tests do not find them.
		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		CronTriggerJob a = cronJob(scheduler, "a", "23456", "2026-12-24");
		CronTriggerJob b = cronJob(scheduler, "b", "23456", "2026-12-25");
		long christmasEve = at(2026, 12, 24, 2, 0).getTimeInMillis();
		// Each job has its own calendar name: a's calendar excludes the 24th, while b's still
		// includes it.
		assertFalse(scheduler.getCalendar(a.getCalendarName()).isTimeIncluded(christmasEve));
		assertTrue(scheduler.getCalendar(b.getCalendarName()).isTimeIncluded(christmasEve));
		scheduler.deleteJob("a", Scheduler.DEFAULT_GROUP);
		scheduler.deleteJob("b", Scheduler.DEFAULT_GROUP);
	}

	@Test
	public void quartzWorkingDaysMayBeWeekendDays() throws Exception {
		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		// With working days 1 and 7, Sunday the 27th is included, the holiday Saturday the 26th is
		// excluded and Monday the 21st falls outside the week.
		org.quartz.Calendar days = scheduler.getCalendar(cronJob(scheduler, "weekend", "17", "2026-12-26").getCalendarName());
		assertTrue(days.isTimeIncluded(at(2026, 12, 27, 2, 0).getTimeInMillis()));
		assertFalse(days.isTimeIncluded(at(2026, 12, 26, 2, 0).getTimeInMillis()));
		assertFalse(days.isTimeIncluded(at(2026, 12, 21, 2, 0).getTimeInMillis()));
		scheduler.deleteJob("weekend", Scheduler.DEFAULT_GROUP);
	}

	/**
	 * Builds a daily 02:00 job limited to working days and starts its trigger on the given
	 * scheduler, which registers the job and its calendar.
	 */
	static CronTriggerJob cronJob(Scheduler scheduler, String id, String workingDays, String holiday) {
		WorkingDaysDefine define = new WorkingDaysDefine();
		define.setDefaultWorkingDaysOfWeek(workingDays);
		define.addNonWorkingDaysException(day(holiday));
		EMPCronTimerSchedule s = schedule(0, null, "02:00");
		s.setOnlyWorkingDay(true);
		s.setWorkingDaysDefine(define);
		EMPCronTimerScheduledJob job = new EMPCronTimerScheduledJob();
		job.setId(id);
		job.setEMPCronTimerSchedule(s);
		job.setEMPWork(new EMPClassMethodInvorkWork());
		CronTriggerJob trigger = new CronTriggerJob(job);
		trigger.setScheduler(scheduler);
		trigger.start();
		return trigger;
	}
}
