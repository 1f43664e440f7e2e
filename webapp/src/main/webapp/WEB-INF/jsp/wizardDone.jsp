<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ include file="inc.jspf" %>
<html><body><h3>Wizard done</h3><p>x=<emp:text dataName="x"/></p><p>y=<emp:text dataName="y"/></p><p>sum=<emp:text dataName="sum"/></p></body></html>
