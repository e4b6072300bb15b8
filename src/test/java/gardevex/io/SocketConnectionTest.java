/*
 * Runs SocketConnection clients against a listener served on a loopback port in a background
 * thread. The first test checks messages framed by an end marker, a receive with a character
 * limit, raw bytes by count, and an empty receive after the peer closes. The second hands each
 * accepted connection to a listener that registers an input callback and starts two-way mode, and
 * it collects the lines of two successive clients.
 */
package gardevex.io;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class SocketConnectionTest
{
  /**
   * Binding port 0 and then closing the socket yields a port that was free a moment ago, which the
   * listener then binds.
   */
  private static int freePort() throws Exception
  {
    try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
  }

  /** Starts a listener on a free port in another thread and returns its port. */
  private static int serve(final SocketConnection server) throws Exception
  {
    final int port = freePort();
    // Exceptions in the listening thread are dropped, and the sleep gives the listener time to
    // bind before the caller connects.
    new Thread(() -> { try { server.listen(port, 10000); } catch (Exception e) { } }).start();
    Thread.sleep(300);
    return port;
  }

  @Test
  public void endMarkersCountsAndBytes() throws Exception
  {
    final SocketConnection server = new SocketConnection();
    server.setEndMarker('\n');
    int port = serve(server);
    SocketConnection client = new SocketConnection();
    client.connect("127.0.0.1", port);
    client.setEndMarker('\n');
    client.send("caf\u00e9");
    client.send("ab");
    client.send("xyz");
    client.send(new byte[] { 1, 2, 3 });
    // The pause lets all four sends arrive before the server starts reading.
    Thread.sleep(200);
    assertEquals("caf\u00e9", server.receive());
    // The call returns "ab" rather than five characters, so the end marker stops the read before
    // the limit is reached.
    assertEquals("ab", server.receive(5));
    assertEquals("xyz", server.receive());
    // The three raw bytes carry no end marker, so they are read by count.
    assertArrayEquals(new byte[] { 1, 2, 3 }, server.receiveBytes(3));
    server.send("done");
    assertEquals("done", client.receive());
    client.close();
    // Once the client has closed, receive returns an empty string.
    assertEquals("", server.receive());
    server.close();
  }

  @Test
  public void listenerServesSeveralConnectionsAndTwoWayEndsWithThePeer() throws Exception
  {
    final List<String> lines = new Vector<String>();
    final SocketConnection server = new SocketConnection();
    server.setEndMarker('\n');
    server.setConnectionListener(sc -> {
      sc.addConnectionInputListener(lines::add);
      sc.startTwoWay();
    });
    int port = serve(server);
    for (String name : new String[] { "one", "two" })
    {
      SocketConnection client = new SocketConnection();
      client.connect("127.0.0.1", port);
      client.setEndMarker('\n');
      client.send(name);
      client.send(name + "!");
      client.close();
    }
    // The sleep lets the two-way readers deliver every line before the count is checked, and a
    // Vector keeps the adds from several threads synchronized.
    Thread.sleep(500);
    assertEquals(4, lines.size());
    // Lines from the two connections may interleave, so only their presence is checked, not their
    // order.
    assertTrue(lines.containsAll(java.util.Arrays.asList("one", "one!", "two", "two!")));
  }
}
