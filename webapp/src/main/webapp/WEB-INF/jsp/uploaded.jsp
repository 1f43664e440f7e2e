<%@ page contentType="text/html; charset=UTF-8" session="false" import="com.obmerex.emp.core.Context,com.obmerex.emp.web.multipart.MultipartFile" %><%@ include file="inc.jspf" %>
<html><body><h3>Uploaded</h3><p>status=<emp:text dataName="status"/> note=<emp:text dataName="note"/></p>
<% for (String name : new String[] { "file1", "file2" }) {
     Object f = null;
     try { f = ((Context) request.getAttribute("context")).getDataValue(name); } catch (Exception e) { }
     if (f instanceof MultipartFile) { MultipartFile file = (MultipartFile) f; %>
<p><%= name %>: <%= file.getOriginalFileName() %> (<%= file.getSize() %> bytes) starts "<%= new String(file.getContent(), 0, (int) Math.min(20, file.getSize()), "UTF-8") %>"</p>
<%   } else { %><p><%= name %>: none</p><% }
   } %>
</body></html>
