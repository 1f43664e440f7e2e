<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ taglib uri="/emp-ctp" prefix="emp" %><%@ include file="inc.jspf" %>
<html><body><h3>Pin check</h3><p>error=<emp:fieldErrorMessage dataName="pin"/></p>
<form method="post" action="pinCheck.do">
password: <emp:dynPassword name="password" keyboardType="NUM" encodeKey="true" keyBoardWidth="200" keyBoardHeight="90"/><br/>
verify pin: <input name="pin"/> <emp:appendPin name="pin" length="4"/><br/>
<input type="submit" value="Check"/></form>
</body></html>
