package gardevex.io;

/**
 * The primary method of hooking into SocketConnection streams.
 * Intended to be used with two-way communication and 
 * SocketConnection's CIL handling.
 * 
 * @see SocketConnection
 */
public interface ConnectionInputListener {
	public void handleInput(String input);
}
