package gardevex.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * <p>Renders either the value1 or value2 property, alternating
 * between them on each use</p>
 */
public class AlternateTag extends TagSupport {

  private String value1;
  private String value2;
  private static int count = 0;

  // ----------------------------------------------------------- Properties

  /**
   * <p>Return the text to output</p>
   */
  public String getValue1()
  {
    return value1;
  }

  /**
   * <p>Set the first text to output</p>
   */
  public void setValue1(String value)
  {
    this.value1 = value;
  }

  /**
   * <p>Return the other text to output</p>
   */
  public String getValue2()
  {
    return value2;
  }

  /**
   * <p>Set the second text to output</p>
   */
  public void setValue2(String value)
  {
    this.value2 = value;
  }

  // ---------------------------------------------------------- TagSupport Methods

  /**
   * <p>Process the start tag: write the current value and
   *   switch to the other one.</p>
   */
  public int doStartTag() throws JspException
  {
    try {
      pageContext.getOut().write(count==1?value1:value2);
      count=count==1?0:1;
    } catch (IOException e) {
      throw new JspException(e);
    }

    return SKIP_BODY;
  }

  /**
   * <p>Process the end tag and continue evaluating the page.</p>
   */
  public int doEndTag() throws JspException
  {
    return EVAL_PAGE;
  }

  /**
   * <p>Release all allocated resources.</p>
   */
  public void release()
  {
    super.release();
    value1 = null;
    value2 = null;
  }

}
