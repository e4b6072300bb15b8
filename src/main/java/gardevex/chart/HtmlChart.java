/*
 * Renders a bar chart as nested HTML tables, with one bottom-aligned coloured cell per key in the
 * order getKeys lists them, a black one-pixel left axis and a bottom line. Width, height and top
 * stay as set once their setters are called; otherwise autoSize recomputes them from the current
 * data on every getHtml call, so data added between calls changes the layout.
 */
package gardevex.chart;

import java.util.List;

import gardevex.FifoHashtable;

public class HtmlChart {

    private FifoHashtable<Object, Number> _data;
    private String _bgcolor;
    private String _color;
    private int _width;
    private int _height;
    private double _top;
    /**
     * Each flag is set only by its setter and stops autoSize from overwriting the matching value;
     * nothing clears it again.
     */
    private boolean _fixedWidth;
    private boolean _fixedHeight;
    private boolean _fixedTop;

    public HtmlChart() {
        _data = new FifoHashtable<Object, Number>();
        _bgcolor = "#eeeeee";
        _color = "#ff0000";
        _width = -1;
        _height = -1;
        _top = 0;
        _fixedTop = false;
        _fixedHeight = false;
        _fixedWidth = false;
    }

    public void setBgcolor(String s) {
        _bgcolor = s;
    }

    public void setColor(String s) {
        _color = s;
    }

    public void setWidth(int i) {
        _width = i;
        _fixedWidth = true;
    }

    public void setHeight(int i) {
        _height = i;
        _fixedHeight = true;
    }

    public void setTop(int i) {
        setTop((double) i);
    }
    
    public void setTop(double d) {
        _top = d;
        _fixedTop = true;
    }

    public void addData(Object x, int y) {
        _data.put(x, y);
    }

    public void addData(Object x, double y) {
        _data.put(x, y);
    }
    
    private void autoSize() {
        if (!_fixedWidth) _width = _data.size();
        if (!_fixedTop) {
            double maxY = maxY().doubleValue();
            int pow;
            // Counts pow up to the place of maxY's leading digit: 347 stops at 3, the decrement
            // gives 2, base 100, and _top steps 100, 200, 300, 400. For 0.05 the first loop leaves
            // 0 and the second counts down to -2, base 0.01; a maxY of 0 keeps base 1 and _top 1.
            for (pow = 0; (maxY / Math.pow(10, pow)) >= 1; ++pow);
            if (pow == 0)
                for (; maxY > 0 && (maxY / Math.pow(10, pow)) < 1; --pow);
            else
                --pow;
            double base = Math.pow(10, pow);
            _top = base;
            while (_top < maxY) { _top += base; }
        }
        if (!_fixedHeight) {
            // Height starts at _top, is capped at the width (one pixel per bar unless width was
            // set) and raised to 150: three bars with _top 400 give 400, then 3, then 150.
            _height = (int) _top;
            if (_height > _width) _height = _width;
            if (_height < 150) _height = 150;
        }
    }

    /**
     * Starts at 0, so no data or only negative values give 0; on ties the first key wins.
     */
    private Number maxY() {
        List<Object> vec = _data.getKeys();
        Number max = 0;
        for (Object obj : vec) {
            Number value = _data.get(obj);
            if (value.doubleValue() > max.doubleValue()) max = value;
        }
        return max;        
    }

    public String getHtml() {
        autoSize();
        List<Object> vec = _data.getKeys();

        // With height 150 and _top 400 a value of 347 gives a bar of (int)(347 * 0.375) = 130
        // pixels.
        double yscale = ((double) _height) / _top;

        StringBuffer buf = new StringBuffer();
        // One pixel wider than the plot, to hold the black axis cell.
        buf.append("<table cellspacing='0' cellpadding='0' border='0' width='").append(_width + 1).append("' height='").append(_height).append("' bgcolor='").append(_bgcolor).append("'>\n");
        buf.append("\t<tr>\n\t\t<td bgcolor='#000000' width='1' height='").append(_height).append("'></td>\n\t\t<td>\n");
        buf.append("\t\t\t<table cellspacing='0' cellpadding='0' border='0' width='").append(_width).append("' height='").append(_height).append("'>\n");
        buf.append("\t\t\t\t<tr valign='bottom'>\n");
        for (Object obj : vec) {
            buf.append("\t\t\t\t\t<td>");
            if (_data.get(obj) != null) {
                double y = _data.get(obj).doubleValue();
                int h = (int) (y * yscale);
                // Zero, negative and bars that truncate to 0 pixels leave the cell empty.
                if (h > 0) buf.append("<table cellspacing='0' cellpadding='0' border='0' width='100%'><tr><td bgcolor='").append(_color).append("' height='").append(h).append("'></td></tr></table>");
            }
            buf.append("</td>\n");
        }
        buf.append("\t\t\t\t</tr>\n\t\t\t</table>\n");
        buf.append("\t\t\t<table cellspacing='0' cellpadding='0' border='0' width='100%'>\n");
        buf.append("\t\t\t\t<tr>\n\t\t\t\t\t<td bgcolor='#000000' height='1'></td>\n");
        buf.append("\t\t\t\t</tr>\n\t\t\t</table>\n\t\t</td>\n\t</tr>\n</table>");
        return buf.toString();
    }

}
