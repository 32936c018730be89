// Stand-in for the platform's import-template header format: one entity's template columns and their header settings.
package kd.hr.hies.business.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExportHeaderWriterFormat {

    private String enityName;
    private List<String> fields = new ArrayList<>();
    private Map<String, Map<String, Object>> properties = new LinkedHashMap<>();

    public ExportHeaderWriterFormat(String enityName) {
        this.enityName = enityName;
    }

    /** The entity the columns belong to (the platform's spelling). */
    public String getEnityName() {
        return enityName;
    }

    /** Column keys in order. */
    public List<String> getFields() {
        return fields;
    }

    /** Header settings by column key (DisplayName, InputType, DropdownValues, InputDesc, ...). */
    public Map<String, Map<String, Object>> getProperties() {
        return properties;
    }
}
