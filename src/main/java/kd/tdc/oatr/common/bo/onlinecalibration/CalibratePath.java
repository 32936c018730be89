/*
 * Records a move between two card identifiers as two independent strings. The class has no equals
 * or hashCode, so two paths with the same values are still different keys in sets and maps.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

/**
 * A calibration move: the block before and the block after.
 */
public class CalibratePath implements java.io.Serializable {

    private String beforeCard;
    private String afterCard;

    public CalibratePath() {
    }

    public String getBeforeCard() {
        return beforeCard;
    }

    public void setBeforeCard(String beforeCard) {
        this.beforeCard = beforeCard;
    }

    public String getAfterCard() {
        return afterCard;
    }

    public void setAfterCard(String afterCard) {
        this.afterCard = afterCard;
    }
}
