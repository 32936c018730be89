/*
 * One block of a grid template layout: a system number and a custom number, a background colour,
 * and name and description texts held as GridTextInfo objects, in a plain bean with a no-arg
 * constructor and getter and setter pairs.
 */
package kd.tdc.oatr.common.bo.gridtemplate;

/**
 * One block of a grid template: system number, custom number, background colour, name and
 * description texts.
 */
public class GridBlockInfo {

    private String number;
    /**
     * Nothing here ties customNumber to number or checks the format of backColor; both are free
     * text.
     */
    private String customNumber;
    private String backColor;
    private GridTextInfo name;
    private GridTextInfo desc;

    public GridBlockInfo() {
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCustomNumber() {
        return customNumber;
    }

    public void setCustomNumber(String customNumber) {
        this.customNumber = customNumber;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public GridTextInfo getName() {
        return name;
    }

    public void setName(GridTextInfo name) {
        this.name = name;
    }

    public GridTextInfo getDesc() {
        return desc;
    }

    public void setDesc(GridTextInfo desc) {
        this.desc = desc;
    }
}
