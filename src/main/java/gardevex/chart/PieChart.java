/*
 * Draws a tilted pie chart into a BufferedImage, with a darker rim under the front slices, a
 * leader line and percentage label per slice, a title above and a description below. getChart
 * first lets scaleConstants fit fonts, paddings, radii and rim depth to the image size. It then
 * makes three passes over the regions in insertion order: rims, slice tops, labels. Each pass
 * resets _angle to 0 and the helpers advance it by every slice's share of 2π, so they must run
 * once per region, in order. Helpers measure text through _graphics, which only exists once
 * getChart has created it.
 */
package gardevex.chart;

import com.eteks.java2d.PJABufferedImage;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class PieChart {
    
    private String _title;
    private String _description;
    private int _width, _height;
    private double _tipdown;
    private Color _background;

    private List<Region> _regions; 

    private Font _titleFont, _legendFont, _descriptionFont;
    private Graphics _graphics;
    private boolean _pja;

    /**
     * Radians, 0 at the top and growing clockwise.
     */
    private double _angle;
    /**
     * _yradius is _xradius times the cosine of the tilt: 100 and 50 at the default 60 degrees.
     */
    private int _xradius, _yradius;
    private int _shadow;
    private int _edgePadding, _chartPadding, _lineSize, _linePadding;

    private static final int SHADOW_SCALE = 5;
    /**
     * Image size at which fonts and paddings keep their configured values.
     */
    private static final double NATURAL_SIZE = 300;
    private static final double DCONST = 6;
    private static final int SMALLEST_FONT = 10;
    private static final int SMALLEST_RADIUS = 25;


    public PieChart() {

        setSize(250, 250);

        _background = Color.white;
        _description = null;
        _title = null;

        _regions = new Vector<Region>();

        tipDown(60);

        _titleFont = new Font(null, Font.BOLD, 14);
        _legendFont = new Font(null, Font.PLAIN, 10);
        _descriptionFont = new Font(null, Font.PLAIN, 9);

        _edgePadding = 0;
        _chartPadding = 10;
        _lineSize = 15;
        _linePadding = 2;
        
        _pja = false;
    }

    /**
     * Changes JVM-wide system properties to the PJA toolkit, graphics environment and font path,
     * with user.home set to pjaclasses, so other AWT use in the process is affected too; getChart
     * then builds a PJABufferedImage.
     */
    public void doPja(String pjaclasses, String pjafonts) {
        Properties prop = System.getProperties();
        prop.put("awt.toolkit","com.eteks.awt.PJAToolkit");
        prop.put("java.awt.graphicsenv", "com.eteks.java2d.PJAGraphicsEnvironment");
        prop.put("java2d.font.usePlatformFont", "false");
        prop.put("java.awt.fonts",pjafonts);
        prop.put("user.home",pjaclasses);
        System.setProperties(prop);
        _pja = true;
    }
    
    public void setTitle(String s) {
        _title = s;
    }
    
    public void setDescription(String s) {
        _description = s;
    }

    public void setBackgroundColor(Color c) {
        _background = c;
    }

    public void setTitleFont(Font f) {
        _titleFont = f;
    }
    public void setLabelFont(Font f) {
        _legendFont = f;
    }    
    public void setDescriptionFont(Font f) {
        _descriptionFont = f;
    }    

    /**
     * Only 1 to 90 degrees count; anything else gives 0, a flat circle whose rim depth, scaled by
     * the sine, is 0.
     */
    public void tipDown(int degrees) {
        if (degrees > 0 && degrees <= 90)
            _tipdown = ((double) degrees) / 180.0 * Math.PI;
        else
            _tipdown = 0.0;
    }

    public void setSize(int width, int height) {
        _width = width;
        _height = height;
    }

    public void addRegion(String name, Color color, double value) {
        if (value == 0.0) return; //zero values add no region
        Region r = new Region();
        r.name = name;
        r.color = color;
        r.value = value;
        _regions.add(r);
    }

    
    public BufferedImage getChart() {

        // scaleConstants() scales these for this image only
        Font titleFont = _titleFont, legendFont = _legendFont, descriptionFont = _descriptionFont;
        int edgePadding = _edgePadding, chartPadding = _chartPadding, lineSize = _lineSize, linePadding = _linePadding;


        BufferedImage img;


        if (_pja) {
            img = new PJABufferedImage(_width, _height, BufferedImage.TYPE_INT_RGB);
            _graphics = img.createGraphics();
        } else {
            img = new BufferedImage(_width, _height, BufferedImage.TYPE_INT_RGB);
            _graphics = img.getGraphics();
        }
        
        _graphics.setColor(_background);
        _graphics.fillRect(0, 0, _width, _height);    
    
        // Runs after _graphics exists and before getCircleCenter, because the radii and the centre
        // depend on the scaled fonts.
        scaleConstants();

        

        Point center = getCircleCenter();

        _angle = 0.0;
    
        // setShadowClip advances _angle for every region but clips and returns true only for front
        // slices; the darker ellipse shifted down by _shadow, plus the rectangle from the centre
        // line, forms the side wall inside that strip.
        for (int i = 0; i < getNumberOfRegions(); i++) {
            if (setShadowClip(getRegion(i))) {
                _graphics.setColor(getRegion(i).color.darker());        
                _graphics.fillOval(center.x - _xradius, center.y - _yradius + _shadow, _xradius * 2, _yradius * 2);
                _graphics.fillRect(center.x - _xradius, center.y , _xradius * 2, _shadow);
            }
        }

        _angle = 0;

        // Each slice's full ellipse is cut to its wedge, covering the rim ellipse except the band
        // below.
        for (int i = 0; i < getNumberOfRegions(); i++) {
            _graphics.setColor(getRegion(i).color);
            setClip(getRegion(i));
            _graphics.fillOval(center.x - _xradius, center.y - _yradius, _xradius * 2, _yradius * 2);
        }

        _angle = 0;
        int tops = 0, bottoms = 0;

        int texttop = center.y - _yradius;
        int textbottom = center.y + _yradius + _shadow;


        _graphics.setClip(0, 0, _width, _height);
        _graphics.setFont(_legendFont);
    
        for (int i = 0; i < getNumberOfRegions(); i++) {

            // Labels sit at each slice's middle angle: a quarter share starting at 0 gives π/4.
            double newangle = _angle + (getRegion(i).value / getTotal() * Math.PI * 2);
            double rayangle = _angle + (newangle - _angle) / 2;
        
            Point rayedge = getRadiusVectorAt(rayangle, _linePadding);

            int linelen = _lineSize;
        
            // Labels within π/6 of the top or bottom line up vertically, so each further one there
            // gets a leader line one text line longer; tops and bottoms count separately.
            if (rayangle < Math.PI / 6 || rayangle > 11 * Math.PI / 6) {
                linelen += tops++ * _graphics.getFontMetrics().getHeight();
            } else if (rayangle > 5 * Math.PI / 6 && rayangle < 7 * Math.PI / 6) {
                linelen += bottoms++ * _graphics.getFontMetrics().getHeight();
            }
        
            Point raytip = getRadiusVectorAt(rayangle, linelen + _linePadding);
            Point keystart = getRadiusVectorAt(rayangle, linelen + _linePadding * 2);
            int strwidth = _graphics.getFontMetrics().stringWidth(getLabel(getRegion(i)));

            if (colorIsDark(_background))
                _graphics.setColor(Color.white);
            else
                _graphics.setColor(Color.black);

            _graphics.drawLine(rayedge.x, rayedge.y, raytip.x, raytip.y);

            if (colorIsDark(_background))
                _graphics.setColor(getRegion(i).color.brighter());
            else
                _graphics.setColor(getRegion(i).color.darker());

            // Text anchors at keystart: right-aligned on the left side, centred and dropped by the
            // ascent at the bottom, centred and lifted by the descent at the top, left-aligned on
            // the right side.
            if (rayangle > 7 * Math.PI / 6 && rayangle < 11 * Math.PI / 6) {
                keystart.x -= strwidth;
            } else if (rayangle >= 5 * Math.PI / 6 && rayangle <= 7 * Math.PI / 6) {
                keystart.x -= strwidth / 2;
                keystart.y += _graphics.getFontMetrics().getAscent();
            } else if (rayangle >= 11 * Math.PI / 6 || rayangle <= Math.PI / 6) {
                keystart.x -= strwidth / 2;
                keystart.y -= _graphics.getFontMetrics().getDescent();
            }
            _graphics.drawString(getLabel(getRegion(i)), keystart.x, keystart.y);

            // texttop and textbottom grow with the labels, so the title and description are placed
            // clear of them.
            if (keystart.y - _graphics.getFontMetrics().getAscent() < texttop)
                texttop = keystart.y - _graphics.getFontMetrics().getAscent();
            if (keystart.y - _graphics.getFontMetrics().getDescent() > textbottom)
                textbottom = keystart.y - _graphics.getFontMetrics().getDescent();

            _angle = newangle;
        }


        if (_title != null) {

            if (colorIsDark(_background))
                _graphics.setColor(Color.white);
            else
                _graphics.setColor(Color.black);

            _graphics.setFont(_titleFont);
            int titlePosX = center.x - _graphics.getFontMetrics().stringWidth(_title) / 2;
            int titlePosY = texttop - _chartPadding - _graphics.getFontMetrics().getDescent();
            _graphics.drawString(_title, titlePosX, titlePosY);
        }


        if (_description != null) {

            if (colorIsDark(_background))
                _graphics.setColor(Color.white);
            else
                _graphics.setColor(Color.black);

            _graphics.setFont(_descriptionFont);

            int x = center.x - _graphics.getFontMetrics().stringWidth(_description) / 2;
            int y = textbottom + _chartPadding + _graphics.getFontMetrics().getAscent();
            _graphics.drawString(_description, x, y);
        }

    // Restores the configured fonts and paddings so the next call scales from the same values;
    // radii and rim depth keep this image's values.
    _titleFont = titleFont; _legendFont = legendFont; _descriptionFont = descriptionFont;
    _edgePadding = edgePadding; _chartPadding = chartPadding; _lineSize = lineSize; _linePadding = linePadding;
    return img;
    }


    private void scaleConstants() {
        // Undoes the foreshortening, so 250 pixels at 60 degrees count as 500; an absent title or
        // description adds its line height.
        int height = (int) Math.round(_height / Math.cos(_tipdown));
        if (_title == null) height += _graphics.getFontMetrics(_titleFont).getHeight();
        if (_description == null) height += _graphics.getFontMetrics(_descriptionFont).getHeight();

        double scale;

        // Smaller side over 300: 250x250 at 60 degrees gives 250/300, turning a 14-point title
        // into 12, the 10-point legend into 8, lineSize 15 into 13 and chartPadding 10 into 8.
        if (_width < height)
            scale = ((double) _width) / NATURAL_SIZE;
        else
            scale = ((double) height) / NATURAL_SIZE;

        if (_title != null) {
            int newTitleFontSize = (int) Math.round(((double) _titleFont.getSize()) * scale);
            if (newTitleFontSize != _titleFont.getSize()) _titleFont = _titleFont.deriveFont((float) newTitleFontSize);
            while (_graphics.getFontMetrics(_titleFont).stringWidth(_title) > _width) {
                _titleFont = _titleFont.deriveFont((float) _titleFont.getSize() - 1);
            }
        }

        if (_description != null) {
            int newDescriptionFontSize = (int) Math.round(((double) _descriptionFont.getSize()) * scale);
            if (newDescriptionFontSize != _descriptionFont.getSize()) _descriptionFont = _descriptionFont.deriveFont((float) newDescriptionFontSize);
            while (_graphics.getFontMetrics(_descriptionFont).stringWidth(_description) > _width) {
                _descriptionFont = _descriptionFont.deriveFont((float) _descriptionFont.getSize() - 1);
            }
        }

        int newLegendFontSize = (int) Math.round(((double) _legendFont.getSize()) * scale);
        if (newLegendFontSize != _legendFont.getSize()) _legendFont = _legendFont.deriveFont((float) newLegendFontSize);
        // Each label is held to a quarter of the width, but shrinking stops once the size drops
        // below SMALLEST_FONT.
        while (getLongestLegendWidth() > _width / 4 && _legendFont.getSize() >= SMALLEST_FONT) {
            _legendFont = _legendFont.deriveFont((float) _legendFont.getSize() -1);
        }

        _chartPadding = (int) Math.round(((double) _chartPadding) * scale);
        _edgePadding = (int) Math.round(((double) _edgePadding) * scale);
        _linePadding = (int) Math.round(((double) _linePadding) * scale);
        _lineSize = (int) Math.round(((double) _lineSize) * scale);

        // Width left after a label, a leader line and two line paddings on each side, halved:
        // width 250, label 60, lineSize 13 and linePadding 2 give (250 - 120 - 26 - 8) / 2 = 48.
        _xradius = (_width - (_edgePadding * 2) - (getLongestLegendWidth() * 2) - (_lineSize * 2) - (_linePadding * 4)) / 2;    
        if (_xradius < SMALLEST_RADIUS) _xradius = SMALLEST_RADIUS;
        _yradius = (int) Math.round(_xradius * Math.cos(_tipdown));
        // If the pie, one legend line, leader lines, title and description exceed the image
        // height, only the radii shrink, by image height over h; text and paddings keep their
        // size.
        int h = (_yradius * 2) + (_edgePadding * 2) + _graphics.getFontMetrics(_legendFont).getHeight() + (_lineSize * 2) + (_linePadding * 4);
        if (_title != null) h += _graphics.getFontMetrics(_titleFont).getHeight() + _chartPadding;
        if (_description != null) h += _graphics.getFontMetrics(_descriptionFont).getHeight() + _chartPadding;
        if (h > _height) {
            scale = (double) _height / (double) h;
            _xradius = (int) Math.round(_xradius * scale);
            _yradius = (int) Math.round(_yradius * scale);
        }

        // A fifth of _xradius times the sine of the tilt: 48 at 60 degrees gives round(9.6 *
        // 0.866) = 8.
        _shadow = (int) Math.round(((double) _xradius) / SHADOW_SCALE * Math.sin(_tipdown));
    }




    private Region getRegion(int i) {
        return _regions.get(i);
    }

    private int getNumberOfRegions() {
        return _regions.size();
    }

    private double getTotal() {
        double total = 0;
        for (int i = 0; i < getNumberOfRegions(); i++) {
            total += getRegion(i).value;
        }
        return total;
    }

    private int getLongestLegendWidth() {
        int max = 0;
        for (int i = 0; i < getNumberOfRegions(); i++) {
            int w = _graphics.getFontMetrics(_legendFont).stringWidth(getLabel(getRegion(i)));
            if (w > max) max = w;
        }
        return max;
    }

    /**
     * Colour.darkGray sums to 192 and counts as dark; Colour.gray sums to 384 and does not.
     */
    private boolean colorIsDark(Color color) {
        return color.getRed() + color.getGreen() + color.getBlue() < 380;
    }
    
    /**
     * Slices wholly before π/2 or wholly after 3π/2 lie at the back, where the rim is hidden, so
     * only _angle advances. Across the front x falls as the angle grows, so the strip runs from
     * the end point's x (0 past 3π/2) to the start point's x (the image width before π/2).
     */
    private boolean setShadowClip(Region reg) {
        double newangle = _angle + (reg.value / getTotal() * Math.PI * 2);
        if ((_angle > 3 * Math.PI / 2 && newangle > 3 * Math.PI / 2) || (_angle < Math.PI / 2 && newangle < Math.PI / 2)) {
            _angle = newangle;
            return false;
        }

        int x1 = 0, x2 = 0;

        if (newangle > 3 * Math.PI / 2)
            x1 = 0;
        else
            x1 = getRadiusVectorAt(newangle).x;
        if (_angle < Math.PI / 2)
            x2 = _width;
        else
            x2 = getRadiusVectorAt(_angle).x;
        _graphics.setClip(x1, 0, x2 - x1, _height);
        _angle = newangle;
        return true;
    }

    /**
     * The polygon runs from the centre through the start point, the image corners the sweep passes
     * in clockwise order, and the end point, so the wedge reaches past the ellipse edge.
     */
    private void setClip(Region reg){  

        Point center = getCircleCenter();
        Point radius = getRadiusVectorAt(_angle);
        double newangle = _angle + (reg.value / getTotal() * Math.PI * 2);
        Point newradius = getRadiusVectorAt(newangle);

        Polygon clip = new Polygon();

        clip.addPoint(center.x, center.y);

        clip.addPoint(radius.x, radius.y);

        if (_angle < Math.PI / 2)
            clip.addPoint(_width, 0);
        if (_angle < Math.PI && newangle > Math.PI / 2) 
            clip.addPoint(_width, _height);
        if (_angle < 3 * Math.PI / 2 && newangle > Math.PI / 2) 
            clip.addPoint(0, _height);
        if (newangle > 3 * Math.PI / 2)
            clip.addPoint(0, 0);
      
        clip.addPoint(newradius.x, newradius.y);

        _graphics.setClip(clip);
        _angle = newangle;
    }


    private Point getRadiusVectorAt(double angle) { 
        return getRadiusVectorAt(angle, 0);
    }


    /**
     * Angle is measured clockwise from the top, and distFromOutside is added to both radii; sin
     * drives x and -cos drives y because screen y grows downward, so π/2 gives (centre.x +
     * _xradius + d, centre.y).
     */
    private Point getRadiusVectorAt(double angle, int distFromOutside) { 

        int x = getCircleCenter().x + (int) Math.round(Math.sin(angle) * (_xradius  + distFromOutside));
        int y = getCircleCenter().y - (int) Math.round(Math.cos(angle) * (_yradius + distFromOutside));
        return new Point(x, y);
    }


    /**
     * The image centre moves down half a title line and up half a description line, using the
     * current, possibly scaled, fonts.
     */
    private Point getCircleCenter() {
        int x = _width / 2;
        int y = _height / 2;
        
        if (_title != null) y += _graphics.getFontMetrics(_titleFont).getHeight() / 2;
        if (_description != null) y -= _graphics.getFontMetrics(_descriptionFont).getHeight() / 2;
        return new Point(x, y);
    }


    /**
     * Rounds the share per thousand: 1 of 3 gives 333.3, rounded to 333 and shown as 33.3%.
     */
    private String getLabel(Region reg) {  

        String label = reg.name + " (";

        double bigd = (reg.value / getTotal() * 1000);
        long rounded = Math.round(bigd);
        label += Double.toString((double) rounded / 10);
        label += "%)";

        return label;
    }
    
}
