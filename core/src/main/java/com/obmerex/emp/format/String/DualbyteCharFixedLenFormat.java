package com.obmerex.emp.format.String;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.DataField;
import com.obmerex.emp.format.Decorator;
import com.obmerex.emp.format.EMPFormatException;
import com.obmerex.emp.log.EMPLog;

import java.util.List;

/**
 * 
 * <p>
 * Title:固定长度字段格式
 * </p>
 * 
 * <p>
 * Description:用于对象的固定长度格式，双字节字符按两个长度计算
 * <field name="PARA" length="10" type="string" validation="A">
 * 		<FIXED_LENGTH  dataName="" cSet="" len="10" padChar=" " aligment="left"/>
 * </field>
 * </p>
 * 
 */
public class DualbyteCharFixedLenFormat extends FixedLenFormat {

	/**
	 * 格式化对象（固定长度）
	 * 
	 * @param dataField
	 * @return
	 * @throws EMPFormatException
	 */
	public Object format(DataField dataField) throws EMPFormatException {
		
		int len = this.getLen();
		if (len <= 0) {
			EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "FixedLenFormat format failed! len should not be null or 0!", null);
			throw new EMPFormatException("FixedLenFormat format failed! len should not be null or 0!");
		}				
		
		String valueStr = (String) dataField.getValue();
		if (valueStr == null) {
			valueStr = "";
		}
		int b = 0;
		int realLen = valueStr.length(); // java认为双字节字符长度为1，而getBytes为2	
		
		// Each char above 255 counts as two columns, so the room left for chars shrinks by one for
		// each one within the room. For example, len 10 with "中文AB" leaves len 8 for 4 chars, and 4 pad chars follow.
		for (int i = 0; i < realLen && i < len; i++) {
			char c = valueStr.charAt(i);
			if (c > 255) {
				len--;
			}
		}
		
		if ("right".equalsIgnoreCase(this.getAligment())) {
			if (realLen > len) { // 需要截取
				valueStr = valueStr.substring(realLen - len);
				realLen = len; // 对齐的是len部分
			}
			b = len - realLen;
		} else if ("center".equalsIgnoreCase(this.getAligment())) {
			if (realLen > len) {
				// When cutting to the center, b first marks where the kept part starts in the
				// value. It is then reused as the place to write it in the output.
				b = realLen / 2 - len / 2;
				valueStr = valueStr.substring(b, b + len);
				realLen = len;
			}
			b = len / 2 - realLen / 2;
		} else {
			if (realLen > len) { // 需要截取
				valueStr = valueStr.substring(0, len);
				realLen = len; // 对齐的是len部分
			}
		}
		StringBuffer buffer = new StringBuffer(len);	
		for (int i = 0; i < len; i++) {
			buffer.append(this.getPadChar());
		}
		// The buffer has len chars, so the value is placed over the pad chars at offset b.
		buffer.replace(b, b + realLen, valueStr);
		return buffer.toString();	
	}

	/**
	 * 拆包（固定长度）
	 * 
	 * @param src
	 * @param offset
	 * @return
	 * @throws EMPFormatException
	 */
	public int extract(Object src, int offset) throws EMPFormatException {

		List decorators = this.getDecorators();
		for (int i = 0; i < decorators.size(); i++) {
			Decorator decorator = (Decorator) decorators.get(i);
			// A boundary from a decorator overrides the counted length.
			int retValue = decorator.extract(src, offset); // 外部修饰符有确定边界时直接返回
			if (retValue != -1) {
				return retValue;
			}
		}

		// 每个双字节字符占两个长度，实际字符数相应减少
		int reallen = this.getLen();
		int count = 0;
		// Counts chars and not bytes, and src must be a String. For "中文AB    " with len 10, the
		// loop stops at i = 7 and returns 8.
		for (int i = 0; i < reallen; i++) {
			char c = ((String) src).charAt(offset + i);
			if (c > 255){
				count++;
			}
			// Stops once the last char of the field is reached, so nothing beyond it is read.
			if (reallen - count - i == 1) {
				break;
			}			
		}
		return reallen - count;
	}



}
