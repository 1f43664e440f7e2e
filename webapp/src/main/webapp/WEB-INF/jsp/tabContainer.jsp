<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ include file="inc.jspf" %>
<html><body><h3>Tabs</h3><a href="tabbed.do?pageId=tab1">tab1</a> memo=<emp:text dataName="memo"/></body></html>
