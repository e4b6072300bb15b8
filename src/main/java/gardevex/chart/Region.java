package gardevex.chart;

import java.awt.Color;

/* The data structure to hold the values and colors for the regions */
class Region {
    public String name;
    public Color color;
    public double value;
}
