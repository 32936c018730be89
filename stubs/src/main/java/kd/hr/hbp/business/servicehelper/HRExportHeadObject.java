// Stand-in for the platform's export column header: the row key a column reads and its caption.
package kd.hr.hbp.business.servicehelper;

public class HRExportHeadObject {

    private String key;
    private String name;
    private int width;

    public HRExportHeadObject() {
    }

    public HRExportHeadObject(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
