/*
 * Holds one parameter's id, name, default value and current value.
 */
package com.obmerex.emp.param.provider;

public class ParamItemWrapper {
  public String paramId;
  public String paramName;
  public Object defaultValue = null;
  public Object value = null;
}
