/*
 * Copies context values between two |-separated name lists, pairing source and target names by
 * position; execute returns "1" if either list is blank, "2" if their lengths differ, "3" past 20
 * pairs, "-1" on exception, else "0".
 */
package com.obmerex.emp.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.EMPAction;

public class CopyDataValueAction extends EMPAction {
	String sourceDataField = null;
	
	String targetDataField = null;
	
	//如果源数据和目标数据字段的数量超出了MAXLEN将以失败告终。
	public String execute(Context context) throws EMPException {
		try {
			if(sourceDataField == null || sourceDataField.length() == 0){ 
				return "1";
			}
			if(targetDataField == null || targetDataField.length() == 0){ 
				return "1";
			}
			
			int indx1 = 0;
			int indx2 = 0;
			int indx3 = 0;	
			int indx4 = 0;
			int i = 0;
			int count = 0;
			int MAXLEN = 20;
			
			String[] sNames = new String[MAXLEN];
			String[] tNames = new String[MAXLEN];
			// Each pass finds the next separator in both lists; for "a|b" copied to "x|y" the
			// first pass pairs a with x, and the second reaches the end of both and pairs b with
			// y.
			while (true){
				indx2 = sourceDataField.indexOf("|", indx1);
				indx4 = targetDataField.indexOf("|", indx3);
				if(indx2 == -1 && indx4 == -1){//一直到最后一位
					sNames[count] = (String)context.getDataValue(sourceDataField.substring(indx1).trim());
					tNames[count] = targetDataField.substring(indx3).trim();
					count++;
					// Writes wait until every name is parsed and every source value read, so the
					// "2" and "3" returns leave the context unchanged.
					for(i=0;i<count;i++){
						context.setDataValue(tNames[i], sNames[i]);
					}
					break;
				}else if(indx2 == -1 || indx4 == -1){
					//如果一个为 -1 另一个不为 -1 
					//，那么就代表被复制的字段和要复制到的字段的个数不相同，则无需再继续循环
					return "2";
				}
				
				sNames[count] = (String)context.getDataValue(sourceDataField.substring(indx1, indx2).trim());
				tNames[count] = targetDataField.substring(indx3, indx4).trim();
				count++;
				indx1 = indx2 + 1;
				indx3 = indx4 + 1;
				
				if(count >= MAXLEN){
					return "3";
				}
			}
		} catch (Exception e) {
			return "-1";
		}
		return "0";
	}
	
	public void setSourceDataField(String src){
		sourceDataField = src;
	}
	
	public void setTargetDataField(String target){
		targetDataField = target;
	}

}
