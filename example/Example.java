import gardevex.DateUtility;
import gardevex.Money;
import gardevex.html.HtmlDocument;

/**
 * A few of gardevex's jobs: money in cents, dates, and an HTML tree.
 */
public class Example
{
  public static void main(String[] args) throws Exception
  {
    Money price = new Money(12.345);
    System.out.print("price " + price);
    System.out.println(", three cost " + price.multiply(3));

    DateUtility date = new DateUtility(2024, 0, 5, 14, 7);
    System.out.println("date " + date + " (" + date.mmddyy() + ")");

    HtmlDocument doc = new HtmlDocument("<p>Hello <b>world</b><!-- note --></p>");
    System.out.println("page without b tags: " + doc.removeTags("b").removeComments());
  }
}
