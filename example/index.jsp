<%@ page import="com.pelvaro.authentication.web.AuthenticationState" %>
<% AuthenticationState state = (AuthenticationState) request.getAttribute("CTX_AUTHENTICATION_STATE"); %>
<html><body>
<p>Welcome, <%= state.getAccessToken() %>.</p>
<p><a href="authentication/logout.jsp">Log out</a></p>
</body></html>
