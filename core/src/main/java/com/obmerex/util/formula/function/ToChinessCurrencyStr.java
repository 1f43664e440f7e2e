/*
 * Converts a formula argument's numeric text into an uppercase Chinese currency string. getValue
 * evaluates its single CFormula argument and passes that value's string form to numberToCString.
 * numberToCString checks the text with BigDecimal and spells the integer part from the rightmost
 * digit in four-digit groups. It then appends 角 and 分 for the first two decimal digits, or 整 when
 * there are none. A null from numberToCString makes the result type dtERROR, while "err" and "err
 * input" come back as ordinary string values.
 */
package com.obmerex.util.formula.function;

import com.obmerex.util.formula.CFormula;
import com.obmerex.util.formula.FormulaException;
import com.obmerex.util.formula.FormulaValue;

import java.math.BigDecimal;
import java.util.List;

public class ToChinessCurrencyStr extends Function {

		public ToChinessCurrencyStr() {
		}

		/**
		 * 将数字金额转为中文大写
		 *
		 * @param argList
		 *          List
		 * @return FormulaValue
		 * @throws FormulaException
		 */
		public FormulaValue getValue(List argList) throws FormulaException {
			FormulaValue stResult = new FormulaValue();
			stResult.nDataType = FormulaValue.dtERROR;
			// Any argument count other than one leaves data type dtERROR and no string value.
			if (argList.size() != 1) {
				stResult.nDataType = FormulaValue.dtERROR;
			} else {

				FormulaValue stValue1 = new FormulaValue();

				stValue1 = ( (CFormula) argList.get(0)).getValue();
				stResult.nDataType = FormulaValue.dtSTRING;

				String chineseStr = numberToCString(stValue1.sStringValue());
				if (chineseStr != null) {
					stResult.sStringValue(chineseStr);
				} else {
					stResult.nDataType = FormulaValue.dtERROR;
				}
			}
			return stResult;
		}

		private String numberToCString(String number) {
			try {
				// The parse only validates the text; anything BigDecimal rejects makes this method
				// return null, which getValue turns into dtERROR.
				new BigDecimal(number);
			}
			catch (NumberFormatException ex) {
				return null;
			}
			try {
				String result = "";
				String value = number;
				boolean bHasDot = false;
				int dotIndex = value.indexOf('.');
				if (dotIndex == -1) {
					dotIndex = value.length();
				}
				else {
					bHasDot = true; //有小数点
				}
				String beforeDot = value.substring(0, dotIndex).trim();
				// Without a dot, dotIndex equals the length and afterDot is empty; with one,
				// afterDot still starts with the dot, which is stripped later.
				String afterDot = value.substring(dotIndex);
				int len = 0;

				len = beforeDot.length();
				char[] unit = {
				    '圆', '万', '亿', '万'};
				char[] subunit = {
				    '拾', '佰', '仟'};
				int i = 0, j = 0;
				int k = 0;
				// Any nonzero sentinel works here, so no 零 is inserted before the lowest digit.
				char oldC = '3';
				char zero = '零';
				char cc = '0';
				result = unit[0] + result;
				boolean oldHasN = false;
				boolean hasN = false;
				boolean allZero = true;
				// i walks leftward from the last digit, j is the place within a four-digit group
				// and k indexes unit, and text is built by prepending. For "105": 5 gives 伍圆, then
				// the 0 only sets oldC, then 1 with oldC '0' prepends 零, 佰 and 壹, giving 壹佰零伍圆.
				// More than sixteen integer digits index past unit and end in the catch.
				for (i = 0; i < len; i++) {

					if ( (j == 0) && (i != 0)) {
						//第一位才判断
						if (!hasN) { //该组中没有数字
							if (k % 2 == 0) {
								//个十百千 与万（或亿）十百千时 括号前的亿不作零来使用
								result = result.substring(1);
							}
							else {
								//中间的万只导成万，不作零来使用
							}
						}
						else { //该组中有数字
							if (oldC == '0') { //前一个数字为零时
								result = zero + result;
							}
						}
						result = unit[k] + result;
						oldHasN = hasN;
						hasN = false;
					}
					cc = beforeDot.charAt(len - i - 1);
					if ( (oldC == '0') && (cc != oldC) && hasN) {
						//前一位为零的话，加零,前一组中没有数字时不能判读后一组是否为零。
						result = zero + result;
					}
					if (cc != '0') { //不为零
						if (j != 0) {
							result = subunit[j - 1] + result;
						}
						char dig = '0';
						switch (cc) {
							case '1':
								dig = '壹';
								break;
							case '2':
								dig = '贰';
								break;
							case '3':
								dig = '叁';
								break;
							case '4':
								dig = '肆';
								break;
							case '5':
								dig = '伍';
								break;
							case '6':
								dig = '陆';
								break;
							case '7':
								dig = '柒';
								break;
							case '8':
								dig = '捌';
								break;
							case '9':
								dig = '玖';
								break;
						}
						if (dig == '0') {
							// Non-digit characters that BigDecimal accepts, such as '-' or 'E',
							// reach this point and give "err".
							return "err";
						}
						hasN = true;
						allZero = false;
						result = dig + result;
					}
					oldC = cc;
					if (++j == 4) {
						j = 0;
						k++;
					}
				}

				if (allZero) { //整数部分全部为零
					result = "零圆";
				}
				else { //不是全部为零时
					int bb = 0;
					// Leading zeros leave a top group with no digit whose unit was already
					// prepended. One unit is stripped, or two when the group below was empty too.
					if (!hasN) { //最后一组没有数字
						//把该组 的数字“萬” 或“亿”或“圆”去掉
						bb++; //萬
						if (!oldHasN) {
							//如果前面一组也没有就把倒数第2个去掉
							//因为现在如到了“亿”
							bb++; //亿
						}
					}
					if (bb != 0) {
						result = result.substring(bb);
					}
					if (result.charAt(0) == zero) {
						//第一位是零时，把零去掉
						result = result.substring(1);
					}
				}
				if (bHasDot) {
					afterDot = afterDot.substring(1).trim();
					len = afterDot.length();
					// Only the first two decimal digits are read, and any further ones are dropped
					// without rounding. A single decimal digit is padded with '0' for 分.
					char[] corn = new char[2];
					char[] cornunit = {
					    '角', '分'};
					int n = 0;
					char dig = '0';
					corn[0] = afterDot.charAt(0);
					if (len > 1) {
						corn[1] = afterDot.charAt(1);
					}
					else {
						corn[1] = '0';
					}
					if ( (corn[0] == '0') && (corn[1] == '0')) { //角和分都为零时
						result = result + '整';
						return result;
					}
					// With a zero integer part the 零圆 text is dropped, and a zero 角 also clears
					// the 零 just added, so "0.05" gives 伍分 while "3.05" gives 叁圆零伍分.
					if (allZero) { //整数部分全部为零时
						result = "";
					}

					char curchar = '0';
					for (i = 0; i < 2; i++) {

						curchar = corn[i];
						dig = '0';
						switch (curchar) {
							case '0':
								dig = zero;
								break;
							case '1':
								dig = '壹';
								break;
							case '2':
								dig = '贰';
								break;
							case '3':
								dig = '叁';
								break;
							case '4':
								dig = '肆';
								break;
							case '5':
								dig = '伍';
								break;
							case '6':
								dig = '陆';
								break;
							case '7':
								dig = '柒';
								break;
							case '8':
								dig = '捌';
								break;
							case '9':
								dig = '玖';
								break;

						}
						if (dig == '0') {
							return "err";
						}
						result = result + dig;
						if (i == 0) {
							if (curchar != '0') {
								result = result + cornunit[0];
							}
							else if (allZero) {
								result = "";
							}
						}
						if (i == 1) {
							result = result + cornunit[1];
						}
					}
					return result;
				}
				else {
					result = result + '整';
				}
				return result;
			}

			catch (Exception ex) {
				// Failures return text rather than null, so getValue still keeps data type dtSTRING.
				ex.printStackTrace();
				return "err input";
			}
		}

	}
