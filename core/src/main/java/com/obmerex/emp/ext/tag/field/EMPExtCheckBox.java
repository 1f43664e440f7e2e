/*
 * Check box field tag. Without a dictionary it renders one input holding the field value, checked
 * when that value equals the default value. With a dictionary it renders one input per entry,
 * optionally one per table row, and checks the entry whose code equals the trimmed field value.
 * checkType is written as the input's type attribute, so the same code renders whatever input type
 * is named there.
 */
package com.obmerex.emp.ext.tag.field;

import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;

/**
 * Check box field; with a dictionary, one box per dictionary entry.
 */
public class EMPExtCheckBox extends EMPExtFieldBase {

	private static final long serialVersionUID = 1L;
	protected String checkType = "checkbox";
	protected boolean layout = true;
	
	/**
	 * Copies the base attributes plus the two fields this class adds. A new field must also be
	 * copied here, or clones lose it.
	 */
	public Object clone(){
		EMPExtCheckBox tag = new EMPExtCheckBox();
		copyAttrsTo(tag);
		tag.checkType = checkType;
		tag.layout = layout;
		return tag;
	}

	protected String getOtherAttrs(KeyedCollection kColl){
		StringBuffer sb = new StringBuffer();
		sb.append(str("checkType", checkType));
		return sb.toString();
	}
	
	protected String getInnerHtml(KeyedCollection kColl){
		StringBuffer sb = new StringBuffer();
		// A null or empty dictname selects the single-box form.
		if(dictname == null || dictname.length() == 0){
			//构造checkbox
			sb.append("<input");
			sb.append(str("name", id));
			sb.append(str("type", checkType));
			sb.append(str("class", "emp_field_checkbox_checkbox"));
			String value = getValue(kColl);
			sb.append(str("value", value));
			if(value != null && value.equals(defvalue))
				sb.append(str("checked", "true"));
			sb.append("/>");
		}else{
			String value = getValue(kColl);
			// Trimmed so that stray whitespace in stored data still matches a dictionary code.
			if(value != null)
				value = value.trim();
			// Same two-step lookup as getDecoratedValue: the "dictColl." prefix first, then the
			// bare name.
			IndexedCollection iColl = (IndexedCollection)getDataElement(
					new StringBuffer().append(ATTR_DICTDATANAME).append(".").append(dictname).toString());
			if(iColl == null){
				iColl = (IndexedCollection)getDataElement(dictname);
			}
			
			if(layout){
				sb.append("<table");
				sb.append(str("class","emp_field_checkbox_table"));
				sb.append(">");
			}
			for(int i = 0; i != iColl.size(); ++ i){
				KeyedCollection aKColl = (KeyedCollection)iColl.getElementAt(i);
				if(layout){
					sb.append("<tr><td>");
				}
				sb.append("<input");
				sb.append(str("name", id));
				sb.append(str("type", checkType));
				sb.append(str("class", "emp_field_checkbox_checkbox"));
				String valueStr = null;
				// A missing key leaves the string null instead of aborting the loop.
				try{
					valueStr = (String)aKColl.getDataValue(ATTR_ENNAME);
				}catch(Exception e){
				}
				String descStr = null;
				try{
					descStr = (String)aKColl.getDataValue(ATTR_CNNAME);
				}catch(Exception e){
				}
				// An entry with no display text shows its code instead.
				if(descStr == null || descStr.length() == 0)
					descStr = valueStr;
				sb.append(str("value", valueStr));
				if(value != null && value.equals(valueStr))
					sb.append(str("checked", "true"));
				sb.append("/>");
				sb.append(descStr);
				if(layout)
					sb.append("</td></tr>");
			}
			if(layout)
				sb.append("</table>");
		}
		return sb.toString();
	}

	protected String getType(){
		return "CheckBox";
	}
	
	/**
	 * Not laid out flat in a table by default, unlike the date field.
	 */
	protected boolean isDftFlatInTable(){
		return false;
	};

	public String getCheckType() {
		return checkType;
	}

	public void setCheckType(String checkType) {
		this.checkType = checkType;
	}

	public boolean isLayout() {
		return layout;
	}

	public void setLayout(boolean layout) {
		this.layout = layout;
	}
	
	
}
