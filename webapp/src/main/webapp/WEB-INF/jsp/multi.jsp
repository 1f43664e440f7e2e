<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ include file="inc.jspf" %>
<html><body><h3>Multi-step</h3>
<form method="post" action="multi.do">amount: <input name="amount"/> <input type="submit" value="Add"/></form>
</body></html>
