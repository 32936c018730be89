package kd.tdc.oatr.common.bo.onlinecalibration;

/**
 * A dimension label on a person card: dimension name and value.
 */
public class PersonCardDimension implements java.io.Serializable {

    private String dimName;
    private String dimValue;

    public PersonCardDimension() {
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getDimValue() {
        return dimValue;
    }

    public void setDimValue(String dimValue) {
        this.dimValue = dimValue;
    }
}
