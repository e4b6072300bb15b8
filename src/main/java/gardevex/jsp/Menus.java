package gardevex.jsp;

import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

import gardevex.Util;

/**
 * A menu built from groups of items, with formatting kept per tier and the javascript helpers its
 * items call. Tier 0 is the top level, and a tier past the last one set uses the last entry.
 */
public class Menus {
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// instance variables
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// the groups (which in turn contain items)
	private List<MenuGroup> _groups = new Vector<MenuGroup>();
	// the jsp page
	private JspUtility _jspinfo = null;
	// the object to test conditions against
	private MenuItemConditions _condition = null;
	// a list of all the frames and confirmations pieces defined for each menu item, so we call it
	// confirmFwd(frame, #) with the corresponding #, or submitWith(action, frame, #).
	private List<MenuItem> _confirms = null;
	/**
	 * Each list below is indexed by tier. The setters pad any skipped tiers with "" so the index
	 * lines up, and the getters return the last entry for any tier past the end. For example,
	 * after encloseItem("<b>", "</b>", 2) the before list is ["", "", "<b>"], so tier 1 gets ""
	 * and tier 5 gets "<b>".
	 */
	private List<String> _groupBefore = new Vector<String>();
	private List<String> _groupAfter = new Vector<String>();
	private List<String> _groupSeparator = new Vector<String>();
	private List<String> _style = new Vector<String>();
	private List<String> _itemBefore = new Vector<String>();
	private List<String> _itemAfter = new Vector<String>();
	private List<String> _itemSeparator = new Vector<String>();
	private List<String> _expandedStyle = new Vector<String>();
	private List<String> _expandedItemBefore = new Vector<String>();
	private List<String> _expandedItemAfter = new Vector<String>();
	private List<String> _currentBefore = new Vector<String>();
	private List<String> _currentAfter = new Vector<String>();
	/**
	 * Names of optional form fields that the generated submit scripts look for. The validator
	 * field holds the name of a javascript object whose validate() is evaluated, and the on_submit
	 * field holds an expression that is evaluated directly. A false result from either cancels the
	 * submit.
	 */
	public static final String VALIDATOR = "validator";
	public static final String ONSUBMIT = "on_submit";
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// individual methods
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/*************************************************************************
	 * Sets the jsp information for this menu.
	 * @param jsp the jsp info
	 ************************************************************************/
	public void setJspInfo(JspUtility jsp) {
		_jspinfo = jsp;
	}
	/*************************************************************************
	 * Returns the jsp information associated with this menu.
	 * @return the jsp info
	 ************************************************************************/
	JspUtility getJspInfo() {
		return _jspinfo;
	}
	/*************************************************************************
	 * Sets the style that you want to use.
	 * @param style the style to use
	 ************************************************************************/
	public void setStyle(String style) {
		// reset the style
		_style = new Vector<String>();
		// set the first style
		setStyle(style, 0);
	}
	/*************************************************************************
	 * Sets the style that you want to use at a certain tier.
	 * @param style the style to use
	 * @param tier the tier to use
	 ************************************************************************/
	public void setStyle(String style, int tier) {
		// add styles until there is a style at the specified tier.
		while (_style.size() < tier) _style.add("");
		// if you have matched it up, then simply add the style
		if (_style.size() == tier) _style.add(style);
		// otherwise replace the style at tier
		else _style.set(tier, style);
	}
	/*************************************************************************
	 * Retrieves the style associated with this menu.
	 * @return the style of this group
	 ************************************************************************/
	String getStyle() {
		return getStyle(0);
	}
	/*************************************************************************
	 * Retrieves the style associated with this menu at a certain tier
	 * @param tier the tier to retrieve style for
	 * @return the style of this group
	 ************************************************************************/
	String getStyle(int tier) {
		// if there is no style
		if (_style.size() == 0)
			return null;
		// if the tier is beyond the number of styles, use the last style
		if (_style.size() <= tier)
			return _style.get(_style.size() - 1);
		// otherwise use the exact tier
		if (_style.get(tier).equals(""))
			return null;
		// A "" here is only padding left by a later-tier setter, so it reads as no style. The
		// past-the-end branch above returns the last entry unchanged. For example, after
		// setStyle("nav", 2), tiers 0 and 1 give null and tier 7 gives "nav".
		return _style.get(tier);
	}
	/*************************************************************************
	 * Sets the style that you want to use.
	 * @param style the style to use
	 ************************************************************************/
	public void setExpandedStyle(String style) {
		// reset the style
		_expandedStyle = new Vector<String>();
		// set the first style
		setExpandedStyle(style, 0);
	}
	/*************************************************************************
	 * Sets the style that you want to use at a certain tier.
	 * @param style the style to use
	 * @param tier the tier to use
	 ************************************************************************/
	public void setExpandedStyle(String style, int tier) {
		// add styles until there is a style at the specified tier.
		while (_expandedStyle.size() < tier) _expandedStyle.add("");
		// if you have matched it up, then simply add to the list.
		if (_expandedStyle.size() == tier) _expandedStyle.add(style);
		// otherwise replace at the correct location.
		else _expandedStyle.set(tier, style);
	}
	/*************************************************************************
	 * Retrieves the expanded style associated with this menu.  If there is no expanded style
	 * associated, then the retrieved style is the style without any expansion.
	 * @return the style of this group
	 ************************************************************************/
	String getExpandedStyle() {
		return getExpandedStyle(0);
	}
	/*************************************************************************
	 * Retrieves the expanded style associated with this menu at a certain tier.
	 * If there is no expanded style associated, then the style does not change.
	 * @param tier the tier to retrieve style for
	 * @return the style of this group
	 ************************************************************************/
	String getExpandedStyle(int tier) {
		// if there is no style
		if (_expandedStyle.size() == 0) return getStyle(tier);
		// if the tier is beyond the number of styles, use the last style
		if (_expandedStyle.size() <= tier) return _expandedStyle.get(_expandedStyle.size() - 1);
		// otherwise use the exact tier
		if (_expandedStyle.get(tier).equals("")) return getStyle(tier);
		// An empty list or a padded tier falls back to the plain style for that tier. A tier past
		// the end takes the last expanded entry, not the plain style.
		return _expandedStyle.get(tier);
	}
	/*************************************************************************
	 * Enclose the menu items with an html expression.
	 * @param before the text to appear before
	 * @param after the text to appear after
	 ************************************************************************/
	public void encloseItem(String before, String after) {
		// The one-argument form throws away every tier set before it, so call it before any
		// tier-specific encloseItem. The same holds for the other one-argument setters.
		_itemBefore = new Vector<String>();
		_itemAfter = new Vector<String>();
		encloseItem(before, after, 0);
	}
	/*************************************************************************
	 * Enclose the menu items with an html expression.
	 * @param before the text to appear before
	 * @param after the text to appear after
	 * @param tier the tier to enclose with
	 ************************************************************************/
	public void encloseItem(String before, String after, int tier) {
		// add styles until there is a style at the specified tier.
		while (_itemBefore.size() < tier) _itemBefore.add("");
		// if you have matched it up, then simply add to the list.
		if (_itemBefore.size() == tier) _itemBefore.add(before);
		// otherwise replace at the correct location.
		else _itemBefore.set(tier, before);
		// add styles until there is a style at the specified tier.
		while (_itemAfter.size() < tier) _itemAfter.add("");
		// if you have matched it up, then simply add to the list.
		if (_itemAfter.size() == tier) _itemAfter.add(after);
		// otherwise replace at the correct location.
		else _itemAfter.set(tier, after);
	}
	/*************************************************************************
	 * Enclose the current menu item with an html expression.
	 * @param before the text to appear before
	 * @param after the text to appear after
	 ************************************************************************/
	public void encloseCurrent(String before, String after) {
		_currentBefore = new Vector<String>();
		_currentAfter = new Vector<String>();
		encloseCurrent(before, after, 0);
	}
	/*************************************************************************
	 * Enclose the current menu item with an html expression.
	 * @param before the text to appear before
	 * @param after the text to appear after
	 * @param tier the tier to enclose with
	 ************************************************************************/
	public void encloseCurrent(String before, String after, int tier) {
		// add styles until there is a style at the specified tier.
		while (_currentBefore.size() < tier) _currentBefore.add("");
		// if you have matched it up, then simply add to the list.
		if (_currentBefore.size() == tier) _currentBefore.add(before);
		// otherwise replace at the correct location.
		else _currentBefore.set(tier, before);
		// add styles until there is a style at the specified tier.
		while (_currentAfter.size() < tier) _currentAfter.add("");
		// if you have matched it up, then simply add to the list.
		if (_currentAfter.size() == tier) _currentAfter.add(after);
		// otherwise replace at the correct location.
		else _currentAfter.set(tier, after);
	}
	/*************************************************************************
	 * Enclose the menu items with an html expression.
	 * @param before the text to appear before
	 * @param after the text to appear after
	 ************************************************************************/
	public void encloseExpandedItem(String before, String after) {
		_expandedItemBefore = new Vector<String>();
		_expandedItemAfter = new Vector<String>();
		encloseExpandedItem(before, after, 0);
	}
	/*************************************************************************
	 * Enclose the menu items with an html expression.
	 * @param before the text to appear before
	 * @param after the text to appear after
	 * @param tier the tier to enclose with
	 ************************************************************************/
	public void encloseExpandedItem(String before, String after, int tier) {
		// add styles until there is a style at the specified tier.
		while (_expandedItemBefore.size() < tier) _expandedItemBefore.add("");
		// if you have matched it up, then simply add to the list.
		if (_expandedItemBefore.size() == tier) _expandedItemBefore.add(before);
		// otherwise replace at the correct location.
		else _expandedItemBefore.set(tier, before);
		// add styles until there is a style at the specified tier.
		while (_expandedItemAfter.size() < tier) _expandedItemAfter.add("");
		// if you have matched it up, then simply add to the list.
		if (_expandedItemAfter.size() == tier) _expandedItemAfter.add(after);
		// otherwise replace at the correct location.
		else _expandedItemAfter.set(tier, after);
	}
	/*************************************************************************
	 * Enclose the group with an html expression.
	 * @param before the text to appear before
	 * @param after the text to appear after
	 ************************************************************************/
	public void encloseGroup(String before, String after) {
		_groupBefore = new Vector<String>();
		_groupAfter = new Vector<String>();
		encloseGroup(before, after, 0);
	}
	/*************************************************************************
	 * Enclose the group with an html expression.
	 * @param before the text to appear before
	 * @param after the text to appear after
	 * @param tier the tier to enclose with
	 ************************************************************************/
	public void encloseGroup(String before, String after, int tier) {
		// add styles until there is a style at the specified tier.
		while (_groupBefore.size() < tier) _groupBefore.add("");
		// if you have matched it up, then simply add to the list.
		if (_groupBefore.size() == tier) _groupBefore.add(before);
		// otherwise replace at the correct location.
		else _groupBefore.set(tier, before);
		// add styles until there is a style at the specified tier.
		while (_groupAfter.size() < tier) _groupAfter.add("");
		// if you have matched it up, then simply add to the list.
		if (_groupAfter.size() == tier) _groupAfter.add(after);
		// otherwise replace at the correct location.
		else _groupAfter.set(tier, after);
	}
	/*************************************************************************
	 * Add a separator between the menu items.
	 * @param s the separator to use
	 ************************************************************************/
	public void setItemSeparator(String s) {
		// This resets all tiers, so call it first and set other tiers afterwards.
		_itemSeparator = new Vector<String>();
		setItemSeparator(s, 0);
}
	/*************************************************************************
	 * Add a separator between the menu items at a certain tier.
	 * @param s the separator to use
	 * @param tier the tier to enclose with
	 ************************************************************************/
	public void setItemSeparator(String s, int tier) {
		// add styles until there is a style at the specified tier.
		while (_itemSeparator.size() < tier) _itemSeparator.add("");
		// if you have matched it up, then simply add to the list.
		if (_itemSeparator.size() == tier) _itemSeparator.add(s);
		// otherwise replace at the correct location.
		else _itemSeparator.set(tier, s);
	}
	/*************************************************************************
	 * Add a separator between the groups.
	 * @param s the separator to use
	 ************************************************************************/
	public void setGroupSeparator(String s) {
		_groupSeparator = new Vector<String>();
		setGroupSeparator(s, 0);
}
	/*************************************************************************
	 * Add a separator between the groups at a certain tier.
	 * @param s the separator to use
	 * @param tier the tier to enclose with
	 ************************************************************************/
	public void setGroupSeparator(String s, int tier) {
		// add styles until there is a style at the specified tier.
		while (_groupSeparator.size() < tier) _groupSeparator.add("");
		// if you have matched it up, then simply add to the list.
		if (_groupSeparator.size() == tier) _groupSeparator.add(s);
		// otherwise replace at the correct location.
		else _groupSeparator.set(tier, s);
}
	/*************************************************************************
	 * Get the enclosing characters of all menu items.
	 * @return the string to enclose the item before
	 ************************************************************************/
	String getItemBefore() {
		return getItemBefore(0);
	}
	/*************************************************************************
	 * Get the enclosing characters of menu items at a certain tier.
	 * @param tier the tier to enclose with
	 * @return the string to enclose the item before
	 ************************************************************************/
	String getItemBefore(int tier) {
		// With no enclosure set, the item is written bare.
		if (_itemBefore.size() == 0) return "";
		if (_itemBefore.size() <= tier) return _itemBefore.get(_itemBefore.size()-1);
		return _itemBefore.get(tier);
	}
	/*************************************************************************
	 * Get the enclosing characters of all menu items.
	 * @return the string to enclose the item after
	 ************************************************************************/
	String getItemAfter() {
		return getItemAfter(0);
	}
	/*************************************************************************
	 * Get the enclosing characters of menu items at a certain tier.
	 * @param tier the tier to enclose with
	 * @return the string to enclose the item after
	 ************************************************************************/
	String getItemAfter(int tier) {
		if (_itemAfter.size() == 0) return "";
		if (_itemAfter.size() <= tier) return _itemAfter.get(_itemAfter.size()-1);
		return _itemAfter.get(tier);
	}
	/*************************************************************************
	 * Get the enclosing characters of the current menu item.
	 * @return the string to enclose the item before
	 ************************************************************************/
	String getCurrentBefore() {
		return getCurrentBefore(0);
	}
	/*************************************************************************
	 * Get the enclosing characters of the current menu items at a certain tier.
	 * @param tier the tier to enclose with
	 * @return the string to enclose the item before
	 ************************************************************************/
	String getCurrentBefore(int tier) {
		// The current item falls back to the plain item enclosure only when no current enclosure
		// was set at any tier. A padded "" tier is returned as "".
		if (_currentBefore.size() == 0) return getItemBefore(tier);
		if (_currentBefore.size() <= tier) return _currentBefore.get(_currentBefore.size()-1);
		return _currentBefore.get(tier);
	}
	/*************************************************************************
	 * Get the enclosing characters of the current menu item.
	 * @return the string to enclose the item after
	 ************************************************************************/
	String getCurrentAfter() {
		return getCurrentAfter(0);
	}
	/*************************************************************************
	 * Get the enclosing characters of the current menu items at a certain tier.
	 * @param tier the tier to enclose with
	 * @return the string to enclose the item after
	 ************************************************************************/
	String getCurrentAfter(int tier) {
		if (_currentAfter.size() == 0) return getItemAfter(tier);
		if (_currentAfter.size() <= tier) return _currentAfter.get(_currentAfter.size()-1);
		return _currentAfter.get(tier);
	}
	/*************************************************************************
	 * Get the enclosing characters of expanded menu items.
	 * @return the string to enclose the item before
	 ************************************************************************/
	String getExpandedItemBefore() {
		return getExpandedItemBefore(0);
	}
	/*************************************************************************
	 * Get the enclosing characters of menu items at a certain tier.
	 * @param tier the tier to enclose with
	 * @return the string to enclose the item before
	 ************************************************************************/
	String getExpandedItemBefore(int tier) {
		// With no expanded enclosure set, this repeats getItemBefore(tier), so expanded items are
		// enclosed like plain ones.
		if (_expandedItemBefore.size() == 0) {
			if (_itemBefore.size() == 0) return "";
			if (_itemBefore.size() <= tier) return _itemBefore.get(_itemBefore.size()-1);
			return _itemBefore.get(tier);
		}
		if (_expandedItemBefore.size() <= tier) return _expandedItemBefore.get(_expandedItemBefore.size()-1);
		return _expandedItemBefore.get(tier);
	}
	/*************************************************************************
	 * Get the enclosing characters of expanded menu items.
	 * @return the string to enclose the item after
	 ************************************************************************/
	String getExpandedItemAfter() {
		return getExpandedItemAfter(0);
	}
	/*************************************************************************
	 * Get the enclosing characters of menu items at a certain tier.
	 * @param tier the tier to enclose with
	 * @return the string to enclose the item after
	 ************************************************************************/
	String getExpandedItemAfter(int tier) {
		// This falls back the same way as getExpandedItemBefore.
		if (_expandedItemAfter.size() == 0) {
			if (_itemAfter.size() == 0) return "";
			if (_itemAfter.size() <= tier) return _itemAfter.get(_itemAfter.size()-1);
			return _itemAfter.get(tier);
		}
		if (_expandedItemAfter.size() <= tier) return _expandedItemAfter.get(_expandedItemAfter.size()-1);
		return _expandedItemAfter.get(tier);
	}
	/*************************************************************************
	 * Get the separator of all items.
	 * @return the separator between items
	 ************************************************************************/
	String getItemSeparator() {
		return getItemSeparator(0);
	}
	/*************************************************************************
	 * Get the separator of items at a certain tier.
	 * @param tier the tier to enclose with
	 * @return the separator between items
	 ************************************************************************/
	String getItemSeparator(int tier) {
		if (_itemSeparator.size() == 0) return "";
		if (_itemSeparator.size() <= tier) return _itemSeparator.get(_itemSeparator.size()-1);
		return _itemSeparator.get(tier);
	}
	/*************************************************************************
	 * Get the enclosing characters of all groups.
	 * @return the string to enclose the group before
	 ************************************************************************/
	String getGroupBefore() {
		return getGroupBefore(0);
	}
	/*************************************************************************
	 * Get the enclosing characters of groups at a certain tier.
	 * @param tier the tier to enclose with
	 * @return the string to enclose the group before
	 ************************************************************************/
	String getGroupBefore(int tier) {
		if (_groupBefore.size() == 0) return "";
		if (_groupBefore.size() <= tier) return _groupBefore.get(_groupBefore.size()-1);
		return _groupBefore.get(tier);
	}
	/*************************************************************************
	 * Get the enclosing characters of all groups.
	 * @return the string to enclose the group after
	 ************************************************************************/
	String getGroupAfter() {
		return getGroupAfter(0);
	}
	/*************************************************************************
	 * Get the enclosing characters of groups at a certain tier.
	 * @param tier the tier to enclose with
	 * @return the string to enclose the group after
	 ************************************************************************/
	String getGroupAfter(int tier) {
		if (_groupAfter.size() == 0) return "";
		if (_groupAfter.size() <= tier) return _groupAfter.get(_groupAfter.size()-1);
		return _groupAfter.get(tier);
	}
	/*************************************************************************
	 * Get the separator of all groups.
	 * @return the separator between groups
	 ************************************************************************/
	String getGroupSeparator() {
		return getGroupSeparator(0);
	}
	/*************************************************************************
	 * Get the separator of groups at a certain tier.
	 * @param tier the tier to enclose with
	 * @return the separator between groups
	 ************************************************************************/
	String getGroupSeparator(int tier) {
		if (_groupSeparator.size() == 0) return "";
		if (_groupSeparator.size() <= tier) return _groupSeparator.get(_groupSeparator.size()-1);
		return _groupSeparator.get(tier);
	}
	/*************************************************************************
	 * Sets the object to use to satisfy menu item conditions.
	 * @param mic the conditions to use
	 ************************************************************************/
	public void setMenuItemConditions(MenuItemConditions mic) {
		this._condition = mic;
	}
	/*************************************************************************
	 * Adds a menu group to the menu.
	 * @param mg the group to add
	 ************************************************************************/
	public void addMenuGroup(MenuGroup mg) {
		mg.setParent(this);
		_groups.add(mg);
	}
	/*************************************************************************
	 * Retrieves the id of a confirm frame based upon the menu item.
	 * @param mi the menu item you want an id for
	 * @return the id of the frame to redirect to
	 ************************************************************************/
	int getConfirmId(MenuItem mi) { return _confirms.indexOf(mi); }
	/*************************************************************************
	 * Tests whether or not a certain condition is met.  These conditions
	 * are based on the menu item conditions provided to this menu item.
	 * @param condition the condition to test
	 * @param request the http request to test this condition against
	 ************************************************************************/
	boolean metCondition(String condition, HttpServletRequest request) {
		// A small condition language. At most one parenthesised group is reduced first. Then " or
		// " is split before " and ", so "a and b or c" reads as "(a and b) or c". A null condition
		// is always met.
		if (condition == null) return true;
		// take care of parenthesis
		int start = condition.indexOf("(");
		// Only the first "(" and its matching ")" are reduced here. The group is evaluated
		// recursively and replaced by the literal "true" or "false", so "!(x and y)" becomes
		// "!true" or "!false". If there is no closing parenthesis, the scan stops at the end and
		// everything after "(" is taken as the group.
		if (start != -1) {
			int loc = start + 1;
			int parenCount = 1;
			StringBuffer buf = new StringBuffer();
			while (parenCount > 0 && loc < condition.length()) {
				if (condition.charAt(loc) == '(') parenCount ++;
				else if (condition.charAt(loc) == ')') parenCount --;
				if (parenCount > 0 ) buf.append(condition.charAt(loc));
				loc ++;
			}
			// loc has already moved past the matching ")", so the rest of the condition resumes
			// after it.
			condition = condition.substring(0, start) + (metCondition(buf.toString(), request) ? "true" : "false") + condition.substring(loc);
		}
		// take care of or statements
		if (condition.indexOf(" or ") != -1) {
			List<String> tok = Util.tokenizeOneDelimiter(condition, " or ");
			// Tokens are evaluated left to right and evaluation stops at the first one met, so
			// later tokens never reach the condition object.
			for (int i=0; i<tok.size(); i++) if (metCondition(tok.get(i), request)) return true;
			return false;
		}
		// take care of and statements
		if (condition.indexOf(" and ") != -1) {
			List<String> tok = Util.tokenizeOneDelimiter(condition, " and ");
			// Evaluation stops at the first token not met.
			for (int i=0; i<tok.size(); i++) if (!metCondition(tok.get(i), request)) return false;
			return true;
		}
		// deal with not
		if (condition.startsWith("!") && condition.length() > 1)
			return !metCondition(condition.substring(1), request);
		// A lone "!" is not treated as a negation and falls through to the checks below. The page
		// test compares against the request's page name after MenuGroup.shaveExtension.
		if (condition.equals("on page "+MenuGroup.shaveExtension(JspUtility.getPageName(request))))
			return true;
		if (condition.equals("true")) return true;
		if (condition.equals("false")) return false;
		// Anything not recognised above is passed to the condition object. Without one, such a
		// condition is never met.
		return _condition != null && _condition.meetsCondition(condition, request);
	}
	/*************************************************************************
	 * Retrieves the html text for the menu.  Assumes that you do
	 * not make any submissions to a form.
	 * @param request the http request to build for
	 * @return the formatted html code
	 ************************************************************************/
	public String getHtml(HttpServletRequest request) {
		return getHtml(request, null);
	}
	/*************************************************************************
	 * Retrieves the html text and javascript for the menu.
	 * @param request the http request to build for
	 * @param submitForm the name of the form to change actions for, or null if you're not
	 *			going to submit any forms with this
	 * @return the formatted html code
	 ************************************************************************/
	public String getHtml(HttpServletRequest request, String submitForm) {
		// _confirms is rebuilt on every call, in group order, from the groups that apply to this
		// request. Its indexes are the numbers the generated scripts compare conf against.
		// getConfirmId returns -1 for an item not in the list, and the list stays null until the
		// first call, so getConfirmId must not run before getHtml.
		_confirms = new Vector<MenuItem>();
		for (MenuGroup group : _groups) 
			if (group.appliesTo(request)) _confirms.addAll(group.getConfirms(request));
		// accumulate a big string to return to the browser
		StringBuffer buf = new StringBuffer();
		// The scripts are written before any group html and read _confirms, so the list must
		// already be filled here.
		buf.append(getScripts(submitForm, request));
		int count = 0;
		for (MenuGroup group : _groups) {
			if (group.appliesTo(request)) {
				String html = group.getHtml(request, submitForm, 0);
				if (html != null && !html.equals("")) {
					// count only advances for groups that produced html, so a separator appears
					// only between non-empty outputs. Groups A, an empty one, then B render as A,
					// separator, B. The tier-0 group separator is used.
					if (count++ > 0)
						buf.append(getGroupSeparator());
					buf.append(html);
				}
			}
		}
		return buf.toString();
	}/*************************************************************************
	 * Gets the javascript scripts.
	 * @param form name of the form to submit with or null if not using a form
	 * @param request the http request to build for
	 * @return the scripts if any, otherwise an empty string
	 ************************************************************************/
	private String getScripts(String form, HttpServletRequest request) {
		// Builds up to three functions: submitWith when an applying group changes actions,
		// confirmFwd only when no form is given and there are confirmations, and submitTo only
		// when a form is given. If none of these apply, nothing is written, not even the script
		// tag.
		List<String> scripts = new Vector<String>();
		if (hasActionChanger(request)) {
			StringBuffer buf = new StringBuffer();
			buf.append("function submitWith(how, where, conf) {\n");
			for (int i=0; i<_confirms.size(); i++) {
				String msg = _confirms.get(i).confirm;
				// There is one check per confirmation, numbered in _confirms order, and each
				// message is escaped to fit the single-quoted javascript string. A call without a
				// conf argument skips every check.
				buf.append("\tif (typeof(conf) != \"undefined\" && conf == ").append(i).append(" && !confirm('").append(StringEscapeUtils.escapeJavaScript(msg)).append("')) return;\n");
			}
			// if not using a form, then act as normal
			if (form == null) {
				// set values to go
				buf.append("\tfor (var i = 0; i < document.forms.length; i++) {\n");
				// make sure the change action field is valid
				buf.append("\t\tif (typeof(document.forms[i].").append(MVCServlet.ACTION).append(".value) != 'undefined') {\n");
				// if there is a validation field run it
				buf.append("\t\t\tif (typeof(document.forms[i].").append(VALIDATOR).append(") != 'undefined') {\n");
				// The field's value is taken as an object name, so a value "v" runs
				// eval("v.validate();").
				buf.append("\t\t\t\tvar validation = eval(document.forms[i].").append(VALIDATOR).append(".value + \".validate();\");\n");
				buf.append("\t\t\t\tif (!validation) return;\n");
				buf.append("\t\t\t}\n");
				// if there is an onsubmit, run it
				buf.append("\t\t\tif (typeof(document.forms[i].").append(ONSUBMIT).append(") != 'undefined') {\n");
				buf.append("\t\t\t\tvar validation = eval(document.forms[i].").append(ONSUBMIT).append(".value);\n");
				buf.append("\t\t\t\tif (!validation) return;\n");
				buf.append("\t\t\t}\n");
				// set the old values
				buf.append("\t\t\tvar oldhow = document.forms[i].").append(MVCServlet.ACTION).append(".value;\n");
				// oldwhere stays null unless the forward field was changed, which keeps the
				// restore below from touching a field that was never set.
				buf.append("\t\t\tvar oldwhere = null;\n");
				// change action
				buf.append("\t\t\tdocument.forms[i].").append(MVCServlet.ACTION).append(".value = how;\n");
				// only change the forward url if it exists on the page and a location is given.
				buf.append("\t\t\tvar hasForward = typeof(document.forms[i].").append(MVCServlet.FORWARD).append(") != 'undefined';\n");
				buf.append("\t\t\tif (hasForward && typeof(where) != 'undefined' && where != null) {\n");
				buf.append("\t\t\t\toldwhere = document.forms[i].").append(MVCServlet.FORWARD).append(".value;\n");
				buf.append("\t\t\t\tdocument.forms[i].").append(MVCServlet.FORWARD).append(".value = where;\n");
				buf.append("\t\t\t}\n");
				// submit and then set back
				buf.append("\t\t\tdocument.forms[i].submit();\n");
				// values are not restored on a mac with ie
				buf.append("\t\t\tif (!is.mac || !is.ie) document.forms[i].").append(MVCServlet.ACTION).append(".value = oldhow;\n");
				// The generated code reads a global "is" object with mac and ie flags, so the page
				// must define it. Restoring after submit returns the action and forward fields to
				// their earlier values for later use of the same form.
				buf.append("\t\t\tif (oldwhere != null && !(is.mac && is.ie)) document.forms[i].").append(MVCServlet.FORWARD).append(".value = oldwhere;\n");
				// Only the first form that has an action field is submitted.
				buf.append("\t\t\treturn;\n");
				buf.append("\t\t}\n\t}\n}");
			}
			// otherwise use the form
			else {
				// if there is a validation field run it
				buf.append("\tif (typeof(document.").append(form).append(".").append(VALIDATOR).append(") != 'undefined') {\n");
				// The form name is written into the javascript as document.<form>, so it must be
				// usable as a property name there.
				buf.append("\t\tvar validation = eval(document.").append(form).append(".").append(VALIDATOR).append(".value + \".validate();\");\n");
				buf.append("\t\tif (!validation) return;\n");
				buf.append("\t}\n");
				// if there is an onsubmit, run it
				buf.append("\tif (typeof(document.").append(form).append(".").append(ONSUBMIT).append(") != 'undefined') {\n");
				buf.append("\t\tvar validation = eval(document.").append(form).append(".").append(ONSUBMIT).append(".value);\n");
				buf.append("\t\tif (!validation) return;\n");
				buf.append("\t}\n");
				// set the old values
				buf.append("\tvar oldhow = document.").append(form).append(".").append(MVCServlet.ACTION).append(".value;\n");
				buf.append("\tvar oldwhere = null;\n");
				// change action
				buf.append("\tdocument.").append(form).append(".").append(MVCServlet.ACTION).append(".value = how;\n");
				// only change the forward url if it exists on the page and a location is given.
				buf.append("\tvar hasForward = typeof(document.").append(form).append(".").append(MVCServlet.FORWARD).append(") != 'undefined';\n");
				buf.append("\tif (hasForward && typeof(where) != 'undefined' && where != null) {\n");
				buf.append("\t\toldwhere = document.").append(form).append(".").append(MVCServlet.FORWARD).append(".value;\n");
				buf.append("\t\tdocument.").append(form).append(".").append(MVCServlet.FORWARD).append(".value = where;\n");
				buf.append("\t}\n");
				// submit and then set back
				buf.append("\tdocument.").append(form).append(".submit();\n");
				// values are not restored on a mac with ie
				buf.append("\tif (!is.mac || !is.ie) document.").append(form).append(".").append(MVCServlet.ACTION).append(".value = oldhow;\n");
				// This is the same condition as the restore above, written as !a || !b.
				buf.append("\tif (oldwhere != null && (!is.mac || !is.ie)) document.").append(form).append(".").append(MVCServlet.FORWARD).append(".value = oldwhere;\n");
				buf.append("}\n");
			}
			scripts.add(buf.toString());
		}
		// write confirm script
		if (form == null && _confirms.size() > 0 ) {
			StringBuffer buf = new StringBuffer();
			// The function asks for the numbered confirmation and then navigates to the request's
			// base url plus fwd. A conf that matches no index asks nothing and navigates straight
			// away.
			buf.append("function confirmFwd(fwd, conf) {\n");
			for (int i=0; i<_confirms.size(); i++) {
				String msg = _confirms.get(i).confirm;
				buf.append("\tif (conf == ").append(i).append(" && !confirm('").append(StringEscapeUtils.escapeJavaScript(msg)).append("')) return;\n");
			}
			buf.append("\tdocument.location.href = \"").append(JspUtility.getBaseUrl(request)).append("\" + fwd;\n}\n");
			scripts.add(buf.toString());
		}
		if (form != null) {
			StringBuffer buf = new StringBuffer();
			// Validation runs here before the confirmation prompts, the reverse of the order in
			// submitWith. The form's forward field is read without a typeof check, so the form
			// must have one.
			buf.append("function submitTo(fwd, conf) {\n");
			// if there is a validation field run it
			buf.append("\tif (typeof(document.").append(form).append(".").append(VALIDATOR).append(") != 'undefined') {\n");
			buf.append("\t\tvar validation = eval(document.").append(form).append(".").append(VALIDATOR).append(".value + \".validate();\");\n");
			buf.append("\t\tif (!validation) return;\n");
			buf.append("\t}\n");
			// if there is an onsubmit, run it
			buf.append("\tif (typeof(document.").append(form).append(".").append(ONSUBMIT).append(") != 'undefined') {\n");
			buf.append("\t\tvar validation = eval(document.").append(form).append(".").append(ONSUBMIT).append(".value);\n");
			buf.append("\t\tif (!validation) return;\n");
			buf.append("\t}\n");
			for (int i=0; i<_confirms.size(); i++) {
				String msg = _confirms.get(i).confirm;
				buf.append("\tif (typeof(conf) != \"undefined\" && conf == ").append(i).append(" && !confirm('").append(StringEscapeUtils.escapeJavaScript(msg)).append("')) return;\n");
			}
			buf.append("\tvar oldwhere = document.").append(form).append(".").append(MVCServlet.FORWARD).append(".value;\n");
			// change the forward url
			buf.append("\tdocument.").append(form).append(".").append(MVCServlet.FORWARD).append(".value = fwd;\n");
			// submit and then set back
			buf.append("\tdocument.").append(form).append(".submit();\n");
			// values are not restored on a mac with ie
			buf.append("\tif (!is.mac || !is.ie) document.").append(form).append(".").append(MVCServlet.FORWARD).append(".value = oldwhere;\n");
			buf.append("}\n");
			scripts.add(buf.toString());
		}
		// create a script object, and then write out all the scripts
		StringBuffer scriptbuf = new StringBuffer();
		if (scripts.size() > 0) {
			// All functions share one script element. The HTML comment markers stop old browsers
			// from showing the code as text.
			scriptbuf.append("<script language='Javascript1.2'>\n<!--\n");
			for (String script : scripts)
				scriptbuf.append(script).append("\n\n");
			scriptbuf.append("//-->\n</script>\n\n");
		}
		return scriptbuf.toString();
	}
	/*************************************************************************
	 * Gets whether or not the page has a change action changer.
	 * @return true if there is at least one change action method
	 ************************************************************************/
	private boolean hasActionChanger(HttpServletRequest request) {
		// Only groups that apply to this request count, the same test getHtml uses before
		// rendering a group.
		for (MenuGroup group : _groups) if (group.appliesTo(request) && group.hasActionChanger(request)) return true;
		return false;
	}
}
