package gardevex.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SocketConnection reads and writes to sockets.  It provides methods to both 
 * connect to a server and to listen for incoming connections, so it 
 * can serve as the backbone for both <b>clients</b> that act and <b>servers</b>
 * that listen.
 * 
 * <h3>SocketConnection lifecycle</h3>
 * 
 * To connect to for example an SMTP server:
 *     
 *     SocketConnection conn = new SocketConnection();
 *     String line = null;
 *     
 *     conn.connect("mailserver", 25);
 *     line = conn.receive();
 *     
 *     conn.send("HELO");
 *     conn.close();
 *
 * To listen for connections on example port 81:
 * 
 *     SocketConnection conn = new SocketConnection();
 *     conn.listen(81);
 *     String line = conn.receive();
 *     
 *     // manipulate request somehow and send something
 *     conn.send("response!");
 *     
 *     conn.close();
 *
 * If you'd like your SocketConnection to receive and recognize a termination 
 * token (like a newline) for {@link #receive()}, you call {@link #setEndMarker(int)}
 *
 * To set your SocketConnection to receive a specific BYTE SIZE, you use {@link #receive(int)}.
 * 
 * If you need your SocketConnection to listen on multiple sockets simultaneously,
 * see {@link #setConnectionListener(ConnectionListener)}.
 * 
 * If you need to add an arbitrary number of ConnectionInputListeners to what a certain
 * connection receives, use {@link #addConnectionInputListener(ConnectionInputListener)} 
 * and {@link #startTwoWay()}.
 * 
 * SocketConnection does not provide read timeout functionality. To stop a 
 * blocked read, simply {@link #close()} the connection from another thread.
 * 
 * There are three modes SocketConnection can operate in: initiating a connection, 
 * listening for a connection, and two-way communication. The first two are 
 * initialized using connect and listen,  and two-way communication is turned on using 
 * startTwoWay. You can send to a two-way connection in the normal way
 * (using send). Receiving from in two-way mode is done through the two-way 
 * listeners (via the handleInput() callback, which takes a String).
 * 
 * While two-way mode must run in a separate thread -- and thus may only be
 * updated by one thread at a time -- sending is done on a separate stream. You can
 * begin two-way communication and send your initial seed data before
 * entering a regular listening loop.
 * 
 * <h4>Note:</h4> This is not a finished bolt of code.  There are certain problems:
 *  
 *  <li>Error handling:<br>
 *  Behaviour in error conditions is not fully defined or documented.</li>
 *  
 *  <li>Locking and thread safety:<br>
 *  Few facilities are provided for thread safety and the synchronization locks that 
 *  do exist are not fully implemented.</li>
 *  
 *  <li>Multiplex streams:<br>
 *  The unencoded in and outbound streams make it difficult to encrypt, compress, 
 *  restrict and otherwise pipe the socket data.</li>
 */
public class SocketConnection extends Thread {
	private DataInputStream _instream;
	private DataOutputStream _outstream;
	private Socket _socket;
	private List<ConnectionInputListener> _listeners;
	private ConnectionListener _connectionListener;
	/**
	 * -1 disables the marker; otherwise one byte value that ends a receive.
	 */
	private int _endMarker;
	/**
	 * Volatile because run() reads it on its own thread while other threads change it.
	 */
	private volatile boolean _twoWay;
	/**
	 * -1 means no byte limit. Otherwise it is the number of bytes recv may still read; recv resets
	 * it to -1.
	 */
	private int _readcount;
	
	private static Log log = LogFactory.getLog(SocketConnection.class);
	
	/**
	 * Creates an empty SocketConnection.
	 */
	public SocketConnection() {
		this(null);
	}
	
	/**
	 * Creates a connection to the passed-in Socket.
	 * 
	 * @param s
	 */
	public SocketConnection(Socket s) {
		_socket = s;
		if (s != null) {
			try {
				this.bindStreams();
			} catch (IOException io) {
				// A failed bind leaves both streams null, so isConnected reports false.
				_instream = null;
				_outstream = null;
			}
		} else {
			_instream = null;
			_outstream = null;
		}
		_twoWay = false;
		_endMarker = -1;
		_listeners = new Vector<ConnectionInputListener>();
		_connectionListener = null;
		_readcount = -1;
	}
	
	/**
	 * Sets an end marker which will be used to indicate in {@link #receive()}
	 * that it has reached the 'end' of an incoming transmission. This does not
	 * appear as a character in the resulting stream. 
	 * 
	 * <p>If no end marker is set, or it is set to -1, then the marker will
	 * be disabled.</p>
	 * 
	 * <p><b>Note:</b> The end marker is used by {@link #receive()},
	 * {@link #receive(int)} and two-way communication, and is appended by
	 * {@link #send(String)}; {@link #receiveBytes(int)} ignores it.</p>
	 * @param endMarker char to use as the reception ending mark
	 */
	public void setEndMarker(int endMarker) {
		_endMarker = endMarker;
	}
	
	/**
	 * Stating the obvious...
	 * @return true if we're connected, false otherwise
	 */
	public boolean isConnected() {
		return !(_socket == null || _instream == null || _outstream == null);
	}
	
	/**
	 * Adds a ConnectionInputListener to the notification queue for two-way
	 * communication.  If no ConnectionInputListeners have been added, two-way
	 * communication cannot be started.
	 * @param listener
	 */
	public void addConnectionInputListener(ConnectionInputListener listener) {
		_listeners.add(listener);
	}
	
	/**
	 * Removes a ConnectionInputListener from the notification queue for two-way
	 * communication.
	 * @param listener
	 */
	public void removeConnectionInputListener(ConnectionInputListener listener) {
		_listeners.remove(listener);
	}
	
	/**
	 * Sets a ConnectionListener to be notified when a server connection is made
	 * via {@link #listen(int)} or one of the other, similar methods.
	 * 
	 * If a ConnectionListener is set, then {@link #listen(int)} and its relatives will 
	 * keep accepting and pass all incoming connections to the ConnectionListener
	 * as new SocketConnection objects.
	 * 
	 * @param listener
	 */
	public void setConnectionListener(ConnectionListener listener) {
		_connectionListener = listener;
	}
	
	/**
	 * Listens for a connection on the given port without a timeout, and ignores
	 * all other operations.
	 *   
	 * @param port
	 * @throws IOException
	 * @return true if we got a connection, otherwise false
	 */
	public boolean listen(int port) throws IOException { 
		return listen(port, 0);
	}
	
	
	/**
	 * Listens for a connection on the given port, will time out after the given 
	 * amount of <code>timeout</code>, and ignores all other operations.
	 * 
	 * If timeout is zero, then waiting for a connection will not time out.
	 * 
	 * If there is a ConnectionListener set ({@link #setConnectionListener(ConnectionListener)}), 
	 * then all connections will be passed to it in the form of a new SocketConnection 
	 * object.
	 *   
	 * @param port
	 * @param timeout in milliseconds
	 * @throws IOException
	 * @return true if we got a connection, otherwise false
	 */
	public boolean listen(int port, int timeout) throws IOException {
		ServerSocket ss = new ServerSocket(port);
		Socket socket = null;
		
		
		// timeout 0 indicates no timeout
		if (timeout != 0) {
			// The timeout applies to each accept. Expiry raises a SocketTimeoutException, an
			// InterruptedIOException, which is handled below.
			ss.setSoTimeout(timeout);
		}
		
		log.info("Listening for connections on port " + port);
		
		try {
			while (true) {
				socket = ss.accept();
				log.info("Received connection from " + socket.getInetAddress().toString());
				// Without a ConnectionListener this object takes over the first accepted socket.
				// With one, the loop never returns normally and ends only on timeout or error.
				if (_connectionListener == null) {
					_socket = socket;
					// Streams are bound before the server socket closes; closing it does not
					// affect the accepted socket.
					this.bindStreams();
					try {
						ss.close();
					} catch (IOException ioe) {
						// the accepted connection stays usable
					}
					return true;
				} else {
					SocketConnection sc = new SocketConnection(socket);
					// Only the end marker is passed to the new connection; input listeners are
					// not.
					sc.setEndMarker(_endMarker);
					_connectionListener.handleConnection(sc);
				}
			}
		} catch (InterruptedIOException iioe) {
			log.warn("Socket listener timeout/interrupt");
			// timeout
			try {
				ss.close();
			} catch (IOException ioe) {
				// ignore because we fail close out anyway
			}
			
			return false;
		} catch (IOException ioe) {
			// The server socket is closed before rethrowing so the port is released.
			ss.close();
			throw ioe;
		}
	}
	
	/**
	 * Connects to the given host on the given port.
	 * @param host
	 * @param port
	 * @throws IOException
	 */
	public void connect(String host, int port) throws IOException {
		_socket = new Socket(host, port);
		this.bindStreams();
		log.info("Connected to host " + host + " on port " + port);
	}
	
	/**
	 * Starts a two way communication thread reading from the Socket it's
	 * attached to.  This thread will be the only one listening
	 * on the SocketConnection, and listeners will be notified via the callback
	 * <code>handleInput(String)</code>
	 * 
	 * This method will return immediately.
	 * 
	 * To stop two way communication, see {@link #stopTwoWay()} 
	 */
	public synchronized void startTwoWay() {
		if (_listeners.size() == 0) {
			throw new IllegalStateException("No ConnectionInputListeners have been added." +
					"  Two way communication cannot begin until input can be handled somewhere.");	
		}
		_twoWay = true;
		// A Thread can be started only once. A second call, even after stopTwoWay, throws
		// IllegalThreadStateException.
		this.start();
	}
	
	/**
	 * Stops the two way communication thread started by {@link #startTwoWay()}.
	 * 
	 * The thread will continue running until the main loop of the thread terminates.
	 */
	public synchronized void stopTwoWay() {
		// The run loop sees this only after its current recv returns. A blocked read continues
		// until data arrives or the connection is closed.
		_twoWay = false;
	}
	
	/**
	 * The two-way-communication received-line-notification thread.
	 */
	@Override
	public void run() {
		String s;
		log.info("Two way communication thread has begun.");
		try { 
			while (_twoWay) {
				// In two-way mode an end of stream with nothing read throws and ends the loop. A
				// partial string is still delivered first.
				s = this.recv();
				for (int i = 0; i < _listeners.size(); i++) {
					_listeners.get(i).handleInput(s);
				}
			}
		} catch (IOException e) {
			log.error("Connection terminated: " + e.getMessage());
		}
		log.info("Two way communication thread has ended.");
	}
	
	/**
	 * Sends argument String to the remote host
	 * @param str
	 * @throws IOException if the connection is closed
	 */
	public synchronized void send(String str) throws IOException {
		if (!isConnected()) {
			throw new IOException("Socket not connected");
		}
		
		// writeBytes sends only the low eight bits of each char.
		_outstream.writeBytes(str);
		if (_endMarker != -1) {
			// Only the low eight bits of the marker are written.
			_outstream.write(_endMarker);
		}
		// The stream is buffered, so nothing reaches the socket until this flush.
		_outstream.flush();
		
		log.debug("Wrote " + str);

	}

	/**
	 * Sends a specific array of bytes to the remote host.
	 * @param bytes
	 * @throws IOException
	 */
	public synchronized void send(byte[] bytes) throws IOException {
		// Only the output stream is checked here, not the full isConnected state.
		if (_outstream == null) {
			throw new IOException("Socket not connected");
		}
		for (int i = 0; i < bytes.length; i++) {
			_outstream.writeByte(bytes[i]);
		}
		_outstream.flush();
		log.debug("Wrote: " + new String(bytes));
	}
	
	/**
	 * Returns a String up to the end marker or end of the stream, whichever comes first.  
	 * @return Received string, or an empty string if EOF was hit without reading
	 * @throws IllegalStateException if attempted while two way communication is in place
	 * @throws IOException If while reading the socket goes down.
	 */
	public String receive() throws IOException {
		if (_twoWay) {
			throw new IllegalStateException("receive() called when two-way communication is in use");
		}
		return recv();
	}

	/**
	 * Returns a String of any length up to and including <code>bytes</code>,
	 * or the end of input, whichever comes first. This method will not wait to 
	 * finish receiving <code>bytes</code> length before returning.
	 * 
	 * This call is made on a per-character basis, so there is no guarantee to the
	 * amount of time it takes to receive a string of length <code>bytes</code>
	 * under ideal internet conditions.
	 *  
	 * @param bytes to receive. If you receive 0, this function receives 
	 * nothing and returns empty string.
	 * 
	 * @throws IllegalStateException if attempted while two way communication is in place
	 * @throws IOException if the socket disconnects.
	 */
	public String receive(int bytes) throws IOException {
		// recv reads at most this many bytes and then resets the limit. Zero returns an empty
		// string without reading.
		_readcount = bytes;
		if (_twoWay) {
			throw new IllegalStateException("receive() cannot be called when two-way communication is in use");
		}
		return recv();
	}

	/**
	 * Returns a byte array of <code>count</code> size, or if the stream
	 * terminates first, will return the bytes it received up until then.
	 * @param count
	 * @return the received bytes, or null if not connected
	 */
	public byte[] receiveBytes(int count) {
		// A negative count throws NegativeArraySizeException; zero returns an empty array.
		byte[] bytes = new byte[count];
		int i;
		
		if (_instream == null) {
			return null;
		}
		
		for (i = 0; i < count; i++) {
			try {
				// Any exception, not only end of stream, ends the read and returns the bytes
				// gathered so far.
				bytes[i] = _instream.readByte();
			} catch (Exception eofe) {
				// Got an EOF, punt the in process stuff and return what we have
				byte[] result = new byte[i];
				for (int j = 0; j < i; j++) {
					result[j] = bytes[j];
				}
				return result;
			}
		}

		log.debug("Received: " + new String(bytes));
		
		return bytes;
	}
	
	/**
	 * Closes the connection established by {@link #listen(int)} or {@link #connect(String, int)}.
	 */
	public void close() {
		// One try covers all three closes, so an exception from any of them skips the ones after
		// it.
		try {
			_instream.close();
			_outstream.close();
			_socket.close();
			log.info("Connection closed");
		} catch (Exception e) {
			/* failures on close are ignored */
		}
	}
	
	/**
	 * If a defined end marker is reached, the marker will <b>not</b> be added to the string.
	 * @return the received string
	 */
	private String recv() throws IOException {
		int ch;
		StringBuffer rbuf = new StringBuffer();
		
		try {
			while (true) {
				if (_instream == null) {
					throw new IOException("Socket not connected");
				}
				// Once the byte budget is used up, this ends the loop through the EOF handler,
				// which returns what was read.
				if (_readcount == 0) {
					_readcount = -1;
					throw new EOFException();
				}
				// readUnsignedByte yields 0..255 or throws EOFException at end of stream. A marker
				// outside 0..255 therefore never matches.
				ch = _instream.readUnsignedByte();
				if (_readcount != -1) {
					_readcount--;
				}
				if (_endMarker != -1 && ch == _endMarker) {
					break;
				}
				// Each byte maps directly to the char with the same value.
				rbuf.append((char)ch);
			}
		} catch (EOFException eofe) {
			// Got an EOF, punt the in process stuff and return what we have
			if (_twoWay && rbuf.length() == 0) {
				throw eofe;
			}
		}
		// Reset also after an end-marker break, so an unused budget does not carry into the next
		// call.
		_readcount = -1;
		
		log.debug("Received " + rbuf.toString());
		
		return rbuf.toString();
	}
	
	/**
	 * Binds the streams to the _in and _out streams.
	 * @throws IOException
	 */
	private void bindStreams() throws IOException {
		_instream = new DataInputStream(new BufferedInputStream(_socket.getInputStream()));
		_outstream = new DataOutputStream(new BufferedOutputStream(_socket.getOutputStream()));
	}

}
