// Stand-in for the platform's filter grid: the entity and fields offered, and the condition the user set.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {

    private String entityNumber;
    private List<String> filterFieldKeys = new ArrayList<>();
    private final FilterGridState filterGridState = new FilterGridState();

    /** The grid's current content. */
    public static class FilterGridState {

        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }

        public void setFilterCondition(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<String> getFilterFieldKeys() {
        return filterFieldKeys;
    }

    public void setFilterFieldKeys(List<String> filterFieldKeys) {
        this.filterFieldKeys = filterFieldKeys == null ? new ArrayList<>() : new ArrayList<>(filterFieldKeys);
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    /** Shows a condition (a plug-in restoring one, or the user editing the grid). */
    public void SetValue(FilterCondition filterCondition) {
        filterGridState.setFilterCondition(filterCondition);
    }
}
