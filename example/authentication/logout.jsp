<%@ page import="com.pelvaro.authentication.web.AuthUtilities, com.pelvaro.authentication.web.AuthenticationState" %>
<%
    AuthenticationState state = (AuthenticationState) request.getAttribute("CTX_AUTHENTICATION_STATE");
    state.destroy();
    AuthUtilities.expireAuthCookie(request, response, "WIAuthId");
%>
<html><body>
<p>You are logged out.</p>
<p><a href="login.jsp">Log in</a></p>
</body></html>
