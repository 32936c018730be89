// Stand-in for the platform's list filter parameter: the fixed QFilters a list (or F7 list) is opened with.
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;

public class ListFilterParameter extends FilterParameter {
}
