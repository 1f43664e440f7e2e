package com.obmerex.ide.builder.jsp;

import com.obmerex.emp.ide.table.FieldWrapper;

/**
 * Stand-in for the EMP IDE's JSP tag generator API (the IDE is not part of this program):
 * the IDE asks a generator for the JSP tag of one table-model field.
 */
public interface JspTagGenerator {

	public String generateTag(FieldWrapper fieldWrapper);
}
