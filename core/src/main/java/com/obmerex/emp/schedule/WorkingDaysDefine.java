/*
 * Decides whether a calendar date is a working day by combining a seven-slot weekday table with
 * two lists of specific dates that override it. The weekday table is filled from a digit string (1
 * = Sunday through 7 = Saturday, as in Calendar.DAY_OF_WEEK) and defaults to Monday to Friday.
 * Date strings in yyyy-MM-dd form are parsed into Calendar objects and appended either to the
 * extra-working-days list or to the holiday list. isWorkingDay looks up the weekday first and then
 * consults only the list that can overturn it, matching on year, month and day of month, so the
 * time of day never matters.
 */
package com.obmerex.emp.schedule;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.service.EMPService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * <p>
 * Description: 定义工作日列表，默认的工作日，非工作日列表，及非默认的工作日列表
 * </p>
 *
 */
public class WorkingDaysDefine extends EMPService
{

    /**
     * Dates treated as working although their weekday is off; consulted only when the weekday slot
     * is false, so an entry falling on a default working day has no effect.
     */
    private ArrayList workingDayExceptions = new ArrayList();

    /**
     * Holiday dates, consulted only when the weekday slot is true, so an entry on a default day
     * off changes nothing.
     */
    private ArrayList nonWorkingDayExceptions = new ArrayList();

    /**
     * Indexed by DAY_OF_WEEK - 1, so slot 0 is Sunday and slot 6 is Saturday.
     */
    private boolean[] defaultWorkingDays = new boolean[7];

    /**
     * 默认工作日为工作日星期一到星期五。
     *
     */
    public WorkingDaysDefine()
    {

        //周日为1
        setDefaultWorkingDaysOfWeek("23456");
    }

    /**
     * 设置每天的默认工作日，默认认为周一至周五是工作日。
     *
     * 该字符串为每天的工作星期列表，如 周一周二周三工作，则传入字符串应为： 234 或 342 或 432 或243或423 等任意顺序。
     *
     * 周日为 1，以此类推， 周日周一周二工作，则传入字符串为123 或321 或任意其它顺序。
     *
     * @param aString
     *            字符串代表每天的工作星期列表
     */
    public void setDefaultWorkingDaysOfWeek(String aString)
    {

        // Each digit 1 to 7 is found by substring search, so order and repeats in aString don't
        // matter and other characters are ignored; for example "2x62" marks only Monday and
        // Friday.
        for (int i = 1; i <= 7; i++)
        {
            if (aString.indexOf(String.valueOf(i)) != -1)
            {
                // if contain i
                defaultWorkingDays[i - 1] = true;
            }
            else
            {
                // Every slot is rewritten, so each call replaces the whole week pattern rather
                // than adding to it.
                defaultWorkingDays[i - 1] = false;
            }
        }
    }

    /**
     * 在每天的默认工作日设置中，又增加了非默认工作日列表（节假日除外）
     *
     * 定义的工作日列表的格式为 yyyy-MM-dd 。
     *
     * 如： 2005-10-1
     *
     * @param date
     *            工作日列表
     */
    public void addWorkingDaysException(String date)
    {

        // SimpleDateFormat is lenient by default and parse(String) may stop before the end of the
        // text, so a value such as 2005-13-01 rolls over into the next year instead of being
        // rejected.
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd");
        try
        {
            Date aDate = dataFormat.parse(date);
            Calendar cal = Calendar.getInstance();
            cal.setTime(aDate);
            workingDayExceptions.add(cal);
        }
        catch (ParseException e)
        {
            // An unparsable string is only logged; the list is left unchanged and the caller gets
            // no exception.
            EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.WARNING, 0, "WorkingDaysDefine : date string [" + date
                    + "] invalid, ignored.", null);
        }
    }

    /**
     * 在每天的默认工作日设置中，又增加了非默认工作日列表（节假日除外）
     *
     * 定义的工作日列表的格式为 yyyy-MM-dd 。
     *
     * 如： 2005-10-1
     *
     * @param aDay
     *            工作日列表
     */
    public void addWorkingDaysException(WorkingDaysExceptions aDay)
    {

        // Uses the string overload, so the same parsing and logging rules apply.
        this.addWorkingDaysException(aDay.getDate());
    }

    /**
     * 增加节假日
     *
     * 定义的工作日列表的格式为 yyyy-MM-dd 。
     *
     * 如： 2005-10-1
     *
     * @param date
     *            非工作日列表
     */
    public void addNonWorkingDaysException(String date)
    {

        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd");
        try
        {
            Date aDate = dataFormat.parse(date);
            Calendar cal = Calendar.getInstance();
            cal.setTime(aDate);
            nonWorkingDayExceptions.add(cal);
        }
        catch (ParseException e)
        {
            EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.WARNING, 0, "WorkingDaysDefine : date string [" + date
                    + "] invalid, ignored.", null);
        }
    }

    /**
     * 增加节假日
     *
     * 定义的工作日列表的格式为 yyyy-MM-dd 。
     *
     * 如： 2005-10-1
     *
     * @param aDay
     *            非工作日列表
     */
    public void addNonWorkingDaysException(WorkingDaysExceptions aDay)
    {

        this.addNonWorkingDaysException(aDay.getDate());
    }

    /**
     * 判断某天是否是工作日，如满足默认的每天的工作日设置，且不在非工作日列表，则为工作日；或者不在每天的默认工作日设置中，但是在额外指定的工作日列表中，也为工作日。
     *
     * @param aDate
     *            日期对象
     * @return 是否是工作日
     */
    public boolean isWorkingDay(Calendar aDate)
    {

        // DAY_OF_WEEK is always 1 to 7, so the index stays within 0 to 6. Example: with the
        // default table, the holiday 2005-10-01 falls on a Saturday, so this branch is skipped and
        // the holiday is never checked.
        if (defaultWorkingDays[aDate.get(Calendar.DAY_OF_WEEK) - 1])
        {
            // default working days, search nonWorkingDayExceptions
            int i = 0;
            for (i = 0; i < nonWorkingDayExceptions.size(); i++)
            {
                Calendar aCal = (Calendar) nonWorkingDayExceptions.get(i);
                // Fields are compared as each Calendar reports them, so both calendars need the
                // same time zone for the match to mean the same day.
                if (aCal.get(Calendar.YEAR) == aDate.get(Calendar.YEAR)
                        && aCal.get(Calendar.MONTH) == aDate.get(Calendar.MONTH)
                        && aCal.get(Calendar.DAY_OF_MONTH) == aDate.get(Calendar.DAY_OF_MONTH))
                {
                    // not working day
                    return false;
                }

            }
            // working day
            return true;
        }
        else
        {
            // default not working day, search workingDayExceptions
            int i = 0;
            for (i = 0; i < workingDayExceptions.size(); i++)
            {
                Calendar aCal = (Calendar) workingDayExceptions.get(i);
                if (aCal.get(Calendar.YEAR) == aDate.get(Calendar.YEAR)
                        && aCal.get(Calendar.MONTH) == aDate.get(Calendar.MONTH)
                        && aCal.get(Calendar.DAY_OF_MONTH) == aDate.get(Calendar.DAY_OF_MONTH))
                {
                    // working day
                    return true;
                }
            }
            // not working day
            return false;
        }
    }

    /**
     * 判断某天是否是工作日，如满足默认的每天的工作日设置，且不在非工作日列表，则为工作日；或者不在每天的默认工作日设置中，但是在额外指定的工作日列表中，也为工作日。
     *
     * @param date
     *            日期对象
     * @return 是否是工作日
     */
    public boolean isWorkingDay(Date date)
    {

        // Converts to a default-zone Calendar, the same zone used when the exception dates were
        // parsed.
        Calendar aDate = Calendar.getInstance();
        aDate.setTime(date);
        return this.isWorkingDay(aDate);
    }

    /**
     * @return Returns the nonWorkingDayExceptions.
     */
    public ArrayList getNonWorkingDayExceptions()
    {

        // Returns the live list, so changes made by the caller directly affect isWorkingDay.
        return nonWorkingDayExceptions;
    }

    /**
     * @return Returns the workingDayExceptions.
     */
    public ArrayList getWorkingDayExceptions()
    {

        return workingDayExceptions;
    }

    /**
     * @return Returns the defaultWorkingDays.
     */
    public boolean[] getDefaultWorkingDays()
    {

        // Returns the live array, so writing to it changes the weekday pattern.
        return defaultWorkingDays;
    }
}
