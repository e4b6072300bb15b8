package gardevex.mail;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Part;

/**
 * Makes it possible to read and write files and use ByteArrayStream and
 * String as sources for output. */

public class StreamingContent extends EmailContent{
	private InputStream _instream;
	private String _type;


	public StreamingContent(String content, String contentType){
		// getBytes uses the platform default charset.
		this(content.getBytes(), contentType);
	}


	public StreamingContent(byte[] bytes, String contentType){
		this(new ByteArrayInputStream(bytes), contentType);
	}


	public StreamingContent(InputStream instream, String contentType){
		if (contentType == null)
			throw new NullPointerException("Content type not specified");

		// marked at the start, so that each use reads the whole content again
		_instream = instream.markSupported() ? instream : new BufferedInputStream(instream);
		// Integer.MAX_VALUE keeps the mark valid however much is read, so reset always returns to
		// the start. A wrapping BufferedInputStream keeps every byte read in memory.
		_instream.mark(Integer.MAX_VALUE);
		_type = contentType;
		// Parameters are dropped, so "text/csv; charset=UTF-8" is stored as "text/csv".
		if (_type.indexOf(";") != -1)
			_type = _type.substring(0, _type.indexOf(";"));
	}


	public StreamingContent(File file, String contentType) throws FileNotFoundException{
		this(new FileInputStream(file), contentType);
	}



	static StreamingContent getStreamingContent(Part part){
		try{
			if (!(part.getContent() instanceof InputStream))
				throw new IllegalArgumentException("Cannot getStreamingContent from a "+part.getClass().getName());

			//read the bytes now: the folder that holds the part may be closed before they are used
			ByteArrayOutputStream bstream = new ByteArrayOutputStream();
			part.getDataHandler().writeTo(bstream);
			// Image types become ImageContent; the full content type, parameters included, is
			// passed on.
			if (part.getContentType().startsWith("image/"))
				return new ImageContent(bstream.toByteArray(), part.getContentType());
			else
				return new StreamingContent(bstream.toByteArray(), part.getContentType());
		}
		catch (MessagingException e){
			throw new RuntimeException(e);
		}
		catch (IOException e){
			throw new RuntimeException(e);
		}
	}



/**
 * Mime-type is whatever value is passed into the constructor. */

	public String getContentType(){
		return _type;
	}



	Object toJ2eeObject() throws MailException{
		try{
			// Each call rewinds the one shared stream, so every DataHandler starts reading from
			// the first byte.
			_instream.reset();
		}
		catch (IOException e){
			throw new MailException(e.getMessage());
		}
		return new DataHandler(new StreamDataSource(_instream, _type));
	}



	public InputStream getInputStream(){
		return _instream;
	}



	public byte[] toByteArray(){
		ByteArrayOutputStream bstream = new ByteArrayOutputStream();
		try{
			_instream.reset();
			int b;
			while ((b = _instream.read()) != -1)
				bstream.write(b);
		}
		catch (IOException e){
			//keep whatever was read before the error
		}
		return bstream.toByteArray();
	}



/**
 * Stores the InputStream from which this object was created into the
 * destination file. */

	public void storeFile(File file) throws IOException{
		// Rewinds to the start first; an existing file at the destination is overwritten.
		_instream.reset();
		OutputStream outstream = new BufferedOutputStream(new FileOutputStream(file));
		int b;
		while ((b = _instream.read()) != -1)
			outstream.write(b);
		outstream.close();
	}



	public String toString(){
		// Decodes with the platform default charset.
		return new String(toByteArray());
	}

}
