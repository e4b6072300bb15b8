/*
 * Serves an input stream with a fixed content type as a read-only DataSource. The first
 * getInputStream call drains the source into a byte array, and every call returns a fresh stream
 * over those bytes, so repeated reads see the same data.
 */
package gardevex.mail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

class StreamDataSource implements DataSource{
	private InputStream _instream;
	private byte[] _bytes;
	private String _contentType;



	public StreamDataSource(InputStream instream, String contentType){
		super();
		_instream = instream;
		_contentType = contentType;
	}



	public String getContentType(){
		return _contentType;
	}



	public InputStream getInputStream() throws IOException{
		// JavaMail reads the data more than once: keep it for each reader
		if (_bytes == null){
			ByteArrayOutputStream bstream = new ByteArrayOutputStream();
			int b;
			// Reads one byte at a time until end of stream; the source stream is left open.
			while ((b = _instream.read()) != -1)
				bstream.write(b);
			_bytes = bstream.toByteArray();
		}
		return new ByteArrayInputStream(_bytes);
	}



	public OutputStream getOutputStream(){
		// Writing back is not supported.
		throw new RuntimeException("This DataSource is only a data source, not a data handler");
	}



	public String getName(){
		return "Binary data";
	}
	
}
