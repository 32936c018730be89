/*
 * Groups the PersonCardInfo cards of one block under its grid number and name. It has the same
 * shape as GridPersonInfo but carries full person cards. The array is stored and returned by
 * reference, without copying.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

/**
 * The person cards of one grid block.
 */
public class GridCardInfo {

    private String gridNumber;
    private String gridName;
    private PersonCardInfo[] personInfo;

    public GridCardInfo() {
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

    public PersonCardInfo[] getPersonInfo() {
        return personInfo;
    }

    public void setPersonInfo(PersonCardInfo[] personInfo) {
        this.personInfo = personInfo;
    }
}
