package com.obmerex.emp.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.EMPAction;

import java.util.Hashtable;

/**
 * Generate an transactoin number according to provied sequence ID(seq_id).<br/>
 * if seq_id not assigned, use default sequence(_default)<br/>
 * if seq_id has not been registered, min will be used as the result<br/>
 * <br/>
 * the transaction number will be store into dataField represented by tranNumFieldName<br/>
 * <br/>
 * 	<emp:action id="DummyAction" className="com.obmerex.emp.action.GenTransactionNumberAction"><br/>
 *	  <emp:param name="tranNumFieldName" value="TRAN_NUM_FIELD_NAME" /> <br/>
 *		<emp:param name="seqId" value="SBA" />								<br/>
 *		<emp:param name="align" value="right" />							<br/>
 *		<emp:param name="padChar" value="0" />								<br/>
 *		<emp:param name="fixLength" value="20" />							<br/>
 *		<emp:param name="step" value="1" />									<br/>
 *		<emp:param name="min" value="0" />									<br/>
 *		<emp:param name="max" value="9223372036854775807" />					<br/>
 *    </emp:action><br/>
 *  </emp:flow><br/>
 * </br>
 */
public class GenTransactionNumberAction extends EMPAction {
	// should be lock acquired before getting any data on the following fields
	private static Hashtable sequenceList = new Hashtable();

	public static final String DEFAULT_SEQ_ID = "_default";

	// sequence id, different sequence means different odase; "_default" will be used if not assigned.
	String tranNumFieldName = null;
	String seqId = DEFAULT_SEQ_ID;
	String align = "right";
	String padChar = " ";
	int fixLength = 0;
	int step = 1;
	int min = 0;
	long max = Long.MAX_VALUE;

	/**
	 * @See com.obmerex.emp.flow.EMPAction#execute(Context)
	 */
	public String execute(Context ctx) throws EMPException {
		String rc = "0";
		try{
			long tranNum = genTransactionNumber(seqId, min, max, step);
			ctx.setDataValue(tranNumFieldName, format(tranNum, padChar, align, fixLength));
		}catch (Exception e) {
			rc = "1";
		}
		return rc;
	}
	
	public String format(long value, String padChar, String align, int fixLength){
		String result = String.valueOf(value);
		int count = (fixLength - result.length())/padChar.length() + 1;
		if(count > 0 && fixLength > result.length()){
			String buffer = "";
			for(int i=0; i<count; i++)
				buffer += padChar;
			buffer = buffer.substring(0, fixLength-result.length());
			if("right".equalsIgnoreCase(align))
				result = buffer + result;
			else
				result += buffer;
			return result;
		}else{
			return result;
		}
	}

	/**
	 * @param seq_id sequence id
	 * @param min initial value
	 * @param max max value
	 * @param step step between transaction numbers.
	 */
	public long genTransactionNumber(String seq_id, int min, long max, int step) {
		long seq = 0;
		synchronized (sequenceList) {
			if (sequenceList.containsKey(seq_id)) {
				long prev = Long.parseLong((String) sequenceList.get(seq_id));
				seq = (prev > max - step) ? min : prev + step;
			} else {
				seq = min;
			}
			sequenceList.put(seq_id, String.valueOf(seq));
		}
		return seq;
	}
	
	public void setTranNumFieldName(String name){
		tranNumFieldName = name;
	}
	public void setSeqId(String id){
		seqId = id;
	}
	
	public void setAlign(String value){
		align = value;
	}
	
	public void setPadChar(String pad){
		padChar = pad;
	}
	
	public void setFixLength(String len){
		fixLength = Integer.parseInt(len);
	}
	
	public void setStep(String value){
		step = Integer.parseInt(value);
	}
	
	public void setMin(String value){
		min = Integer.parseInt(value);
	}
	
	public void setMax(String value){
		max = Long.parseLong(value);
	}
}
