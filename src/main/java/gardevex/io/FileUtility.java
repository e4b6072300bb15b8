package gardevex.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A set of file based utility methods.
 */
public class FileUtility {
	
	/**
	 * Saves a string in a file.
	 * Equivalent to:
	 * <pre>
	 *     (new FileWriter(filename)).write(content)
	 * </pre>
	 * except it closes the stream.
	 * 
	 * @param filename the name of the file
	 * @param content the String to write to the file
	 * @throws IOException
	 * @see #loadText(String)
	 */
	public static void storeText(String filename, String content) throws IOException {
		FileWriter writer = new FileWriter(filename);
		writer.write(content);
		writer.close();	
	}

	/**
	 * Saves a string in a file.
	 * See {@link #storeText(String, String)}.
	 * @param file
	 * @param content
	 * @see #loadText(File)
	 */
	public static void storeText(File file, String content) throws IOException {
		storeText(file.toString(), content);
	}

	
	/**
	 * Loads and returns the contents of <code>filename</code> as a String
	 * @param filename
	 * @throws IOException
	 * @return String contents of <code>filename</code>
	 * @see #storeText(String, String)
	 */
	public static String loadText(String filename) throws IOException {
		FileReader reader = new FileReader(filename);
		StringBuffer buf = new StringBuffer(1000);
		int ch;
		while ((ch = reader.read()) != -1) {
			buf.append((char)ch);
		}
		reader.close();
		return buf.toString();
	}
	
	/**
	 * Loads and returns the contents of <code>file</code> as a String
	 * See {@link #loadText(String)}.
	 * @param file
	 * @throws IOException
	 * @return String contents of <code>file</code>
	 * @see #storeText(String, String)
	 */
	public static String loadText(File file) throws IOException {
		return loadText(file.toString());
	}
	
	/**
	 * Shallow copies a file from one location to another. 
	 * This method does not work with directories.
	 * 
	 * @param from the source file
	 * @param to the path to copy it to
	 */
	public static void copy(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		OutputStream out = new FileOutputStream(to);
		
		int ch = 0;
		while ((ch = in.read()) != -1) {
			out.write(ch);
		}
		
		try {
			in.close();
			out.close();
		} catch (IOException ioe) {
			// failures on close are ignored
		}

		// Copy the modified date
		to.setLastModified(from.lastModified());
	}

	/**
	 * Writes binary data into a file.
	 * Calls: <code>store(new File(filename), content)</code>.
	 * 
	 * See {@link #store(File, byte[])}
	 * 
	 * @param filename
	 * @param content
	 * @throws IOException
	 */
	public static void store(String filename, byte[] content) throws IOException {
		FileUtility.store(new File(filename), content);
	}
	
	/**
	 * Writes binary data into a File descriptor.
	 * 
	 * Closes the stream when it's done.
	 * 
	 * @param file
	 * @param content
	 * @throws IOException
	 * @see #load(File)
	 */
	public static void store(File file, byte[] content) throws IOException {
		OutputStream outstream = new BufferedOutputStream(new FileOutputStream(file));
		outstream.write(content);
		outstream.close();
	}
	
	/**
	 * Loads the contents of a file as a byte array.
	 * Calls <code>load(new File(filename))</code> and returns its result.
	 * 
	 * See {@link #load(File)}
	 * 
	 * @param filename name of file to load
	 * @return byte[] contents of file
	 * @throws IOException
	 */
	public static byte[] load(String filename) throws IOException {
		return FileUtility.load(new File(filename));
	}
	
	/**
	 * Loads the contents of a file as a byte array.
	 * 
	 * The stream is closed on completion of the read.
	 * 
	 * @param file file to load
	 * @return byte[] contents of file
	 * @throws IOException
	 */
	public static byte[] load(File file) throws IOException {
		InputStream instream = new BufferedInputStream(new FileInputStream(file));
		ByteArrayOutputStream outstream = new ByteArrayOutputStream();

		int ch;
		while ((ch = instream.read()) != -1) {
			outstream.write(ch);
		}
		
		instream.close();
		outstream.close();
		
		return outstream.toByteArray();
	}
}
