<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ include file="inc.jspf" %>
<html><body><h3>UI flow: enter</h3>
<form method="post" action="uiFlow.do"><input type="hidden" name="_curId" value="<emp:text dataName="_curId"/>"/>
x: <input name="x"/> y: <input name="y"/> <button name="_cmd" value="next">Next</button></form></body></html>
