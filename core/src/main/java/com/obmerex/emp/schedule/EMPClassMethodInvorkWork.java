package com.obmerex.emp.schedule;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;

import java.lang.reflect.Method;

/**
 * This work creates an instance of a class and calls a method without arguments on it.
 *
 */
public class EMPClassMethodInvorkWork implements EMPWork {
	/**
	 * @see com.obmerex.emp.schedule.EMPWork#execute()
	 */
	public void execute() {
		try {
			EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.INFO, 0, "Begin to execute the scheduled Class " + className + "." + methodName);
			// A new instance is created on every run, so the class needs an accessible no-argument
			// constructor and no instance state carries over between runs.
			Object obj = Class.forName(className).newInstance();
			// Only a public method taking no parameters is found, inherited ones included.
			Method method = obj.getClass().getMethod(methodName, null);
			method.invoke(obj, null);
			EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.INFO, 0, "Execute the scheduled Class " + className + "." + methodName + " OK!");
		}
		catch (Exception e) {
			// Exceptions from lookup, creation and invocation, including those thrown by the
			// target method, end here and are logged at INFO level; execute does not pass them on.
			EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.INFO, 0, "failed to Execute the scheduled Class " + className + "." + methodName, e);
		}

	}

	/** Holds value of property className. */
	private String className;

	/** Holds value of property methodName. */
	private String methodName;

	/** Creates a new instance of EMPClassMethodInvorkWork */
	public EMPClassMethodInvorkWork() {}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer("<EMPClassInvorkWork className=\"");
		buf.append(this.className);
		buf.append("\" MethodName=\"");
		buf.append(this.methodName);
		buf.append("\"/>");
		return buf.toString();
	}

	/** Getter for property className.
	 * @return Value of property className.
	 */
	public String getClassName() {
		return this.className;
	}

	/** Setter for property className.
	 * @param className New value of property className.
	 */
	public void setClassName(String className) {
		this.className = className;
	}

	public String getMethodName() {
		return methodName;
	}

	/** Setter for property methodName.
	 * @param methodName New value of property methodName.
	 */
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

}
