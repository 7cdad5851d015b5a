<html><body>
<p>Your session is not valid.</p>
<p><a href="authentication/logout.jsp">Log out</a></p>
</body></html>
