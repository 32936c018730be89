// Stand-in for the platform's hyperlink click event: a link cell (field, row) of a list or grid was clicked.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
    private final String fieldName;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() { return fieldName; }
}
