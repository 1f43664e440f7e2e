/*
 * Turns orderFieldStr into an "order by" clause and appends it to the current conStr value, or
 * creates conStr when reading it throws. Each semicolon-separated entry is either "field[dir]" or
 * a bare field name, which gets desc.
 */
package com.obmerex.emp.dbmodel.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.EMPAction;
import com.obmerex.emp.jdbc.EMPJDBCException;

/**
 * 根据定义的参数生成组合的select语句中的order语句，无条件时
 * 没有where语句
 * 此Action应该在QueryListAction之前执行
 * 此Action依赖于对ConditionQueryAction动作的依赖，0-n次依赖
 */
public class OrderAction extends EMPAction{
	/*
	 * 字段排序属性
	 * 样式 f1[asc];f2[desc];f3;...[];
	 */
	private String orderFieldStr;
	
	public String execute(Context context) throws EMPException {
		if(this.orderFieldStr==null || this.orderFieldStr.trim().length()<=0)
			throw new EMPJDBCException("order fields is not defined!");
		String sqlStr="order by ";
		// For example, "f1[asc];f2" gives "order by f1 asc,f2 desc". The direction is the text
		// between '[' and the entry's last character.
		String f[]=this.orderFieldStr.split(";");
		for(int i=0;i<f.length;i++){
			int index=f[i].indexOf("[");
			if(index!=-1){
				String field=f[i].substring(0,index);
				String type=f[i].substring(index+1,f[i].length()-1);
				sqlStr+=field+" "+type+",";
			}else
				sqlStr+=f[i]+" "+"desc,";
		}
		// Drops the trailing comma left by the loop.
		sqlStr=sqlStr.substring(0,sqlStr.length()-1);
		//从context中获得conStr属性值并与本组件属性值拼接组成完整的conStr属性值，如获取不到，则新建conStr
		try{
			Object conStr=context.getDataValue("conStr");
			// A null conStr yields just the order clause. Otherwise the two are joined with one
			// space, as in "where a=1 order by f1 asc".
			sqlStr=(conStr==null ? "" : conStr+" ")+sqlStr;
			context.setDataValue("conStr", sqlStr);
		}catch(EMPException e){
			context.addDataField("conStr", sqlStr);
		}
		return "0";
	}

	public void setOrderFieldStr(String newOrderFieldStr) {
		orderFieldStr = newOrderFieldStr;
	}

}
