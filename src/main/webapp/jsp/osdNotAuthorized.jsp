<%@ page contentType="text/html;charset=UTF-8" %>
<html>
<head><title>OS Deployer</title></head>
<body>
<h1>Not authorized</h1>
<p>You do not have the role that this page needs.</p>
</body>
</html>
