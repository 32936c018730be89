// Stand-in for the platform's licence prompt type enum: the infoType values of a licence check result.
package kd.hr.hbp.bussiness.cert;

public enum HRCertPromptInfoTypeEnum {
    FORBIDDEN;

    public String getName() {
        return name();
    }
}
