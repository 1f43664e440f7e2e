<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ include file="inc.jspf" %>
<html><body><h3>Wizard page 2</h3><p>x=<emp:text dataName="x"/></p>
<form method="post" action="wizard.do"><input type="hidden" name="pageIndex" value="1"/>y: <input name="y" value="<emp:text dataName="y"/>"/>
<button name="command" value="last">Back</button> <button name="command" value="submit">Finish</button></form></body></html>
