/*
 * Holds one block's system grid number, a flag that turns the custom icon on, and the icon path.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

/**
 * Custom icon setting of one grid block.
 */
public class ShowCustomIcon {

    private String sysGridNumber;
    /**
     * The flag defaults to false. The path is kept even while the flag is false, and nothing here
     * checks that a path is set when the flag is true.
     */
    private boolean showCustomIcon;
    private String customIconPath;

    public ShowCustomIcon() {
    }

    public String getSysGridNumber() {
        return sysGridNumber;
    }

    public void setSysGridNumber(String sysGridNumber) {
        this.sysGridNumber = sysGridNumber;
    }

    public boolean isShowCustomIcon() {
        return showCustomIcon;
    }

    public void setShowCustomIcon(boolean showCustomIcon) {
        this.showCustomIcon = showCustomIcon;
    }

    public String getCustomIconPath() {
        return customIconPath;
    }

    public void setCustomIconPath(String customIconPath) {
        this.customIconPath = customIconPath;
    }
}
