/*
 * Checks IPAddress conversions and masking, and the bounds of AddressRange in both prefix and
 * dotted-mask notation.
 */
package gardevex.io;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class IPAddressTest
{
  @Test
  public void addressesAndRanges()
  {
    IPAddress ip = new IPAddress("192.168.10.77");
    assertEquals(0xC0A80A4DL, ip.toLong());
    assertTrue(Arrays.equals(new int[] { 192, 168, 10, 77 }, ip.toInts()));
    assertEquals((byte) 192, ip.toBytes()[0]);
    assertEquals(new IPAddress("192.168.10.0").toLong(), ip.mask(24).toLong());

    AddressRange range = new AddressRange("10.1.2.0/23");
    assertTrue(range.contains("10.1.3.255"));
    assertFalse(range.contains("10.1.4.0"));
    assertEquals(new IPAddress("10.1.2.0").toLong(), range.getLowestAddress().toLong());
    assertEquals(new IPAddress("10.1.3.255").toLong(), range.getHighestAddress().toLong());
    assertTrue(new AddressRange("172.16.0.0/255.240.0.0").contains("172.31.0.1"));
  }
}
