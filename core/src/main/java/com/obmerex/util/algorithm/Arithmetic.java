/*
 * Evaluates arithmetic expressions written with numbers, + - * / and parentheses, returning a
 * double. compute first calls prepareExpression, which strips spaces, checks characters and
 * parenthesis counts, inserts implied multiplications and appends the "#" end marker. It then
 * calls parseExpression to split the string into number and operator tokens. Finally it runs a
 * two-stack operator-precedence loop, asking precede, which reads the Sequence table, whether the
 * stack's top operator reduces before the incoming one. Operands stay strings on their stack, and
 * each intermediate result is pushed back as String.valueOf of a double.
 */
package com.obmerex.util.algorithm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;
import java.util.StringTokenizer;

public class Arithmetic {
	
	/** 可用的运算符 */
	private static final String[] Operators = new String[]{
														"+",
														"-",
														"*",
														"/",
														"(",
														")",
														"#"
													};
	/** 可用的数字 */
	private static final String Numbers = "1234567890.";
	/** 运算符判断矩阵， 1 前面优先级大于后面 0 前后相等， -1 前后小于 2, 化简错误 */	
	private static final byte[][] Sequence = new byte[][]{
														new byte[]{1,1,-1,-1,-1,1,1},
														new byte[]{1,1,-1,-1,-1,1,1},
														new byte[]{1,1,1,1,-1,1,1},
														new byte[]{1,1,1,1,-1,1,1},
														new byte[]{1,1,1,1,1,0,2},
														new byte[]{1,1,1,1,-1,1,1},
														new byte[]{-1,-1,-1,-1,2,-1,1}
														};
	/**
	 * 判断运算符优先级 first 优先级大于 second 返回 1，相等返回 0，小于返回 -1，无法化简时返回 2
	 * @param first
	 * @param second
	 * @return
	 */
	private static byte precede(String first,String second){
		// Row is the operator on top of the stack and column the incoming one, in Operators order.
		// Here 1 means reduce first, -1 push, 0 a matching pair and 2 an invalid pairing. compute
		// only passes operator tokens, so neither index is -1.
		return Sequence[getOperatorIndex(first)][getOperatorIndex(second)]; 
	}
	/**
	 * 获取一个运算符号的下标
	 * @param operator
	 * @return
	 */
	private static int getOperatorIndex(String operator){
		for(int i = 0;i < Operators.length;i++){
			if(operator.equals(Operators[i]))
				return i;
		}
		return -1;
	}
	/**
	 * 计算表达式
	 * @param left 左边操作数
	 * @param operator 运算符
	 * @param right 右边操作数
	 * @return
	 */
	private static double calculate(String left,String operator,String right) throws Exception{
		// Both operands are parsed here, so a token such as "1.2.3" surfaces as a
		// NumberFormatException. Division by zero follows double rules and gives infinity or NaN.
		double l = Double.parseDouble(left);
		double r = Double.parseDouble(right);
		if(operator.equals("+")){
			return l + r;
		}
		if(operator.equals("-")){
			return l - r;
		}
		if(operator.equals("*")){
			return l * r;
		}
		if(operator.equals("/")){
			return l / r;
		}
		if(operator.equalsIgnoreCase("max(")){
			return Math.max(l,r);
		}
		if(operator.equalsIgnoreCase("min(")){
			return Math.min(l,r);
		}
		throw new Exception("Operator " + operator + " not defined.");
	}
	/**
	 * 计算表达式
	 * @param str 表达式值
	 * @param operator 运算符
	 * @return
	 */
	private static double calculate(String str,String operator) throws Exception{
		double d = Double.parseDouble(str);
		if(operator.equals("sin(")){
			return Math.sin(d);
		}
		if(operator.equalsIgnoreCase("cos(")){
			return Math.cos(d);
		}
		if(operator.equalsIgnoreCase("tan(")){
			return Math.tan(d);
		}
		if(operator.equalsIgnoreCase("ctg(")){
			return Math.atan(d);
		}
		if(operator.equalsIgnoreCase("abs(")){
			return Math.abs(d);
		}
		throw new Exception("Operator " + operator + " not defined.");
	}
	
	/**
	 * 分解表达式
	 * @param exp
	 * @return
	 */
	private static ArrayList parseExpression(String exp) throws Exception {
		ArrayList expression = new ArrayList();
		for(int i = 0;i < exp.length();i++){
			String code = exp.substring(i,i+1);
			if(code.trim().equals(""))
				continue;
			// Whitespace is skipped above; any other character must be a digit, '.' or one of the
			// Operators.
			if(Numbers.indexOf(code) < 0 && getOperatorIndex(code) == -1){
				
				throw new Exception("表达式输入错误");
			}
			//如果不是则拼接数字
			int size = expression.size();
			if(size == 0){
				//第一个元素直接加入
				expression.add(code);
			} else {
				//判断上一个位置
				String lastCode = (String)expression.get(size-1);
				// Consecutive digit and '.' characters are merged into one token, so "12.5+3#"
				// yields ["12.5","+","3","#"].
				if(getOperatorIndex(lastCode) > -1) {
					//上一个是运算符号
					expression.add(code);
				} else {
					//上一个是数字
					if(getOperatorIndex(code) > -1){
						//这一个是运算符
						expression.add(code);
					} else {
						//这一个是数字
						expression.set(size-1,lastCode + code);
					}
				}
			}
		}
		return expression;
	}
	/**
	 * 判断字符串是不是运算符
	 * @param s
	 * @return
	 */
	private static boolean isOperator(String s){
		return getOperatorIndex(s) > -1;	
	}
	
	/**
	 * 判断字符是不是运算符号
	 * @param ch
	 * @return
	 */
	public static boolean isOperator(char ch) {
		return getOperatorIndex(String.valueOf(ch)) > -1;
	}
	/**
	 * 表达式预处理
	 * @param exp
	 * @return
	 */
	private static String prepareExpression(String exp) throws Exception {
		int leftCount = 0;
		int rightCount = 0; //记录括号个数
		//去掉表达式中所有的空格
		exp = replace(exp," ","");
		for(int i = 0;i < exp.length();i++){
			char thisChar = exp.charAt(i);
			char preChar = ' ';
			char nextChar = ' ';
			if(i > 0)
				preChar = exp.charAt(i-1);
			if(i < exp.length() - 1)
				nextChar = exp.charAt(i+1);
			if(isOperator(thisChar)){
				//判断运算符前面是否为.
				if(i > 0 && 
						preChar == '.'){
					
					throw new Exception("表达式中"+preChar+thisChar+nextChar + "处有错误");
				}
			}
			
			if(thisChar == '('){
				leftCount ++;
				// An implied multiplication is inserted, so "3(" becomes "3*(". i steps past the
				// inserted '*'.
				if(i>0 && isNumber(exp.charAt(i-1))){
					exp = exp.substring(0,i) + "*" + exp.substring(i);
					i = i + 1;
				}
			} else if(thisChar == ')'){
				rightCount ++;
				// A digit after ')' also gets a '*', for example "(4)5" becomes "(4)*5".
				if(exp.length()>i+1 && isNumber(exp.charAt(i+1))){
					exp = exp.substring(0,i+1) + "*" + exp.substring(i+1);
					i ++;
				}
			} else {
				try{
					double d = Double.parseDouble(String.valueOf(thisChar));
					
				} catch(Exception ex){
					//字符不是数字。
					//判断是不是运算符
					if(!isNumber(thisChar) && getOperatorIndex(String.valueOf(thisChar)) < 0){
						throw new Exception("表达式错误，非法字符："+thisChar+"检查表达式\n如为不可见字符检查是否有\\存在.");
					}
				}
			}
			
		}
		// Only the counts are compared here, not whether each ')' follows its '('.
		if(leftCount != rightCount){
			throw new Exception("'(' 与 ')' 数量不匹配");
		}
		//表达式不能以(开头
		if(exp.startsWith("(")){
			// This prefix is needed because Sequence gives 2 for "#" directly followed by "(", so
			// a leading "(" would otherwise fail.
			exp = "1*" + exp;
		}
		//表达式不能以 - 开头。
		if(exp.startsWith("-")){
			// Unary minus is supported only at the very start, by rewriting it as subtraction from
			// 0.
			exp="0" + exp;	
		}
		if(exp.startsWith(")")){
			throw new Exception("表达式错误，不能以)开始");
		}
		//在表达式尾部加 #
		return exp + "#";
	}
	/**
	 * 按 source 中的字符拆分字符串，并在每段后接上 replacement
	 * @param exp
	 * @param source
	 * @param replacement
	 * @return
	 */
	private static String replace(String exp,String source,String replacement){
		String ret = "";
		StringTokenizer to = new StringTokenizer(exp,source);
		while(to.hasMoreTokens()){
			String s = to.nextToken();
			ret = ret + s + replacement;
		}
		return ret;
	}
	/**
	 * 判断字符是不是数字
	 * @param c
	 * @return
	 */
	public static boolean isNumber(char c){
		return Numbers.indexOf(String.valueOf(c)) > -1;
	}
	/**
	 * 执行表达式
	 * @param exp
	 * @return
	 */
	public static double compute(String exp) throws Exception{
		exp = prepareExpression(exp);
		ArrayList expression = parseExpression(exp);
		Stack operator = new Stack();
		Stack operand = new Stack();
		// This "#" pairs with the "#" appended by prepareExpression to detect the end.
		operator.push("#");
		Iterator it = expression.iterator();
		String code = (String)it.next();
		for(;;){
			//执行完毕
			if(code.equals("#") && operator.peek().equals("#")){
				Double d = Double.parseDouble(String.valueOf(operand.pop()));
				return d.doubleValue();
			}
			//数字
			if(getOperatorIndex(code) < 0){
				operand.push(code);
				code = (String)it.next();
			} else {
				switch(precede((String)operator.peek(),code)){
					//比较运算符优先级
					case 1:
						// When '(' is on top, its row holds 1 for operators, but the operator is
						// pushed so that the bracket stays open.
						if(operator.peek().equals("(")){
							operator.push(code);
							code = (String)it.next();
						} else {
							// The right operand is popped first, so for "8-3" the call is
							// calculate("8","-","3") = 5.
							String secondValue = (String)operand.pop();
							String firstValue = (String)operand.pop();
							// code is not advanced here. The same incoming operator is compared
							// again with the new stack top until it can be pushed.
							operand.push(String.valueOf(calculate(firstValue,(String)operator.pop(),secondValue)));
						}
						break;
					// 0 is produced when '(' meets ')': the '(' is popped and the ')' is consumed
					// without being pushed.
					case 0:
						operator.pop();
						code = (String)it.next();
						break;
					case -1:
						operator.push(code);
						code = (String)it.next();
						break;
					// The stacks and token list are emptied before throwing.
					case 2:
						//表达式化简终止
						//执行结束清空
						expression.clear();
						operator.clear();
						operand.clear();
						throw new Exception("表达式错误");
						
				}
			}
		}
	}
	

	public static void main(String args[]) throws Exception {
		// prepareExpression turns this into "0-(1+2+3*(4)/5*6-7)*8#", which evaluates to about
		// -83.2.
		String expression = "-(1 +  2+3(4)/5*6-7)*8";
		
		double ret = Arithmetic.compute(expression);
	
		System.out.println(ret);
	}
}
