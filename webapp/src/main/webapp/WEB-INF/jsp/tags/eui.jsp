<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ taglib uri="/emp-eui" prefix="emp" %><%
	// the operations the user may do (menuId-op), as the sign-on gives them
	((com.obmerex.emp.core.Context) request.getAttribute("context")).setDataValue("permission_act_list", java.util.Arrays.asList("m01-add"));
%><emp:page>
<html><body>
<emp:message codes="M0001,M0002"/>
<emp:layout id="main" fit="true">
<emp:formlayout id="cust" title="Customer" maxColumn="2">
  <emp:select id="status" label="Status" dictname="STATUS" required="true"/>
  <emp:numberbox id="amount" label="Amount" dataType="Money"/>
  <emp:textarea id="custName" label="Name"/>
  <emp:radio id="custId" label="Kind" dictname="STATUS?2" value="2"/>
  <emp:checkbox id="flags" label="Flags" dictname="STATUS" value="1,2"/>
</emp:formlayout>
<emp:table id="accounts" title="Accounts" url="tagsEui.do" editable="true">
  <emp:date id="openDate" label="Opened"/>
  <emp:numberbox id="balance" label="Balance" frozen="true"/>
  <emp:select id="status" label="Status" dictname="STATUS"/>
  <emp:img id="logo" label="Logo" src="images/logo.png"/>
</emp:table>
<emp:combogrid id="acct" label="Account" idField="acctNo" textField="acctNo">
  <emp:combo id="acctNo" label="Account no"/>
</emp:combogrid>
<emp:datapanel id="panel" title="Panel"><emp:textarea id="note" label="Note"/></emp:datapanel>
<emp:steps id="wizard"><emp:step id="s1" title="One" state="done"/><emp:step id="s2" title="Two"/></emp:steps>
<emp:tab id="t1" title="Tab" url="tagsEui.do">
<emp:formlayout id="more" maxColumn="3">
  <emp:fieldlayout id="period" label="Period"><emp:date id="from" label="From"/><emp:datetime id="to" label="To"/></emp:fieldlayout>
  <emp:dateyearmonth id="ym" label="Month"/>
  <emp:my97date id="d97" label="Day"/>
  <emp:numtx id="rate" label="Rate" dataType="Rate"/>
  <emp:linkage id="area" label="Area" dataUrl="areas.do"/>
  <emp:richtext id="memo" label="Memo"/>
</emp:formlayout>
</emp:tab>
<emp:datatable id="dt" title="Data" url="tagsEui.do"><emp:combo id="acctNo" label="Account no"/></emp:datatable>
<emp:propertygrid id="pg" title="Props"><emp:numberbox id="amount" label="Amount"/></emp:propertygrid>
<emp:treegrid id="tree" title="Tree" treeField="acctNo" idField="acctNo"><emp:combo id="acctNo" label="Account no"/></emp:treegrid>
<emp:accordion id="acc"><emp:datapanel id="p2" title="P2"><emp:img id="pic" label="Pic" src="images/p.png"/></emp:datapanel></emp:accordion>
<emp:metrolayout id="metro"><emp:metropanel row="1" col="1" sizex="1" sizey="1" title="M"/></emp:metrolayout>
<emp:picklist id="pick"/>
<emp:label text="Plain label"/>
<emp:img id="logoImg" label="Logo" src="images/logo.png" alt="logo"/>
<emp:menubutton id="moreMenu" op="add" text="More" menu="#mm"/>
<emp:button id="add" op="add" text="Add"/>
<emp:button id="remove" op="remove" text="Remove"/>
</emp:layout>
</body></html>
</emp:page>
