<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ include file="inc.jspf" %>
<html><body><h3>Multi-step so far</h3><p>prev=<emp:text dataName="prev"/></p><p>last=<emp:text dataName="last"/></p>
<form method="post" action="multi.do"><input type="hidden" name="reEnt" value="1"/>amount: <input name="amount"/> <input type="submit" value="Add"/></form>
<a href="multi.do?viewId=multiResult">show</a></body></html>
