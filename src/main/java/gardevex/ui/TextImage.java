package gardevex.ui;

import Acme.JPM.Encoders.GifEncoder;
import Acme.JPM.Encoders.ImageEncoder;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet generates a GIF image of requested text. It supports a limited number of
 * options for creating a nice image file of desired text. Here is a quick summary of
 * available options:
 *
 *<p>
 *font - specifies the font name (e.g. "Default" or "MS Serif")<br>
 *bold - specifies bold font mode<br>
 *italic - specifies italicized font mode<br>
 *size - specifies font point size<br>
 *bgcolor - specifies the background color of the produced image<br>
 *color - specifies the color of the text<br>
 *padding - specifies the width of padding around the produced text<br>
 *rotate - specifies the number of degrees to rotate the resulting text image<br>
 *x - sets image width (only set if you know what you're doing)<br>
 *y - sets image height (only set if you know what you're doing)
 *</p>
 *<p>An image of more than {@link #MAX_PIXELS} pixels is refused with status 400.</p>
 */
public class TextImage extends HttpServlet
{
   /** The largest image, in pixels, that a request may ask for. */
   public static final int MAX_PIXELS = 4000000;

   /**
    * Handles all GET requests. This is where all the real action is.
    */
   public void doGet(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException
   {
      //Gather all relevant parameters
      String family = request.getParameter("font");
      int style = Font.PLAIN;
      // Only the exact string "true" turns on bold or italic; "TRUE" or "1" leaves the style
      // plain.
      if (request.getParameter("bold") != null && request.getParameter("bold").equals("true"))
         style |= Font.BOLD;
      if (request.getParameter("italic") != null && request.getParameter("italic").equals("true"))
         style |= Font.ITALIC;
      // A non-numeric size, colour, padding, rotate, x or y makes parseInt throw
      // NumberFormatException out of doGet.
      int size = request.getParameter("size") == null ? 14 : Integer.parseInt(request.getParameter("size"));
      Color bgcolor = (request.getParameter("bgcolor") == null) ? Color.white :
            new Color(Integer.parseInt(request.getParameter("bgcolor"), 16));
      Color color = (request.getParameter("color") == null) ? Color.black :
            new Color(Integer.parseInt(request.getParameter("color"), 16));
      String text = request.getParameter("text");
      int padding = (request.getParameter("padding") == null) ? 5 : Integer.parseInt(request.getParameter("padding"));
      int rotate = (request.getParameter("rotate") == null) ? 0 : Integer.parseInt(request.getParameter("rotate"));
      double rotateRads = (double)rotate * Math.PI/180;

      //Create an empty image surface we can use to actually draw the text we want onto
      Font font = new Font(family, style, size);
      BufferedImage img = null;
      Graphics2D g = null;

      //Try to figure our how big of an image to make. Note that if the x and y request
      //parameters are not specified, then we have to do a bit of guesswork to figure out
      //how large the surface needs to be. But not if they specified x and y parameters.
      int x=-1, y=-1;    //x and y dimensions
      int xBeforeRotate = 0;   //x and y dimensions before rotation
      int yBeforeRotate = 0;
      // Text is measured whenever rotation is asked for, even with explicit x and y, because the
      // translation below needs yBeforeRotate.
      if (request.getParameter("x") == null || request.getParameter("y") == null || rotate != 0)
      {
         // This 1x1 surface only supplies font metrics to measure the text; it is replaced once
         // the final size is known.
         img = new BufferedImage(1,1, BufferedImage.TYPE_INT_RGB);
         g = (Graphics2D)img.getGraphics();
         g.addRenderingHints(new RenderingHints(
               RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
         g.setFont(font);

         xBeforeRotate = g.getFontMetrics().stringWidth(text)+padding*2;
         yBeforeRotate = g.getFontMetrics().getHeight()+padding*2;

         if (rotate == 0)   //no rotation involved
         {
            x = xBeforeRotate;
            y = yBeforeRotate;
         }
         else
         {
            // Bounding box of the rotated text rectangle. For example, 100 by 20 at 90 degrees
            // gives x=20 and y=100; at 45 degrees both are round(120*0.7071)=85.
            x = (int)Math.round(xBeforeRotate * Math.abs(Math.cos(rotateRads)) +
                  yBeforeRotate * Math.abs(Math.sin(rotateRads)));
            y = (int)Math.round(yBeforeRotate * Math.abs(Math.cos(rotateRads)) +
                  xBeforeRotate * Math.abs(Math.sin(rotateRads)));
         }
      }

      //Set x and y dimensions if specified explicitly
      if (request.getParameter("x") != null)
         x = Integer.parseInt(request.getParameter("x"));
      if (request.getParameter("y") != null)
         y = Integer.parseInt(request.getParameter("y"));

      //Refuse a surface so large that requests could exhaust the server's memory
      if ((long)x * y > MAX_PIXELS)
      {
         response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The image would have more than " + MAX_PIXELS + " pixels");
         return;
      }

      //Create the image surface with our now determined dimensions
      img = new BufferedImage(x,y, BufferedImage.TYPE_INT_RGB);
      g = (Graphics2D)img.getGraphics();
      g.addRenderingHints(new RenderingHints(
            RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
      g.setFont(font);

      //Fill the surface with background color
      g.setColor(bgcolor);
      g.fillRect(0,0,x,y);

      //Do the actual text drawing
      //...oh yeah, and first be sure to set the drawing color
      g.setColor(color);
      int startx = padding;
      // drawString positions the baseline, so the ascent is added to put the top of the glyphs at
      // the padding.
      int starty = padding+g.getFontMetrics().getAscent();

      //Rotate the image if necessary
      rotate = rotate % 360;
      if (rotate < 0)
         rotate = 360+rotate;
      if (rotate != 0)
      {
         //Need to move the graphics context into position for translation
         double transx = 0;
         double transy = 0;
         // The origin is moved so that the rotated text box lands inside the image; each quadrant
         // needs a different corner offset.
         if (rotate < 90)
         {
            transx += (double)yBeforeRotate*Math.abs(Math.sin(rotateRads));
         }
         else if (rotate > 180 && rotate < 270)
         {
            transx += (double)yBeforeRotate*(1-Math.abs(Math.sin(rotateRads)));
         }
         else if (rotate >= 90 && rotate <=180)
         {
            transx += yBeforeRotate;
         }

         if (rotate > 90 && rotate < 180)
         {
            transy += (double)yBeforeRotate*Math.abs(Math.cos(rotateRads));
         }
         else if (rotate > 270)
         {
            transy += (double)yBeforeRotate*(1-Math.abs(Math.cos(rotateRads)));
         }
         else if (rotate >= 180 && rotate <=270)
         {
            transy += yBeforeRotate;
         }

         // Adds the rest of the image width for these angles. At 180 degrees the total transx is
         // exactly x.
         if (rotate > 90 && rotate <= 270)
         {
            transx += (x-yBeforeRotate);
         }

         // Adds the rest of the image height past 180 degrees. At 270 degrees the total transy is
         // exactly y.
         if (rotate > 180)
         {
            transy += (y-yBeforeRotate);
         }

         //Do the translation and rotation
         g.translate(transx, transy);
         g.rotate(rotateRads, 0, 0);
      }

      //Now, draw some words in that nice rotated context up there :-)
      g.drawString(text, startx, starty);

      //Deliver the lovely image
      response.setContentType("image/gif");
      // The content type is set before the encoder starts writing to the response stream.
      ImageEncoder image = new GifEncoder(img, response.getOutputStream());
      image.encode();
   }

   /**
    * Handles all POST requests. POST requests are functionally equivalent to
    * GET requests in this servlet, as far as I know, so just route
    * monkey-see-monkey-do.
    */
   public void doPost(HttpServletRequest request, HttpServletResponse response)
         throws IOException, ServletException
   {
      // Both methods read the same parameters, so the result does not depend on the request
      // method.
      doGet(request,response);
   }


   /**
    * Returns all available font family names on the server. Unfortunately, there's no
    * equally elegant way to dynamically generate the style of the font, at least as far as
    * I know, so this list of font names is all one can get in general case. A smart user
    * of this servlet, however, should be able to figure out the variation and derive the
    * rest of the font family names one would need to access the desired font. For
    * instance, if you see the font family "MyFont Bold Italic" in this list, you can
    * rightly guess that "MyFont" is a valid font family as well and which will produce
    * plain text. Important to know, too, is whether these fonts are merely variants of
    * some root font - do not assume that they are! For instance, "Serif" is not a
    * variant of "Default" even though they will both generally give rise to use of the
    * same font at runtime.
    *
    * @return array of available font family names
    */
   public static String[] getAvailableFontNames()
   {
      GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
      return ge.getAvailableFontFamilyNames();
   }
}
