// Stand-in for the platform's import event before the template picker: the filters on the template list.
package kd.hr.impt.common.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportContext;

public class BeforeShowTemplateSelectListEventArgs extends ImportEventArgs {

    private List<QFilter> qFilterList = new ArrayList<>();

    public BeforeShowTemplateSelectListEventArgs(ImportContext context) {
        super(context);
    }

    public List<QFilter> getqFilterList() {
        return qFilterList;
    }

    public void setqFilterList(List<QFilter> qFilterList) {
        this.qFilterList = qFilterList;
    }
}
