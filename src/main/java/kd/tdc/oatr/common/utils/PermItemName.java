package kd.tdc.oatr.common.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * Names of the permission items quoted in no-permission tips.
 */
public enum PermItemName {

    QUERY("47150e89000000ac", "查询"),
    MODIFY("4715a0df000000ac", "修改");

    private final String id;
    private final String name;

    PermItemName(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    /** The localised display name. */
    public String getName() {
        return ResManager.loadKDString(name, "PermItemName_" + name(), "tdc-oatr-common");
    }
}
