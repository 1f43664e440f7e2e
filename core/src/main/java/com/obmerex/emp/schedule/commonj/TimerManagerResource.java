package com.obmerex.emp.schedule.commonj;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;

import commonj.timers.TimerManager;

import javax.naming.InitialContext;

/**
 * Holds a TimerManager found by JNDI name. The lookup runs when the name is set, not when the
 * manager is fetched.
 */
public class TimerManagerResource
{
    /**
     * The JNDI name for the resource
     */
    private String jndiName;

    /**
     * TimerManager this resource represents
     */
    private TimerManager timerManager;

    /**
     * Constructor.
     */
    public TimerManagerResource()
    {
    }

    /**
     * Returns the jndi name for this resource. The jndi name is the key used for
     * locating this resource in the jndi tree.
     */
    public String getJndiName()
    {
        return jndiName;
    }

    /**
     * Sets the jndi name and looks up the TimerManager bound under it.
     */
    public void setJndiName(String jndiName)
    {
        this.jndiName = jndiName;
        // A failed lookup is only logged, and timerManager is cleared so that it never refers to a
        // manager bound under a different name.
        try
        {
            InitialContext ic = new InitialContext();
            // A wrong bound type raises ClassCastException, which the same handler logs.
            timerManager = (TimerManager) ic.lookup(jndiName);
        }
        catch (Exception e)
        {
            timerManager = null;
            EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.ERROR, 0, "Failed to initialize timer resource from: "
                    + jndiName, e);
        }
    }

    public TimerManager getTimerManager()
    {
        return timerManager;
    }

}
