package gardevex.mail;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.activation.DataHandler;

import gardevex.ui.UIImage;

/**
 * This class represents an image (GIF or JPEG) as a mail message attachment.
 * 
 * 
 */
public class ImageContent extends StreamingContent {

   /**
    * This is the cached UIImage containing the image info to represent the
    * attachment.
    */
   private UIImage _uicache;

   /**
    * Constructor. Creates a GIF or JPEG attachment.
    * 
    * @param bytes is the image data to use as an attachment
    * @param contentType is the MIME type image/jpeg or image/gif image/png to
    *        state which type of image it is
    */
   public ImageContent(byte[] bytes, String contentType) {
      super(bytes, contentType);
      _uicache = null;
   }

   /**
    * Constructor. Creates a GIF or JPEG inline attachment, given a UIImage and
    * the mime type. If the mime type is unknown, this constructor will throw an
    * UnsupportedEncodingException.
    * 
    * @param ui is the abstracted image to use
    * @throws UnsupportedEncodingException
    */
   public ImageContent(UIImage ui) throws UnsupportedEncodingException {
      this(ui, ui.getMimeType());
   }

   /**
    * Constructor. Creates a GIF or JPEG inline attachment, given a UIImage and
    * the mime type.
    * 
    * @param ui is the abstracted image to use
    * @param contentType is the mime-type of the image, i.e. "image/png" or
    *        "image/jpg"
    * @throws UnsupportedEncodingException
    */
   public ImageContent(UIImage ui, String contentType) throws UnsupportedEncodingException {
      super(toByteArray(ui, contentType), contentType);
      _uicache = ui;
      this.setFilename(ui.getFilename());
   }

   /**
    * Constructor. Creates a GIF or JPEG inline attachment, given an image and
    * the mime type.
    * 
    * @param img is the image to use
    * @param contentType is the mime-type of the image, i.e. "image/png" or
    *        "image/jpg"
    * @throws UnsupportedEncodingException
    */
   public ImageContent(Image img, String contentType) throws UnsupportedEncodingException {
      this(new UIImage(img), contentType);
   }

   /**
    * Constructs an image content given a file.
    * 
    * @param imageFile
    * @throws IOException
    */
   public ImageContent(File imageFile) throws IOException {
      this(new UIImage(imageFile));
   }

   /**
    * Constructs an image content based on the input of an existing content
    * stream.
    * 
    * @param instream is the stream of image data
    * @param contentType is the MIME type of the image data
    */
   ImageContent(InputStream instream, String contentType) {
      super(instream, contentType);
      _uicache = null;
   }

   /**
    * This method converts the object to a UI Image that can be used to create a
    * GIF or other java.awt.Image object. Note that if the UIImage has already
    * been assigned, the same UImage will be returned as a safe operation if you
    * instantiated a ImageContent with a UIImage or Image instance. If you
    * instantiated an ImageContent with a byte array or input stream, the
    * stream content will be read into a ByteArrayOutputStream and converted
    * to a UIImage.
    * 
    * @return the image as a UIImage
    */
   public UIImage toUIImage() {

      if (_uicache == null) {
         InputStream stream = getInputStream();

         // Creates a byte array output stream to convert this to a byte array
         ByteArrayOutputStream ostream = new ByteArrayOutputStream();
         int b;

         try {
            while ((b = stream.read()) != -1) {
               ostream.write(b);
            }
         } catch (IOException e) {
            throw new RuntimeException(e);
         }

         // Converts the byte array output stream to bytes, and this to an image
         byte[] bytes = ostream.toByteArray();
         _uicache = new UIImage(bytes);
      }

      return _uicache;
   }

   /**
    * This method converts the object to a AWT.Image object.
    * 
    * @return the Image instance of the image
    */
   public Image toImage() {
      return toUIImage().getImage();
   }

   /*
    * (non-Javadoc)
    * 
    * @see gardevex.mail.EmailContent#toJ2eeObject()
    */
   Object toJ2eeObject() throws MailException {
      return new DataHandler(new UIImageDataSource(toUIImage(), getContentType()));
   }

   private static byte[] toByteArray(UIImage ui, String contentType)
            throws UnsupportedEncodingException {

      try {
         return ui.toByteArray(contentType);
      } catch (UnsupportedEncodingException e) {
         throw e;
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
   }
}
