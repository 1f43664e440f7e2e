<%@ page contentType="text/html; charset=UTF-8" session="false" %><%@ include file="inc.jspf" %>
<%@ page import="com.obmerex.emp.data.IndexedCollection" %>
<html><body><h3>Order</h3>
<% Context ctx = (Context) request.getAttribute("context");
   KeyedCollection customer = (KeyedCollection) ctx.getDataElement("customer");
   IndexedCollection lines = (IndexedCollection) ctx.getDataElement("lines"); %>
<p>customer.name=<%= customer.getDataValue("name") %></p>
<p>lines=<%= lines.size() %></p>
<% for (int i = 0; i < lines.size(); i++) { KeyedCollection line = (KeyedCollection) lines.getElementAt(i); %>
<p>lines[<%= i %>].item=<%= line.getDataValue("item") %> qty=<%= line.getDataValue("qty") %></p>
<% } %>
</body></html>
