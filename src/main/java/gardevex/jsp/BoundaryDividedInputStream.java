package gardevex.jsp;

import java.io.IOException;
import java.io.InputStream;

/**
 * Class to read from an input stream up to a boundary String. Once the
 * boundary is reached, read() returns -1 until the stream is moved past
 * the boundary.
 */
class BoundaryDividedInputStream extends InputStream {

	/**
	 * Input stream being read from
	 */
	private InputStream _instream;

	/**
	 * String representing the boundary
	 */
	private String _boundary;

	/**
	 * Ring buffer used in reading
	 */
	private int[] _buffer;

	/**
	 * Current location in the buffer
	 */
	private int _bufloc;

	/**
	 * Location in the buffer that was read last
	 */
	private int _lastloc;

	/**
	 * Construct the DividedInputStream from an InputStream and a
	 * String boundary.
	 */
	BoundaryDividedInputStream(InputStream instream,String boundary)
	throws IOException {
		_instream=instream;
		_boundary=boundary;
		_buffer=new int[_boundary.length()+2];
		_buffer[0]=10;
		for (int i=1;i<_buffer.length;i++) {
			_buffer[i]=_instream.read();
		}
		_bufloc=0;
		_lastloc=_buffer.length-1;
	}

	@Override
	public int read() throws IOException {
		return read(true);
	}

	/**
	 * Reads the next character, optionally checking for the boundary first.
	 * A CR is turned into LF, and an LF following it is dropped.
	 */
	private int read(boolean boundaryCheck) throws IOException {
		if(boundaryCheck&&onBoundary()) {
			return -1;
		}
		else {
			int retval=_buffer[_bufloc];
			_buffer[_bufloc]=_instream.read();
			if(_buffer[_lastloc]==13){
				_buffer[_lastloc]=10;
				if(_buffer[_bufloc]==10){
					_buffer[_bufloc]=_instream.read();
				}
			}
			_lastloc=_bufloc;
			_bufloc++;
			if(_bufloc==_buffer.length) {
				_bufloc=0;
			}
			return retval;
		}
	}

	/**
	 * Returns the distance to a boundary found in the buffer, or the length of the buffer if there is none.
	 */
	public int available() {
		for(int i=0;i<_buffer.length;i++) {
			if(onBoundary(i)) {
				return i;
			}
		}
		return _buffer.length;
	}

	public void close() throws IOException {
		while(!eof()&&!onBoundary()) {
			read();
		}
		if(eof()) {
			try {
				_instream.close();
			} catch(IOException e) {}
		}
	}

	public void finalize() {
		try {
			_instream.close();
		} catch(IOException e) {}
	}

	/**
	 * Method to read if the next characters in the stream is the same as the boundary String.
	 */
	boolean onBoundary() {
		return onBoundary(0);
	}

	/**
	 * Method to read if starting at a future location the string matches the boundary
	 */
	private boolean onBoundary(int offset) {

		int loc=_bufloc+offset;
		if (loc>=_buffer.length) {
			loc-=_buffer.length;
		}
		if(_buffer[loc]!=10) {
			return false;
		}
		loc++;
		if(loc==_buffer.length) {
			loc=0;
		}

		// compare the boundary characters, wrapping around the ring buffer
		for(int i=0;i<(_boundary.length()-offset);i++) {
			char nextBufChar=(char)_buffer[loc++];
			if(nextBufChar!=_boundary.charAt(i)) {
				return false;
			}
			if(loc==_buffer.length) {
				loc=0;
			}
		} 

		// with an offset, the rest of the boundary isn't buffered yet;
		// otherwise a line end (its CR not yet turned into LF), or the "--"
		// of the closing delimiter, must follow the boundary
		if(offset>0) {
			return true;
		}

		return _buffer[loc]==10||_buffer[loc]==13||_buffer[loc]=='-';
	}

	/**
	 * Skips past the boundary, if on one, and any line ends that follow.
	 */
	void movePastBoundary() throws IOException {
		if(onBoundary()) {
			for(int i=0;i<_buffer.length;i++) {
				read(false);
			}
		}
		while(eol()) {
			read();
		}
	}

	/**
	 * Returns true if at the end of a line and false otherwise
	 */
	boolean eol() {
		return _buffer[_bufloc]==10;
	}

	/**
	 * Returns true if at the end of the stream.
	 */
	boolean eof() {
		return _buffer[_bufloc]==-1;
	}

	/**
	 * This method should be used for debugging only since it will not
	 * handle -1 correctly.
	 */
	String getBuffer() {
		StringBuffer buf=new StringBuffer();
		int loc=_bufloc;
		for(int i=0;i<_buffer.length;i++) {
			buf.append((char)_buffer[loc++]);
			if(loc==_buffer.length) {
				loc=0;
			}
		}
		return buf.toString();
	}
}
