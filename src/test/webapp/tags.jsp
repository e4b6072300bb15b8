<%@ taglib uri="http://gardevex/tags" prefix="x" %><%@ page import="gardevex.sql.RowSetDynaClassResultSet" %>
<x:query name="rows">select name from w_city order by id</x:query>
<% RowSetDynaClassResultSet rows = (RowSetDynaClassResultSet) pageContext.getAttribute("rows");
   while (rows.next()) { %><x:alternate value1="odd" value2="even"/>:<%= rows.getString("name") %>
<% } %>
