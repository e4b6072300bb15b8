package gardevex.ui;

import Acme.JPM.Encoders.GifEncoder;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JComponent;

/**
 * Represents an image that can be displayed with a user interface environment. Allows image
 * creation from a variety of sources: local filenames, URL, Image, byte array, or File
 * objects. Also allows some common image operations such as resizing. You'll most often
 * want to call the {@link #getImage} method to pass the returned Image around.
 */
public class UIImage extends JComponent
{
   private Image _image;      //the actual image to be displayed
   private int _width;        //width of the image
   private int _height;       //height of the image
   private String _filename;     //Some attribution of the file where this image was obtained
   private String _description;  //A textual description of this image

   /**
    * Create a new image from a byte array. The loaded image will have no
    * file attribution ({@link #getFilename} will return null).
    * @param bytes the contents of the file to be read
    */
   public UIImage(byte[] bytes)
   {
      setImage(bytes);
      _filename = null;
      _description = null;
   }

   /**
    * Create a new image from a filename. This constructor will provide attribution for
    * the image such that {@link #getFilename} will return a name that can serve as a
    * key (though not necessarily unique) for this image instance.
    * @param file the property of this file is used as the image source
    */
   public UIImage(File file)
   {
      this(file.getAbsolutePath());
   }

   /**
    * Create a new image from a filename. This constructor will provide attribution for
    * the image such that {@link #getFilename} will return a name that can serve as a
    * key (though not necessarily unique) for this image instance.
    * @param filename the image file that is to be loaded
    */
   public UIImage(String filename)
   {
      setImage(filename);
      _description = null;
   }

   /**
    * Create a new image from an image. The loaded image will have no
    * file attribution ({@link #getFilename} will return null).
    * @param image the image to display
    */
   public UIImage(Image image)
   {
      setImage(image);
      _filename = null;
      _description = null;
   }

   /**
    * @return the image that will be displayed.
    */
   public Image getImage()
   {
      return _image;
   }

   /**
    * Get the width of the loaded image.
    * @return the width of the loaded image or -1 if no image is loaded
    */
   public int getImageWidth()
   {
      return _width;
   }

   /**
    * Get the height of the loaded image.
    * @return the height of the loaded image or -1 if no image is loaded
    */
   public int getImageHeight()
   {
      return _height;
   }

   /**
    * Some attribution of the file where the image was located. Although this is usually
    * the filename of the image, it may not be (such as in the case of an image
    * downloaded from a URL). You should not make assumptions about the content or format
    * of this field. However, you should expect to obtain a reasonable identifier to this
    * image when you call this method, perhaps a relative path.
    * @return a filename or other attribution of the source of the image.
    */
   public String getFilename()
   {
      return _filename;
   }

   /**
    * Get the description of this image. The description will generally
    * be some textual information about the image. This is not used in the
    * constructor and must be set manually by a user of this class.
    * @return the image file description or null if one has not been set
    */
   public String getDescription()
   {
      return _description;
   }

   /**
    * Sets a filename attribution field for this image. Using this method,
    * this image could even appear to be from a source other than it truly
    * is, so be careful!
    * @param filename arbitrary string describing the location of this image
    */
   public void setFilename(String filename)
   {
      this._filename = filename;
   }

   /**
    * Sets a description as an arbitrary string describing this image. You
    * can store virtually whatever you want as the description.
    * @param description any string description of this image
    */
   public void setDescription(String description)
   {
      this._description = description;
   }

   /**
    * Only byte[], String and URL sources are loaded; any other type leaves the image null.
    */
   private void doImageParsing(Object source)
   {
      Toolkit tk = Toolkit.getDefaultToolkit();
      Image image = null;
      if (source instanceof byte[])
         image = tk.createImage((byte[])source);
      else if (source instanceof String)
         image = tk.getImage((String)source);
      else if (source instanceof URL)
         image = tk.getImage((URL)source);
      MediaTracker track = new MediaTracker(this);
      track.addImage(image, 0);
      try
      {
         // Blocks until loading finishes so that setImage can read real dimensions. Interruption
         // and load errors are swallowed, so a failed load still reaches setImage.
         track.waitForID(0);
      }
      catch (InterruptedException ignore) {}
      catch (Exception e) {}
      setImage(image);

      if (source instanceof String || source instanceof URL)
      {
         //Set filename to the last component of the source filename
         String sep = (source instanceof String) ? File.separator : "/";
         _filename = (source == null) ? null : source.toString();
         if (_filename != null && _filename.indexOf(sep) != -1)
            _filename = _filename.substring(_filename.lastIndexOf(sep)+1);
      }
   }

   /**
    * Sets the image to be displayed. You can usually just use the constructor
    * to handle this for you. Note that this method will NOT change the current
    * filename property, so the use of this method could even be deceptive in many
    * cases. Only use this method if you understand the consequences.
    * @param im a valid Image object reference
    */
   public void setImage(Image im)
   {
      _image = im;
      // A null image leaves the previous width and height as they were.
      if (im != null)
      {
         // getWidth and getHeight return -1 while the size is not yet known to the toolkit.
         _width = _image.getWidth(this);
         _height = _image.getHeight(this);
      }
      repaint();
   }

   /**
    * Sets a file to be used as the image source. Will set the
    * filename property such that {@link #getFilename} will return a key
    * to the filename (though not necessarily a unique one).
    * @param imageFile the property of this file is used as the image source
    */
   public void setImage(File imageFile)
   {
      doImageParsing(imageFile.getAbsolutePath());
   }

   /**
    * Reads the contents of an image file from byte array of data.
    * @param bytes the contents of the file to be read
    */
   public void setImage(byte[] bytes)
   {
      doImageParsing(bytes);
   }

   /**
    * Sets an address as the image source. Will set the filename property
    * such that {@link #getFilename} will return just the part of the
    * filename of the image (assuming that it looks like it might be some file)
    * or a complete "filename" if the filename doesn't appear to look like
    * a local file.
    * @param url URL of a remote image
    */
   public void setImage(URL url)
   {
      doImageParsing(url);
   }

   /**
    * Set the image from a source name. It might be a local filename or even
    * an address. Regardless, we do some sanity checking to figure out how
    * to get the image.
    * @param filename the image filename or address
    */
   public void setImage(String filename)
   {
      //First see if it looks like a URL
      if (filename.startsWith("http://") || filename.startsWith("https://"))
      {
         //Try to interpret as URL
         try
         {
            URL url = new URL(filename);
            doImageParsing(url);
            return;
         }
         catch (MalformedURLException ignore) {}
      }
      doImageParsing(filename);
   }

   /**
    * Resize this image. You can input dimensions where the additional image
    * padding will be chosen evenly on both sides OR you can specify one of
    * dimensions with a -1, which will cause the image to be scaled from the
    * other dimension leaving the aspect ratio unchanged.
    * @param x width
    * @param y height
    */
   public void resizeImage(int x, int y)
   {
      // Sizes are computed here because a scaled instance may not report its size yet. For
      // example, 200x100 with x=-1 and y=50 gives width 200*50/100=100. Integer division
      // truncates.
      int width = x <= 0 ? _width * y / _height : x, height = y <= 0 ? _height * x / _width : y;
      if (x <= 0)     //use aspect ratio
         setImage(_image.getScaledInstance(-1, y, Image.SCALE_FAST));
      else if (y <= 0)
         setImage(_image.getScaledInstance(x, -1, Image.SCALE_FAST));
      else            //assume that they know what they're doing
         setImage(_image.getScaledInstance(x, y, Image.SCALE_FAST));
      // Overrides what setImage read from the scaled instance, which may be -1 until it loads.
      _width = width;
      _height = height;
   }

   /**
    * Standard paint method called when this component needs to be updated whether
    * from obscurity, mouse events, or anything else.
    *
    * @param g the current graphics context to draw into
    */
   @Override
   public void paint(Graphics g)
   {
      Color saveColor = g.getColor();
      g.setColor(getBackground());
      g.fillRect(0,0,getWidth(),getHeight());
      // Centres the image in the component; the clamp anchors an oversized image at the top-left
      // instead of negative coordinates.
      int x = getWidth()/2 - (getImageWidth()/2);
      int y = getHeight()/2 - (getImageHeight()/2);
      if (x < 0)
         x = 0;
      if (y < 0)
         y = 0;
      try
      {
         g.drawImage(_image, x,y, this);
      }
      catch (Exception e)
      {
         // A failed draw marks the dimensions as -1.
         _height = -1;
         _width = -1;
      }
      g.setColor(saveColor);
   }
   
   /**
    * Get the image as a BufferedImage object. This method is useful since the
    * {@link #getImage} method of this class only returns the raw Image (rather
    * than the more elaborate BufferedImage object), which is not the needed by many
    * graphics programs, such as the encoding operations supported by this class.
    * @return a newly formatted BufferedImage of this image
    */
   public BufferedImage toBufferedImage()
   {
      // An existing BufferedImage is returned as is, so changes to it show in this component.
      if (_image instanceof BufferedImage)
         return (BufferedImage)_image;
      
      // Create a buffered image using the default color model
      
      BufferedImage bimg = null;
      
      int w = getImageWidth();    // a scaled image may not be loaded yet
      int h = getImageHeight();
      
      // One int per pixel; for example, 100x50 needs 5000 entries. The TYPE_INT_RGB target drops
      // alpha.
      int[] pixels = new int[w * h];
      PixelGrabber pg = new PixelGrabber(_image, 0, 0, w, h, pixels, 0, w);
      try
      {
         // If interrupted, the pixel array may be only partly filled.
         pg.grabPixels();
      }
      catch (InterruptedException ie) {}
      
      bimg = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      bimg.setRGB(0, 0, w, h, pixels, 0, w);
      return bimg;
   }
   
   /**
    * Write the data in this image to a byte array. A proper mime-type will be
    * determined from the source filename (hopefully available). To specify the
    * mime-type directly, use {@link #toByteArray(String)}.
    *
    * @return the formatted contents of the image suitable for output. You should
    *         be sure that you express the mime-type properly.
    * @throws IOException if there's trouble encoding the image
    */
   public byte[] toByteArray() throws IOException
   {
      // Images built from bytes or an Image have no filename, so the type is null and doEncoding
      // throws UnsupportedEncodingException.
      return toByteArray(getMimeType(_filename));
   }

   /**
    * Write the data in this image to a byte array suitable for use in an output
    * image file or other similar purpose. This method is quite specifically
    * targeted for images on the web. Currently, GIF and JPEG files are
    * supported.
    *
    * @param mimetype MIME type to be used in encoding the destination file
    * @return the formatted contents of the image suitable for output. You should
    *         be sure that you express the mime-type properly.
    * @throws IOException if there's trouble encoding the image
    */
   public byte[] toByteArray(String mimetype) throws IOException
   {
      ByteArrayOutputStream outstream = new ByteArrayOutputStream();
      doEncoding(outstream, mimetype);
      return outstream.toByteArray();
   }

   /**
    * Store these image data into an image file as formatted per mimetype. The
    * proper mime-type will be determined from the extension of the file. You will
    * have trouble encoding into some formats such as bmp and perhaps png.
    *
    * @param filename the destination file of the image data
    * @throws IOException if there's trouble writing to file
    */
   public void storeFile(String filename) throws IOException
   {
      storeFile(new File(filename));
   }

   /**
    * Store these image data into an image file as formatted per mimetype. The
    * proper mime-type will be determined from the extension of the file. You will
    * have trouble encoding into some formats such as bmp and perhaps png.
    *
    * @param file the destination file of the image data
    * @throws IOException if there's trouble writing to file
    */
   public void storeFile(File file) throws IOException
   {
      // finally closes the file even when encoding throws; doEncoding has already closed it on
      // success.
      OutputStream outstream = new FileOutputStream(file);
      try
      {
         doEncoding(outstream, getMimeType(file.getName()));
      }
      finally
      {
         outstream.close();
      }
   }

   /**
    * Get the mime-type determined from the current filename.
    *
    * @return the MIME type, for instance: "image/jpeg"
    */
   public String getMimeType()
   {
      return getMimeType(_filename);
   }

   /**
    * Given a filename, figure out which mime-type most likely pertains.
    * So, for instance, a file like "picture.gif" would return "image/gif".
    *
    * @param filename the filename to test for mime type
    * @return the MIME type, for instance: "image/jpeg"
    */
   private static String getMimeType(String filename)
   {
      if (filename == null)
         return null;
      if (filename.indexOf(".") == -1)
         return "image/unknown";
      String extension = filename.toLowerCase().substring(filename.lastIndexOf(".")+1);
      // ".jpg" is mapped to "image/jpeg"; other extensions pass through lowercased, so "a.PNG"
      // gives "image/png". A name without a dot gives "image/unknown".
      if (filename.toLowerCase().endsWith(".jpg"))
         return "image/jpeg";
      return "image/" + extension;
   }

   /**
    * Workhorse method that actually does the encoding. Only JPEG and GIF
    * encoding are supported.
    *
    * @param outstream the outputstream for this image, closed after encoding
    * @param mimetype "image/jpeg", "image/jpg" or "image/gif"
    * @throws IOException if there's trouble encoding the image or the mime-type
    *         is not supported
    */
   private void doEncoding(OutputStream outstream, String mimetype) throws IOException
   {
      if ("image/jpg".equals(mimetype) || "image/jpeg".equals(mimetype))
      {
         JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(outstream);
         encoder.encode(toBufferedImage());
         // The stream is closed here; toByteArray still reads the buffer afterwards, which
         // ByteArrayOutputStream allows.
         outstream.close();
      }
      else if ("image/gif".equals(mimetype))
      {
         // The GIF encoder takes the raw Image, while the JPEG encoder needs a BufferedImage.
         GifEncoder encoder = new GifEncoder(_image, outstream);
         encoder.encode();
         outstream.close();
      }
      else
         throw new UnsupportedEncodingException("mime-type " + mimetype + " is not currently supported.");
   }

}
