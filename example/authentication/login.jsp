<%@ page import="com.pelvaro.authentication.tokens.AccessToken, com.pelvaro.authentication.web.AuthenticationState" %>
<%
    AuthenticationState state = (AuthenticationState) request.getAttribute("CTX_AUTHENTICATION_STATE");
    final String name = request.getParameter("name");
    if (name != null && name.length() > 0) {
        // This page's own token: it carries the user name.
        state.setAuthenticated(new AccessToken() {
            public String toString() {
                return name;
            }
        });
        state.pageCompleted();
        response.sendRedirect(state.getCurrentPage());
        return;
    }
%>
<html><body>
<h1>Log in</h1>
<% if (name != null) { %><p>Please enter a user name.</p><% } %>
<form method="post" action="login.jsp">User name: <input name="name"> <input type="submit" value="Log in"></form>
</body></html>
