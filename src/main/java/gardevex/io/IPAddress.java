package gardevex.io;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * IPAddress is a utility class that represents an Internet address. 
 * The address can have an associated hostname or be represented as only an IP
 * or as only a hostname.
 * Internally IPAddress is a wrapper around InetAddress. It was built to 
 * fill some representational holes in InetAddress and to add additional functionality.
 * 
 * <h3>IPAddress lifecycle</h3>
 * 
 * Create an IPAddress by constructing it with an ip address, hostname, hostname and
 * ip address, or a long.
 * <pre>
 *     IPAddress ip = new IPAddress("203.0.113.12");
 *     IPAddress ip = new IPAddress("host.example");
 *     IPAddress ip = new IPAddress("host.example", "203.0.113.12");
 *     IPAddress ip = new IPAddress(4294967295L);
 * </pre>
 * 
 * A variety of canonicalizations can be performed on it including putting it in 
 * {@link #toString()}, {@link #toInts()}, {@link #toLong()} formats.
 * 
 * You can {@link #mask(int)} an IPAddress to retrieve the transform of the IP you 
 * originally constructed the IPAddress with.
 * 
 * 
 */
public class IPAddress {
	/**
	 * The only state; every constructor sets it, and the one taking an InetAddress stores its
	 * argument without a null check.
	 */
	private InetAddress _addr;
	
	/* Bit masks of 32, 24, 16 and 8 set bits, used to combine the components
	 * of a dotted IP address quartet.
	 */
	private static long[] bases = {
		(long)Math.pow(2, 32) -1,
		(long)Math.pow(2, 24) -1,
		(long)Math.pow(2, 16) -1,
		(long)Math.pow(2, 8) -1
	};
	
	/**
	 * Constructs an IPAddress from a String ip or hostname.
	 * 
	 * If is purely an Internet address, then the hostname will match the literal 
	 * IP part of the address.  If it is a hostname, then the IP part of the 
	 * address will match a good IP address associated with the given hostname 
	 * (chosen using Java's usual mechanisms)
	 * 
	 * @param host
	 */
	public IPAddress(String host) {
		try {
			// A literal IP is parsed without a lookup; anything else is resolved by name, which
			// can block on DNS.
			_addr = InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException(host + ": Invalid ip address or hostname");
		}
	}

	/**
	 * Constructs an IPAddress using a String host and a String ip address.
	 * 
	 * The hostname and ip address you pass in will be kept without translation.
	 * 
	 * The ip address will be used to resolve an InetAddress.
	 * The host string will be used as the host string associated with that IP address.
	 * 
	 * e.g., 
	 * The IPAddress constructed with IPAddress("host.example", "203.0.113.12") will report
	 * its hostname via toInetAddress().getHostName() as "host.example". The reverse lookup is not done, 
	 * and the name of the host associated with that IP (as might be retrieved in a 
	 * reverse DNS resolution) will NOT be stored with the address.
	 * 
	 * @param host
	 * @param address
	 */
	public IPAddress(String host, String address) throws UnknownHostException {
		byte[] bytes = null;

		/* Try to retrieve the given IP address; if that fails, let the
		 * caller know.
		 */
		try {
			// Only the address bytes are kept: four for IPv4, sixteen for IPv6.
			bytes = InetAddress.getByName(address).getAddress();
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException(address + ": Invalid ip address or hostname");
		}
		
		try {
			// No lookup happens here, so the given host name is attached as is and the reverse
			// name is never fetched.
			_addr = InetAddress.getByAddress(host, bytes);
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException(host + ": Invalid hostname");
		}
	}

	/**
	 * Creates an IPAddress from a long.
	 * 
	 * The long passed in represents the entire IP address when transformed into 
	 * a normal four-dotted IP quartet. (It is treated as an integer.)
	 * 
	 * So mapping to four-dotted ip addresses, the minimum value for a long is
	 * zero, mapping to 0.0.0.0.  The max value is 4294967295, mapping to
	 * 255.255.255.255.  IP addresses are only valid between these.
	 * 
	 * @param address
	 */
	public IPAddress(long address) {
		try {
			// toBytes always yields four bytes, a legal length for getByAddress, so this exception
			// is not expected in practice.
			_addr = InetAddress.getByAddress(toBytes(address));
		} catch (UnknownHostException uhe) {
			throw new NumberFormatException(address + ": This number doesn't translate into a valid IP address.");
		}
	}
	
	/**
	 * Creates an IPAddress from a long, with the given hostname attached.
	 * 
	 * @param host
	 * @param address
	 */
	public IPAddress(String host, long address) {
		try {
			_addr = InetAddress.getByAddress(host, toBytes(address));
		} catch (UnknownHostException e) {
			/* The UnknownHostException is rethrown as an IllegalArgumentException. */
			throw new IllegalArgumentException(e.getMessage());
		}
	}
	
	/**
	 * Creates an IPAddress based on an already existing InetAddress.
	 * 
	 * @param inet
	 */
	public IPAddress(InetAddress inet) {
		// Hostname and address come from the passed InetAddress unchanged.
		_addr = inet;
	}
	
	/**
	 * Returns the associated IP address in dotted-quartet String format.
	 * e.g. "203.0.113.12"
	 * 
	 * @return String IP
	 */
	@Override
	public String toString() {
		return _addr.getHostAddress();
	}

	/**
	 * Returns the associated IP address in long format. So a long
	 * formatted based on the IP address increasing by powers of two from 
	 * the left.
	 * 
	 * e.g. 203.0.113.12 in long = 3405803788
	 * 
	 * @return long representation of IP address.
	 */
	public long toLong() {
		long result;
		byte[] bytes = toBytes();
		
		result = ((long)bytes[0] << 24) & bases[0];
		result += ((long)bytes[1] << 16) & bases[1];
		result += ((long)bytes[2] << 8) & bases[2];
		result += ((long)bytes[3]) & bases[3];
		
		return result;
	}
	
	/**
	 * Returns underlying IP address in byte[] representation.
	 * 
	 * e.g., IPAddress.toBytes() == [60, 43, 12, 127]
	 * 
	 * @return byte[] representation of the IP address
	 */
	public byte[] toBytes() {
		return _addr.getAddress();
	}

	/**
	 * Returns underlying IP address in int[] representation. 
	 * 
	 * e.g., IPAddress.toInts() == [60, 43, 12, 127]
	 * 
	 * Converts byte[] representation to primitive unsigned integers.
	 * e.g. -120 == 136, -15 == 241
	 * 
	 * @return int[] representation (from 0 to 255 for each component
	 */
	public int[] toInts() {
		int ints[] = new int[4];
		byte bytes[] = toBytes();
		
		// Masking with 0xff turns the signed byte into 0..255, e.g. -120 becomes 136; only four
		// entries are copied.
		for (int i = 0; i < 4; i++)
			ints[i] = bytes[i] & 0xff;
		
		return ints;
	}
	
	/**
	 * Returns the InetAddress this IPAddress was created with.
	 * 
	 * @return InetAddress associated with this IPAddress
	 */
	public InetAddress toInetAddress() {
		return _addr;
	}


	/**
	 * Returns a new IPAddress of this IPAddress' IP address transformed with the 
	 * passed-in InetAddress mask.
	 * 
	 * e.g. 
	 * <pre>
	 *     IPAddress.mask("200.200.200.200", "255.13.13.255") == new IPAddress("200.8.8.200");
	 *     IPAddress.mask("200.200.200.200", "255.255.255.0") == new IPAddress("200.200.200.0");
	 * </pre>
	 * 
	 * @param inetmask NetMask InetAddress to mask this IPAddress with
	 * @return a new masked IPAddress 
	 */
	public IPAddress mask(InetAddress inetmask) {
		return this.mask(new IPAddress(inetmask));
	}

	/**
	 * Returns a new IPAddress of this IPAddress' IP address transformed with the 
	 * passed-in IPAddress mask.
	 * 
	 * e.g. 
	 * <pre>
	 *     IPAddress.mask(new IPAddress("200.200.200.200"), new IPAddress("255.13.13.255")) == new IPAddress("200.8.8.200");
	 *     IPAddress.mask(new IPAddress("200.200.200.200"), new IPAddress("255.255.255.0")) == new IPAddress("200.200.200.0");
	 * </pre>
	 * 
	 * @param ipmask NetMask IPAddress to mask this IPAddress with
	 * @return a new masked IPAddress 
	 */
	public IPAddress mask(IPAddress ipmask) {
		long addr = this.toLong();
		long mask = ipmask.toLong();
		// The result is built from a long, so it carries no hostname. Per octet, 200 & 13 is
		// 11001000 & 00001101 = 00001000, which is 8.
		return new IPAddress(addr & mask);
	}
	
	/**
	 * Returns a new IPAddress of this IPAddress' IP address transformed with 
	 * the mask resulting from the bit shift resulting from the passed-in int.
	 * 
	 * The integer represents the first integer number of left-most columns to 
	 * be one.
	 * 
	 * e.g., for the address 255.255.255.255
	 * <pre>
	 *     IPAddress.mask(13) == new IPAddress("255.248.0.0");
	 *     IPAddress.mask(16) == new IPAddress("255.255.0.0");
	 *     IPAddress.mask(24) == new IPAddress("255.255.255.0");
	 * </pre>
	 * 
	 * @param cidrMask to mask this IPAddress with
	 * @return a new masked IPAddress 
	 */
	public IPAddress mask(int cidrMask) {
		long addr = this.toLong();
		// The shift is done on a long so that cidrMask 0 shifts by 32 and leaves zero in the low
		// 32 bits, giving an all-zero mask. For 24 the shift is 8, and after trimming to 32 bits
		// that is 255.255.255.0. Values 0..32 give the usual prefix masks.
		long mask = (bases[0] << (32-cidrMask)) & bases[0];
		
		return new IPAddress(addr & mask);
	}
	
	/**
	 * Simply transforms a long into a byte[].
	 * @param ip
	 * @return the four address bytes, most significant first
	 */
	private byte[] toBytes(long ip) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte)((ip >> 24) & 0xff);
		bytes[1] = (byte)((ip >> 16) & 0xff);
		bytes[2] = (byte)((ip >> 8) & 0xff);
		bytes[3] = (byte)(ip & 0xff);
		
		return bytes;
	}
}
