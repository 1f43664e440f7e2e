<%@ page contentType="text/vnd.wap.wml; charset=UTF-8" session="false" %><%@ taglib uri="/emp-ctp" prefix="emp" %><?xml version="1.0" encoding="UTF-8"?>
<wml><card id="main" title="tags">
<p><emp:label text="@custName" cltType="wml"/>: <emp:text dataName="custName" cltType="wml"/></p>
<p><emp:text dataName="custName" cltType="kjava"/></p>
<emp:empform name="custForm" action="tagsWml.do" cltType="wml">
  <emp:input dataName="custName" type="text"/>
</emp:empform>
<emp:table iCollName="accounts" cltType="wml">
  <emp:tableColumn label="@acctNo" dataName="acctNo"/>
  <emp:tableColumn label="@balance" dataName="balance"/>
</emp:table>
</card></wml>
