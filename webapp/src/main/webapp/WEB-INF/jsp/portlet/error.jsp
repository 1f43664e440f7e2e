<%@ page contentType="text/html; charset=UTF-8" %><% Exception e = (Exception) request.getAttribute("exception"); %>
<p>Error: <%= e == null ? "" : e.getMessage() %></p>
