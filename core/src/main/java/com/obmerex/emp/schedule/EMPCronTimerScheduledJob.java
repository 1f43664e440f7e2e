package com.obmerex.emp.schedule;

/**
 * EMP Scheduled Job
 *
 */
public class EMPCronTimerScheduledJob implements EMPScheduledJob{
	/** Is this a CronSchedule Job?
	 * @return boolean value
	 */
	public boolean isCronShedule() {
		// Always true, so callers read getEMPCronTimerSchedule; getEMPSimpleTimerSchedule always
		// returns null here.
		return true;
	}

	/** The Cron Timer Schedule
	 * @return the cron define.
	 */
	public EMPCronTimerSchedule getEMPCronTimerSchedule() {
		return this.empCronTimerSchedule;
	}

	/** The Simple Timer Schedule
	 * @return null for this cron Schedule Job.
	 */
	public EMPSimpleTimerSchedule getEMPSimpleTimerSchedule() {
		return null;
	}

	/** Setter for property empCronTimerSchedule.
	 * @param empCronTimerSchedule New value of property empCronTimerSchedule.
	 */
	public void setEMPCronTimerSchedule(EMPCronTimerSchedule empCronTimerSchedule) {
		this.empCronTimerSchedule = empCronTimerSchedule;
	}

	/** Getter for property empWork.
	 * @return Value of property empWork.
	 */
	public EMPWork getEMPWork() {
		return this.empWork;
	}

	/** Setter for property empWork.
	 * @param empWork New value of property empWork.
	 */
	public void setEMPWork(EMPWork empWork) {
		this.empWork = empWork;
	}

	/** Getter for property name.
	 * @return Value of property name.
	 */
	public String getName() {
		return this.name;
	}

	/** Setter for property name.
	 * @param name New value of property name.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// The schedule and the work must both be set before calling this, since their toString is
		// called directly.
		StringBuffer buf = new StringBuffer("<EMPCronTimeScheduledJob id=\"");
		buf.append(this.id);
		buf.append("\" name=\"" + this.name + "\"");
		buf.append(">\n");
		buf.append("\t");
		buf.append(this.empCronTimerSchedule.toString());
		buf.append("\n\t");
		buf.append(this.empWork.toString());
		buf.append("\n</EMPSimpleTimeScheduledJob>");
		return buf.toString();
	}

	/** Holds value of property name. */
	private String name;

	/** Holds value of property id. */
	private String id;

	/** Holds value of property empCronTimerSchedule. */
	private EMPCronTimerSchedule empCronTimerSchedule;

	/** Holds value of property empWork. */
	private EMPWork empWork;

	/** status of the job, can be one of following values:
	 * JOB_STATUS_STOPPED, JOB_STATUS_SUSPENDED,
	 * JOB_STATUS_RUNNING, JOB_STATUS_STARTED,
	 * JOB_STATUS_RESUMED, JOB_STATUS_WAITING
	 */
	private String jobStatus;

	/** time of the last time the job executed. */
	private long lastStartTime;

	/** time in milliseconds used by the last time job execute. */
	private long lastCostTime;

	/** Getter for property jobStatus.
	 * @return Value of property jobStatus.
	 */
	public String getJobStatus() {
		return this.jobStatus;
	}

	/** Setter for property jobStatus.
	 * @param jobStatus New value of property jobStatus.
	 */
	public void setJobStatus(String jobStatus) {
		// Any string is accepted; the expected values are the JOB_STATUS constants of
		// EMPScheduledJob.
		this.jobStatus = jobStatus;
	}

	/** Getter for property lastStartTime.
	 * @return Value of property lastStartTime.
	 */
	public long getLastStartTime() {
		return this.lastStartTime;
	}

	/** Setter for property lastStartTime.
	 * @param lastStartTime New value of property lastStartTime.
	 */
	public void setLastStartTime(long lastStartTime) {
		this.lastStartTime = lastStartTime;
	}

	/** Getter for property lastCostTime.
	 * @return Value of property lastCostTime.
	 */
	public long getLastCostTime() {
		return this.lastCostTime;
	}

	/** Setter for property lastCostTime.
	 * @param lastCostTime New value of property lastCostTime.
	 */
	public void setLastCostTime(long lastCostTime) {
		this.lastCostTime = lastCostTime;
	}

	/** Getter for property id.
	 * @return Value of property id, or the name if no id is set.
	 */
	public String getId() {
		// A job with no id is identified by its name, so two jobs without ids share an id when
		// their names match; with both null the id is null.
		return id==null?this.name:this.id;
	}

	/** Setter for property id.
	 * @param id New value of property id.
	 */
	public void setId(String id) {
		this.id = id;
	}

}
