/*
 * Callback interface whose implementations are each handed a SocketConnection to process.
 */
package gardevex.io;

public interface ConnectionListener {
	public void handleConnection(SocketConnection sc);
}
