package gardevex.jsp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Reads a multipart request one part at a time, in stream order, with no way back. For each part
 * the state moves INIT or FINISHED to READY, then READING once the content is opened. ERROR is
 * permanent.
 */
public class MultipartFormData {
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// instance variables
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// inputstream that reads based on a boundary
	private BoundaryDividedInputStream _instream;
	// state
	private int _state;
	// varname
	private String _varname;
	// filename
	private String _filename;
	// full filename
	private String _fullPath;
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// constants
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// start state
	private static final int INIT = 0;
	// ready for access state
	private static final int READY = 1;
	// actually reading the variables state
	private static final int READING = 2;
	// finished reading state
	private static final int FINISHED = 3;
	// there was a parse error
	private static final int ERROR = 4;
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// individual methods
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/*************************************************************************
	 * Creates a new instance of the MultipartFormData class from a request
	 * @param request the multipart request to read
	 ************************************************************************/
	MultipartFormData(HttpServletRequest request) throws IOException {
		// the boundary is a secondary entry so read it in
		String boundary = "--" + request.getContentType().substring(request.getContentType().indexOf("boundary=") + 9);
		// set the input stream
		_instream = new BoundaryDividedInputStream(request.getInputStream(), boundary);
		// review what is at the boundary
		if (!_instream.onBoundary()) throw new IOException("Start of boundary expected.  Found " + _instream.getBuffer());
		// The boundary is everything after "boundary=" in the content type with "--" in front, so
		// "multipart/form-data; boundary=AbC" gives "--AbC". The body must start on that boundary
		// or construction fails. Until nextParameter is called, the getters throw.
		_state = INIT;
		_varname = null;
		_filename = null;
		_fullPath = null;
	}
	/*************************************************************************
	 * Attempts to load in the next parameter.  This will make the new parameter
	 * option available to retrieve.
	 * @return true if there is a new parameter that is available
	 ************************************************************************/
	public boolean nextParameter() throws IOException {
		// if ready, then you need to pass the stream onto the next parameter
		if (_state == READY || _state == READING) {
			// A part that was loaded or opened is closed and marked FINISHED so that the next
			// header can be read. From ERROR nothing runs here and every later call returns false.
			_instream.close();
			_state = FINISHED;
		}
		// now read in the variables
		if (_state == INIT || _state == FINISHED) readInVariables();
		// This is also false at the end of the stream, which leaves the state at FINISHED or INIT.
		return _state == READY;
	}
	/*************************************************************************
	 * The name of the HTML parameter.
	 * @return the name of the HTML parameter
	 ************************************************************************/
	public String getParameterName() {
		// ERROR is not checked in these getters, so after a parse error they return null.
		if (_state == INIT) throw new IllegalStateException("There is no parameter loaded yet.  Call nextParameter() first.");
		if (_state == FINISHED) throw new IllegalStateException("There are no more parameters.");
		return _varname;
	}
	/*************************************************************************
	 * The filename of the HTML parameter.
	 * @return the filename of the HTML parameter
	 ************************************************************************/
	public String getFilename() {
		if (_state == INIT) throw new IllegalStateException("There is no parameter loaded yet.  Call nextParameter() first.");
		if (_state == FINISHED) throw new IllegalStateException("There are no more parameters.");
		return _filename;
	}
	/*************************************************************************
	 * The filename of the HTML parameter including its path.
	 * @return the full filename of the HTML parameter
	 ************************************************************************/
	public String getFullFilename() {
		if (_state == INIT) throw new IllegalStateException("There is no parameter loaded yet.  Call nextParameter() first.");
		if (_state == FINISHED) throw new IllegalStateException("There are no more parameters.");
		return _fullPath;
	}
	/*************************************************************************
	 * Gets the String representation of the HTML parameter.
	 * @return the String representation
	 ************************************************************************/
	public String getStringValue() throws IOException {
		// This goes through getInputStream, so it can be used only once per part. The bytes are
		// decoded as UTF-8 whatever charset the part declares.
		InputStream instream = getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int ch;
		while ((ch = instream.read()) != -1) buf.write(ch);
		return buf.toString("UTF-8");
	}
	/*************************************************************************
	 * Gets the object as an input stream.
	 * @return the input stream of the HTML parameter
	 ************************************************************************/
	public InputStream getInputStream() {
		if (_state == INIT) throw new IllegalStateException("There is no parameter loaded yet.  Call nextParameter() first.");
		if (_state == FINISHED) throw new IllegalStateException("There are no more parameters.");
		if (_state == READING) throw new IllegalStateException("getStringValue has already been called.  You must call nextParameter before calling this method again.");
		if (_state == ERROR) throw new IllegalStateException("There was a parsing error with this request, and some parameters have been lost");
		// READING makes the part's content single-use until nextParameter is called.
		_state = READING;
		return _instream;
	}
	/*************************************************************************
	 * Gets a line from the html post.
	 * @return the line that was read, not including the \n character
	 ************************************************************************/
	private String readLine() throws IOException {
		// Each byte becomes one char, and a line is cut off at 2000 chars.
		StringBuffer buf = new StringBuffer();
		while (!_instream.eol() && buf.length() < 2000) buf.append((char) _instream.read());
		_instream.read(); //chew up the \n character
		return buf.toString();
	}
	/*************************************************************************
	 * Reads in the name and filename of the next parameter.
	 ************************************************************************/
	private void readInVariables() throws IOException {
		// stop if the stream is finished
		if (_instream.eof()) return;
		// get past boundary
		_instream.movePastBoundary();
		// Checked again because the closing boundary can end the stream.
		if (_instream.eof()) return;
		// read until new line
		String varline = readLine();
		// read the name now
		_varname = StringUtils.substringBetween(varline, "name=\"", "\"");
		// without a name the parameter could not be parsed
		if (_varname == null) { _state = ERROR; return; }
		// read the filename
		_fullPath = StringUtils.substringBetween(varline, "filename=\"", "\"");
		// "name=\"" is found at its first occurrence, and it also occurs inside filename=", so
		// name must come before filename on the line.
		_filename = _fullPath;
		// file name contains the whole path so extract just the filename
		if (_filename != null) {
			// Both path styles are cut at their last separator, so "C:\docs\a.txt" and
			// "docs/a.txt" both give "a.txt".
			int lastSlash = _filename.lastIndexOf("\\");
			if (_filename.lastIndexOf("/") > lastSlash) lastSlash = _filename.lastIndexOf("/");
			if (lastSlash != -1) _filename = _filename.substring (lastSlash+1);
		}
		// skip the other header lines (Content-Type) and the blank line that ends them
		while (!_instream.eol()) readLine();
		// This consumes the end of the empty line so that the part's content starts at the next
		// byte.
		_instream.read();
		// the state must become ready
		_state = READY;
	}
}
