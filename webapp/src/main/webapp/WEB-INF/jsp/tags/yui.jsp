<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ taglib uri="/emp-yui" prefix="emp" %>
<html><head><emp:yuiInclude calendar="true" menu="true" panel="true" tabView="true" combobox="true"/></head><body>
<emp:calendar id="birth" type="popup" inputYear="year" inputMonth="month" inputDay="day" title="Birthday"/>
<emp:comboBoxGroup id="area" comboDataSrc="areas.do"><emp:comboBox comboBoxId="province"/><emp:comboBox comboBoxId="city"/></emp:comboBoxGroup>
<emp:menu id="mainMenu" contentDiv="content" menuDataSrc="menu.do"><emp:menuBar id="bar1" type="dropdown" div="menuDiv"/></emp:menu>
<emp:panel name="news" title="News" dataSrc="news.do" closable="true"/>
<emp:tabContainer name="tabs"><emp:tabPanel name="t1" label="@custName" active="true"/><emp:tabPanel name="t2" label="@balance" dataSrc="tagsCtp.do"/></emp:tabContainer>
</body></html>
