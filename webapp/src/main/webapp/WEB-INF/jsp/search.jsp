<%@ page contentType="text/html; charset=UTF-8" session="false" import="org.apache.lucene.search.Hits,org.apache.lucene.document.Document" %>
<html><body><h3>Search</h3>
<form method="post" action="search.do">
<input name="query" value="<%= request.getParameter("query") == null ? "" : request.getParameter("query").replace("\"", "&quot;") %>"/>
<input type="hidden" name="startat" value="0"/><input type="hidden" name="maxresults" value="50"/>
<input type="submit" value="Search"/></form>
<% Hits hits = (Hits) request.getAttribute("queryHits");
   if (hits != null) { %>
<p>hits: <%= hits.length() %></p>
<ul><% for (int i = 0; i < hits.length(); i++) { Document d = hits.doc(i); %>
<li><a href="<%= request.getContextPath() + d.get("url") %>"><%= d.get("title") %></a> (<%= d.get("type") %>) <%= d.get("summary") %></li><% } %>
</ul><% } %>
</body></html>
