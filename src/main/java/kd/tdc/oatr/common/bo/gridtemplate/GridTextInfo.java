package kd.tdc.oatr.common.bo.gridtemplate;

/**
 * A text shown in a grid block, with its font colour.
 */
public class GridTextInfo {

    private String text;
    private String fontColor;

    public GridTextInfo() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }
}
