/*
 * Converts one ISO 8583 message field between a value in the EMP context and its bytes on the
 * wire. For output, format gets the value through getDataValue from a fixed default, a referenced
 * format or a named DataField. It then encodes that value as a length-prefixed variable field or
 * as a padded or truncated fixed field, with optional EBCDIC conversion, and format(out, context)
 * appends the result to a stream. For input, extract measures how many bytes the field occupies at
 * an offset. unformat copies those bytes, converts them from EBCDIC if configured, strips the
 * length prefix or padding, and passes the result to setDataValue. Length and type come from the
 * ISO8583Define table by fieldIdx unless they are overridden.
 */
package com.obmerex.emp.format.ISO8583;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.DataField;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.format.EMPFormatException;
import com.obmerex.emp.format.FormatElement;
import com.obmerex.emp.format.FormatField;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.util.EBCDIC2GBKConvertor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class ISO8583Field extends FormatField {
	/**
	 * Definition table used to look up each field's length, type and name by fieldIdx;
	 * setFormatDefine can replace it.
	 */
	private ISO8583Define iso8583Define = new ISO8583Define();

	/**
	 * Must be between 1 and 192, which format and extract both check, so the default 0 is rejected
	 * until it is set.
	 */
	private int fieldIdx = 0; //位图偏移量
	private String refFormat;  //关联格式
	/**
	 * The mandatory-value check in getDataValue applies only when this string contains "O", as in
	 * "O" or "IO".
	 */
	private String iOType = "IO"; //输入输出类型 : 默认为输入输出类型
	/**
	 * Only 'M' changes behaviour here: it makes a missing output value an error.
	 */
	private char fieldState;  //域状态 M:必须 O:可选 C:条件
	/**
	 * Format and unformat overwrite this and alignment for the AN, N and FN types, and the new
	 * values stay on the instance.
	 */
	private char padchar = ' ';	 //填充字符, 默认空格 
	private String alignment = "left";  //对齐类型
	/**
	 * Zero means the length comes from the definition table; any other value overrides it.
	 */
	private int fieldLength; 
	/**
	 * When non-null, getDataValue returns this directly and never reads the context.
	 */
	private Object value;   //数据默认值
	/**
	 * Overrides the table type. "H" means binary and is never code-converted. A type longer than
	 * two characters is treated as variable length, and the position of "VAR" gives the number of
	 * length digits, so "LLVAR" gives 2.
	 */
	private String fieldType;   //允许动态修改域类型
	/**
	 * Used for every type except "H" unless codeConvert selects codeSet instead; only the exact
	 * value "EBCDIC" triggers conversion.
	 */
	private String defaultCodeSet = "ASCII";
	private boolean codeConvert = false;
	private String codeSet;
	/**
	 * Read by toString, which iterates its keys, so it must be set before toString is called.
	 */
	private Map appendAttrs;
	
	public void setAttributes(Map appendAttrs){
		this.appendAttrs = appendAttrs;
	}
	
	public void setAlignment(String alignment) {
		this.alignment = alignment;
	}
	
	public void setCodeConvert(boolean codeConvert) {
		this.codeConvert = codeConvert;
	}
	
	public void setCodeSet(String codeSet) {
		this.codeSet = codeSet;
	}
	
	public void setDefaultCodeSet(String defaultCodeSet) {
		this.defaultCodeSet = defaultCodeSet;
	}
	
	public void setFieldIdx(int fieldIdx) {
		this.fieldIdx = fieldIdx;
	}
	
    public void setFieldValue(String value){
        this.value = value;
    }
    
    public void setFieldType(String fieldType) {
    	this.fieldType = fieldType;
    }
	
    public int getFieldIdx(){
    	return fieldIdx;
    }
	
	/* 设置域长度 :默认从域定义中获取,但可根据实际情况重新指定 */
	public void setFieldLength(int fieldLength) {
		this.fieldLength = fieldLength;
	}
	/* 设置 iso8583 域属性 : M ;O ;C */
	public void setFieldState(String fieldState) {
		// Keeps only the first character, so an empty string throws.
		this.fieldState = fieldState.charAt(0);
	}
	public char getFieldState(){
		return fieldState;
	}
	/* 设置输入、输出标志: I ; O ; IO */
	public void setIOType(String iOType) {
		this.iOType = iOType;
	}
	public String getIOType(){
		return iOType;
	}
	public void setPadchar(String padchar) {
		this.padchar = padchar.charAt(0);
	}
	public void setRefFormat(String refFormat) {
		this.refFormat = refFormat;
	}
	public void setFormatDefine(ISO8583Define iso8583Define) {
		this.iso8583Define = iso8583Define;
	}
	
	/**
	 * Resolves the value to encode, in this order: the fixed value, then the output of refFormat,
	 * then the named DataField in the context.
	 */
	public Object getDataValue(Context context) throws EMPFormatException {
		Object value =  this.value ;	
		if( value == null ) {
			if(refFormat == null) {
				DataElement dataElement = new DataElement();
				try {
					// A lookup failure and an element that is not a DataField are reported the
					// same way, as a missing field.
					dataElement =  context.getDataElement(getDataName());
				} catch (EMPException e) {
					EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "ISO8583Field format failed! EMP data field" +
										 getDataName() + " not exists!", null);
					throw new EMPFormatException("ISO8583Field format failed! EMP data field" +
										 getDataName() + " not exists!");
				}
				if( !DataField.class.isAssignableFrom(dataElement.getClass()) ) { 
					EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "ISO8583Field format failed! EMP data field" +
										 getDataName() + " not exists!", null);
					throw new EMPFormatException("ISO8583Field format failed! EMP data field" +
										 getDataName() + " not exists!");
				}
				value = ((DataField)dataElement).getValue();  
			}
			else {
				// A referenced format produces the whole field value, which is then encoded like
				// any other value.
				FormatElement formatElement = context.getFormat(refFormat);
				value = formatElement.format(context);
			}
			// A null value is returned for optional fields and for input-only fields, and format
			// then emits nothing for it.
			if( value == null && fieldState == 'M' && iOType.indexOf("O") != -1 ) {
				EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "ISO8583Field format failed! Mandatory field [" +
						 								  fieldIdx + "] [" + getDataName() + "] not defined or with null value!", null);
				throw new EMPFormatException("ISO8583Field format failed! Mandatory field [" +
						 								  fieldIdx + "] [" + getDataName() + "] not defined or with null value!");
			}
		} 


		return value;
	}
	
    /**
     * Stores one decoded field value. "H" values pass through as raw bytes; other types become a
     * String using the platform default charset, so the value must be a byte array.
     */
    public void setDataValue(Object value, Context context) throws EMPFormatException {
		Object realValue = new Object();
		
		String fieldType = this.fieldType == null ? iso8583Define.getFieldType(fieldIdx) : this.fieldType;
		if ("H".equals(fieldType)) {
			realValue = value;
		}
		else {
			realValue = new String ((byte[])value);
		}
			
		if(refFormat == null) {
			DataElement dataElement = new DataElement();
			try {
				// The lookup asks the context for a DataField by name, and the class check below
				// repeats that requirement.
				dataElement = context.getDataElement(getDataName(),com.obmerex.emp.data.DataField.class);
			} catch (EMPException e) {
				EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "ISO8583Field unformat failed! EMP data field" +
								 getDataName() + " not exists!", null);
				throw new EMPFormatException("ISO8583Field unformat failed! EMP data field" +
								 getDataName() + " not exists!");
			}
			if( !DataField.class.isAssignableFrom(dataElement.getClass()) ) { 
				EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "ISO8583Field unformat failed! EMP data field" +
								 getDataName() + " not exists!", null);
				throw new EMPFormatException("ISO8583Field unformat failed! EMP data field" +
								 getDataName() + " not exists!");
			}
			((DataField)dataElement).setValue(realValue);
				
		}
		else {
			// With a referenced format, that format's unFormat parses the value, and any exception
			// it raises is wrapped as a format error.
			FormatElement formatElement = context.getFormat(refFormat);
			//使用参考格式的unFormat函数 
			try{
				formatElement.unFormat(realValue, context);
			}
			catch(Exception e) {
				EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "ISO8583Field unformat failed! refFormat [" +
						 			  refFormat +"] unformat ERROR!", null);
				throw new EMPFormatException("ISO8583Field unformat failed! refFormat [" +
									refFormat +"] unformat ERROR!");
			}
		}	
    }
    
	/**
	 * Encodes this field into a new byte array, or returns null when getDataValue yields no value.
	 */
	public Object format(Context context) throws EMPFormatException {
		if(fieldIdx < 1 || fieldIdx > 192 ) {
			EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "ISO8583Field format failed! fieldIdx unavailable!", null);
			throw new EMPFormatException("ISO8583Field format failed! fieldIdx unavailable!");
		}
		Object value = getDataValue(context);
		if( value == null )
			return null;
		byte valueBuf[];
		if( byte[].class.isAssignableFrom(value.getClass()) ) {
			valueBuf = (byte[])value;
		}
		else {
			String str = value.toString();
			// Non-byte values are turned into bytes with the platform default charset.
			valueBuf = str.getBytes();
		}
		int fLength ;
		if(this.fieldLength != 0){
			fLength = fieldLength;
		}else{
			fLength = iso8583Define.getFieldLength(fieldIdx);
		}
			
		String fieldType = this.fieldType == null ? iso8583Define.getFieldType(fieldIdx) : this.fieldType;
			
		//设置编码方式, "H" 类型(二进制)不转换
		String code= "ASCII";
		// The fieldType.equals call here runs before the null check below, so the type must be
		// non-null when this line is reached.
		if(!fieldType.equals("H")) {
			code = defaultCodeSet;
			if(codeConvert)
				code = codeSet;
		}
		//变长域	
		if(fieldType != null && fieldType.length() > 2) {
			byte[] ebcdicTmpBuf = (byte [])null;
			//若为EBCDIC转换字节
			if(code.equals("EBCDIC"))
				ebcdicTmpBuf = EBCDIC2GBKConvertor.GBK2EBCDIC(valueBuf);
			int len = fieldType.indexOf("VAR");
			// The prefix area is filled with '0' so a short length string ends up zero-padded on
			// the left.
			byte[] dstBuf = new byte[valueBuf.length + len];
			for(int i = 0; i < len; i++) {
				dstBuf[i] = (byte)'0';
			}
			
			/* 获取变长的真实长度 */
			String lenStr = null;
			//若不为变长域EBCDIC码
			if(ebcdicTmpBuf == null) 
				lenStr = String.valueOf(valueBuf.length);
			//若为EBCDIC码
			else 
				lenStr = String.valueOf(ebcdicTmpBuf.length);
				
			// The length must fit in len digits; with two digits the maximum is 99, so a 100-byte
			// value fails.
			if(len < lenStr.length()) {
				EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, 
						     "ISO8583Field format failed! " + fieldType +" field's max length" +
						 	 " (" + (int)(Math.pow(10, len)-1) + ") < value's length (" + lenStr + ") !", null);
				throw new EMPFormatException("ISO8583Field format failed! " + fieldType +" field's max length" +
						 	 " (" + (int)(Math.pow(10, len)-1) + ") < value's length (" + lenStr + ") !");
			}
			
			// The digits are right-aligned in the prefix, so length 7 with two digits becomes
			// "07".
			System.arraycopy(lenStr.getBytes(), 0, dstBuf, len - lenStr.length(), lenStr.length());
			System.arraycopy(valueBuf, 0, dstBuf, len, valueBuf.length);
			//若为EBCDIC,转换为EBCDIC
			if(code.equals("EBCDIC"))
				dstBuf = EBCDIC2GBKConvertor.GBK2EBCDIC(dstBuf);
			return dstBuf;	
		}
			
		//固定域
		else {
			byte[] ebcdicTmpBuf = (byte [])null;
			// The amount by which conversion grows the value; the pre-conversion buffer is shrunk
			// by that amount so the converted output can come out at fLength bytes.
			int ebcdicLengthLess = 0;
			int vLength = valueBuf.length;
			//若为EBCDIC转换字节
			if(code.equals("EBCDIC")){
				ebcdicTmpBuf = EBCDIC2GBKConvertor.GBK2EBCDIC(valueBuf);
				ebcdicLengthLess = ebcdicTmpBuf.length - vLength;
			}
			//根据字段类型设置填充位showfield type N AN A FN
			if ("AN".equals(fieldType)) {
				alignment = "left";
				padchar = ' ';
			}
			if ("N".equals(fieldType)) {
				alignment = "right";
				padchar = '0';
			}
			if ("FN".equals(fieldType)) {
				alignment = "left";
				padchar = '\0';
			}
			byte[] dstBuf = new byte[fLength - ebcdicLengthLess];
			// A shorter value is padded. For example, type N with length 6 and value "42" gives
			// "000042".
			if(vLength < fLength - ebcdicLengthLess) {
				// 先赋固定长度的Byte数组，填空格或指定的padchar
				for(int i = 0; i < (fLength - ebcdicLengthLess); i++) {
					dstBuf[i] = (byte)padchar;
				}
				//left 左对齐 	
				if (alignment != null && "left".equalsIgnoreCase(alignment)){
					System.arraycopy(valueBuf, 0, dstBuf, 0, vLength);
				}
				//right 右对齐 	
				else if (alignment != null && "right".equalsIgnoreCase(alignment)){
					System.arraycopy(valueBuf, 0, dstBuf, fLength - ebcdicLengthLess - vLength, vLength);
				}
				//center 居中填充 	
				else if (alignment != null && "center".equalsIgnoreCase(alignment)){ 
					// Centering puts the extra pad on the right when the pad count is odd; for a
					// 7-byte field and a 2-byte value the offset is 2.
					System.arraycopy(valueBuf, 0, dstBuf, (dstBuf.length-vLength)/2, vLength);
				}   
				//默认左对齐 	
				else{ 
					System.arraycopy(valueBuf, 0, dstBuf, 0, vLength);
				}
			}
			//长度超过域定义长度,取前fLength个字节
			else {
				// A value as long as or longer than the field keeps only its first bytes; the rest
				// are dropped without an error.
				System.arraycopy(valueBuf, 0, dstBuf, 0, fLength - ebcdicLengthLess);		 
			}
			//若为EBCDIC,转换为EBCDIC
			if(code.equals("EBCDIC"))
				dstBuf = EBCDIC2GBKConvertor.GBK2EBCDIC(dstBuf);
			return dstBuf;
		}
	} 
	
	public void format(ByteArrayOutputStream out, Context context) throws EMPFormatException {
		// A null result, meaning an absent non-mandatory value, writes nothing to the stream.
		byte[] ret = (byte[])format(context);
		if(ret != null) {
			try {
				out.write(ret);
			}
			catch(IOException e) {
				EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, 
						"ISO8583field format failed! I/O ERROR in writting to ByteArrayOutputStream!", null);
				throw new EMPFormatException("ISO8583field format failed! I/O ERROR in writting to ByteArrayOutputStream!");
			}
		}
	}
	
	/*得到数据真实长度 */
	public int extract(byte[] src, int offset) throws EMPFormatException {
		// Returns the number of bytes the field occupies at offset without reading its data;
		// unformat uses this count to copy the field.
		if(fieldIdx < 1 || fieldIdx > 192 ) {
			EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "ISO8583Field unformat failed! fieldIdx unavailable!", null);
			throw new EMPFormatException("ISO8583Field unformat failed! fieldIdx unavailable!");
		}
		int fLength ;
		if(this.fieldLength != 0){
			fLength = fieldLength;
		}else{
			fLength = iso8583Define.getFieldLength(fieldIdx);
		}
		
		String fieldType = this.fieldType == null ? iso8583Define.getFieldType(fieldIdx) : this.fieldType;
		//设置编码方式, "H" 类型(二进制)不转换
		String code= "ASCII";
		if(!fieldType.equals("H")) {
			code = defaultCodeSet;
			if(codeConvert)
				code = codeSet;
		}
		//变长域
		if(fieldType != null && fieldType.length() > 2) {	
			int len = fieldType.indexOf("VAR");
			// The length prefix itself must lie inside src.
			if(offset < 0 || len > src.length - offset) {
				EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "ISO8583Field unformat failed! ERROR in reading the length of " + 
						   	 fieldType + " field [" + fieldIdx +"] !", null);
				throw new EMPFormatException("ISO8583Field unformat failed! ERROR in reading the length of " + 
							   	 fieldType + " field [" + fieldIdx +"] !");
			}
			byte [] realLength = new byte [len];
			System.arraycopy(src, offset, realLength, 0 , len);
			//若为EBCDIC码制先转换
			if(code.equals("EBCDIC"))
				realLength = EBCDIC2GBKConvertor.EBCDIC2GBK(realLength);
			int realLen = 0;
			//取变长域的变长长度
			try {
				// The prefix must be a decimal number; "012" with three digits makes the method
				// return 15.
				realLen = Integer.parseInt(new String(realLength));
			}
			catch (NumberFormatException e) {
				EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "ISO8583Field unformat failed! ERROR in reading the length of " + 
						   	 fieldType + " field [" + fieldIdx +"] !", null);
				throw new EMPFormatException("ISO8583Field unformat failed! ERROR in reading the length of " + 
							   	 fieldType + " field [" + fieldIdx +"] !");
			}
			// The declared data length must fit within the bytes left after the prefix.
			if(realLen < 0 || realLen > src.length - offset - len) {
				EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "ISO8583Field unformat failed! ERROR in reading the length of " + 
						   	 fieldType + " field [" + fieldIdx +"] !", null);
				throw new EMPFormatException("ISO8583Field unformat failed! ERROR in reading the length of " + 
							   	 fieldType + " field [" + fieldIdx +"] !");
			}
			return realLen + len;
		}
		// A fixed field needs its full fLength bytes starting at offset.
		if(offset < 0 || fLength > src.length - offset) {
			EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "ISO8583Field unformat failed! ERROR in reading " + 
					   	 fieldType + " field [" + fieldIdx +"] !", null);
			throw new EMPFormatException("ISO8583Field unformat failed! ERROR in reading " + 
						   	 fieldType + " field [" + fieldIdx +"] !");
		}
		return fLength;
	}
	
	/**
	 * Parses this field from src at offset and returns the raw byte count consumed, so the caller
	 * can advance its offset.
	 */
	public int unformat(byte[] src, int offset, Context context) throws EMPFormatException {
		
		int length = extract(src,offset);
		int retLength = length;
		byte [] mySrc = new byte[length];
		System.arraycopy(src, offset, mySrc, 0, length);
			
		String fieldType = this.fieldType == null ? iso8583Define.getFieldType(fieldIdx) : this.fieldType;
		//设置编码方式, "H" 类型(二进制)不转换
		String code= "ASCII";
		if(!fieldType.equals("H")) {
			code = defaultCodeSet;
			if(codeConvert)
				code = codeSet;
		}
		//若为EBCDIC码制先转换
		if(code.equals("EBCDIC")) {
			mySrc = EBCDIC2GBKConvertor.EBCDIC2GBK(mySrc);
			// After EBCDIC conversion, length follows the converted size, while retLength keeps
			// the raw count that was consumed.
			length = mySrc.length;
		}
			
		//变长域
		if(fieldType != null && fieldType.length() > 2) {	
			int len = fieldType.indexOf("VAR");
			//取实际数据
			byte [] valueBuf = new byte[length - len];
			// The converted bytes are taken as still having len prefix bytes in front, which are
			// skipped here.
			System.arraycopy(mySrc, len, valueBuf, 0, length - len);
			setDataValue(valueBuf, context);
			return retLength;
		}
		//固定域
		else {
			//根据字段类型设置填充位showfield type N AN A FN
			if ("AN".equals(fieldType)) {
				alignment = "left";
				padchar = ' ';
			}
			if ("N".equals(fieldType)) {
				alignment = "right";
				padchar = '0';
			}
			if ("FN".equals(fieldType)) {
				alignment = "left";
				padchar = '\0';
			}
			// l and r mark the value inside the padding. Left and center alignment trim trailing
			// pad bytes; right and center trim leading ones.
			int l = 0;
			int r = length - 1;
			if(alignment != null && ("left".equalsIgnoreCase(alignment) || "center".equalsIgnoreCase(alignment))) {
				// If every byte is padding, this scan never moves r, so the whole field is kept.
				for(int i = r; i >= 0; i--) {
					if(mySrc[i] != padchar) {
						r = i;
						break;
					}
				}
			}
			if(alignment != null && ("right".equalsIgnoreCase(alignment) || "center".equalsIgnoreCase(alignment))) {
				// For N "000042" the scan stops at l = 4 with r = 5, which yields "42".
				for(int i = 0; i <= r; i++) {
					if(mySrc[i] != padchar) {
						l = i;
						break;
						
					}
				}
			}
			byte [] valueBuf = new byte[r - l + 1];
			System.arraycopy(mySrc, l, valueBuf, 0, r - l + 1);
			setDataValue(valueBuf, context);
			return retLength;
		}
	}
	
	/**
	 * Renders the field as an XML-like tag with the field name from the definition table, followed
	 * by each decorator's own rendering at the same indent.
	 */
	public String toString(int tabCount) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < tabCount; i++){
			buf.append("\t");
		}
		buf.append("<ISO8583Field dataName=\"").append(getDataName());
		buf.append("\" fieldIdx=\"").append(this.fieldIdx);
		buf.append("\" fieldName=\"").append(iso8583Define.getFieldName(this.fieldIdx)).append("\"");
		Iterator it = appendAttrs.keySet().iterator();
		while (it.hasNext()){
			String attrId = it.next().toString();
			// These two attributes are already written above, so they are skipped to avoid
			// duplicates.
			if ("fieldIdx".equals(attrId) || "dataName".equals(attrId)){
				//已经在之前的buf.append中处理了。
			}else{
				String attrValue = appendAttrs.get(attrId).toString();
				buf.append(" ").append(attrId).append("=\"");
				buf.append(attrValue).append("\"");
			}
		}
		buf.append("/>");
		for (int i = 0; i < getDecorators().size(); i++){
			FormatElement fmt = (FormatElement)getDecorators().get(i);
			buf.append(fmt.toString(tabCount));
		}
		return buf.toString();
	}

	/**
	 * 特殊定制方法
	 */
	public int unformat(byte[] src, int offset, DataElement element) throws EMPFormatException {
		
		// Same parsing as the context variant, but the decoded value is written into the given
		// element, which must be a KeyedCollection.
		int length = extract(src,offset);
		int retLength = length;
		byte [] mySrc = new byte[length];
		System.arraycopy(src, offset, mySrc, 0, length);
			
		String fieldType = this.fieldType == null ? iso8583Define.getFieldType(fieldIdx) : this.fieldType;
		//设置编码方式, "H" 类型(二进制)不转换
		String code= "ASCII";
		if(!fieldType.equals("H")) {
			code = defaultCodeSet;
			if(codeConvert)
				code = codeSet;
		}
		//若为EBCDIC码制先转换
		if(code.equals("EBCDIC")) {
			mySrc = EBCDIC2GBKConvertor.EBCDIC2GBK(mySrc);
			length = mySrc.length;
		}
			
		//变长域
		if(fieldType != null && fieldType.length() > 2) {	
			int len = fieldType.indexOf("VAR");
			//取实际数据
			byte [] valueBuf = new byte[length - len];
			System.arraycopy(mySrc, len, valueBuf, 0, length - len);
			setDataValue(valueBuf, element);
			return retLength;
		}
		//固定域
		else {
			//根据字段类型设置填充位showfield type N AN A FN
			if ("AN".equals(fieldType)) {
				alignment = "left";
				padchar = ' ';
			}
			if ("N".equals(fieldType)) {
				alignment = "right";
				padchar = '0';
			}
			if ("FN".equals(fieldType)) {
				alignment = "left";
				padchar = '\0';
			}
			int l = 0;
			int r = length - 1;
			if(alignment != null && ("left".equalsIgnoreCase(alignment) || "center".equalsIgnoreCase(alignment))) {
				for(int i = r; i >= 0; i--) {
					if(mySrc[i] != padchar) {
						r = i;
						break;
					}
				}
			}
			if(alignment != null && ("right".equalsIgnoreCase(alignment) || "center".equalsIgnoreCase(alignment))) {
				for(int i = 0; i <= r; i++) {
					if(mySrc[i] != padchar) {
						l = i;
						break;
						
					}
				}
			}
			byte [] valueBuf = new byte[r - l + 1];
			System.arraycopy(mySrc, l, valueBuf, 0, r - l + 1);
			setDataValue(valueBuf, element);
			return retLength;
		}
	}
	
	public void setDataValue(Object value, DataElement element) throws EMPFormatException {
		// The cast fails for any element that is not a KeyedCollection.
		KeyedCollection kcoll = (KeyedCollection)element;
		Object realValue = new Object();
		
		String fieldType = this.fieldType == null ? iso8583Define.getFieldType(fieldIdx) : this.fieldType;
		if ("H".equals(fieldType)) {
			realValue = value;
		}
		else {
			realValue = new String ((byte[])value);
		}
			
		if(refFormat == null) {
			DataElement dataElement = new DataElement();
			try {
				// Only the direct-field case stores a value here: the named DataField is looked up
				// inside the collection instead of the context.
				dataElement = kcoll.getDataElement(getDataName(),com.obmerex.emp.data.DataField.class);
			} catch (EMPException e) {
				EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "ISO8583Field unformat failed! EMP data field" +
								 getDataName() + " not exists!", null);
				throw new EMPFormatException("ISO8583Field unformat failed! EMP data field" +
								 getDataName() + " not exists!");
			}
			if( !DataField.class.isAssignableFrom(dataElement.getClass()) ) { 
				EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "ISO8583Field unformat failed! EMP data field" +
								 getDataName() + " not exists!", null);
				throw new EMPFormatException("ISO8583Field unformat failed! EMP data field" +
								 getDataName() + " not exists!");
			}
			((DataField)dataElement).setValue(realValue);	
		}
    }

}
