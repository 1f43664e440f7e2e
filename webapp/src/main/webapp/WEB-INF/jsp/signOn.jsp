<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ include file="inc.jspf" %>
<html><body><h3>Sign on</h3>
<form method="post" action="signOn.do">User: <input name="userName"/> <span class="err"><emp:fieldErrorMessage dataName="userName"/></span> <input type="submit" value="Sign on"/></form>
</body></html>
