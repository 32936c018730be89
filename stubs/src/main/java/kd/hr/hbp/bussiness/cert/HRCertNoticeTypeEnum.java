// Stand-in for the platform's licence notice type enum: which licence notice to show.
package kd.hr.hbp.bussiness.cert;

public enum HRCertNoticeTypeEnum {
    FORBIDDEN, ENCODE;

    public String getName() {
        return name();
    }
}
