/*
 * Holds one word from a split with its dictionary type, start position and dictionary flag, and
 * compares words for the matcher. equals(DWord) classifies how another word relates to this one
 * and stores a length-based similarity in matchRate, so getMatchRate() returns the rate of the
 * latest comparison, or 100 before any.
 */
package com.lanrovio.cmis.pub.digester;

import java.math.BigDecimal;

public class DWord {
	/**
	 * Type codes tested by equals and by DMatcher's address mode, compared as exact strings.
	 */
	public static final String WORD_TYPE_ADDRESS_1 = "0040";
	public static final String WORD_TYPE_ADDRESS_2 = "0080";
	public static final String WORD_TYPE_ADDRESS_3 = "6000";
	public static final int WORD_EQUAL_TYPE_NONE = 0;
	public static final int WORD_EQUAL_TYPE_WHOLE = 1;
	public static final int WORD_EQUAL_TYPE_PREFIX = 2;
	public static final int WORD_EQUAL_TYPE_SUFFIX = 3;
	public static final int WORD_EQUAL_TYPE_PART = 4;
	private String word = null;
	private String wordType = "";
	private int position = 0;
	private boolean inDictInd = false;
	/**
	 * Reset by each equals call: 100 on identical text, else 1 minus the length gap over the
	 * longer length, or 0.
	 */
	private double matchRate = 100;
	public DWord(String word) {
		this.word = word;
		
	}
	public DWord(String word,int position) {
		this.word = word;
		this.position = position;
	}
	public String getWord() {
		return word;
	}
	public void setWord(String word) {
		this.word = word;
	}
	public String getWordType() {
		if(wordType!=null){
			wordType = wordType.trim();
		}
		return wordType;
	}
	public void setWordType(String wordType) {
		this.wordType = wordType;
	}
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public boolean isInDictInd() {
		return inDictInd;
	}
	public void setInDictInd(boolean inDictInd) {
		this.inDictInd = inDictInd;
	}
	public int getLength(){
		if(word!=null){
			return word.length();
		}else{
			return 0;
		}
	}
	/**
	 * True only when every character is a digit or dot, with a minus allowed first: "-3.5" is
	 * true, "3-5" false.
	 */
	public boolean isNumber(){
		if(word==null || word.trim().equals("")) return false;
		boolean isNumber = false;
		int i = word.length();
		while(--i>=0){
			int chr = word.charAt(i);
			if((chr >= 48 && chr <= 57) 
					|| (i==0 && chr == 45)
					|| (chr == 46)){
					isNumber = true;
			}else{
				isNumber = false;
				break;
			}
		}
		return isNumber;
	}
	/**
	 * 本Word词汇是否与比较对象相等
	 * 1 完全相等
	 * 2 目标是原单词的，目标出现在前面
	 * 3 目标是原单词的，目标出现在后面
	 * 4 原单词出现在目标的任何位置
	 * @param obj
	 * @return
	 */
	public int equals(DWord obj){
		// Overloads rather than overrides Object.equals, returning a match kind and changing this
		// word's matchRate.
		int result = WORD_EQUAL_TYPE_NONE;
		matchRate = 0;
		if(obj==null || obj.getWord()==null || getWord()==null || getWord().trim().equals("")){
			System.err.println("原单词或目标单词为空，认为不匹配");
			matchRate = 0;
			return WORD_EQUAL_TYPE_NONE;
		}else{
			if(!obj.isNumber()){
				if(getWord().equals(obj.getWord())){
					matchRate = 100;
					result = WORD_EQUAL_TYPE_WHOLE;
				}else{
					int sLen = getWord().length();
					int oLen = obj.getWord().length();
					// E.g. "abcd" against "ab": 1 - 2/4 = 0.5; a gap of 1 in 3 gives 1 - 0.334 =
					// 0.666, as the division rounds up.
					matchRate = 1-
			    	new BigDecimal(Math.abs(sLen-oLen)).
			    	divide(new BigDecimal(((sLen>oLen)?sLen:oLen)),3,BigDecimal.ROUND_UP).doubleValue();
					if(getWord().startsWith(obj.getWord()) || obj.getWord().startsWith(getWord())){
						// When both words carry address types, a prefix counts as whole above rate
						// 0.65 and as no match otherwise: "abcd" against "abc" (0.75) is whole.
						if(wordType != null 
						   && (wordType.equals(DWord.WORD_TYPE_ADDRESS_1) || wordType.equals(DWord.WORD_TYPE_ADDRESS_2) || wordType.equals(DWord.WORD_TYPE_ADDRESS_3))
						   && (obj.getWordType().equals(DWord.WORD_TYPE_ADDRESS_1) || obj.getWordType().equals(DWord.WORD_TYPE_ADDRESS_2) || obj.getWordType().equals(DWord.WORD_TYPE_ADDRESS_3))
						){
							if(matchRate>0.65){
								result = WORD_EQUAL_TYPE_WHOLE;
							}else{
								result = WORD_EQUAL_TYPE_NONE;
							}
						}else{
							result = WORD_EQUAL_TYPE_PREFIX;
						}
					}else if(getWord().endsWith(obj.getWord()) || obj.getWord().endsWith(getWord())){
						result = WORD_EQUAL_TYPE_SUFFIX;
					}else if((getWord().indexOf(obj.getWord()) > 0) || (obj.getWord().indexOf(getWord()) > 0)){
						result = WORD_EQUAL_TYPE_PART;
					}else{
						result = WORD_EQUAL_TYPE_NONE;
					}
				}
			}else{
				if(getWord().equals(obj.getWord())){
					matchRate = 100;
					result = WORD_EQUAL_TYPE_WHOLE;
				}else{
					matchRate = 0;
					result = WORD_EQUAL_TYPE_NONE;
				}
			}
		}
		return result;
	}
	
	public double getMatchRate() {
		return matchRate;
	}
	/**
	 * Runs equals only for its effect on matchRate.
	 */
	public double getMatchRate(DWord obj){
		equals(obj);
		return matchRate;
	}
	
	@Override
	public String toString(){
		return this.word;
	}
}
