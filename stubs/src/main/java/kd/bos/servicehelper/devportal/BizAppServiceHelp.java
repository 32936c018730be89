// Stand-in for the platform's business-app service: here an application's id is its number.
package kd.bos.servicehelper.devportal;

public final class BizAppServiceHelp {

    public static String getAppIdByAppNumber(String appNumber) {
        return appNumber;
    }
}
