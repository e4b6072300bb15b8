/*
 * Runs AuthorizeNetGateway and LinkpointGateway through the MerchantAccount interface against a
 * PaymentGatewayStandIn. A new one is created before each test and stopped after it. Each test
 * first gets a decline, then switches the PaymentGatewayStandIn with approve() or fraud() and
 * checks the next result. Bad credentials, a void, an unknown URL and an unknown store each map to
 * a different TransactionException subtype.
 */
package gardevex.ecommerce;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import paygate.PaymentGatewayStandIn;

/** The two payment gateways, each used as a MerchantAccount, against the stand-in. */
public class GatewaysTest
{
  private PaymentGatewayStandIn standIn;

  @Before
  public void start() throws Exception
  {
    // Created with the username, transaction key and store name that the gateways must present to
    // be accepted.
    standIn = new PaymentGatewayStandIn("shop", "key123", "store9");
  }

  @After
  public void stop()
  {
    // Stopped after each test so the next test's instance starts fresh.
    standIn.stop();
  }

  private AuthorizeNetGateway authorizeNet(String key)
  {
    AuthorizeNetGateway gateway = new AuthorizeNetGateway();
    gateway.setUsername("shop");
    gateway.setTransactionKey(key);
    gateway.setGatewayUrl(standIn.getAuthorizeNetUrl());
    // Every gateway this helper builds has test() called on it before use.
    gateway.test();
    return gateway;
  }

  @Test
  public void authorizeNet() throws Exception
  {
    MerchantAccount account = authorizeNet("key123");
    try
    {
      // Until approve() is called, a charge comes back as a DeclinedException.
      account.process(Cards.card("4111111111111111"));
      fail();
    }
    catch (DeclinedException e)
    {
      // A decline carries reason code 2, the gateway's reason text and a transaction code.
      assertEquals(2, e.getReasonCode());
      assertEquals("This transaction has been declined.", e.getReason());
      assertNotNull(e.getTransactionCode());
    }
    standIn.approve();
    Authorization auth = account.process(Cards.card("4111111111111111"));
    // An approval carries a 6-character authorization code and a 9-character transaction code.
    assertEquals(6, auth.getAuthorizationCode().length());
    assertEquals(9, auth.getTransactionCode().length());

    try
    {
      authorizeNet("wrong").process(Cards.card("4111111111111111"));
      fail();
    }
    catch (TransactionException e)
    {
      // A wrong key is reported as a plain TransactionException, neither a decline nor an
      // unexpected response.
      assertFalse(e instanceof DeclinedException || e instanceof UnexpectedResponseException);
      assertTrue(e.getMessage().startsWith("The merchant login ID or password is invalid"));
    }
    AuthorizeNetGateway voiding = authorizeNet("key123");
    voiding.setTransactionType(AuthorizeNetGateway.VOID);
    try
    {
      voiding.process(Cards.card("4111111111111111"));
      fail();
    }
    catch (UnexpectedResponseException e)
    {
      // A void yields a response that is not understood, and the exception keeps the raw quoted
      // reply.
      assertEquals("\"3\"", e.getResponse());
    }
    AuthorizeNetGateway lost = authorizeNet("key123");
    lost.setGatewayUrl(standIn.getAuthorizeNetUrl().replace("/authorizenet", "/none"));
    try
    {
      lost.process(Cards.card("4111111111111111"));
      fail();
    }
    catch (UnexpectedResponseException e)
    {
      // Pointing at a path that does not exist puts the 404 status into the unexpected-response
      // text.
      assertTrue(e.getResponse().contains("404"));
    }
  }

  @Test
  public void linkpoint() throws Exception
  {
    LinkpointGateway gateway = new LinkpointGateway();
    gateway.setStore("store9");
    gateway.setReferringPage("http://shop.example/checkout");
    gateway.setGatewayUrl(standIn.getLinkpointUrl());
    MerchantAccount account = gateway;
    try
    {
      account.process(Cards.card("4111111111111111"));
      fail();
    }
    catch (DeclinedException e)
    {
      // The decline reason quotes the card's amount of 25.50, and the transaction code begins with
      // "LP-".
      assertEquals("Card declined for 25.50", e.getReason());
      assertTrue(e.getTransactionCode().startsWith("LP-"));
    }
    standIn.fraud();
    try
    {
      account.process(Cards.card("4111111111111111"));
      fail();
    }
    catch (DeclinedException e)
    {
      // After fraud(), the decline reason names the cardholder from Cards.card.
      assertEquals("Suspected fraud for Ann Lee", e.getReason());
    }
    standIn.approve();
    Authorization auth = account.process(Cards.card("4111111111111111"));
    // An approval has a 9-character authorization code and a transaction code ending in the card's
    // last four digits.
    assertEquals(9, auth.getAuthorizationCode().length());
    assertTrue(auth.getTransactionCode().endsWith(":1111"));

    // A store name that the PaymentGatewayStandIn does not know gives an unexpected response, not
    // a decline.
    gateway.setStore("other");
    try
    {
      account.process(Cards.card("4111111111111111"));
      fail();
    }
    catch (UnexpectedResponseException e)
    {
      assertTrue(e.getResponse().contains("Unknown store other"));
    }
  }
}
