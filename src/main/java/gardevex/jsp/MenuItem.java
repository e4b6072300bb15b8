package gardevex.jsp;

public class MenuItem
{
      private MenuGroup _parent = null;
      MenuGroup child = null;
      String link = null;
      String display = null;
      String condition = null;
      boolean submittable = true;
      String action = null;
      String confirm = null;
      String confirmCondition = null;
      String target = null;
      boolean ignoreQuery = true;

      MenuItem() {}

      /** Keeps the item from submitting the menu's form; it links directly instead.
       */
      public MenuItem noSubmit() { this.submittable = false; return this; }
      /** An action changer gives the value "action" to the given string.  This will override
       * any default action from the form.
       */
      public MenuItem setAction(String act) { this.action = act; return this; }
      /** Sets the target for the url. */
      public MenuItem setTarget(String t) { this.target = t; return this; }
      /** By default the menu ignores everything after the '?' of a url, causing "default.jsp?p=1" and
       * "default.jsp?p=2" to highlight default.jsp. This causes it to include the query while searching.
       */
      public MenuItem useQuery() { this.ignoreQuery = false; return this; }
      /** sets confirm to be called when this item is clicked. */
      public MenuItem confirm(String s) { return confirm(s, null); }
      /** sets confirm to be called when this item is clicked but only if it matches condition. */
      public MenuItem confirm(String s, String condition)
      { this.confirm = s; this.confirmCondition = condition; return this; }

      public void setChildGroup(MenuGroup group) { group.setParent(this._parent.getParent()); this.child = group; }
      void setParent(MenuGroup mg) { this._parent = mg; }
}
