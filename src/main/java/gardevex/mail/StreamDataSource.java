package gardevex.mail;

import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

class StreamDataSource implements DataSource{
	private InputStream _instream;
	private String _contentType;



	public StreamDataSource(InputStream instream, String contentType){
		super();
		_instream = instream;
		_contentType = contentType;
	}



	public String getContentType(){
		return _contentType;
	}



	public InputStream getInputStream(){
		return _instream;
	}



	public OutputStream getOutputStream(){
		throw new RuntimeException("This DataSource is only a data source, not a data handler");
	}



	public String getName(){
		return "Binary data";
	}
	
}
