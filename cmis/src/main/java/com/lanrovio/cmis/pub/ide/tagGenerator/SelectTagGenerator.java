/*
 * Builds the text of one self-closing emp:select JSP tag from a field's metadata. Decide drops
 * blank labels and absent extended attributes.
 */
package com.lanrovio.cmis.pub.ide.tagGenerator;

import com.obmerex.emp.ide.table.FieldWrapper;
import com.obmerex.ide.builder.jsp.JspTagGenerator;

public class SelectTagGenerator implements JspTagGenerator{
	
	private String tagName = "emp:select";
	
	public String generateTag(FieldWrapper fieldWra) {
		StringBuffer tagbuf = new StringBuffer();
		tagbuf.append("<");
		try{
			tagbuf.append(tagName +" ");
			String tableName = "";
			// The id prefix is the unite name whenever a primary table name is set, else the table
			// model name; e.g. model T and id f give id="T.f".
			if(fieldWra.getPrimaryTableName() != null)
				tableName = fieldWra.getUniteName();
			else
				tableName = fieldWra.getTableModelName();
				
			tagbuf.append("id=\""
					+ tableName + "." +Decide.decideNull(fieldWra.getId()) + "\" ");
			tagbuf.append("label=\"" + Decide.decideNull(fieldWra.getCnname()) + "\" ");
			// A field that may be null is marked required="false", and any other field
			// required="true".
			if (fieldWra.isCanBeNull())
				tagbuf.append("required=\"false\" ");
			else
				tagbuf.append("required=\"true\" ");
			
			
			tagbuf.append(Decide.decideNull("dictname",(String)fieldWra.extAttrMap.get("dictname")));
			tagbuf.append(Decide.decideNull("defvalue",(String)fieldWra.extAttrMap.get("defvalue")));
			tagbuf.append("/>");
			return tagbuf.toString();
			
		}catch(Exception ex){
			// Any exception while building, such as a null wrapper or a non-String dictname value,
			// yields this marker instead of a partial tag.
			return "<ERROR />";
		}
	}

}
