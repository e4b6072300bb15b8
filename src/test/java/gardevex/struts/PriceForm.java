package gardevex.struts;

import org.apache.struts.action.ActionForm;

import gardevex.Money;

/** A caller's form bean with a Money property. */
public class PriceForm extends ActionForm
{
  /**
   * Filled from the posted "price" parameter, which needs a converter to Money.
   */
  private Money _price;

  public Money getPrice() { return _price; }
  public void setPrice(Money m) { _price = m; }
}
