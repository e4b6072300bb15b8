package gardevex.mail;

import gardevex.html.HtmlDocument;

/**
 * This class represents an HTML mail object. In many email client programs,
 * there is a distinction for the information that is "main content" and what is
 * "screen stuff" or HTML layout details such as BODY/CENTER/TABLE tags. This
 * class helps the author make this distinction easily by including this class
 * as a "alternative" to plain text.
 *
 */
public class HtmlContent extends StringContent {
   
   public HtmlContent(String html) {
      this(html, null);
   }

   /**
    * Constructs a HtmlContent part with an HTML string. If the charset is null,
    * a charset will be chosen automatically.
    * 
    * @param html is the HTML to use as content
    * @param charset is the charset of the HTML, or null
    */
   public HtmlContent(String html, String charset) {
      super(html, "text/html", charset);
   }

   /**
    * Parses the HTML content to an HtmlDocument. The contents will not be
    * converted from their current representation. The invoking method is
    * responsible for any necessary XHTML/XML syntax (if applicable to the
    * client).
    *@return HtmlDocument
    */
   public HtmlDocument toHtmlDocument() {
      return new HtmlDocument(getText());
   }
}
