<%@ page import="gardevex.jsp.*" %><%
  JspUtility u = new JspUtility();
  u.init(pageContext);
  JspUtility.expireThisPage(response);
  BulletedMenu menus = new BulletedMenu();
  menus.setBulletImage("dot0.gif", 0);
  menus.setBulletImage("dot1.gif", 1);
  MenuGroup group = new MenuGroup();
  group.applyTo("page.jsp");
  menus.addMenuGroup(group);
  MenuItem home = group.addMenuItem("page.jsp", "Home");
  group.addMenuItem("http://other.example/", "Other");
  group.addMenuItem("delete.jsp", "Delete").confirm("Really delete Bob's page?");
  MenuGroup sub = new MenuGroup();
  home.setChildGroup(sub);
  sub.addMenuItem("sub.jsp", "Sub");
%>base=<%= u.getBaseUrl() %>
secure=<%= u.getSecureBaseUrl() %>
image=<%= u.getImageUrl() %>
app=<%= u.getAppPath() %>
page=<%= JspUtility.getPageName(request) %>
url=<%= JspUtility.getUrl(request) %>
context=<%= JspUtility.getPageContext(request, response, (javax.servlet.Servlet) page).getRequest() == request %>
menu=<%= menus.getHtml(request) %>
