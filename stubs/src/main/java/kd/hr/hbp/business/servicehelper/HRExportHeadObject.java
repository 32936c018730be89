// Stand-in for the platform's export column header: the row key a column reads and its caption.
package kd.hr.hbp.business.servicehelper;

public class HRExportHeadObject {

    private String key;
    private String name;
    private int width;

    public HRExportHeadObject(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }
}
