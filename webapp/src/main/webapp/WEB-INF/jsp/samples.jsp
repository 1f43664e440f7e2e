<%@ page contentType="text/html; charset=UTF-8" session="false" import="com.obmerex.emp.core.Context,com.obmerex.emp.data.IndexedCollection" %><%@ include file="inc.jspf" %>
<html><body><h3>Samples</h3>
<p>samples=<% try { out.print(((IndexedCollection) ((Context) request.getAttribute("context")).getDataElement("samples")).size()); } catch (Exception e) { out.print(0); } %></p>
<p>error=<emp:fieldErrorMessage dataName="time"/></p>
<form method="post" action="samples.do"><input type="hidden" name="reEnt" value="1"/>
day (yyyy-MM-dd): <input name="time"/> free: <input name="free"/> total: <input name="total"/> <input type="submit" value="Add"/></form>
<img src="samples.do?viewId=timeChart&amp;locale=en_US" alt="time chart"/>
</body></html>
