<%@ page contentType="text/html;charset=UTF-8" import="java.util.Iterator,java.util.Date,com.adventnet.persistence.DataAccess,com.adventnet.persistence.Row,com.me.devicemanagement.framework.server.util.I18NUtil" %>
<%-- The OSD action log: the events of the event log, each with its time, user, code and remarks in words. --%>
<html>
<head><title>OS Deployer</title></head>
<body>
<h1>OS Deployer action log</h1>
<table border="1">
<tr><th>Time</th><th>User</th><th>Event</th><th>Remarks</th></tr>
<%
    for (Iterator<Row> events = DataAccess.get("EventLog", null).getRows("EventLog"); events.hasNext();) {
        Row event = events.next();
        Object args = event.get("REMARKS_ARGS");
        String remarks = I18NUtil.transformRemarks(String.valueOf(event.get("REMARKS")), args == null ? null : args.toString());
%>
<tr><td><%= new Date((Long) event.get("EVENT_TIME")) %></td><td><%= String.valueOf(event.get("USER_NAME")).replace("&", "&amp;").replace("<", "&lt;") %></td><td><%= event.get("EVENT_CODE") %></td><td><%= remarks.replace("&", "&amp;").replace("<", "&lt;") %></td></tr>
<% } %>
</table>
</body>
</html>
