package gardevex.xml;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang.StringUtils;

import gardevex.Util;
import gardevex.io.FileUtility;

/**
 * Represents an HTML document. This class is not a document, per se, but rather is a
 * list of HTMLElement objects as created by parsing through an actual HTML document or
 * String. The whole point of this class is to descend into <a
 * href='http://www.w3schools.com/html4/html_reference.asp'>HTML documents</a> and make
 * them much easier to work with (i.e. ditch those darn end-tags).
 *
 * <p>In fact, this parser is somewhat more strict than most <a
 * href='http://www.w3.org/TR/html40/'>HTML 4.0</a> parsers. You would expect to
 * encounter problems, for example, with <a
 * href='http://www.javascripter.net/faq/browsers.htm'>Javascript</a>, and some
 * <a href='http://www.w3schools.com/html/html_forms.asp'>form elements</a>. It
 * is important that you understand these limitations.
 * </p>
 *
 */
public class HTMLDocument
{
   /** Each top-level element of this document. */private List<HTMLElement> _elements = new Vector<HTMLElement>();
	
	/** the legitimate whitespace characters we're looking for. */private static Collection<Character> whitespace = new HashSet<Character>();
   /**
    * Only these four characters count as whitespace; any other character is treated as content.
    */
   private static final String WHITESPACE = " \r\n\t";
   
   //Static initializer for whitespace
   static {for (int i=0; i<WHITESPACE.length(); i++) whitespace.add(WHITESPACE.charAt(i));}
   
   /**
    * Create a new empty HTML document instance.
    */
   public HTMLDocument()
   {
   }

   /**
    * Create a new HTML document instance from an HTML file on disk. With this
    * constructor, you supply a path to a file in your filesystem. Use {@link #HTMLDocument(String,Hashtable)}
    * if you wish to obtain an HTMLDocument from a web source instead.
    *
    * @param f an HTML file on your filesystem
    * @throws IOException if there's trouble reading the given file
    */
   public HTMLDocument(File f) throws IOException
   {
      this();
      parse(FileUtility.loadText(f.toString()));
   }

   /**
    * Create a new HTML document instance from a given HTML text. With this
    * constructor, the parameter must be a textual representation of an HTML document.
    * Use {@link #HTMLDocument(String,Hashtable)} if you
    * wish to obtain an HTMLDocument from a web source instead.
    *
    * @param html text contents of an HTML document
    */
   public HTMLDocument(String html)
   {
      this();
      parse(html);
   }

   /**
    * Constructs a new HTML document (from an actual web source) that can be
    * interpreted easier as an HTMLDocument object. You must provide the URL source
    * of the HTML document as it sits right there on the web as well as name-value
    * data pairs that would be POSTed/sent to the URL (as if this document contained
    * a form) or just null if this is a GETTABLE address. Use {@link #HTMLDocument(File)} if you actually want an HTMLDocument object
    * from an HTML document which already sits on your <b>local filesystem</b>.
    *
    * @param url the URL address from which the HTML document will come
    * @param params URL parameter names and values if POSTing to the URL or null
    *        if this is not needed
    * @throws IOException if anything bad happens
    */
   public HTMLDocument(String url, Hashtable params) throws IOException
   {
      this();
      //Make world-wide request to obtain html from url
      HttpClient client = new HttpClient();
      HttpMethod method;

      if (params == null)
         method = new GetMethod(url);
      else
      {
         method = new PostMethod(url);
         for (Enumeration e = params.keys(); e.hasMoreElements();)
         {
            // Keys and values must be Strings, or the casts throw ClassCastException.
            String key = (String)e.nextElement();
            ((PostMethod)method).addParameter(key, (String)params.get(key));
         }
      }
      client.executeMethod(method); //lets go get it
      parse(method.getResponseBodyAsString());
   }

   /**
    * A representation of the entire HTML document as a vector of HTMLElement objects.
    * As a means of distinguishing the kind of data you're dealing with in each vector
    * element, just check the {@link HTMLElement#getElementType} method for each
    * element as you would need.
    *
    * @return all elements found in HTML document
    */
   public List<HTMLElement> getElements()
   {
      // Returns the live list; changes to it change this document.
      return _elements;
   }
   
   /**
    * Append a new element to the end of this HTMLDocument.
    * @param htmle an HTML document component
    */
   public void addElement(HTMLElement htmle)
   {
      _elements.add(htmle);
   }

   /**
    * Parse through the html text to find each of the elements in a list.
    *
    * @param html text representation of the HTML document
    */
   private void parse(String html)
   {
      // Trimming means leading and trailing whitespace never becomes a text element.
      html = html.trim();
      int loc = 0;
      // Any step that runs past the end of the input throws StringIndexOutOfBoundsException, which
      // ends parsing quietly. Elements added so far are kept, but a tag cut off before its '>' is
      // not added.
      try
      {
         // "<!--" and "</" must be tested before plain "<", since both also start with "<".
         while (loc < html.length())
         {
            String ss = html.substring(loc);
            if (ss.startsWith("<!--"))
               loc = parseComment(html, loc);
            else if (ss.startsWith("</"))
               loc = parseEndTag(html, loc);
            else if (ss.startsWith("<"))
               loc = parseTag(html, loc);
            else
               loc = parseText(html, loc);
         }
      }
      catch (StringIndexOutOfBoundsException ignore) {}
   }

   /**
    * Parse a comment.
    *
    * @param html the entire html string.
    * @param loc location to start working.
    * @return location of end of comment.
    */
   private int parseComment(String html, int loc)
   {
      HTMLElement el = new HTMLElement();
      loc+=4;
      int startText = loc;
      // Nested openers are counted, so "<!-- a <!-- b --> c -->" is one comment.
      int depth = 1;
      int open,close;
      while (depth > 0)
      {
         open = html.indexOf("<!--", loc);
         close = html.indexOf("-->", loc);
         // An unterminated comment takes the rest of the document.
         if (close == -1)
         {
            el.setComment(html.substring(startText));
            addElement(el);
            return html.length();
         }
         else if (open != -1 && close >= open)
         {
            //found another open
            depth++;
            // An opener found before the next closer deepens the nesting.
            loc = open+4;
         }
         else
         {
            depth--;
            loc = close+3;
         }
      }
      // loc is just past the final "-->", so subtracting 3 leaves the closer out of the text.
      int endText = loc-3;
      el.setComment(html.substring(startText,endText));
      addElement(el);
      // Whitespace after the comment is skipped only when a tag follows; otherwise it stays and
      // starts the next text element.
      int commentEnd = loc;
      while (isWhitespace(html.charAt(loc))) loc++;
      if (html.charAt(loc) == '<')
         return loc;
      return commentEnd;
   }

   /**
    * Parse normal TEXT.
    *
    * @param html the entire html string.
    * @param loc location to start working.
    * @return location of end of text (probably prior to next tag).
    */
   private int parseText(String html, int loc)
   {
      HTMLElement el = new HTMLElement();
      int tagloc = html.indexOf("<", loc);
      if (tagloc == -1)
         el.setText(html.substring(loc));
      else
         el.setText(html.substring(loc, tagloc));
      addElement(el);
      return (tagloc == -1) ? html.length() : tagloc;
   }

   /**
    * Parse a regular HTML TAG.
    *
    * @param html the entire html string.
    * @param loc location to start working.
    * @return location of end of tag <i>and</i> first character following
    *         the close tag that is not whitespace or the close tag location
    *         if the following character is not a less-than character.
    */
   private int parseTag(String html, int loc)
   {
      HTMLElement el = new HTMLElement();
      loc++;
      while (isWhitespace(html.charAt(loc))) loc++;
      StringBuffer buf = new StringBuffer();
      // The name runs to whitespace or '>', so "<br/>" gets the tag name "br/".
      while ((!isWhitespace(html.charAt(loc))) && html.charAt(loc) != '>')
      {
         buf.append(html.charAt(loc));
         loc++;
      }
      el.setTagName(buf.toString());
      while (isWhitespace(html.charAt(loc))) loc++;

      //Look for attributes
      while (html.charAt(loc) != '>')
      {
         //Extract attribute name
         buf = new StringBuffer();
         while (html.charAt(loc) != '=' && html.charAt(loc) != '>' && !isWhitespace(html.charAt(loc)))
         {
            buf.append(html.charAt(loc));
            loc++;
         }
         String attname = buf.toString();
         String attval = null;
         if (html.charAt(loc) == '=')
         {
            loc++;
            //Extract attribute's value
            buf = new StringBuffer();
            char delimiter = html.charAt(loc); //may be single or double quote
            loc++;
            if (delimiter == '\'' || delimiter == '"')
            {
               // A quote preceded by a backslash does not end the value; the backslash is kept in
               // the value.
               while (html.charAt(loc) != delimiter || html.charAt(loc-1) == '\\')
               {
                  buf.append(html.charAt(loc));
                  loc++;
               }
               attval = buf.toString();
               loc++;
            }
            else if (delimiter == '>' || isWhitespace(delimiter))
            {
               attval = "";
               // Steps back so that the attribute loop sees the '>' and ends the tag.
               if (delimiter == '>') loc--; // the bracket ends the tag
            }
            else
            {
               // An unquoted value begins with the character already consumed as the delimiter.
               buf.append(delimiter);
               while (html.charAt(loc) != '>' && !isWhitespace(html.charAt(loc)))
               {
                  buf.append(html.charAt(loc));
                  loc++;
               }
               attval = buf.toString();
            }
         }
         while (isWhitespace(html.charAt(loc))) loc++;
         // An attribute written without '=' is stored with a null value.
         el.addAttribute(attname, attval);
      }

      addElement(el);
      loc++;
      int tagEnd = loc;
      while (isWhitespace(html.charAt(loc))) loc++;
      if (html.charAt(loc) == '<')
         return loc;
      return tagEnd;
   }

   /**
    * Parse an END TAG.
    *
    * @param html the entire html string.
    * @param loc location to start working.
    * @return location of end of tag <i>and</i> first character following
    *         the close tag that is not whitespace or the close tag location
    *         if the following character is not a less-than character.
    */
   private int parseEndTag(String html, int loc)
   {
      loc+=2;
      StringBuffer buf = new StringBuffer();
      while (html.charAt(loc) != '>')
      {
         buf.append(html.charAt(loc));
         loc++;
      }
      String tag = buf.toString();

      int elnum = _elements.size()-1;
      // Finds the nearest earlier element with the same name, case-insensitive, that is still
      // atomic. An end tag with no such match adds nothing.
      while (elnum >= 0 && (_elements.get(elnum).getTagName() == null 
    		  || !_elements.get(elnum).getTagName().equalsIgnoreCase(tag) || !_elements.get(elnum).isAtom()))
    	  elnum--;

      if (elnum >= 0)
      {
         _elements.get(elnum).setAtomic(false);
         // Every element after the match becomes its child in order, so "<b>x</b>" yields a b
         // element holding the text x.
         while (elnum < _elements.size()-1)
         {
            _elements.get(elnum).addElement(_elements.get(elnum+1));
            _elements.remove(elnum+1);
         }
      }
      loc++;
      int tagEnd = loc;
      while (isWhitespace(html.charAt(loc))) loc++;
      if (html.charAt(loc) == '<')
         return loc;
      return tagEnd;
   }

   /**
    * Get a String representation of this HTMLDocument.
    *
    * @return a reconstructure of the HTML document's text representation
    */
   @Override
   public String toString()
   {
      StringBuffer buf = new StringBuffer();
      for (HTMLElement el : getElements())
         buf.append(el.toString());
      return buf.toString();
   }

   /**
    * Flattens the HTML Document. Considerable formatting that could be handled by an
    * HTML formatter (such as a browser) is discarded. For the most part, this method is
    * nothing too terribly useful. However, in the context of handling somewhat sterile
    * HTML this comes in immensely helpful.<br>
    * Call {@link #removeTags} if you want get rid of tags entirely.
    *
    * @param tagnames tag names as a single string that you want to flatten: e.g.
    *        "table,tr,td".  These tagnames are not case sensitive, but they must be 
    *        separated by commas.
    * @return this <b>mangled</b> HTMLDocument object
    */
   public HTMLDocument flatten(String tagnames)
   {
      // Names are split on commas and spaces and compared in lower case.
      List<String> tnamesvec = Util.tokenize(tagnames.toLowerCase(), ", ");
      for (HTMLElement el : getElements())
         if (el.getElementType() == HTMLElement.TAG)
            el.flatten(tnamesvec);
      mergeAdjacentText();
      return this;
   }

   /**
    * Removes the given tags and any tags enclosed within them. 
    * 
    * @param tagnames tag names as a single string that you want to flatten: e.g.
    *        "table,tr,td".  These tagnames are not case sensitive, but they must be 
    *        separated by commas.
    * @return this <b>mangled</b> HTMLDocument object
    */
   public HTMLDocument removeTags(String tagnames)
   {
      List<String> tnamesvec = Util.tokenize(tagnames.toLowerCase(), ", ");
      for (HTMLElement el : getElements())
         if (el.getElementType() == HTMLElement.TAG)
            el.removeTags(tnamesvec);
      mergeAdjacentText();
      return this;
   }

   /**
    * Removes all comments from this HTMLDocument. Remember
    * that comments are thing that come between "&lt;!--" and "--&gt;".  Comments
    * inside script and style tags are kept. Text regions left adjacent after
    * removal are merged.
    *
    * @return this <b>mangled</b> HTMLDocument object
    */
   public HTMLDocument removeComments()
   {
      int i = 0;
      while (i < _elements.size())
      {
         // Script and style subtrees are not descended into, so their comments survive.
         if (_elements.get(i).getElementType() == HTMLElement.TAG && !_elements.get(i).getTagName().equalsIgnoreCase("script") && !_elements.get(i).getTagName().equalsIgnoreCase("style"))
         {
            _elements.get(i).removeComments();
            i++;
         }
         else if (_elements.get(i).getElementType() == HTMLElement.COMMENT)
         {
            // The index is not advanced after removal, so the element that shifted into place is
            // checked next.
            _elements.remove(i);
         }
         else
            i++;
      }
      // Removing a comment can leave two text elements adjacent.
      mergeAdjacentText();
      return this;
   }

   /**
    * Merge adjacent text elements into one.
    */
   private void mergeAdjacentText()
   {
      int i=0;
      while (i < _elements.size()-1)
      {
         if (_elements.get(i).getElementType() == HTMLElement.TEXT && _elements.get(i+1).getElementType() == HTMLElement.TEXT)
         {
            //Remove _elements.get(i+1) and append to _elements.get(i).
            _elements.get(i).setText(_elements.get(i).getText() + _elements.get(i+1).getText());
            // The index is not advanced, so a run of three or more text elements merges into one.
            _elements.remove(i+1);
         }
         else
            i++;
      }
   }

   /**
    * Dump this document to a string with all the tags
    * listed in order with appropriate indentation.
    *
    * @return the dumpster dumping
    */
   public String dump()
   {
      StringBuffer buf = new StringBuffer();
      for (HTMLElement el : getElements())
         buf.append(el.dump(0));
      return buf.toString();
   }

   /**
    * Converts embedded entities to their character equivalent. For instance,
    * &amp;nbsp; would become a regular whitespace character. Not all yet supported.
    *
    * @param html string of HTML text that is to be converted
    * @return formatted text that can be presented to user
    */
   public static String unescape(String html)
   {
      if (html == null)
         return null;
      html = StringUtils.replace(html, "&nbsp;", " ");
      html = StringUtils.replace(html, "&amp;", "&");
      html = StringUtils.replace(html, "&quot;", "\"");
      // Handles only decimal forms from &#32; through &#254;.
      for (int i=32; i<255; i++)
         html = StringUtils.replace(html, "&#"+i+";", "" + (char)(i));
      return html;
   }

   /**
    * Check if this character had better be whitespace.
    * @return Whether this char is included in the set of recognized whitespace
    *   characters. (Note that these are only the whitespace characters that we need to
    *   recognize.)
    */
   private static boolean isWhitespace(char ch) {return whitespace.contains(ch);}
}
