package gardevex.io;

import java.net.InetAddress;

/**
 * AddressRange is an object that acts as a container for a range of IP addresses.
 * The <code>contains()</code> method returns true if an address lies with the
 * range represented by an AddressRange's ip and mask.
 * 
 * <h3>AddressRange lifecycle</h3>
 * 
 * Create an AddressRange by constructing it with a cidr-formatted string. To
 * initialize it with an IP address and A subnet mask, use one of the other constructors.
 * <pre>
 *     AddressRange ar = new AddressRange("203.0.113.0/24");  // basic CIDR address
 *     AddressRange ar = new AddressRange("host.example/13"); // hostnames work too
 *     
 *     boolean loc = ar.contains("203.0.113.7");      // true
 *     boolean loc = ar.contains("127.0.0.1");        // false
 * </pre>
 * 
 */
public class AddressRange {
	private IPAddress _ipv4;
	private IPAddress _mask;
	
	/* Bit masks of 32, 24, 16 and 8 set bits. */
	private static long[] bases = {
		(long)Math.pow(2, 32) -1,
		(long)Math.pow(2, 24) -1,
		(long)Math.pow(2, 16) -1,
		(long)Math.pow(2, 8) -1
	};
	
	/**
	 * Constructor that takes a string of the form ip/netmask.  The slash and the
	 * netmask are required.  If the netmask contains a dot, it will be treated as a
	 * normal dotted mask. Otherwise, it will be interpreted as a CIDR bit count.
	 * <pre>
	 *     new AddressRange("192.168.0.0/16");     // interpreted as 255.255.0.0
	 *     new AddressRange("192.168.0.0/255.255.18.0");    // treated as a normal ip
	 *     new AddressRange("192.168.0.0/24");     // interpreted as 255.255.255.0
	 *     new AddressRange("192.168.0.0/30");     // interpreted as 255.255.255.252
	 * </pre>
	 * @param address CIDR-format ip/mask
	 */
	public AddressRange(String address) {
		String ip, mask;
		int slash = address.indexOf("/");

		if (slash == -1) {
			throw new IllegalArgumentException("CIDR addresses must have a slash");
		}
		
		ip = address.substring(0, slash);
		mask = address.substring(slash + 1);
		
		// Must have a string between the slash and the end
		if (mask == null || mask.length() == 0)  {
			throw new IllegalArgumentException(mask + ": Invalid bitmask");
		}
		
		_ipv4 = new IPAddress(ip);
		
		try {
			if (mask.indexOf(".") == -1) {
				// Mask is not dotted, so is a cidr integer
				_mask = new IPAddress("255.255.255.255").mask(Integer.parseInt(mask));
			} else {
				_mask = new IPAddress(mask);
			}
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException(mask + ": Invalid bitmask");
		}
	}

	/**
	 * Constructor that takes a InetAddress and an integer mask.
	 * See other constructor {@link #AddressRange(String)}
	 * 
	 * @param ip
	 * @param mask
	 */
	public AddressRange(InetAddress ip, int mask) {
		this(new IPAddress(ip), mask);
	}

	/**
	 * Same as {@link #AddressRange(InetAddress, int)} but with an InetAddress mask
	 * @param ip
	 * @param mask
	 */
	public AddressRange(InetAddress ip, InetAddress mask) {
		this(new IPAddress(ip), new IPAddress(mask));
	}

	/**
	 * Constructor that takes an IPAddress and an integer
	 * See {@link #AddressRange(String)}.
	 * 
	 * @param ip
	 * @param mask
	 */
	public AddressRange(IPAddress ip, int mask) {
		this(ip, new IPAddress("255.255.255.255").mask(mask));
	}
	
	/**
	 * Constructor that takes an IPAddress and an InetAddress mask
	 * 
	 * @param ip
	 * @param mask
	 */
	public AddressRange(IPAddress ip, InetAddress mask) {
		this(ip, new IPAddress(mask));
	}

	/**
	 * Constructor that takes an InetAddress and an IPAddress
	 * 
	 * @param ip
	 * @param mask
	 */
	public AddressRange(InetAddress ip, IPAddress mask) {
		this(new IPAddress(ip), mask);
	}
	
	/**
	 * Constructor that takes an IPAddress and an IPAddress mask
	 * See {@link #AddressRange(String)}.
	 * 
	 * @param ip
	 * @param mask
	 */
	public AddressRange(IPAddress ip, IPAddress mask) {
		_ipv4 = ip;
		_mask = mask;
	}
	
	/**
	 * Returns true if the string passed in resolves to an IP
	 * address contained within this AddressRange's bitmask  
	 * 
	 * @param address
	 * @return true if the address lies within this range
	 */
	public boolean contains(String address) {
		try {
			return contains(InetAddress.getByName(address));
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid address: " + address);
		}
	}

	/**
	 * Returns true if the InetAddress passed in is enclosed
	 * by this AddressRange's bitmask
	 * 
	 * @param ip
	 * @return true if the address lies within this range
	 */
	public boolean contains(InetAddress ip) {
		IPAddress ipv4 = new IPAddress(ip);
		return contains(ipv4);
	}
	
	/**
	 * Returns true if the IPAddress passed in is enclosed
	 * by this AddressRange's bitmask.
	 * Takes an IPAddress.
	 * @param ip
	 * @return true if the address lies within this range
	 */
	public boolean contains(IPAddress ip) {
		return (ip.mask(_mask).toLong() == _ipv4.mask(_mask).toLong());
	}
	
	public IPAddress getLowestAddress() {
		return _ipv4.mask(_mask);
	}
	
	public IPAddress getHighestAddress() {
		long invmask = _mask.toLong();
		invmask = invmask ^ ((long)Math.pow(2, 32) -1);
		return new IPAddress(_ipv4.toLong() | invmask);
	}
}
