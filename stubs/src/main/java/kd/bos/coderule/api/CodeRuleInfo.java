// Stand-in for the platform's code rule: an entity's numbering rule (prefix plus running number).
package kd.bos.coderule.api;

public class CodeRuleInfo {

    private String bizObjectId;
    private String prefix;
    private int seqLength = 4;

    public CodeRuleInfo(String bizObjectId, String prefix) {
        this.bizObjectId = bizObjectId;
        this.prefix = prefix;
    }

    public String getBizObjectId() {
        return bizObjectId;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getSeqLength() {
        return seqLength;
    }
}
