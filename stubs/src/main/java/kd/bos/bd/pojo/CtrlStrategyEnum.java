// Stand-in for the platform's base-data control strategy enum: the strategy codes stored on base data.
package kd.bos.bd.pojo;

public enum CtrlStrategyEnum {
    // Only the strategy the project stores; the code is this stand-in's own.
    GLOBAL_SHARE("1");

    private final String ctrlStrategy;

    CtrlStrategyEnum(String ctrlStrategy) {
        this.ctrlStrategy = ctrlStrategy;
    }

    public String getCtrlStrategy() {
        return ctrlStrategy;
    }
}
