package com.obmerex.emp.schedule;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A Typical Cron Time Schedule.
 *
 */
public class EMPCronTimerSchedule {

	/** 0: daily, 1: weekly, 2: monthly */
	int cronType;

	/** Days to run on, separated by ','; ranges like 1-5 and 'L' for the last day are allowed */
	String cronDays;

	/** Years appended to the cron expression */
	private String cronYears;

	/**
	 * When this holds non-blank text, getCronExpression returns it unchanged and ignores the other
	 * cron fields.
	 */
	private String cronExpression;

	/** Start times parsed from startTime */
	private List		startTimes;

	/** String Represent the Time in the day for Starting,e.g. 12:00:00; several times are separated by ','. */
	String startTime;

	/** wDefine give a list of WorkingDays definition for the Schedule*/
	private WorkingDaysDefine wDefine;

	/** hour, not used. */
	int hour = 0;

	/** min, not used. */
	int min = 0;

	/** second, not used. */
	int sec = 0;

	/** the schedule will only be excuted in workingday if it was true */
	boolean onlyWorkingDay;

	/**  <br/>
	 * If set to true, a start time falling on a non-working day is
	 * delayed day by day until a working day is reached. <br/>
	 * If set to false, the next scheduled start time on a working day is used.<br/>
	 */
	boolean autoDelay;


	public String toString() {
		StringBuffer buf = new StringBuffer("<CronTimeSchedule ");
		if (this.cronType == 0 || this.cronType == 1 || this.cronType == 2) {
			buf.append(" cronType=\"" + String.valueOf(this.cronType) + "\"");
		}
		if (this.cronDays != null) {
			buf.append(" crondays=\"" + this.getCronDays() + "\"");
		}
		if (this.cronYears != null) {
			buf.append(" cronYears=\"" + this.cronYears + "\"");
		}
		if (this.startTime != null) {
			buf.append(" startTime=\"" + this.startTime + "\"");
		}
		buf.append(" autoDelay=\"" + this.autoDelay + "\"");
		buf.append(" onlyWorkingDay=\"" + this.onlyWorkingDay + "\"");
		if(cronExpression != null) {
			buf.append(" cronExpression=\"" + this.cronExpression + "\"");
		}
		buf.append("/>");
		return buf.toString();
	}


	/**
	 * Builds "second minute hour day-of-month month day-of-week [years]". For example startTime
	 * "12:30" gives "0 30 12 ? * *" when daily, "0 30 12 1,15 * ?" when monthly with cronDays
	 * "1,15", and "0 30 12 ? * 2-6" when weekly with cronDays "2-6". startTime must be set.
	 */
	public String getCronExpression() {
		if (cronExpression != null && (cronExpression.trim()).length() != 0)
		     { return cronExpression; }
		StringBuffer express = new StringBuffer();
		express.append(this.getTimeString(startTime)); express.append(" ");
		if (cronType == 0) {  // Daily
			 express.append("? * *");
		}else if (cronType == 2) { // Monthly
			 if (this.getCronDays() != null ) express.append(this.getCronDays());
			 else express.append("*");
			 express.append(" * ?");
		}else if (cronType == 1) { // weekly
		    express.append("? * ");
		    if (this.getCronDays() != null ) express.append(this.getCronDays());
		    else express.append("*");
		}
		// For a cronType other than 0, 1 or 2 only the three time fields come before the years.
		if (this.getCronYears() != null) {
			express.append(" " + this.getCronYears());
		}
		return express.toString();
	}

	/**
	 * Turns "H:M[:S]" into cron order "S M H"; missing fields stay "0" and fields past the third
	 * are dropped, e.g. "8:05" gives "0 05 8". Several times separated by ',' give a list in each
	 * field, e.g. "8:00,12:00" gives "0 00 8,12"; the expression then fires at every combination
	 * of the listed hours, minutes and seconds.
	 */
	private String getTimeString(String src) {
		Set<String> hStrs = new LinkedHashSet<String>();
		Set<String> mStrs = new LinkedHashSet<String>();
		Set<String> sStrs = new LinkedHashSet<String>();
		StringTokenizer times = new StringTokenizer(src, ",");
		while (times.hasMoreElements()) {
			java.util.StringTokenizer token = new java.util.StringTokenizer(times.nextToken().trim(), ":");
			String hStr = "0";
			String mStr = "0";
			String sStr = "0";
			int idx = 0;
			while (token.hasMoreElements()) {
				if (idx == 0) {
					hStr = token.nextToken();
				} else if (idx == 1) {
					mStr = token.nextToken();
				} else if (idx == 2) {
					sStr = token.nextToken();
				} else {
					token.nextToken();
				}
				idx++;
			}
			hStrs.add(hStr);
			mStrs.add(mStr);
			sStrs.add(sStr);
		}
		return  String.join(",", sStrs) + " " + String.join(",", mStrs) + " " + String.join(",", hStrs);
	}

	/** Getter for property autoDelay.
	 * @return Value of property autoDelay.
	 *
	 */
	public boolean isAutoDelay() {
		return this.autoDelay;
	}

	/** Setter for property autoDelay.
	 * @param autoDelay New value of property autoDelay.
	 *
	 */
	public void setAutoDelay(boolean autoDelay) {
		this.autoDelay = autoDelay;
	}

	/** Getter for property cronType.
	 * @return Value of property cronType.
	 *
	 */
	public int getCronType() {
		return this.cronType;
	}

	/** Setter for property cronType.
	 * @param cronType New value of property cronType.
	 *
	 */
	public void setCronType(int cronType) {
		this.cronType = cronType;

	}

	/** Getter for property startTime.
	 * @return Value of property startTime.
	 *
	 */
	public String getStartTime() {
		return this.startTime;
	}

	/** Setter for property startTime.
	 * @param startTime New value of property startTime.
	 *
	 */
	public void setStartTime(String startTime) {
		this.startTime = startTime;

		// HH:mm:ss is tried first and HH:mm only when it fails. Each comma-separated time is
		// parsed on its own and a bad one is logged and left out, so startTimes can end up shorter
		// than the list or empty. The list is rebuilt on every call.
		SimpleDateFormat fmt0 = new SimpleDateFormat("HH:mm:ss");
		SimpleDateFormat fmt1 = new SimpleDateFormat("HH:mm");
		startTimes = new ArrayList();
		java.util.StringTokenizer token = new java.util.StringTokenizer(startTime,",");
		while(token.hasMoreElements()) {
			try {
				String timeStr = token.nextToken();

				Date aStartTime = null;
				try{
					aStartTime = fmt0.parse(timeStr);
				}
				catch(Exception e) {
					aStartTime = fmt1.parse(timeStr);
				}

				this.startTimes.add(aStartTime);
			}
			catch (Exception e) {
				EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.ERROR, 0, "Time format error for CronTimerSchedule: " + this.startTime, e);
			}
		}
	}

	/** Getter for property onlyWorkingDay.
	 * @return Value of property onlyWorkingDay.
	 *
	 */
	public boolean isOnlyWorkingDay() {
		return this.onlyWorkingDay;
	}

	/** Setter for property onlyWorkingDay.
	 * @param onlyWorkingDay New value of property onlyWorkingDay.
	 *
	 */
	public void setOnlyWorkingDay(boolean onlyWorkingDay) {
		this.onlyWorkingDay = onlyWorkingDay;
	}

	/** Setter for property wDefine.
	 * @param define New value of property wDefine.
	 *
	 */
	public void setWorkingDaysDefine(WorkingDaysDefine define) {
		this.wDefine = define;

	}

	/** Getter for property wDefine.
	 * @return Value of property wDefine.
	 *
	 */
	public WorkingDaysDefine getWorkingDaysDefine() {
		return this.wDefine;
	}


	/**
	 * Returns the next run after the current moment, or null when none is found. With
	 * onlyWorkingDay and no WorkingDaysDefine set, a new default WorkingDaysDefine is used on each
	 * call.
	 */
	public Date getNextStartTime() {
		Calendar now = Calendar.getInstance();
		Calendar nextStartTime = this.tryToGetNextStartTime(now);
		if(nextStartTime == null) {
			return null;
		}
		if (onlyWorkingDay) {
			WorkingDaysDefine wdayDefine = this.wDefine;
			if (wdayDefine == null) {
				wdayDefine = new WorkingDaysDefine();
			}
			// if autoDelay is true. try the plan date at first.
			// if it is a non working day. make a delay.
			if (autoDelay) {
				// The delay keeps the time of day and moves one day at a time without consulting
				// cronDays, so the run may land on a day not listed there. It returns null once
				// the planned day and the 366 days after it are all non-working.
				int i=0;
				while(true) {
					if(wdayDefine.isWorkingDay(nextStartTime)) {
						break;
					}
					else {
						EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.DEBUG, 0, nextStartTime.getTime() + " is non-working day, need delay", null);
						nextStartTime.add(Calendar.DATE, 1);
					}
					// give up after delaying more than 366 days.
					if(++i>366) {
						return null;
					}
				}
			}
			// if autoDelay is false, look for the next planned execution time
			// that falls on a working day.
			else {
				// Each pass asks for the first slot after the current candidate, so cronDays stays
				// honoured. The search stops with null past 366 days from now, 366L * 24 * 3600 *
				// 1000 = 31,622,400,000 ms, which needs long arithmetic to avoid int overflow.
				while (true) {
					if (wdayDefine.isWorkingDay(nextStartTime)) {
						break;
					}
					EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.DEBUG, 0, nextStartTime.getTime() + " is non-working day, look for next", null);
					// if not, make the nextStartTime be next possible Execute Time.
					nextStartTime = this.tryToGetNextStartTime(nextStartTime);
					// the next startTime is beyond 366 days of today. it means a error configuration
					// or a mistake. should stop looking at this time and return null.
					if(nextStartTime == null || nextStartTime.getTimeInMillis() - now.getTimeInMillis() > 366L * 24 * 3600 * 1000) {
						return null;
					}
				}
			}
		}

		EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.INFO, 0, "Next start time is " + nextStartTime.getTime());
		return nextStartTime.getTime();
	}

	/**
	 * Returns a copy of now moved to the first slot strictly after it that fits cronType and
	 * cronDays, or null when the weekly or monthly search finds none. startTimes must hold at
	 * least one time, so setStartTime must have been called with a parsable value.
	 */
	public Calendar tryToGetNextStartTime(Calendar now){
		Calendar nextStartTime = (Calendar) now.clone();

		Calendar nextCl = null;
		Calendar cl = Calendar.getInstance();
		Calendar fcl = null;
		int y = now.get(Calendar.YEAR);
		int mo = now.get(Calendar.MONTH);
		int d = now.get(Calendar.DATE);

		// Times are tried in list order and the first one later than now wins, so startTime should
		// list them ascending: with "14:00,09:00" at 08:00 the result is 14:00.
		for (int i = 0; i < startTimes.size(); i++){
			Date aDate = (Date)startTimes.get(i);
			cl.setTime(aDate);
			int h = cl.get(Calendar.HOUR_OF_DAY);
			int m = cl.get(Calendar.MINUTE);
			int s = cl.get(Calendar.SECOND);
			// Each time of day is moved onto now's date so it can be compared with now. cl is
			// reused, and nextCl may share it only because the loop stops right after.
			cl.set(y,mo,d,h,m,s);
			if (fcl == null) fcl = (Calendar) cl.clone();
			if (cl.after(now)){
				nextCl = cl;
				break;
			}
		}
		if(nextCl == null) nextCl = fcl; // no start time left today: take the first one

		// Only hour, minute and second are copied; the date and the milliseconds stay now's, so an
		// equal time is not after now. The switch below moves the date forward.
		nextStartTime.set(Calendar.HOUR_OF_DAY, nextCl.get(Calendar.HOUR_OF_DAY));
		nextStartTime.set(Calendar.MINUTE, nextCl.get(Calendar.MINUTE));
		nextStartTime.set(Calendar.SECOND, nextCl.get(Calendar.SECOND));

		switch(cronType) {
			case 0: {
				// A slot not strictly after now moves to the next day, e.g. times "09:00,18:00" at
				// 20:00 give 09:00 tomorrow.
				if(!nextStartTime.after(now)) {
					nextStartTime.add(Calendar.DATE, 1);
				}
				break;
			}
			case 1: {
				// Without cronDays, weekly and monthly behave like daily.
				if (this.getCronDays() == null){
					if(!nextStartTime.after(now)) {
						nextStartTime.add(Calendar.DATE, 1);
					}
					break;
				}
				boolean [] crondays = this.parseCrondays();
				// crondays is indexed by Calendar.DAY_OF_WEEK, 1 for Sunday to 7 for Saturday;
				// index 0, "L", matches the last day of the week, 7. Today and the next 7 days are
				// tried before giving up with null; "2-6" selects Monday to Friday.
				for(int i = 0;i <= 7; i++) {
					if(nextStartTime.get(Calendar.DAY_OF_WEEK) == nextStartTime.getActualMaximum(Calendar.DAY_OF_WEEK) && crondays[0] && nextStartTime.after(now)) {
						break;
					}
					if(crondays[nextStartTime.get(Calendar.DAY_OF_WEEK)] && nextStartTime.after(now)) {
						break;
					}
					nextStartTime.add(Calendar.DATE, 1);
					if(i==7) {
						EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.ERROR, 0, "Crondays string [" + this.getCronDays() + "] invalid, nextStartTime not found.", null);
						return null;
					}
				}

				break;
			}
			case 2: {
				if (this.getCronDays() == null) {
					if(!nextStartTime.after(now)) {
						nextStartTime.add(Calendar.DATE, 1);
					}
					break;
				}

				boolean [] crondays = this.parseCrondays();
				// crondays is indexed by day of month, and "L" matches the month's actual last
				// day, e.g. 28 in a non-leap February. Offsets 0 to 61 reach the next date for any
				// day from 1 to 31: from August 31 after its slot, October 31 is 61 days on.
				for(int i = 0;i <= 61; i++) {
					if(nextStartTime.get(Calendar.DATE) == nextStartTime.getActualMaximum(Calendar.DATE) && crondays[0] && nextStartTime.after(now)) {
						break;
					}
					if(crondays[nextStartTime.get(Calendar.DATE)] && nextStartTime.after(now)) {
						break;
					}
					nextStartTime.add(Calendar.DATE, 1);
					if(i==61) {
						EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.ERROR, 0, "Crondays string [" + this.getCronDays() + "] invalid, nextStartTime not found.", null);
						return null;
					}
				}

				break;
			}
		}
		// A later day than now's starts at the first time of the list.
		if (nextStartTime.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
			nextStartTime.set(Calendar.HOUR_OF_DAY, fcl.get(Calendar.HOUR_OF_DAY));
			nextStartTime.set(Calendar.MINUTE, fcl.get(Calendar.MINUTE));
			nextStartTime.set(Calendar.SECOND, fcl.get(Calendar.SECOND));
		}
		return nextStartTime;
	}

	/** Checking the cronDays , return a array that include from 0 to 31.
	 *  0 means the last day of the Week or the Month(L),
	 *  day of the week or month will be true if the user want to execute on that day. */
	public boolean[] parseCrondays(){
		// Index 0 stands for "L" and 1 to 31 for days; weekly schedules only read 1 to 7. cronDays
		// must not be null here.
		boolean[] crondaysList = new boolean[32];
		String crondays = this.getCronDays();
		java.util.StringTokenizer token = new java.util.StringTokenizer(crondays, ",");
		while (token.hasMoreElements()) {
			String aToken = token.nextToken();
			try{
				// Tokens must not have spaces around them, since " 5" fails to parse. A value
				// outside 0 to 31 raises an error that is logged and drops the token, but a range
				// has already set its days up to 31 by then.
				int sPos = aToken.indexOf('-');
				if (aToken.indexOf('-') != -1) {
					int sDate = Integer.parseInt(aToken.substring(0,sPos));
					int eDate = Integer.parseInt(aToken.substring(sPos+1));
					for (int i = sDate;i <= eDate; i ++){
						// 0 is skipped, so neither a range nor a single 0 sets the "L" flag.
						if (i != 0)crondaysList[i] = true;
					}
				}else{
					// Any token starting with "L" counts as the last day.
					if (aToken.charAt(0) == 'L'){
						crondaysList[0] = true;
						continue;
					}
					int i = Integer.parseInt(aToken);
					if (i != 0) crondaysList[i] = true;

				}
			}
			catch(RuntimeException e) {
				EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.WARNING, 0,
				"Crondays string token [" + aToken + "] invalid, token ignored.", null);
			}
		}
		return crondaysList;
	}

	/** Getter for property cronDays.
	 * @return Value of property cronDays.
	 *
	 */
	public String getCronDays() {
		return this.cronDays;
	}

	/** Setter for property cronDays.
	 * @param cronDays New value of property cronDays.
	 *
	 */
	public void setCronDays(String cronDays) {
		this.cronDays = cronDays;
	}



	/** Getter for property Crondays.
	 * @return Value of property Crondays.
	 *
	 */
	public String getCrondays() {
		// This and setCrondays are a second spelling that read and write the same cronDays field.
		return this.cronDays;
	}

	/** Setter for property Crondays.
	 * @param cronDays New value of property Crondays.
	 *
	 */
	public void setCrondays(String cronDays) {
		this.cronDays = cronDays;
	}

	/** Getter for property cronYears.
	 * @return Value of property cronYears.
	 *
	 */
	public String getCronYears() {
		return this.cronYears;
	}

	/** Setter for property cronYears.
	 * @param cronYears New value of property cronYears.
	 *
	 */
	public void setCronYears(String cronYears) {
		this.cronYears = cronYears;
	}


	public void setCronExpression(String cronExpression) {
	   this.cronExpression = cronExpression;
	}


}
