package com.obmerex.emp.schedule.commonj;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;

import commonj.work.WorkManager;

import javax.naming.InitialContext;

/**
 * Holds a WorkManager found by JNDI name. The lookup runs when the name is set, not when the
 * manager is fetched.
 */
public class WorkManagerResource {
    /**
     * The JNDI name for the resource
     */
    private String jndiName;

    /**
     * WorkManager this resource represents
     */
    private WorkManager workManager;

    /**
     * Constructor.
     */
    public WorkManagerResource() {
    }
    /**
     * Returns the jndi name for this resource. The jndi name is the key used for
     * locating this resource in the jndi tree.
     */
    public String getJndiName() {
        return jndiName;
    }

    /**
     * Sets the jndi name and looks up the WorkManager bound under it.
     */
    public void setJndiName(String jndiName)
    {
        this.jndiName = jndiName;
        // A failed lookup is only logged, and workManager is cleared so that it never refers to a
        // manager bound under a different name.
        try
        {
            InitialContext ic = new InitialContext();
            // A wrong bound type raises ClassCastException, which the same handler logs.
            workManager = (WorkManager) ic.lookup(jndiName);
        }
        catch (Exception e)
        {
            workManager = null;
            EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.ERROR, 0, "Failed to initialize workManager resource from: "
                    + jndiName, e);
        }
    }

    public WorkManager getWorkManager() {
        return workManager;
    }

}
