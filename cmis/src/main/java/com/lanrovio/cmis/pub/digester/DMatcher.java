/*
 * Scores how alike two strings are after splitting each with DExecutor.doSplit. The string version
 * puts the shorter text on the src side and passes both word lists to the list version. That
 * version pairs each src word with the first obj word, not already wholly matched, that
 * DWord.equals accepts, and adds or subtracts points from a base of 100 divided by the obj word
 * count. A mode flag then adds address rules or company-name rules; the common mode adds nothing.
 */
package com.lanrovio.cmis.pub.digester;

import com.obmerex.emp.log.EMPLog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DMatcher {
	public static final int MATCH_USE_TYPE_COMMON = 0;
	public static final int MATCH_USE_TYPE_CORPNAME = 1;
	public static final int MATCH_USE_TYPE_ADDRESS = 2;
	/**
	 * Bonus or penalty unit for words not flagged as in the dictionary, scaled in each scoring
	 * step below.
	 */
	private static double ADDITION_SCORE_NOKEY = 5;
	/**
	 * Address-mode penalty per index step of a gap between consecutive matched obj words.
	 */
	private static double ADDITION_SCORE_CONTINUE = 2;
	/**
	 * 匹配字符串相似度，返回score
	 * @param src
	 * @param obj
	 * @return
	 */
	public static double doMatch(String src,String obj,int mtype){
		String _src = null;
		String _obj = null;
		if(src==null || src.trim().equals("") || obj==null || obj.trim().equals("")){
			EMPLog.log("DICT", EMPLog.WARNING, 0, "doMatch param is null");
			// -9999 marks blank input; the list version returns 0 for empty lists instead.
			return -9999;
		}else{
			// The longer text by characters becomes obj, so the base is divided by its word count.
			if(src.length()>obj.length()){
				_src = obj;
				_obj = src;
			}else{
				_src = src;
				_obj = obj;
			}
			List<DWord> resultLst1 = DExecutor.doSplit(filter(_src));
			List<DWord> resultLst2 = DExecutor.doSplit(filter(_obj));
			return doMatch(resultLst1,resultLst2,mtype);
		}
	}
	/**
	 * Returns its input unchanged.
	 */
	private static String filter(String seg){
        return seg;
    }
	/**
	 * 按匹配类型比较两组分词结果，返回score
	 * @param src
	 * @param obj
	 * @return
	 */
	public static double doMatch(List<DWord> src,List<DWord> obj,int mtype){
		double result = 0;
		if(src==null || src.size()<=0){
			EMPLog.log("DICT", EMPLog.WARNING, 0, "doMatch param src is null");
			return 0;
		}else if(obj==null || obj.size()<=0){
			EMPLog.log("DICT", EMPLog.WARNING, 0, "doMatch param obj is null");
			return 0;
		}else{
			double srcSize = src.size();
			double objSize = obj.size();
			double standard = 0;
			int sIdx = 0,oIdx=0;
			// Base points per obj word, 100 / objSize rounded up to three places: 3 words give
			// 33.334 each.
			standard = new BigDecimal(100).
			   	divide(new BigDecimal(objSize),3,BigDecimal.ROUND_UP).doubleValue();
			List<Integer> matchIdxLst = new ArrayList<Integer>();
			List<Integer> matchWholeIdxLst = new ArrayList<Integer>();
			List<Integer> matchPrefixIdxLst = new ArrayList<Integer>();
			List<Double> matchPrefixRateLst = new ArrayList<Double>();
			List<Integer> matchSuffixIdxLst = new ArrayList<Integer>();
			List<Double> matchSuffixRateLst = new ArrayList<Double>();	
			List<Integer> matchPartIdxLst = new ArrayList<Integer>();
			List<Double> matchPartRateLst = new ArrayList<Double>();
			List<Integer> matchSrcNoneIdxLst = new ArrayList<Integer>();
			List<Integer> matchSrcIdxLst = new ArrayList<Integer>();
			List<Integer> matchObjNoneIdxLst = new ArrayList<Integer>();
			//比较找匹配的值
			sIdx = 0;
			for (DWord s:src) {
				if(s==null || s.getWord()==null){
					sIdx++;
					continue;
				}
				boolean isMatched = false;
				oIdx=0;
				for (DWord o:obj) {
					boolean isAlreadyMatch = false;
					// Only whole matches reserve an obj word; prefix, suffix and part matches
					// leave it open, so several src words can pair with the same obj word and
					// matchIdxLst may repeat an index.
					for (Integer i:matchWholeIdxLst) {
						if(i.intValue()==oIdx){
							isAlreadyMatch = true;
							break;
						}
					}
					if(isAlreadyMatch){
						oIdx++;
						continue;
					}
					// This call also sets s's matchRate, which the branches below read at once.
					int equalType = s.equals(o);
					if(equalType==DWord.WORD_EQUAL_TYPE_WHOLE){
						isMatched = true;
						matchIdxLst.add(Integer.valueOf(oIdx));
						matchWholeIdxLst.add(Integer.valueOf(oIdx));
						break;
					}else if(equalType==DWord.WORD_EQUAL_TYPE_PREFIX){
						isMatched = true;
						matchIdxLst.add(Integer.valueOf(oIdx));
						matchPrefixIdxLst.add(Integer.valueOf(oIdx));
						matchPrefixRateLst.add(Double.valueOf(s.getMatchRate()));
						break;
					}else if(equalType==DWord.WORD_EQUAL_TYPE_SUFFIX){
						isMatched = true;
						matchIdxLst.add(Integer.valueOf(oIdx));
						matchSuffixIdxLst.add(Integer.valueOf(oIdx));
						matchSuffixRateLst.add(Double.valueOf(s.getMatchRate()));
						break;
					}else if(equalType==DWord.WORD_EQUAL_TYPE_PART){
						isMatched = true;
						matchIdxLst.add(Integer.valueOf(oIdx));
						matchPartIdxLst.add(Integer.valueOf(oIdx));
						matchPartRateLst.add(Double.valueOf(s.getMatchRate()));
						break;
					}
					oIdx++;
				}
				if(!isMatched){
					matchSrcNoneIdxLst.add(Integer.valueOf(sIdx));
				}else{
					matchSrcIdxLst.add(Integer.valueOf(sIdx));
				}
				sIdx++;
			}
			//排除obj非匹配的
			for(int n=0;n<objSize;n++){
				boolean matched = false;
				for(Integer mIdx:matchIdxLst){
					if(mIdx.intValue()==n){
						matched = true;
						break;
					}
				}
				if(!matched){
					matchObjNoneIdxLst.add(Integer.valueOf(n));
				}
			}
			//进行分值计算
			for(int i=0;i<matchWholeIdxLst.size();i++){
				result+= standard;
				int idx = matchWholeIdxLst.get(i).intValue();
				if(!obj.get(idx).isInDictInd()){
					result+= ADDITION_SCORE_NOKEY;
				}
			}
			for(int i=0;i<matchPrefixIdxLst.size();i++){
				// Prefix rates get a 1.08 factor, suffix 1.03, part none; e.g. "abcd" against "ab"
				// has rate 0.5, so a prefix adds standard*0.54 plus 5*0.54 when the obj word is
				// not in the dictionary.
				double rate = matchPrefixRateLst.get(i).doubleValue()*1.08;
				int idx = matchPrefixIdxLst.get(i).intValue();
				result+= standard*rate;
				if(!obj.get(idx).isInDictInd()){
					result+= ADDITION_SCORE_NOKEY*rate;
				}
			}
			for(int i=0;i<matchSuffixIdxLst.size();i++){
				double rate = matchSuffixRateLst.get(i).doubleValue()*1.03;
				result+= standard*rate;
				int idx = matchSuffixIdxLst.get(i).intValue();
				if(!obj.get(idx).isInDictInd()){
					result+= ADDITION_SCORE_NOKEY*rate;
				}
			}
			for(int i=0;i<matchPartIdxLst.size();i++){
				double rate = matchPartRateLst.get(i).doubleValue();
				result+= standard*rate;
				int idx = matchPartIdxLst.get(i).intValue();
				if(!obj.get(idx).isInDictInd()){
					result+= ADDITION_SCORE_NOKEY*rate;
				}
			}
			for(int i=0;i<matchSrcNoneIdxLst.size();i++){
				// Each unpaired src word costs 1.5 bases plus 10 more when not a dictionary word;
				// unpaired obj words cost 5 only when not in the dictionary.
				result-= standard*1.5;
				int idx = matchSrcNoneIdxLst.get(i).intValue();
				if(!src.get(idx).isInDictInd()){
					result-= ADDITION_SCORE_NOKEY*2;
				}
			}
			for(int i=0;i<matchObjNoneIdxLst.size();i++){
				int idx = matchObjNoneIdxLst.get(i).intValue();
				if(!obj.get(idx).isInDictInd()){
					result-= ADDITION_SCORE_NOKEY*1;
				}
			}
			if(mtype == MATCH_USE_TYPE_ADDRESS){//比较地址信息
				// Only when obj has more words than src: walks matched obj indices in src order,
				// charging 2 per step for gaps over one, so indices 1 then 4 cost 6, while a
				// backward step costs nothing.
				if(objSize>srcSize){
					int srchaveAddress1 = 0;
					int srchaveAddress2 = 0;
					int cur = 0;
					int last = 0;
					String wtype = null;
					for(int n=0;n<matchIdxLst.size();n++){
						cur =matchIdxLst.get(n).intValue();
						last = 0;
						if(n>0){
							last =matchIdxLst.get(n-1).intValue();
							if(cur-last==1){
								
							}else if(cur-last>1){
								result -= ADDITION_SCORE_CONTINUE*(cur-last) ;
							}
						}
						wtype = obj.get(cur).getWordType();
						if(wtype!=null && wtype.equals(DWord.WORD_TYPE_ADDRESS_1)){
							srchaveAddress1++;
						}else if(wtype!=null && wtype.equals(DWord.WORD_TYPE_ADDRESS_2)){
							srchaveAddress2++;
						}
						// The 100 cap applies only during this walk; later deductions can still
						// lower the score, and other modes have no cap.
						if(result>100){
							result=100;
						}
					}
					wtype = null;
					int objHaveAddress1 = 0;
					int objHaveAddress2 = 0;
					for (DWord _objWord:obj) {
						wtype = _objWord.getWordType();
						if(wtype!=null && wtype.equals(DWord.WORD_TYPE_ADDRESS_1)){
							objHaveAddress1++;
						}else if(wtype!=null && wtype.equals(DWord.WORD_TYPE_ADDRESS_2)){
							objHaveAddress2++;
						}
					}
					// Obj has address words of a type no match reached: 0.3 bases off for
					// ADDRESS_1, 50 points for ADDRESS_2.
					if(objHaveAddress1>0&&srchaveAddress1<=0){
						result -= standard*0.3;
					}
					if(objHaveAddress2>0&&srchaveAddress2<=0){
						result -= ADDITION_SCORE_NOKEY*10;
					}
				}
				// Runs in address mode whatever the sizes, on top of the general obj penalty:
				// weight 4 for indices up to 4 and 5 beyond, so an unpaired non-dictionary word at
				// index 2 costs 20 more.
				for(int i=0;i<matchObjNoneIdxLst.size();i++){
					int idx = matchObjNoneIdxLst.get(i).intValue();
					if(!obj.get(idx).isInDictInd()){
						result-= ADDITION_SCORE_NOKEY*(idx<=4?4:idx<=5?idx:5);
					}
				}
			}else if(mtype == MATCH_USE_TYPE_CORPNAME){//比较公司名称
				// Each obj word not in the dictionary adds 5 if wholly matched and subtracts 50
				// otherwise.
				boolean isMatched = false;
				for (int i=0;i<obj.size();i++) {
					DWord word = obj.get(i);
					if(word!=null && !word.isInDictInd()){//非关键字
						isMatched = false;
						for(Integer idx:matchWholeIdxLst){
							if(idx.intValue()==i){
								isMatched = true;
								result+=ADDITION_SCORE_NOKEY;
								break;
							}
						}
						if(!isMatched){
							result-=ADDITION_SCORE_NOKEY*10;
						}
					}
				}
			}else if(mtype == MATCH_USE_TYPE_COMMON){//普通比较
				
			}
			return result;
		}
	}
}
