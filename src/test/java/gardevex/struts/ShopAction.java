/*
 * A DispatchMethodAction used by StrutsApplicationTest, which reaches login, list and unspecified
 * through /login.do, /list.do and /plain.do. Each method writes plain text to the response and
 * returns a null forward. login stores the user in the session, and list reads it back with the
 * request's Struts path and page name. price copies a Money value and a DatabaseIdBean into Copy
 * through BeanUtils, so the registered converters decide the result.
 */
package gardevex.struts;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import gardevex.Money;
import gardevex.bean.DatabaseIdBean;
import gardevex.jsp.JspUtility;

/** A caller's action: each method writes what it did. */
public class ShopAction extends DispatchMethodAction
{
  public ActionForward login(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    // list reads this attribute, and the test expects "ann".
    request.getSession().setAttribute("user", "ann");
    return write(response, "logged in");
  }

  public ActionForward list(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    // For /list.do the test expects "/list.do list.do" from the strutsPath attribute and the page
    // name.
    return write(response, "list of " + request.getSession().getAttribute("user") + " at " + request.getAttribute("strutsPath") + " " + JspUtility.getPageName(request));
  }

  protected ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    return write(response, "unspecified");
  }

  public ActionForward price(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    Copy copy = new Copy();
    // The form's Money parsed from "$7.25" becomes the Integer 725, Money(5) becomes the text
    // "5.00", and the bean with id 42 becomes the Integer 42.
    BeanUtils.copyProperty(copy, "cents", ((PriceForm) form).getPrice());
    BeanUtils.copyProperty(copy, "text", new Money(5));
    // A bean with no database field names; only its id is used.
    DatabaseIdBean town = new gardevex.bean.DatabaseIdBean() { protected String[] getDatabaseFieldNames() { return new String[0]; } };
    town.setId(42);
    BeanUtils.copyProperty(copy, "townId", town);
    return write(response, copy.getCents() + " " + copy.getText() + " " + copy.getTownId());
  }

  /**
   * The null forward leaves the written text as the whole response.
   */
  private static ActionForward write(HttpServletResponse response, String text) throws Exception
  {
    PrintWriter out = response.getWriter();
    out.print(text);
    out.flush();
    return null;
  }

  /** A bean that the converters copy into. */
  public static class Copy
  {
    /**
     * Integer and String properties, so each copy has to go through a converter.
     */
    private Integer _cents, _townId;
    private String _text;
    public Integer getCents() { return _cents; }
    public void setCents(Integer i) { _cents = i; }
    public Integer getTownId() { return _townId; }
    public void setTownId(Integer i) { _townId = i; }
    public String getText() { return _text; }
    public void setText(String s) { _text = s; }
  }
}
