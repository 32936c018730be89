// Stand-in for the platform's list filter parameter: the fixed QFilters a list (or F7 list) is opened with.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class ListFilterParameter extends FilterParameter {
    public ListFilterParameter() {
    }

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        super(qFilters, orderBy);
    }

    public ListFilterParameter(QFilter filter, String orderBy) {
        super(filter, orderBy);
    }
}
