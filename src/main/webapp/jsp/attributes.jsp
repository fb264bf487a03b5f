<%@ page contentType="text/html;charset=UTF-8" import="java.util.Enumeration" %>
<%-- Plain page of a forward whose own page is not written yet: the request attributes its action set. --%>
<html>
<head><title>OS Deployer</title></head>
<body>
<h1>OS Deployer</h1>
<table border="1">
<%
    for (Enumeration<String> names = request.getAttributeNames(); names.hasMoreElements();) {
        String name = names.nextElement();
        if (name.startsWith("javax.") || name.startsWith("org.apache.")) {
            continue;
        }
%>
<tr><th><%= name %></th><td><%= String.valueOf(request.getAttribute(name)).replace("&", "&amp;").replace("<", "&lt;") %></td></tr>
<% } %>
</table>
</body>
</html>
