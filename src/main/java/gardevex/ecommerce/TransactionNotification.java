/*
 * Builds HTML confirmation emails for a purchase and sends one to the buyer and one to the seller.
 * sendNotifications chooses the success or declined header and footer by whether an authorization
 * was given. It renders the payment table once and passes it with the cart to appendMessage to
 * build each body, then send wraps each body as an Email for the mail server. The header and
 * footer getters are public and overridable, and a null from any of them leaves that paragraph
 * out. The mail server, company and seller fields come from the setters and are read only when
 * sending.
 */
package gardevex.ecommerce;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.InternetAddress;

import gardevex.mail.Email;
import gardevex.mail.HtmlContent;
import gardevex.mail.MailException;
import gardevex.mail.MailServer;

/**
 * This class can be used to send a buyer and a seller both their email confirmations at once.
 */
public class TransactionNotification 
{
	/**
	 * Every message built by send goes through this server.
	 */
	private MailServer _server = null;
	private String _company = null;
	private String _sellerName = null;
	private String _sellerEmail = null;
	/**
	 * When true, the seller's copy reuses the buyer's payment table with the masked number. When
	 * false, sendNotifications puts the full card number back into the seller's copy.
	 */
	private boolean _maskCardNumber = true;
	private String _subjectBuyer = "Thank you for your order";
	private String _subjectSeller = "Purchase notification";

	public void setMailServer(MailServer server)
	{
		_server = server;
	}

	public void setCompany(String company)
	{
		_company = company;
	}

	public void setSellerName(String name)
	{
		_sellerName = name;
	}

	public void setSellerEmail(String email)
	{
		_sellerEmail = email;
	}

	/**
	 * Sets whether the seller's copy shows the card number masked, as the buyer's does.
	 * It is masked unless this is set to false.
	 */
	public void setMaskCardNumber(boolean mask)
	{
		_maskCardNumber = mask;
	}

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
		// The null footers are skipped by appendMessage, so by default neither message has a
		// footer paragraph.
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
		// Writes one row per distinct cart item. The Cost column comes from getCostOfItem, which
		// is the unit price times the quantity; for example, 3 units at 2.50 give 7.50.
		for (int i = 0; i < cart.getNumberOfItems(); i++)
		{
			buf.append("<tr>\n");
			buf.append("\t<td align=\"center\">").append(cart.getQuantity(i)).append("</td><td></td>\n");
			// The item name is escaped because it is free text placed inside a table cell.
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
		// The HTML returned by toHtml is inserted as is, without escaping.
		buf.append("<tr><td align=\"right\">Billing Address:</td><td>").append(cc.getBillingAddress().toHtml()).append("</td></tr>\n");
		// sendNotifications looks for this exact masked text when it builds an unmasked seller
		// copy.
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
		// String.valueOf turns null into "null", so a missing name does not throw here.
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

	/**
	 * Mails the buyer (the cart's email) and the seller their confirmations.  A null
	 * authorization means the payment was declined.
	 */
	public void sendNotifications(ShoppingCart cart,CreditCard cc,Authorization auth)
		throws MailException
	{
		// A declined payment is recognized only by a null authorization.
		boolean failed = auth == null;
		String payment = getHtmlPaymentInfo(cc);
		StringBuffer toBuyer = new StringBuffer();
		appendMessage(toBuyer, failed ? getBuyerHeaderFailed() : getBuyerHeader(), cart, payment, auth,
			failed ? getBuyerFooterFailed() : getBuyerFooter());
		StringBuffer toSeller = new StringBuffer();
		// The full number is put back by replacing the masked string wherever it appears in the
		// rendered payment HTML. The buyer's copy always keeps the masked version.
		appendMessage(toSeller, failed ? getSellerHeaderFailed() : getSellerHeader(), cart,
			_maskCardNumber ? payment : payment.replace(cc.getMaskedCardNumber(), cc.getCardNumber()), auth,
			failed ? getSellerFooterFailed() : getSellerFooter());
		try
		{
			// The two-argument InternetAddress constructor can throw UnsupportedEncodingException
			// for the display name, which is rethrown as MailException. The buyer is mailed first,
			// so if that send fails, the seller's message is not sent.
			InternetAddress from = new InternetAddress(_sellerEmail, _company);
			send(from, new InternetAddress(cart.getEmail(), cart.getName()), _subjectBuyer, toBuyer);
			send(from, new InternetAddress(_sellerEmail, _sellerName), _subjectSeller, toSeller);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new MailException(e.getMessage());
		}
	}

	private void appendMessage(StringBuffer buf, String header, ShoppingCart cart, String payment, Authorization auth, String footer)
	{
		// Headers and footers are escaped, so overrides should return plain text, not markup.
		if (header!=null)
			buf.append("<p>").append(escapeHtml(header)).append("</p>\n");
		buf.append(getHtmlCartContents(cart)).append("\n");
		buf.append(payment).append("\n");
		if (auth!=null)
			buf.append("<p>Authorization code: ").append(escapeHtml(auth.getAuthorizationCode()))
				.append(", transaction code: ").append(escapeHtml(auth.getTransactionCode())).append("</p>\n");
		if (footer!=null)
			buf.append("<p>").append(escapeHtml(footer)).append("</p>\n");
	}

	private void send(InternetAddress from, InternetAddress to, String subject, StringBuffer html)
		throws MailException
	{
		// Each email has one sender, one recipient and an HTML body.
		Email email = new Email(new HtmlContent(html.toString()));
		email.addFrom(from);
		email.addTo(to);
		email.setSubject(subject);
		_server.send(email);
	}
}
