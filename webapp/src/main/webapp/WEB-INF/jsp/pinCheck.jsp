<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ include file="inc.jspf" %>
<html><body><h3>Pin check</h3><p>error=<%= err(request, "pin") %></p>
<form method="post" action="pinCheck.do">
password: <input type="password" name="password"/> <img src="dynPassword.do?width=200&amp;height=90" alt="number pad"/><br/>
verify pin: <input name="pin"/> <img src="dynPassword.do?cmd=verifyPin&amp;length=4" alt="verify pin"/><br/>
<input type="submit" value="Check"/></form>
</body></html>
