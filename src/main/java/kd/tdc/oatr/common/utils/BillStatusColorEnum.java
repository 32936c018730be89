/*
 * Pairs a label font colour with a background colour. Each background is the font colour's RGB at
 * 0.1 alpha; for example, #276FF5 becomes rgba(39,111,245,0.1).
 */
package kd.tdc.oatr.common.utils;

/**
 * Colours of a status label: font colour and background colour.
 */
public enum BillStatusColorEnum {

    BLUE("#276FF5", "rgba(39,111,245,0.1)"),
    GREEN("#1BA854", "rgba(27,168,84,0.1)"),
    /**
     * In the same way, #666666 gives 102,102,102 in the background.
     */
    GRAY("#666666", "rgba(102,102,102,0.1)");

    private final String foreColor;
    private final String backColor;

    BillStatusColorEnum(String foreColor, String backColor) {
        this.foreColor = foreColor;
        this.backColor = backColor;
    }

    public String getForeColor() {
        return foreColor;
    }

    public String getBackColor() {
        return backColor;
    }
}
