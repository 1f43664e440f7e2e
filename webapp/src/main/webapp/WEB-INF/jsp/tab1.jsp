<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ include file="inc.jspf" %>
<html><body><h3>Tab 1</h3>
<form method="post" action="tabbed.do"><input type="hidden" name="command" value="submit"/>memo: <input name="memo"/> <input type="submit" value="Save"/></form>
</body></html>
