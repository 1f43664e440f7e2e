<%@ page contentType="text/html; charset=UTF-8" session="false" import="com.obmerex.emp.web.taskInfo.TaskTreeNode,java.util.List" %><%!
  static void tree(javax.servlet.jsp.JspWriter out, TaskTreeNode node) throws java.io.IOException {
    List childs = node.getChilds();
    out.print("<ul>");
    for (int i = 0; i < childs.size(); i++) {
      TaskTreeNode c = (TaskTreeNode) childs.get(i);
      out.print("<li>" + (c.getHref() == null ? c.getLabel() : "<a href=\"" + c.getHref() + "\">" + c.getLabel() + "</a>"));
      if (!c.getChilds().isEmpty()) tree(out, c);
      out.print("</li>");
    }
    out.print("</ul>");
  }
%><html><body><h3>Tasks</h3>
<% TaskTreeNode prev = (TaskTreeNode) request.getAttribute("_PrevNode");
   if (prev != null) { %><p><a href="<%= prev.getHref() %>"><%= prev.getLabel() %></a></p><% }
   TaskTreeNode root = (TaskTreeNode) request.getAttribute("TASK_TREE");
   if (root != null) tree(out, root); %>
</body></html>
