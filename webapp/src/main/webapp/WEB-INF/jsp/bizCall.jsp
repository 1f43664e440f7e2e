<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ include file="inc.jspf" %>
<html><body><h3>Biz-logic call</h3>
<form method="post" action="bizCall.do"><input type="hidden" name="sum"/>x: <input name="x"/> y: <input name="y"/> <input type="submit" value="Call"/></form></body></html>
