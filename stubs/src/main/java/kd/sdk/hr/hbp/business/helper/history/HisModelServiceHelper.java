// Stand-in for the platform's SDK history-model helper: says whether an entity is a versioned (history) model; none of the stand-in's entities is.
package kd.sdk.hr.hbp.business.helper.history;

public final class HisModelServiceHelper {

    public static boolean isInheritHisModelTemplate(String entityNumber) {
        return false;
    }
}
