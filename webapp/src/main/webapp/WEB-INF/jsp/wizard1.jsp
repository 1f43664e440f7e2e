<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ include file="inc.jspf" %>
<html><body><h3>Wizard page 1</h3>
<form method="post" action="wizard.do"><input type="hidden" name="pageIndex" value="0"/>x: <input name="x" value="<emp:text dataName="x"/>"/>
<button name="command" value="next">Next</button></form></body></html>
