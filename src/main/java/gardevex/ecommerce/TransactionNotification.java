package gardevex.ecommerce;

import gardevex.mail.MailServer;

/**
 * This class can be used to send a buyer and a seller both their email confirmations at once.
 */
public class TransactionNotification 
{
	private MailServer _server = null;
	private String _company = null;
	private String _sellerName = null;
	private String _sellerEmail = null;
	private boolean _maskCardNumber = false;
	private String _subjectBuyer = "Thank you for your order";
	private String _subjectSeller = "Purchase notification";

	public String getBuyerHeader()
	{
		return "Thank you for your purchase.  Here are the details for your order:";
	}

	public String getBuyerHeaderFailed()
	{
		return "Problems with your payment prevented us from fulfilling your order.  Details follow:";
	}

	public String getSellerHeader()
	{
		return "The following purchase information has been submitted and accepted:";
	}

	public String getSellerHeaderFailed()
	{
		return "The following purchase information was submitted, but the payment was declined.  Details follow:";
	}

	public String getBuyerFooter()
	{
		return null;
	}

	public String getBuyerFooterFailed()
	{
		return null;
	}

	public String getSellerFooter()
	{
		return null;
	}

	public String getSellerFooterFailed()
	{
		return null;
	}

	public String getHtmlCartContents(ShoppingCart cart)
	{
		StringBuffer buf = new StringBuffer();
		buf.append("<table cellspacing=\"5\" border=\"0\"><tr>\n");
		buf.append("\t<td align=\"center\"><strong><u>Quantity</u></strong></td>\n");
		buf.append("\t<td>&nbsp;&nbsp;&nbsp;</td>\n");
		buf.append("\t<td align=\"center\"><strong><u>Item</u></strong></td>\n");
		buf.append("\t<td>&nbsp;&nbsp;&nbsp;</td>\n");
		buf.append("\t<td align=\"right\"><strong><u>Unit price</u></strong></td>\n");
		buf.append("\t<td>&nbsp;&nbsp;&nbsp;</td>\n");
		buf.append("\t<td align=\"right\"><strong><u>Cost</u></strong></td>\n</tr>\n");
		for (int i = 0; i < cart.getNumberOfItems(); i++)
		{
			buf.append("<tr>\n");
			buf.append("\t<td align=\"center\">").append(cart.getQuantity(i)).append("</td><td></td>\n");
			buf.append("\t<td align=\"center\">").append(escapeHtml(cart.getItem(i).getName())).append("</td><td></td>\n");
			buf.append("\t<td align=\"right\">").append(cart.getItem(i).getPrice()).append("</td><td></td>\n");
			buf.append("\t<td align=\"right\">").append(cart.getCostOfItem(i)).append("</td>\n</tr>\n");
		}
		buf.append("</table>");
		return buf.toString();
	}

	public String getHtmlPaymentInfo(CreditCard cc)
	{
		StringBuffer buf = new StringBuffer();
		buf.append("<table cellspacing=\"5\" border=\"0\">\n");
		buf.append("<tr><td align=\"right\">Name on card:</td><td>").append(escapeHtml(cc.getName())).append("</td></tr>\n");
		buf.append("<tr><td align=\"right\">Billing Address:</td><td>").append(cc.getBillingAddress().toHtml()).append("</td></tr>\n");
		buf.append("<tr><td align=\"right\">Card Number:</td><td>").append(cc.getMaskedCardNumber()).append("</td></tr>\n");
		buf.append("<tr><td align=\"right\">Expiration:</td><td>").append(cc.getExpMonth()).append("/").append(cc.getExpYear()).append("</td></tr>\n");
		buf.append("<tr><td align=\"right\">Charge amount:</td><td>").append(cc.getAmount()).append("</td></tr>\n");
		buf.append("</table>");
		return buf.toString();
	}

	public String getPlainCartContents(ShoppingCart cart)
	{
		return null;
	}

	private static String escapeHtml(Object value)
	{
		String s = String.valueOf(value);
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	public void sendNotifications(ShoppingCart cart,CreditCard cc,Authorization auth)
	{
		StringBuffer toBuyer = new StringBuffer();
		if (getBuyerHeader()!=null)
			toBuyer.append(getBuyerHeader()).append("\n\n");
	}
}
