<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ include file="inc.jspf" %>
<html><body><h3>Calc (user <emp:text dataName="userName"/>)</h3>
<form method="post" action="calc.do">
x: <input name="x" value="<emp:text dataName="x"/>"/> <span class="err">x: <emp:fieldErrorMessage dataName="x"/></span><br/>
y: <input name="y" value="<emp:text dataName="y"/>"/> <span class="err">y: <emp:fieldErrorMessage dataName="y"/></span><br/>
age: <input name="age"/> <span class="err">age: <emp:fieldErrorMessage dataName="age"/></span><br/>
<input type="submit" value="Add"/></form>
</body></html>
