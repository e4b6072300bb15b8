package gardevex.jsp;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * One group of menu items; any formatting left unset here falls back to the parent Menus for the
 * given tier.
 */
public class MenuGroup
{
    /**
     * Maps a page key to its condition; "" means the group applies to that page unconditionally.
     */
    private Map<String, String> _applyTo = new Hashtable<String, String>();
    private List<MenuItem> _items = new Vector<MenuItem>();
    private Menus _parent = null;
    private String _separator, _groupBefore, _groupAfter, _before, _after, _style = null;
    private String _expandedBefore, _expandedAfter, _expandedStyle;
    private String _currentBefore, _currentAfter, _currentStyle;
    public MenuGroup()
    {
        _groupAfter = _groupBefore = _after = _before = _separator =
           _expandedAfter = _expandedBefore = _expandedStyle =
           _currentAfter = _currentBefore = _currentStyle = null;
    }

    /** Sets the style class of the items. If unset, the parent's style is used. */
    public void setStyle(String style) { _style = style; }

    /** Sets the separator between items in the group.
     * If unset, the parent's separator is used. */
    public void setSeparator(String separator) { _separator = separator; }

    /** Encloses the summed items. */
    public void encloseGroup(String before, String after)
    { _groupBefore = before; _groupAfter = after; }

    /** Encloses each individual item. */
    public void enclose(String before, String after)
    { _before = before; _after = after; }

    /** Encloses each individual item if it is the current page. */
    public void encloseCurrent(String before, String after)
    { _currentBefore = before; _currentAfter = after; }

    /** Sets the style of the currently selected item. */
    public void setCurrentStyle(String style) { _currentStyle = style; }

    /**
     * True when any item links to the current page; getHtml uses it to decide whether a parent
     * item shows as expanded.
     */
    boolean containsMatch(HttpServletRequest request)
    {
        for (MenuItem item : _items)
        {
            String pagename = JspUtility.getPageName(request);
            String pagenameMinusQuery = pagename;
            if (request.getQueryString() != null) pagename += "?" + request.getQueryString();
            if (pagename.equals(item.link) || (item.ignoreQuery && item.link.startsWith(pagenameMinusQuery)))
                return true;
        }

        return false;
    }


    /** Get separator (parent). */
    private String getSeparator(int tier) { return _separator == null ? _parent.getItemSeparator(tier) : _separator; }

    /** Get group before (parent). */
    private String getGroupBefore(int tier) { return _groupBefore == null ? _parent.getGroupBefore(tier) : _groupBefore; }

    /** Get group after (parent). */
    private String getGroupAfter(int tier) { return _groupAfter == null ? _parent.getGroupAfter(tier) : _groupAfter; }

    /** Get item before (parent). */
    private String getBefore(int tier) { return _before == null ? _parent.getItemBefore(tier) : _before; }

    /** Get item after (parent). */
    private String getAfter(int tier) { return _after == null ? _parent.getItemAfter(tier) : _after; }

    /** Gets style regardless of whether on or off.  If undefined, defaults to parent. */
    private String getStyle(int tier) { return _style == null ? _parent.getStyle(tier) : _style; }

    /** Gets the item html for a selected item. */
    private String getCurrentBefore(int tier)
    {
        // Unless this group sets its own current decoration, the parent's is used when this group
        // has no plain before of its own, or when the parent's differs from its plain before;
        // otherwise this group's plain before is used.
        if (_currentBefore != null) return _currentBefore;
        if (_parent.getCurrentBefore(tier) != null)
        {
            if (_before == null) return _parent.getCurrentBefore(tier);
            if (!_parent.getCurrentBefore(tier).equals(_parent.getItemBefore(tier)))
                return _parent.getCurrentBefore(tier);
        }
        return getBefore(tier);
    }
    private String getCurrentAfter(int tier)
    {
        if (_currentAfter != null) return _currentAfter;
        if (_parent.getCurrentAfter(tier) != null)
        {
            if (_after == null) return _parent.getCurrentAfter(tier);
            if (!_parent.getCurrentAfter(tier).equals(_parent.getItemAfter(tier)))
                return _parent.getCurrentAfter(tier);
        }
        return getAfter(tier);
    }

    /** Gets before for expanded element. */
    private String getExpandedBefore(int tier)
    { if (_expandedBefore != null) return _expandedBefore;
      // The expanded look falls back to this group's plain before ahead of the parent's expanded
      // value.
      if (_before != null) return _before;
      return _parent.getExpandedItemBefore(tier); }
    /** Gets after for expanded element. */
    private String getExpandedAfter(int tier)
    { if (_expandedAfter != null) return _expandedAfter;
      if (_after != null) return _after;
      return _parent.getExpandedItemAfter(tier); }
    /** Gets style of expanded item, can be null. */
    private String getExpandedStyle(int tier)
    { if (_expandedStyle != null) return _expandedStyle;
      if (_style != null) return _style;
      return _parent.getExpandedStyle(tier); }

    void setParent(Menus m) { _parent = m; }
    Menus getParent() { return _parent; }
    /**
     * Keys are tried from widest to narrowest: "*", the page without extension, the page itself,
     * then the page with its query string.
     */
    boolean appliesTo(HttpServletRequest request)
    {
        // First check "*", this will match all
        if (appliesTo(request, _applyTo.get("*"))) return true;

        // Check the page without its extension
        if (appliesTo(request, _applyTo.get(shaveExtension(JspUtility.getPageName(request))))) return true;

        // Check the whole page, but just check the actual page
        if (appliesTo(request, _applyTo.get(JspUtility.getPageName(request)))) return true;

        // Check the complete match
        if (appliesTo(request, _applyTo.get(JspUtility.getPageName(request) + "?" + request.getQueryString())))
            return true;

        return false;
    }
    private boolean appliesTo(HttpServletRequest request, String condition)
    {
        // A null condition means the page was never registered; "" matches without consulting the
        // parent.
        return condition != null && (condition.equals("") || _parent.metCondition(condition, request));
    }

    /** Used during body write.  Returns list of items needing confirmation. */
    List<MenuItem> getConfirms(HttpServletRequest request)
    {
        // Uses the same visibility and confirmCondition tests as getHtml, so every confirm id
        // written into a link has a listed confirmation.
        List<MenuItem> vec = new Vector<MenuItem>();
        for (MenuItem item : _items)
          if (item.confirm != null && (item.condition == null || _parent.metCondition(item.condition, request))
              && (item.confirmCondition == null || _parent.metCondition(item.confirmCondition, request))
             )
            vec.add(item);
        return vec;
    }

    /** Used during body write.  Returns true if there is an actionchanger. */
    boolean hasActionChanger(HttpServletRequest request)
    {
        // Only visible items count, since only they emit a submitWith call.
        for (MenuItem item : _items)
          if (item.action != null && (item.condition == null || _parent.metCondition(item.condition, request)))
            return true;
        return false;
    }

    /** Adds condition to this page.  If page is already set to one, it adds the
    * condition.  A condition may be null, in which case it ensures it is there.
    * <p>The possible urls are:
    * <p>  "*" fit all
    * <p>  directory/page.ext fit page excepting extension
    * <p>  contextroot/page.ext exact page match of page
    * <p>  contextroot/directory/page.ext exact page match
    * <p>  directory/page.ext?query=string exact page match
    */
    public void applyTo(String pages) { applyTo(pages, null); }

    /** Same as applyTo except you can bind to a condition. */
    public void applyTo(String pages, String condition)
    {
        // Pages are split on commas and spaces, so "a.jsp, b.jsp" registers two keys.
        StringTokenizer tok = new StringTokenizer(pages, ", ");
        String c = condition == null ? "" : condition;
        while (tok.hasMoreTokens())
        {
            String page = tok.nextToken();
            String oldc;
            // Conditions accumulate: applyTo("x.jsp", "admin") then applyTo("x.jsp", "paid") gives
            // "admin and paid"; adding with no condition never clears an existing one.
            if ((oldc = _applyTo.get(page)) == null || oldc.equals("")) _applyTo.put(page, c);
            else if (!c.equals("")) _applyTo.put(page, oldc + " and " + c);
        }
    }

    public MenuItem addMenuItem(String link, String display) { return addMenuItem(link, display, null); }
    public MenuItem addMenuItem(String link, String display, String condition)
    {
        MenuItem item = new MenuItem();
        item.link = link;
        item.display = display;
        item.condition = condition;
        item.setParent(this);
        _items.add(item);
        return item;
    }

    /** Returns the html of the group, or null if no item is shown. */
    public String getHtml(HttpServletRequest request, String submitForm, int tier)
    {
        StringBuffer buf = new StringBuffer();
        boolean separate = false;

        // The directory of the current page, with no leading slash: "/shop/cart.jsp" gives
        // "shop/", and "cart.jsp" gives "".
        String prependDirectory = JspUtility.getPageName(request);
        if (prependDirectory.indexOf("/") == -1) prependDirectory = "";
        else
        {
            prependDirectory = prependDirectory.substring(0, prependDirectory.lastIndexOf("/")+1);
            if (prependDirectory.startsWith("/")) prependDirectory = prependDirectory.substring(1);
        }

        for (MenuItem item : _items)
        {
          if (item.condition == null || _parent.metCondition(item.condition, request))
          {
            // The separator goes before every shown item but the first, so hidden items leave no
            // extra separators.
            if (separate) buf.append(getSeparator(tier));
            else separate = true;

            String pagename = JspUtility.getPageName(request);
            String itemlink = item.link;
            // Relative links are resolved against the current page's directory, then any leading
            // slash is removed so the base url can be prepended.
            if (!itemlink.startsWith("/") && !itemlink.startsWith("http://") && !itemlink.startsWith("https://"))
                itemlink = prependDirectory + itemlink;
            if (itemlink.startsWith("/")) itemlink = itemlink.substring(1);
            String pagenameMinusQuery = pagename;
            if (request.getQueryString() != null) pagename += "?" + request.getQueryString();

            // Matches if it is the same page, or if the same page with the key other than ignore query
            // the same (so pages ?c=1 and ?c=2 know something is expanded.)
            boolean thispage = pagename.equals(item.link) || (item.ignoreQuery && itemlink.startsWith(pagenameMinusQuery));
            // An item with a child expands when it is the current page or when any child item is.
            boolean expandedItem = item.child != null && (thispage || item.child.containsMatch(request));

            if (expandedItem) buf.append(getExpandedBefore(tier));
            else if (thispage) buf.append(getCurrentBefore(tier));
            else buf.append(getBefore(tier));

            // Append the style of the item, refer to the child for expanded items
            if (expandedItem && getExpandedStyle(tier) != null) buf.append("<p class=\"").append(getExpandedStyle(tier)).append("\">");
            else if (!expandedItem && getStyle(tier) != null) buf.append("<p class=\"").append(getStyle(tier)).append("\">");

            if (thispage) // If it is itself, then don't make link
            {
                buf.append(item.display);
            }
            else
            {
                buf.append("<a href=\"");

                // The javascript branches take the raw item.link, while the plain href uses the
                // resolved itemlink with the base url.
                if (item.action != null) // If we are to submit the current page back as an action
                {
                    buf.append("javascript:submitWith('").append(item.action).append("', ");
                    buf.append("'").append(item.link).append("'");
                    if (item.confirm != null &&
                       (item.confirmCondition == null || _parent.metCondition(item.confirmCondition, request)))
                        buf.append(", ").append(_parent.getConfirmId(item));
                    buf.append(");");
                }
                else if (submitForm != null && item.submittable)
                {
                    buf.append("javascript:submitTo('").append(item.link).append("'");
                    if (item.confirm != null &&
                       (item.confirmCondition == null || _parent.metCondition(item.confirmCondition, request)))
                        buf.append(", ").append(_parent.getConfirmId(item));
                    buf.append(");");
                }
                else if (item.confirm != null &&
                         (item.confirmCondition == null || _parent.metCondition(item.confirmCondition, request)))
                    buf.append("javascript:confirmFwd('").append(item.link).append("', ").append(_parent.getConfirmId(item)).append(");");

                else buf.append(itemlink.startsWith("http://") || itemlink.startsWith("https://") ? "" : JspUtility.getBaseUrl(request)).append(itemlink);

                buf.append("\"");

                // Finally, check for a target
                if (item.target != null)
                    buf.append(" target=\"").append(item.target).append("\"");

                buf.append(">").append(item.display).append("</a>");
            }

            // Closes the paragraph only under the same condition that opened it.
            if (expandedItem && getExpandedStyle(tier) != null || !expandedItem && getStyle(tier) != null) buf.append("</p>");

            if (expandedItem) buf.append(getExpandedAfter(tier));
            else if (thispage) buf.append(getCurrentAfter(tier));
            else buf.append(getAfter(tier));

            if (expandedItem)
            {
                // A separator also comes between an expanded item and its child group, which is
                // rendered at the next tier.
                buf.append(getSeparator(tier));
                String childHtml = item.child.getHtml(request, submitForm, tier+1);
                if (childHtml != null) buf.append(childHtml);
            }
          }
        }

        // Returns null when no item passed its condition, so callers can leave out the group's
        // enclosure entirely.
        if (buf.length() > 0)
            return getGroupBefore(tier) + buf.toString() + getGroupAfter(tier);

        return null;
    }

    static String shaveExtension(String name)
    {
        // The known extensions are cut at their first occurrence, so "a.jsp.old" gives "a"; other
        // names are cut at the last dot ("notes.txt" gives "notes"), and a name with no dot is
        // returned unchanged.
        int loc = name.indexOf(".html");
        if (loc == -1) loc = name.indexOf(".htm");
        if (loc == -1) loc = name.indexOf(".jsp");
        if (loc == -1) loc = name.indexOf(".asp");
        if (loc == -1) loc = name.indexOf(".php");
        if (loc == -1) loc = name.indexOf(".do");
        if (loc == -1) loc = name.lastIndexOf(".");
        if (loc == -1) return name;
        else return name.substring(0, loc);
    }
}
