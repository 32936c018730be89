/*
 * Mutable bean for one questionnaire configuration row. Four string fields describe the content
 * and where its data comes from, and three boolean flags control visibility, editing and required
 * input. The only constructor takes no arguments, so every field is filled through its setter.
 */
package kd.tdc.oatr.common.bo.questionnaire;

/**
 * One row of a questionnaire configuration: content, type, data source and the show/edit/required
 * flags.
 */
public class QuestionnaireConfigItem {

    /**
     * Reference id of the row, kept as a string and not checked here.
     */
    private String refId;
    private String contentName;
    private String contentType;
    private String dataSource;
    /**
     * The three flags default to false, so a row built without setter calls is hidden, read-only
     * and optional.
     */
    private boolean show;
    private boolean editable;
    private boolean mustInput;

    public QuestionnaireConfigItem() {
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public String getContentName() {
        return contentName;
    }

    public void setContentName(String contentName) {
        this.contentName = contentName;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
