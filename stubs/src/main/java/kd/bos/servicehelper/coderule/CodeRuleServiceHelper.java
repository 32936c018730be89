// Stand-in for the platform's code rule service: rules from Host's table (none unless set), numbers from a real counter.
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;

public final class CodeRuleServiceHelper {

    /** The entity's code rule, or null when none is set. */
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataObject, String orgId) {
        String prefix = Host.getCodeRulePrefix(entityNumber);
        return prefix == null ? null : new CodeRuleInfo(entityNumber, prefix);
    }

    /** The next number under the rule, e.g. prefix "EI" gives EI0001, EI0002, ... */
    public static String getNumber(CodeRuleInfo codeRule) {
        long seq = Host.nextCodeSeq(codeRule.getBizObjectId());
        return codeRule.getPrefix() + String.format("%0" + codeRule.getSeqLength() + "d", seq);
    }

    /** The next number of the entity's rule, or null when it has none. */
    public static String getNumber(String entityNumber, DynamicObject dataObject, String orgId) {
        CodeRuleInfo rule = getCodeRule(entityNumber, dataObject, orgId);
        return rule == null ? null : getNumber(rule);
    }
}
