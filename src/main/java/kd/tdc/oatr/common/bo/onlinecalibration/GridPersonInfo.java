/*
 * Groups the PersonInfo entries of one block under its grid number and name, mirroring
 * GridCardInfo but with the lighter PersonInfo type. TalentMapInfo holds an array of these, and
 * the person array is shared by reference with whoever set it.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

/**
 * The persons placed in one grid block of the talent map.
 */
public class GridPersonInfo {

    private String gridNumber;
    private String gridName;
    private PersonInfo[] personInfo;

    public GridPersonInfo() {
    }

    public String getGridNumber() {
        return gridNumber;
    }

    public void setGridNumber(String gridNumber) {
        this.gridNumber = gridNumber;
    }

    public String getGridName() {
        return gridName;
    }

    public void setGridName(String gridName) {
        this.gridName = gridName;
    }

    public PersonInfo[] getPersonInfo() {
        return personInfo;
    }

    public void setPersonInfo(PersonInfo[] personInfo) {
        this.personInfo = personInfo;
    }
}
