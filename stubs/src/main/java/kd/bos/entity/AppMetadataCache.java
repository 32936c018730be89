// Stand-in for the platform's application metadata cache: gives the AppInfo of an application number.
package kd.bos.entity;

public final class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
