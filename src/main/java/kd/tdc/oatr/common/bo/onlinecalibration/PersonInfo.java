/*
 * Extends CalibratePerson with the image array and dimension results that a grid block shows for a
 * person. Like its parent it is not Serializable, and both added fields start null and are held by
 * reference.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

import java.util.List;

/**
 * A person shown in a grid block of the talent map.
 */
public class PersonInfo extends CalibratePerson {

    private String[] calibrateImg;
    private List<PersonCardEvalResult> evalResults;

    public PersonInfo() {
    }

    public String[] getCalibrateImg() {
        return calibrateImg;
    }

    public void setCalibrateImg(String[] calibrateImg) {
        this.calibrateImg = calibrateImg;
    }

    public List<PersonCardEvalResult> getEvalResults() {
        return evalResults;
    }

    public void setEvalResults(List<PersonCardEvalResult> evalResults) {
        this.evalResults = evalResults;
    }
}
