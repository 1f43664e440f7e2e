<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ include file="inc.jspf" %>
<html><body><h3>Welcome</h3>
<p>user=<emp:text dataName="userName"/></p><p>status=<emp:text dataName="loginStatus"/></p>
<a href="calc.do">calc</a> <a href="multi.do">multi</a> <a href="wizard.do">wizard</a> <a href="tabbed.do">tabbed</a> <a href="uiFlow.do">uiFlow</a> <a href="bizCall.do">bizCall</a> <a href="signOff.do">sign off</a>
</body></html>
