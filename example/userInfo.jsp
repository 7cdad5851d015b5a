<%@ page import="com.pelvaro.authentication.web.AuthenticationState" %>
<% AuthenticationState state = (AuthenticationState) request.getAttribute("CTX_AUTHENTICATION_STATE"); %>
<html><body>
<p>Logged in as <%= state.getAccessToken() %>.</p>
<% if (state.getInitialURL() != null) { %>
<p><a href="<%= request.getContextPath() + state.getInitialURL() %>">Go on to the page first asked for</a></p>
<% } %>
</body></html>
