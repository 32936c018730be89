// Stand-in for the platform's import event before the sheet's columns are checked: columns to ignore, per entity.
package kd.hr.impt.common.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hr.impt.common.dto.ImportContext;

public class BeforeTemplateValidateEventArgs extends ImportEventArgs {

    private Map<String, List<String>> ignoreValidateMap = new HashMap<>();

    public BeforeTemplateValidateEventArgs(ImportContext context) {
        super(context);
    }

    public Map<String, List<String>> getIgnoreValidateMap() {
        return ignoreValidateMap;
    }

    public void setIgnoreValidateMap(Map<String, List<String>> ignoreValidateMap) {
        this.ignoreValidateMap = ignoreValidateMap;
    }
}
