<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ taglib uri="/emp-ext" prefix="emp" %>
<html><body><emp:page>
<emp:dataGroup id="cust" maxColumn="2">
  <emp:text id="custName" label="@custName" required="true" maxlength="20"/>
  <emp:date id="openDate" label="openDate"/>
  <emp:checkbox id="status" label="status" dictname="STATUS"/>
  <emp:pop id="custId" label="custId" url="custPop.do?id=$custId$" returnMethod="setCust"/>
  <emp:password id="pin" label="pin"/>
</emp:dataGroup>
<emp:dataTable icollName="accounts" url="tagsExt.do">
  <emp:text id="acctNo" label="@acctNo"/>
  <emp:text id="balance" label="@balance" statistic="true" dataType="Money"/>
  <emp:link id="detail" label="detail" href="detail.do" reqParams="custId=$custId$" opName="view"/>
</emp:dataTable>
<emp:tabGroup id="tg" mainTab="t1"><emp:tab id="t1" label="@custName" url="tagsCtp.do" initial="true"/><emp:tab id="t2" label="@balance" url="tagsYui.do"/></emp:tabGroup>
<emp:relatedSelectGroup id="area" url="areas.do"><emp:relatedSelect id="province"/><emp:relatedSelect id="city"/></emp:relatedSelectGroup>
<p id="url"><emp:url url="detail.do?custId=$custId$"/></p>
<emp:returnButton id="back" label="back"/>
</emp:page></body></html>
