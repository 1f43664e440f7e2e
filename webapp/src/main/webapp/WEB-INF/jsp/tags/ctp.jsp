<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ taglib uri="/emp-ctp" prefix="emp" %>
<html><body>
<h3><emp:label text="@custName"/>: <emp:text dataName="custName"/></h3>
<p id="error"><emp:fieldErrorMessage dataName="custName"/></p>
<p id="amount"><emp:text dataName="amount"/></p>
<p id="status"><emp:text dataName="status" mapCollName="statusDesc" mapValueName="code" mapDescName="desc"/></p>
<p id="links"><emp:file fileName="css/emp.css"/> <emp:image src="images/logo.gif" alt="logo"/> <emp:jspURI jspFileName="tags/ctp.jsp"/>
 <emp:action action="tagsCtp.do" reqParams="custId=C001"/> <emp:url href="detail.do?custId=$custId" label="@custName"/></p>
<emp:empform name="custForm" action="tagsCtp.do">
  <emp:input dataName="custName" type="text" required="true"/>
  <emp:combobox dataName="status" optionSrc="0" iCollName="statusDesc" valueName="code" descName="desc" languageResouce="true"/>
  <emp:select dataName="status" type="radio" optionSrc="1" itemStr="1=Active;2=Closed"/>
  <emp:textArea dataName="custName" cols="20" rows="2"/>
</emp:empform>
<emp:table iCollName="accounts" needTableTitle="true">
  <emp:tableColumn label="@acctNo" dataName="acctNo" selfAction="true" action="detail.do" formDataName="acctNo"/>
  <emp:tableColumn label="@balance" dataName="balance"/>
  <emp:tableColumn label="status" dataName="status" mapCollName="statusDesc" mapValueName="code" mapDescName="desc"/>
</emp:table>
<emp:pageNav iCollName="accounts" maxLine="2"/>
<p id="range">${_begin}-${_end}</p>
<emp:empform name="pageForm" action="tagsCtp.do"><emp:pageIndex action="tagsCtp.do" maxLine="2"/></emp:empform>
<emp:serNoForm name="snForm" action="tagsCtp.do"><emp:input dataName="custName" type="text" required="true"/></emp:serNoForm>
<emp:empform name="pinForm" action="tagsCtp.do"><emp:dynPassword name="pin" dataName="pin" keyboardType="num"/><emp:appendPin/></emp:empform>
<emp:data icollName="accounts"/>
<p id="rows">${accounts[1].acctNo}</p>
</body></html>
