/*
 * Holds the grid template's colour scheme, the scale count of each axis and the list of grid
 * blocks as plain mutable state. Setters store the value they get, and getters return the same
 * reference, so a caller that edits the returned list edits this object.
 */
package kd.tdc.oatr.common.bo.gridtemplate;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid template configuration: colour scheme, scale counts of both axes and the grid blocks.
 */
public class GridConfigInfo {

    private String colorScheme;
    private int xAxisScales;
    private int yAxisScales;
    /**
     * Starts as an empty ArrayList, so getGridBlocks returns a non-null list unless setGridBlocks
     * is given null.
     */
    private List<GridBlockInfo> gridBlocks = new ArrayList<>();

    public GridConfigInfo() {
    }

    public String getColorScheme() {
        return colorScheme;
    }

    public void setColorScheme(String colorScheme) {
        this.colorScheme = colorScheme;
    }

    /**
     * The lowercase letter after get makes JavaBeans name the property xAxisScales, matching the
     * field; getXAxisScales would make it XAxisScales.
     */
    public int getxAxisScales() {
        return xAxisScales;
    }

    public void setxAxisScales(int xAxisScales) {
        this.xAxisScales = xAxisScales;
    }

    public int getyAxisScales() {
        return yAxisScales;
    }

    public void setyAxisScales(int yAxisScales) {
        this.yAxisScales = yAxisScales;
    }

    public List<GridBlockInfo> getGridBlocks() {
        return gridBlocks;
    }

    public void setGridBlocks(List<GridBlockInfo> gridBlocks) {
        this.gridBlocks = gridBlocks;
    }
}
