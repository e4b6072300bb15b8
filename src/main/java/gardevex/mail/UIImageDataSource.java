/*
 * Presents a UIImage as a read-only activation DataSource whose bytes come from the image's
 * toByteArray in the content type given at construction.
 */
package gardevex.mail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

import gardevex.ui.UIImage;

/**
 * A DataSource of a UIImage encoded in the given content type.
 */
class UIImageDataSource implements DataSource {
   private UIImage _image;
   private String _contentType;

   public UIImageDataSource(UIImage image, String contentType) {
      _image = image;
      _contentType = contentType;
   }

   public String getContentType() {
      return _contentType;
   }

   public InputStream getInputStream() throws IOException {
      // Each call builds a new stream from toByteArray, so every reader starts at the first byte.
      return new ByteArrayInputStream(_image.toByteArray(_contentType));
   }

   public OutputStream getOutputStream() {
      throw new RuntimeException("This DataSource is only a data source, not a data handler");
   }

   public String getName() {
      return "Image";
   }
}
